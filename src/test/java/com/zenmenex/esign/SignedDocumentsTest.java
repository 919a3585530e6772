/*
 * Builds encrypted temp transaction data from fake pre-signed documents, then has
 * getSignedDocuments place the signatures from a SignResp into each document's reserved space. The
 * data is read either from a TX1.sig file in the temp folder or from bytes passed in directly. The
 * SDK here has a licence file that does not exist, yet these paths still return status 1. Each
 * fake document is a short text PDF whose Contents value is a run of spaces, so the finished bytes
 * can be compared as a string.
 */
package com.zenmenex.esign;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Pre-signed documents with a reserved space, finished from the service's response. */
class SignedDocumentsTest {

    /**
     * Temp data must be encrypted with the key the SDK decrypts with; the other-key case shows
     * that a mismatch gives ESS-999.
     */
    private static final String TEMP_DATA_KEY = "TEMP_DATA_KEY_PLACEHOLDER";
    /**
     * Number of bytes reserved for the signature: hex doubles it and the angle brackets add two,
     * so 8 gives 18 spaces.
     */
    private static final int SIGNATURE_SIZE = 8;
    /**
     * HEAD is 21 characters long, and that length is the offset of the reserved space written into
     * the pre-signed data.
     */
    private static final String HEAD = "%PDF-1.4\n<</Contents ";
    private static final String TAIL = "/ByteRange[0 0 0 0]>>\n%%EOF\n";
    private static final byte[] SIGNATURE_1 = {1, 2, 3};
    private static final byte[] SIGNATURE_2 = {(byte) 0xAB, (byte) 0xCD};

    @TempDir
    Path temp;

    private eSignZenmenex sdk() throws Exception {
        return new eSignZenmenex(temp.resolve("missing.lic").toString(), ESignZenmenexTest.keyStore(), "signer", "changeit", "SIP1");
    }

