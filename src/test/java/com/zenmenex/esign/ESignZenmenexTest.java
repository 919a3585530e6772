/*
 * Drives eSignZenmenex's request builders and its finishing call against a licence that is
 * missing, malformed or signed with a random key, so every call that gets past the input checks
 * stops with ESS-101. Small builders make each instance, signer and PDF list. assertError checks
 * the error code and the failed status together. The tests map which checks run before the
 * licence: bad signer fields and too many inputs give their own codes, so they must come first,
 * while a valid signer reaches the licence error. keyStore is shared with the other test classes
 * of the package.
 */
package com.zenmenex.esign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import com.zenmenex.esign.eSignZenmenex.KYCIdProvider;

class ESignZenmenexTest {

    @TempDir
    Path temp;

    /**
     * Turns the signer.p12 test resource into a file path, because the SDK and the other test
     * classes take a path; a missing resource gives a NullPointerException at toURI.
     */
    static String keyStore() throws Exception {
        return Paths.get(ESignZenmenexTest.class.getResource("/signer.p12").toURI()).toString();
    }

    private eSignZenmenex sdk(Path licence) throws Exception {
        // The alias and store password are the ones ZenmenexUtilityTest uses to load this
        // keystore, and SIP1 and SUB1 match the SIPID and SubSIPID of the licence body written in
        // the first test.
        return new eSignZenmenex(licence.toString(), keyStore(), "signer", "changeit", "SIP1", "SUB1");
    }

    private eSignZenmenex sdk() throws Exception {
        // No test writes missing.lic, so any instance built here fails its licence check with
        // ESS-101 and a message containing "not found".
        return sdk(temp.resolve("missing.lic"));
    }

    /**
     * Only the KYC id, email and country vary; the remaining fields pass every signer check, as
     * the ESS-101 results for validSigner show.
     */
    private static ZenmenexSignerInfo signer(String kycId, String email, String country) {
        return new ZenmenexSignerInfo(kycId, "Test Signer", "محمد علي", "0500000000", email, "1 Main Street", "Riyadh", country);
    }

    private static ZenmenexSignerInfo validSigner() {
        return signer("KYC1", "signer@example.com", "SA");
    }

