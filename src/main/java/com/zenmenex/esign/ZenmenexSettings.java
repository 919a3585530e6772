package com.zenmenex.esign;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.util.encoders.Base64;

/**
 * The SDK's static settings: the SIP-IDs given to eSignZenmenex and the licence that they are
 * checked against.
 * <p>
 * A licence is a text file of "name=value" lines: SIPID, SubSIPID, SubSIPKeyIDs (comma-separated),
 * Type (PRO or TRIAL), Expiry (yyyy-MM-dd) and Signature, the maker's SHA256withRSA signature in
 * Base64 over the "name=value" lines of the other five, in that order, joined by "\n".
 */
public class ZenmenexSettings {

    public enum Licence {
        PRO,
        TRIAL
    }

    public enum LogType {
        AllLog,
        ErrorLog,
        NoLog
    }

    // The maker's RSA public key (X.509, Base64) that licences are signed with; it is not part of this repo.
    private static final String LICENCE_PUBLIC_KEY = "LICENCE_PUBLIC_KEY_PLACEHOLDER";
    // The last field is the signature over the others.
    private static final String[] FIELDS = {"SIPID", "SubSIPID", "SubSIPKeyIDs", "Type", "Expiry", "Signature"};

    private static String sipId;
    private static String subSipId;

    private static boolean validLicence;
    private static String validationError = "Licence has not been read.";
    private static Licence licenceType;
    private static String sipIdLicence;
    private static String subSipIdLicence;
    private static List<String> subSipKeyIds = Collections.emptyList();

    public static String getSIPID() {
        return sipId;
    }

    public static void setSIPID(String sipId) {
        ZenmenexSettings.sipId = sipId;
    }

    public static String getSubSIPID() {
        return subSipId;
    }

    public static void setSubSIPID(String subSipId) {
        ZenmenexSettings.subSipId = subSipId;
    }

    /**
     * Reads and checks the licence file; never throws. Afterwards IsValidLicence tells whether it
     * passed and getValidationError why not.
     * @param licencePath path of the licence file
     */
    public static void ValidateAndRead(String licencePath) {
        validLicence = false;
        licenceType = null;
        sipIdLicence = null;
        subSipIdLicence = null;
        subSipKeyIds = Collections.emptyList();

        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(licencePath), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            validationError = "Licence file not found or unreadable: " + licencePath;
            return;
        }

        Map<String, String> values = new HashMap<>();
        for (String line : lines) {
            int separator = line.indexOf('=');
            if (separator > 0) {
                values.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
            }
        }
        for (String field : FIELDS) {
            if (!values.containsKey(field)) {
                validationError = "Licence file is malformed: " + field + " is missing.";
                return;
            }
        }
        StringBuilder signed = new StringBuilder();
        for (int i = 0; i < FIELDS.length - 1; i++) {
            signed.append(i == 0 ? "" : "\n").append(FIELDS[i]).append('=').append(values.get(FIELDS[i]));
        }
        Licence type;
        LocalDate expiry;
        byte[] signature;
        try {
            type = Licence.valueOf(values.get("Type"));
            expiry = LocalDate.parse(values.get("Expiry"));
            signature = Base64.decode(values.get("Signature"));
        } catch (Exception ex) {
            validationError = "Licence file is malformed: " + ex.getMessage();
            return;
        }

        boolean verified;
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(LICENCE_PUBLIC_KEY)));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(signed.toString().getBytes(StandardCharsets.UTF_8));
            verified = verifier.verify(signature);
        } catch (Exception ex) {
            verified = false;
        }
        if (!verified) {
            validationError = "Licence signature is not valid.";
            return;
        }
        if (LocalDate.now().isAfter(expiry)) {
            validationError = "Licence has expired on " + expiry + ".";
            return;
        }

        licenceType = type;
        sipIdLicence = values.get("SIPID");
        subSipIdLicence = values.get("SubSIPID");
        subSipKeyIds = Arrays.asList(values.get("SubSIPKeyIDs").split("\\s*,\\s*"));
        validationError = "";
        validLicence = true;
    }

    public static boolean IsValidLicence() {
        return validLicence;
    }

    public static String getValidationError() {
        return validationError;
    }

    public static Licence getLicenceType() {
        return licenceType;
    }

    public static String getSIPID_Licence() {
        return sipIdLicence;
    }

    /** @return the licence's sub SIP-ID, also the key that sub-SIP requests are encrypted with */
    public static String getSubSIPID_Lic() {
        return subSipIdLicence;
    }

    /**
     * @param subSipKeyId a sub SIP key ID
     * @return true when it is one of the licence's sub SIP key IDs
     */
    public static boolean ValidateSubSIPKeyID(String subSipKeyId) {
        return subSipKeyIds.contains(subSipKeyId);
    }
}