    /** A document whose reserved space is followed by bytes past its range length. */
    private static String preSignedDocument() {
        // At 21 + 18 + 28 characters the document is 67 long, so the data reads 8|21|67| followed
        // by the Base64 text. The extra text past character 67 must not reach the result, since
        // assertSigned expects exactly HEAD, the signature and TAIL.
        String document = HEAD + " ".repeat(SIGNATURE_SIZE * 2 + 2) + TAIL;
        String data = SIGNATURE_SIZE + "|" + HEAD.length() + "|" + document.length() + "|" + base64(document + "past the range");
        return base64(data);
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String tempData(ReturnDocument... documents) throws Exception {
        return ZenmenexUtility.encrypt(ZenmenexUtility.generateTempTransactionData(new ArrayList<>(Arrays.asList(documents))), TEMP_DATA_KEY);
    }

    /**
     * Each document has an empty error code and the hash "hash" plus its id; the last argument
     * carries the pre-signed data that the SDK finishes.
     */
    private static ReturnDocument document(int id) {
        return new ReturnDocument(id, "", "hash" + id, null, false, null, preSignedDocument());
    }

    private static String response(String docSignatures) {
        return "<SignResp status=\"1\" txn=\"TX1\"><DocSignatures>\n" + docSignatures + "</DocSignatures></SignResp>";
    }

    private static String docSignature(int id, byte[] signature) {
        return "<DocSignature id=\"" + id + "\">" + Base64.getEncoder().encodeToString(signature) + "</DocSignature>\n";
    }

    private static void assertSigned(byte[] signature, ReturnDocument document) {
        assertEquals(1, document.getStatus());
        // Signatures shorter than the reserved size are padded with zero bytes, so SIGNATURE_1
        // becomes 0102030000000000 and SIGNATURE_2 becomes abcd000000000000, both in lowercase
        // hex.
        String hex = HexFormat.of().formatHex(Arrays.copyOf(signature, SIGNATURE_SIZE));
        assertEquals(HEAD + "<" + hex + ">" + TAIL, new String(Base64.getDecoder().decode(document.getSignedDocument()), StandardCharsets.UTF_8));
    }

    @Test
    void finishesFromTheTempFolder() throws Exception {
        // The SDK looks for a file named after the response's txn attribute with a .sig suffix;
        // results come back in stored order, document 1 then document 2.
        Files.writeString(temp.resolve("TX1.sig"), tempData(document(1), document(2)));
        ZenmenexServiceReturn result = sdk().getSignedDocuments(response(docSignature(1, SIGNATURE_1) + docSignature(2, SIGNATURE_2)), temp.toString());
        assertEquals(1, result.getStatus(), result.getErrorMessage());
        assertEquals("TX1", result.getTransactionID());
        assertSigned(SIGNATURE_1, result.getReturnValues().get(0));
        assertSigned(SIGNATURE_2, result.getReturnValues().get(1));
    }

    @Test
    void tempFolderErrors() throws Exception {
        eSignZenmenex sdk = sdk();
        // An empty response gives ESS-104.
        assertEquals("ESS-104", sdk.getSignedDocuments("", temp.toString()).getErrorCode());
        @SuppressWarnings("deprecation")
        eSignZenmenex otherVersion = new eSignZenmenex(temp.resolve("missing.lic").toString(), ESignZenmenexTest.keyStore(), "signer", "changeit", "SIP1", 0, "python");
        // The deprecated seven-argument constructor, given 0 and "python", builds an instance for
        // which a well-formed response gives ESS-134.
        assertEquals("ESS-134", otherVersion.getSignedDocuments(response(docSignature(1, SIGNATURE_1)), temp.toString()).getErrorCode());

        // A status-0 response is returned as a failure, with the code and message copied from its
        // attributes.
        ZenmenexServiceReturn refused = sdk.getSignedDocuments("<SignResp status=\"0\" txn=\"TX1\" errorCode=\"ESS-301\" errorMessage=\"Signer refused\"/>", temp.toString());
        assertEquals("ESS-301", refused.getErrorCode());
        assertEquals("Signer refused", refused.getErrorMessage());

        String response = response(docSignature(1, SIGNATURE_1) + "<DocSignature id=\"2\" errorCode=\"ESS-302\" errorMessage=\"Not signed\"/>" + docSignature(0, SIGNATURE_2));
        // This test's folder has no TX1.sig yet, so the call gives ESS-108.
        assertEquals("ESS-108", sdk.getSignedDocuments(response, temp.toString()).getErrorCode());

        ReturnDocument failed = new ReturnDocument(0, "ESS-122", "No hash", 0);
        // The stored list now also holds a document that already failed with ESS-122 under id 0,
        // the same id as the response's last signature.
        Files.writeString(temp.resolve("TX1.sig"), tempData(document(1), document(2), failed));
        ArrayList<ReturnDocument> documents = sdk.getSignedDocuments(response, temp.toString()).getReturnValues();
        assertSigned(SIGNATURE_1, documents.get(0));
        // Document 2 takes the code and message of its failed DocSignature, while the stored
        // failure keeps its own error instead of taking the id 0 signature.
        assertEquals(0, documents.get(1).getStatus());
        assertEquals("ESS-302", documents.get(1).getErrorCode());
        assertEquals("Not signed", documents.get(1).getErrorMessage());
        assertEquals("ESS-122", documents.get(2).getErrorCode());
        assertEquals("No hash", documents.get(2).getErrorMessage());
    }

    @Test
    void finishesFromPreSignedData() throws Exception {
        eSignZenmenex sdk = sdk();
        String response = response(docSignature(1, SIGNATURE_1) + docSignature(2, SIGNATURE_2));
        // The byte array is the encrypted temp data itself, so no file is read.
        ZenmenexServiceReturn result = sdk.getSignedDocuments(response, tempData(document(1), document(2)).getBytes(StandardCharsets.UTF_8));
        assertEquals(1, result.getStatus(), result.getErrorMessage());
        assertSigned(SIGNATURE_1, result.getReturnValues().get(0));
        assertSigned(SIGNATURE_2, result.getReturnValues().get(1));

        String otherKey = ZenmenexUtility.encrypt(ZenmenexUtility.generateTempTransactionData(new ArrayList<>(Arrays.asList(document(1)))), "other key");
        // Data encrypted under another key fails to decrypt and is reported as ESS-999 instead of
        // being thrown.
        assertEquals("ESS-999", sdk.getSignedDocuments(response, otherKey.getBytes(StandardCharsets.UTF_8)).getErrorCode());
    }
}
