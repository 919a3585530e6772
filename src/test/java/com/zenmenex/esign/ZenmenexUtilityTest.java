/*
 * Tests ZenmenexUtility directly. It covers the encrypt and decrypt pair, the string validators,
 * and a request XML signed with the test keystore and then checked as a standard XML signature
 * against that keystore's certificate.
 */
package com.zenmenex.esign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class ZenmenexUtilityTest {

    @Test
    void encryptRoundTripsAndRefusesAnotherKey() throws Exception {
        String encrypted = ZenmenexUtility.encrypt("1|aGFzaA==|ZG9j||\n", "key one");
        assertEquals("1|aGFzaA==|ZG9j||\n", ZenmenexUtility.decrypt(encrypted, "key one"));
        // Decrypting with a different key throws a GeneralSecurityException instead of returning
        // wrong text.
        assertThrows(GeneralSecurityException.class, () -> ZenmenexUtility.decrypt(encrypted, "key two"));
    }

    @Test
    void validationHelpers() {
        assertTrue(ZenmenexUtility.IsValidDN("محمد علي"));
        // Each of these DN special characters, and a newline, is rejected, while Arabic letters
        // pass.
        for (String invalid : new String[] {"A, B", "A+B", "A\"B", "A\\B", "A<B", "A>B", "A;B", "A=B", "A\nB"}) {
            assertFalse(ZenmenexUtility.IsValidDN(invalid), invalid);
        }
        // Null and empty strings count as printable, but a tab does not.
        assertTrue(ZenmenexUtility.IsPrintable(null));
        assertTrue(ZenmenexUtility.IsPrintable(""));
        assertFalse(ZenmenexUtility.IsPrintable("Main\tStreet"));
        assertTrue(ZenmenexUtility.IsAlphaNumeric("Kyc12"));
        assertFalse(ZenmenexUtility.IsAlphaNumeric("Kyc 12"));
        assertTrue(ZenmenexUtility.IsEmail("first.last@example.com"));
        assertFalse(ZenmenexUtility.IsEmail("first last@example.com"));
        // An address without a dot in its domain is rejected, as is one containing a space.
        assertFalse(ZenmenexUtility.IsEmail("first@example"));
        assertTrue(ZenmenexUtility.IsValidCN("SA"));
        assertFalse(ZenmenexUtility.IsValidCN("S1"));
        // Whitespace-only input counts as blank for isNullOrWhitespace, but a single space is not
        // empty for isNullOrEmpty.
        assertTrue(ZenmenexUtility.isNullOrWhitespace(" \t"));
        assertFalse(ZenmenexUtility.isNullOrEmpty(" "));
    }

    @Test
    void signedRequestXmlVerifiesWithTheKeyStoreCertificate() throws Exception {
        ArrayList<ReturnDocument> documents = new ArrayList<>();
        documents.add(new ReturnDocument(1, "", "ab12", null, false, null, ""));
        String xml = ZenmenexUtility.getRequestXML(documents, "SIP1", "", "2026-01-01T00:00:00+0300", "TX1", "KYC1", true, false,
                eSignZenmenex.KYCIdProvider.SELF_CID, "c2lnbmVy", "java");
        // The request is signed with the key under the signer alias and parsed back into a DOM for
        // validation.
        Document signed = ZenmenexUtility.convertStringToDocument(ZenmenexUtility.signXMLDigitalSigner(xml, ESignZenmenexTest.keyStore(), "signer", "changeit"));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ESignZenmenexTest.keyStore())) {
            keyStore.load(in, "changeit".toCharArray());
        }
        // Validation uses the public key of the certificate under the same alias and the first
        // XML-DSig Signature element; validate checks both the signature value and the reference
        // digests.
        DOMValidateContext context = new DOMValidateContext(keyStore.getCertificate("signer").getPublicKey(),
                signed.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));

        XPath xPath = XPathFactory.newInstance().newXPath();
        // SELF_CID is written as SELF-CID, the empty string passed after SIP1 leaves out the
        // subSipId attribute, and each document's hash goes into an InputHash element keyed by its
        // id.
        assertEquals("SELF-CID", ZenmenexUtility.GetXpathValue(xPath, "/SignReq/@kycIdProvider", signed));
        assertFalse(signed.getDocumentElement().hasAttribute("subSipId"));
        assertEquals("ab12", ZenmenexUtility.GetXpathValue(xPath, "/SignReq/Docs/InputHash[@id='1']", signed));
    }
}
