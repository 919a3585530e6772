package com.zenmenex.esign;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The SDK's helpers: validation of signer fields, encryption of temp data, the request XML and its
 * signature, and reading the eSign service's response.
 */
public class ZenmenexUtility {

    /** The maker's logo in Base64 PNG. The art is missing: a blank 1x1 PNG stands in for it. */
    public static final String btcLogo = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4//8/AAX+Av4N70a4AAAAAElFTkSuQmCC";

    private static final String DN_SPECIAL_CHARACTERS = ",+\"\\<>;=";
    private static final int GCM_IV_LENGTH = 12;
    private static final int GCM_TAG_BITS = 128;

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNullOrWhitespace(String value) {
        return value == null || value.isBlank();
    }

    /** @return true when the value holds letters and digits only */
    public static boolean IsAlphaNumeric(String value) {
        return value != null && value.matches("[A-Za-z0-9]+");
    }

    /** @return true when the value holds no character that is special in an X.500 DN, nor a control character */
    public static boolean IsValidDN(String value) {
        return value == null || value.chars().noneMatch(c -> DN_SPECIAL_CHARACTERS.indexOf(c) >= 0 || Character.isISOControl(c));
    }

    /** @return true when the value holds letters only */
    public static boolean IsValidCN(String value) {
        return value != null && value.matches("[A-Za-z]+");
    }