    private static ArrayList<ZenmenexInput> pdfs(int count) {
        // One single-paragraph PDF is written with OpenPDF, and its bytes are Base64-encoded into
        // each of the count inputs, so every input carries the same document.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, pdf);
        document.open();
        document.add(new Paragraph("Test"));
        document.close();
        ArrayList<ZenmenexInput> inputs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ZenmenexInput input = new ZenmenexInput();
            input.setType(eSignZenmenex.InputType.PDF);
            input.setDocBase64(Base64.getEncoder().encodeToString(pdf.toByteArray()));
            input.setPage(eSignZenmenex.PageTobeSigned.First);
            input.setCoordinates(eSignZenmenex.Coordinates.BottomRight);
            inputs.add(input);
        }
        return inputs;
    }

    private static void assertError(String code, ZenmenexServiceReturn result) {
        // The error message is passed as the failure text, so a wrong code shows why the SDK
        // refused; status 0 marks a failed call.
        assertEquals(code, result.getErrorCode(), result.getErrorMessage());
        assertEquals(0, result.getStatus());
    }

    private static String signed(String body, PrivateKey key) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(body.getBytes(StandardCharsets.UTF_8));
        // Appends a Signature line holding the Base64 SHA256withRSA signature of the UTF-8 body,
        // which is the licence layout these tests feed to the SDK.
        return body + "\nSignature=" + Base64.getEncoder().encodeToString(signature.sign()) + "\n";
    }

    @Test
    void setUpRefusesAMissingMalformedOrForeignLicence() throws Exception {
        ZenmenexServiceReturn missing = sdk().generateRequestXml(pdfs(1), "T1", "", validSigner(), true, false, KYCIdProvider.SELF_NID);
        assertError("ESS-101", missing);
        assertTrue(missing.getErrorMessage().contains("not found"), missing.getErrorMessage());

        // Only the SIPID line is present, and the SDK reports this as malformed rather than as not
        // found.
        Path malformed = Files.writeString(temp.resolve("malformed.lic"), "SIPID=SIP1\n");
        ZenmenexServiceReturn unread = sdk(malformed).generateRequestXml(pdfs(1), "T1", "", validSigner(), true, false, KYCIdProvider.SELF_NID);
        assertError("ESS-101", unread);
        assertTrue(unread.getErrorMessage().contains("malformed"), unread.getErrorMessage());

        String body = "SIPID=SIP1\nSubSIPID=SUB1\nSubSIPKeyIDs=K1\nType=PRO\nExpiry=2099-12-31";
        // Every field is present but the signature comes from a freshly generated RSA key, so only
        // the signature check can refuse it.
        Path foreign = Files.writeString(temp.resolve("foreign.lic"), signed(body, KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate()));
        ZenmenexServiceReturn refused = sdk(foreign).generateRequestXml(pdfs(1), "T1", "", validSigner(), true, false, KYCIdProvider.SELF_NID);
        assertError("ESS-101", refused);
        assertTrue(refused.getErrorMessage().contains("signature"), refused.getErrorMessage());
    }

    @Test
    void requestFromSignerEndsAtTheLicence() throws Exception {
        // A valid signer with two inputs passes every earlier check, and the given transaction ID
        // T2 is still returned with the failure.
        ZenmenexServiceReturn result = sdk().generateRequestXml(pdfs(2), "T2", temp.toString(), validSigner(), true, false, KYCIdProvider.SELF_NID);
        assertError("ESS-101", result);
        assertEquals("T2", result.getTransactionID());

        // A null Arabic name and an empty phone, email and address are still accepted, because the
        // call gets as far as the licence error.
        ZenmenexSignerInfo englishOnly = new ZenmenexSignerInfo("KYC1", "Test Signer", null, "", "", "", "Riyadh", "SA");
        assertError("ESS-101", sdk().generateRequestXml(pdfs(2), "T2", temp.toString(), englishOnly, true, false, KYCIdProvider.SELF_NID));
    }

    @Test
    void signerChecksAndInputCountComeBeforeTheLicence() throws Exception {
        eSignZenmenex sdk = sdk();
        // Each row holds the expected code, KYC id, email and country. An empty id, a hyphen, 26
        // characters, a domain without a dot, an empty country and a three-letter country each
        // give their own code even though the licence is missing.
        String[][] cases = {
                {"ESS-102", "", "signer@example.com", "SA"},
                {"ESS-103", "KYC-1", "signer@example.com", "SA"},
                {"ESS-104", "K".repeat(26), "signer@example.com", "SA"},
                {"ESS-111", "KYC1", "signer@example", "SA"},
                {"ESS-115", "KYC1", "signer@example.com", ""},
                {"ESS-116", "KYC1", "signer@example.com", "SAU"},
        };
        for (String[] c : cases) {
            assertError(c[0], sdk.generateRequestXml(pdfs(1), "T", "", signer(c[1], c[2], c[3]), true, false, KYCIdProvider.SELF_NID));
        }
        // A tab in the address is refused with ESS-129 before the licence is read.
        ZenmenexSignerInfo controlInAddress = new ZenmenexSignerInfo("KYC1", "Test Signer", "محمد علي", "", "", "1 Main\tStreet", "Riyadh", "SA");
        assertError("ESS-129", sdk.generateRequestXml(pdfs(1), "T", "", controlInAddress, true, false, KYCIdProvider.SELF_NID));
        // Eleven inputs exceed the input limit and give ESS-100, again ahead of the licence.
        assertError("ESS-100", sdk.generateRequestXml(pdfs(11), "T", "", validSigner(), true, false, KYCIdProvider.SELF_NID));
    }

    @Test
    void requestFromSignerXmlReadsItBack() throws Exception {
        eSignZenmenex sdk = sdk();
        ZenmenexSignerInfo arabicOnly = new ZenmenexSignerInfo("KYC1", "", "محمد علي", "", "", "", "الرياض", "SA");
        // This overload takes the signer as Base64 XML plus a separate KYC id; a signer with only
        // Arabic names and city, read back from getSignerInfoXMLBase64, passes the checks.
        assertError("ESS-101", sdk.generateRequestXml(pdfs(2), "T3", "", arabicOnly.getSignerInfoXMLBase64(), "KYC1", true, false, KYCIdProvider.SELF_CID));

        String notSignerXml = Base64.getEncoder().encodeToString("<Other/>".getBytes(StandardCharsets.UTF_8));
        // A root element other than the signer's gives ESS-117.
        assertError("ESS-117", sdk.generateRequestXml(pdfs(2), "T3", "", notSignerXml, "KYC1", true, false, KYCIdProvider.SELF_CID));

        // Empty email and country survive the XML round trip, and the country check runs on the
        // parsed signer just as it does on the object form.
        String noCountry = signer("KYC1", "", "").getSignerInfoXMLBase64();
        assertError("ESS-115", sdk.generateRequestXml(pdfs(2), "T3", "", noCountry, "KYC1", true, false, KYCIdProvider.SELF_CID));
    }

    @Test
    void subSipRequestChecksTheLicenceFirst() throws Exception {
        // The sub-SIP overload is given no transaction ID, so the SDK makes one; the test requires
        // only 17 digits, even though the call fails at the licence.
        ZenmenexServiceReturn result = sdk().GenerateRequestXml("encrypted", "K1", null, validSigner(), true, false, KYCIdProvider.SELF_NID);
        assertError("ESS-101", result);
        assertTrue(result.getTransactionID().matches("\\d{17}"), result.getTransactionID());
    }

    @Test
    void finishingLiveDocumentsChecksTheLicenceFirst() throws Exception {
        // Finishing with an in-memory document list checks the licence before the response,
        // whereas the temp-folder and pre-signed paths in SignedDocumentsTest return status 1 with
        // the same missing licence.
        assertError("ESS-101", sdk().getSignedDocuments("<SignResp status=\"1\" txn=\"T\"/>", new ArrayList<ReturnDocument>()));
    }
}
