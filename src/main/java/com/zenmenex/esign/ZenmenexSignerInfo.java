/*
 * An immutable signer record that converts to and from a Base64 XML. getSignerInfoXMLBase64 builds
 * a SignerInfo root with one child per field. getSignerInfoForValidation parses such text back
 * through ZenmenexUtility.convertStringToDocument and rebuilds the signer. Values are paired with
 * element names by index, so ELEMENTS, the values arrays and the constructor's parameters must
 * stay in the same order.
 */
package com.zenmenex.esign;

import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The signer of a request, sent to the eSign service as a Base64 signer info XML.
 */
public class ZenmenexSignerInfo {
    private static final String ROOT = "SignerInfo";
    /**
     * Position i here names the field at position i of the values arrays below; a new field needs
     * all three places changed together.
     */
    private static final String[] ELEMENTS = {"KycId", "EnglishName", "ArabicName", "Mobile", "Email", "Address", "RegionProvince", "Country"};

    private final String kycId;
    private final String englishName;
    private final String arabicName;
    private final String mobile;
    private final String email;
    private final String address;
    private final String regionProvince;
    private final String country;

    public ZenmenexSignerInfo(String kycId, String englishName, String arabicName, String mobile, String email, String address, String regionProvince, String country) {
        this.kycId = kycId;
        this.englishName = englishName;
        this.arabicName = arabicName;
        this.mobile = mobile;
        this.email = email;
        this.address = address;
        this.regionProvince = regionProvince;
        this.country = country;
    }

    public String getKycId() {
        return kycId;
    }

    public String getEnglishName() {
        return englishName;
    }

    public String getArabicName() {
        return arabicName;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }

    public String getAddress() {
        return address;
    }

    public String getRegionProvince() {
        return regionProvince;
    }

    public String getCountry() {
        return country;
    }

    /**
     * @return the signer info XML, Base64-encoded
     * @throws Exception when the XML can't be built
     */
    public String getSignerInfoXMLBase64() throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = document.createElement(ROOT);
        document.appendChild(root);
        // Under the DOM rules, setting a null text content leaves the element empty. A null field
        // therefore reads back as "" after a round trip.
        String[] values = {kycId, englishName, arabicName, mobile, email, address, regionProvince, country};
        for (int i = 0; i < ELEMENTS.length; i++) {
            Element element = document.createElement(ELEMENTS[i]);
            element.setTextContent(values[i]);
            root.appendChild(element);
        }
        // Serialized as UTF-8 before Base64, so a non-ASCII Arabic name survives encoding and
        // decoding.
        return Base64.toBase64String(ZenmenexUtility.documentToString(document).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads a signer info XML made by getSignerInfoXMLBase64.
     * @param signerInfoBase64 the Base64 signer info XML
     * @return the signer it holds
     * @throws IllegalArgumentException when the text isn't a Base64 signer info XML
     */
    public static ZenmenexSignerInfo getSignerInfoForValidation(String signerInfoBase64) {
        // convertStringToDocument returns null for text that is not XML. Both that case and XML
        // with another root element end in the IllegalArgumentException.
        Document document = ZenmenexUtility.convertStringToDocument(new String(Base64.decode(signerInfoBase64), StandardCharsets.UTF_8));
        if (document == null || !ROOT.equals(document.getDocumentElement().getNodeName())) {
            throw new IllegalArgumentException("Not a signer info XML.");
        }
        String[] values = new String[ELEMENTS.length];
        for (int i = 0; i < ELEMENTS.length; i++) {
            // getElementsByTagName searches every descendant, and only the first match is used. A
            // missing element gives ""; for example, XML without Email yields an email of "".
            NodeList nodes = document.getDocumentElement().getElementsByTagName(ELEMENTS[i]);
            values[i] = nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
        }
        // Indices 0 to 7 follow the ELEMENTS order, matching the constructor's parameters from
        // kycId to country.
        return new ZenmenexSignerInfo(values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7]);
    }
}