    public static boolean IsEmail(String value) {
        return value != null && value.matches("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    }

    /** @return true when the value holds no control character; null and empty are printable */
    public static boolean IsPrintable(String value) {
        return value == null || value.chars().noneMatch(Character::isISOControl);
    }

    /**
     * Encrypts with AES-GCM under the SHA-256 of the key string.
     * @return Base64 of the IV followed by the cipher text
     */
    public static String encrypt(String text, String key) throws GeneralSecurityException {
        byte[] iv = new byte[GCM_IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(GCM_TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] data = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, data, 0, iv.length);
        System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);
        return Base64.toBase64String(data);
    }

    /**
     * Decrypts what encrypt made with the same key.
     * @throws GeneralSecurityException when the data wasn't made with this key
     */
    public static String decrypt(String data, String key) throws GeneralSecurityException {
        byte[] bytes = Base64.decode(data.trim());
        if (bytes.length <= GCM_IV_LENGTH) {
            throw new GeneralSecurityException("Encrypted data is too short.");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(GCM_TAG_BITS, bytes, 0, GCM_IV_LENGTH));
        return new String(cipher.doFinal(bytes, GCM_IV_LENGTH, bytes.length - GCM_IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec secretKey(String key) throws GeneralSecurityException {
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
    }

    /**
     * @return one line per document: its id, then its hash, pre-signed document, error code and
     * error message, each in Base64, separated by '|'
     */
    public static String generateTempTransactionData(ArrayList<ReturnDocument> returnDocuments) {
        StringBuilder data = new StringBuilder();
        for (ReturnDocument document : returnDocuments) {
            data.append(document.getId())
                    .append('|').append(encodeField(document.getHash()))
                    .append('|').append(encodeField(document.getPreSignedDocument()))
                    .append('|').append(encodeField(document.getErrorCode()))
                    .append('|').append(encodeField(document.getErrorMessage()))
                    .append('\n');
        }
        return data.toString();
    }

    /** Reads back the documents of generateTempTransactionData. */
    public static ArrayList<ReturnDocument> getReturnDocumentsFromPreSignedPDFFile(byte[] transactionData) {
        ArrayList<ReturnDocument> returnDocuments = new ArrayList<>();
        for (String line : new String(transactionData, StandardCharsets.UTF_8).split("\n")) {
            if (line.isEmpty()) {
                continue;
            }
            String[] fields = line.split("\\|", -1);
            ReturnDocument document = new ReturnDocument(Integer.parseInt(fields[0]), "", decodeField(fields[1]), null, false, null, decodeField(fields[2]));
            document.setErrorCode(decodeField(fields[3]));
            document.setErrorMessage(decodeField(fields[4]));
            returnDocuments.add(document);
        }
        return returnDocuments;
    }

    private static String encodeField(String value) {
        return value == null ? "" : Base64.toBase64String(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String decodeField(String value) {
        return value.isEmpty() ? null : new String(Base64.decode(value), StandardCharsets.UTF_8);
    }

    /** @return true when every document has an error code */
    public static boolean allDocumentHaveError(ArrayList<ReturnDocument> returnDocuments) {
        return returnDocuments.stream().noneMatch(document -> isNullOrEmpty(document.getErrorCode()));
    }

    /**
     * Builds the request XML that the eSign service answers with a SignResp: the request's
     * attributes, the signer info and the SHA-256 hash of each document in hex.
     */
    public static String getRequestXML(ArrayList<ReturnDocument> returnDocuments, String sipId, String subSipId, String timeStamp, String transactionId, String kycId,
                                       boolean showSignature, boolean autoSign, eSignZenmenex.KYCIdProvider kycIdProvider, String signerInfoBase64, String sdkVersion) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element request = document.createElement("SignReq");
        document.appendChild(request);
        request.setAttribute("sipId", sipId);
        if (!isNullOrEmpty(subSipId)) {
            request.setAttribute("subSipId", subSipId);
        }
        request.setAttribute("ts", timeStamp);
        request.setAttribute("txn", transactionId);
        request.setAttribute("kycId", kycId);
        request.setAttribute("kycIdProvider", String.valueOf(kycIdProvider));
        request.setAttribute("sdkVersion", sdkVersion);
        request.setAttribute("showSignature", String.valueOf(showSignature));
        request.setAttribute("autoSign", String.valueOf(autoSign));

        Element signerInfo = document.createElement("SignerInfo");
        signerInfo.setTextContent(signerInfoBase64);
        request.appendChild(signerInfo);

        Element docs = document.createElement("Docs");
        request.appendChild(docs);
        for (ReturnDocument returnDocument : returnDocuments) {
            Element inputHash = document.createElement("InputHash");
            inputHash.setAttribute("id", String.valueOf(returnDocument.getId()));
            inputHash.setAttribute("hashAlgorithm", "SHA256");
            inputHash.setTextContent(returnDocument.getHash());
            docs.appendChild(inputHash);
        }
        return documentToString(document);
    }

    /**
     * Signs the XML with an enveloped XML-DSig signature (RSA-SHA256, the certificate in KeyInfo).
     * @param xml the XML to sign
     * @param keyStorePath the PKCS#12 key store
     * @param keyAlias the alias of the key
     * @param keyPassword the password of the key store and of the key
     * @return the signed XML
     */
    public static String signXMLDigitalSigner(String xml, String keyStorePath, String keyAlias, String keyPassword) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, keyPassword.toCharArray());
        }
        PrivateKey key = (PrivateKey) keyStore.getKey(keyAlias, keyPassword.toCharArray());
        if (key == null) {
            throw new GeneralSecurityException("No key for alias " + keyAlias + " in the key store.");
        }
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate(keyAlias);

        Document document = convertStringToDocument(xml);
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        Reference reference = factory.newReference("", factory.newDigestMethod(DigestMethod.SHA256, null),
                Collections.singletonList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
        SignedInfo signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(reference));
        KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
        KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(keyInfoFactory.newX509Data(Collections.singletonList(certificate))));
        factory.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(key, document.getDocumentElement()));
        return documentToString(document);
    }

    static String documentToString(Document document) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }

    /** @return the parsed XML, or null when the text isn't XML */
    public static Document convertStringToDocument(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            return builder.parse(new InputSource(new StringReader(xml)));
        } catch (Exception ex) {
            return null;
        }
    }

    /** @return the value of the expression, "" when absent */
    public static String GetXpathValue(XPath xPath, String expression, Document document) throws XPathExpressionException {
        return xPath.evaluate(expression, document);
    }

    public static String getCharacterDataFromElement(Element element) {
        return element.getTextContent();
    }

    public static boolean tryParseInt(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /** @return the document with this id, or null */
    public static ReturnDocument getReturnDocumentById(int id, ArrayList<ReturnDocument> returnDocuments) {
        for (ReturnDocument document : returnDocuments) {
            if (document.getId() == id) {
                return document;
            }
        }
        return null;
    }
}
