/*
 * Prepares PDF documents for a remote signing round trip and later inserts the signatures that
 * come back. A request call validates the signer details, then for each PDF input it stamps a
 * visible signature appearance, reserves a hex placeholder for the signature and hashes the bytes
 * outside it. It also records the pre-signed bytes together with the offsets needed to patch them.
 * The records are encrypted into a temp file or returned in memory, and a signed request XML is
 * built. A response call parses the returned XML, matches each DocSignature to its pre-signed
 * record by numeric id and writes the padded signature into the reserved space. The three response
 * overloads match the three storage modes: live signing packets, a temp file named after the
 * transaction, or the encrypted bytes returned earlier.
 */
package com.zenmenex.esign;

import esign.text.BadElementException;
import esign.text.DocumentException;
import esign.text.Font;
import esign.text.Image;
import esign.text.Rectangle;
import esign.text.error_messages.MessageLocalization;
import esign.text.pdf.BaseFont;
import esign.text.pdf.ByteBuffer;
import esign.text.pdf.PdfDate;
import esign.text.pdf.PdfDictionary;
import esign.text.pdf.PdfLiteral;
import esign.text.pdf.PdfName;
import esign.text.pdf.PdfObject;
import esign.text.pdf.PdfReader;
import esign.text.pdf.PdfSignature;
import esign.text.pdf.PdfSignatureAppearance;
import esign.text.pdf.PdfStamper;
import esign.text.pdf.PdfString;
import esign.text.pdf.PdfTemplate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.core.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the key store settings used to sign the request XML and the reserved signature size. None
 * of the fields change after construction, so each request's data travels only in the returned
 * ZenmenexServiceReturn or in the temp file.
 */
public class ZenmenexImplimentation {
    private final String keyStorePath;
    private final String keyStorePassword;
    private final String keyAlias;
    /**
     * Number of bytes reserved for the raw signature. The PDF placeholder is twice this plus two,
     * for the hex digits and the angle brackets, so the default 40000 reserves 80002 bytes. The
     * same number is written into each pre-signed record and is read back when the signature is
     * patched in.
     */
    private int estimatedContentSize = 40000;


    /**
     * Must be "java" or "javacli". Any other value, including null, makes request building and
     * every getSignedDocuments overload return ESS-134.
     */
    private final String sdkVersion;

    private final static Logger logger = ZenmenexLoggerFactory.getLogger(ZenmenexImplimentation.class);

    protected ZenmenexImplimentation(String keyStoreLocation, String keyStoreAlias, String keyStorePassword, int estimatedContentSize, String sdkVersion) {

        this.keyStorePath = keyStoreLocation;
        this.keyStorePassword = keyStorePassword;
        this.keyAlias = keyStoreAlias;

        this.sdkVersion = sdkVersion;

        // Zero keeps the 40000 default. Any other value, negative ones included, replaces it and
        // is checked against the 4000 minimum only when a request is built.
        if (estimatedContentSize != 0) {
            this.estimatedContentSize = estimatedContentSize;
        }

    }

    /**
     * Checks the signer fields in a fixed order and returns the first failure as a filled service
     * return, or empty when all of them pass. KYC-ID is required, alphanumeric and at most 25
     * characters. At least one of englishName and arabicName must be non-blank. Mobile is at most
     * 15 characters, email at most 100 and well formed, and address at most 128 and printable.
     * regionProvince is required, a valid DN value and at most 25 characters. Country is required,
     * a valid CN value and exactly 2 characters.
     */
    private static Optional<ZenmenexServiceReturn> validateSignerInfo(ZenmenexSignerInfo signerInfo, String transactionID) {

        ZenmenexServiceReturn zenmenexServiceReturn = new ZenmenexServiceReturn();

        if (ZenmenexUtility.isNullOrWhitespace(signerInfo.getKycId())) {
            zenmenexServiceReturn.setTransactionID(transactionID);
            zenmenexServiceReturn.setErrorCode("ESS-102");
            zenmenexServiceReturn.setStatus(0);
            zenmenexServiceReturn.setErrorMessage("KYC-ID cannot be empty");
            return Optional.ofNullable(zenmenexServiceReturn);
        } else if (!ZenmenexUtility.IsAlphaNumeric(signerInfo.getKycId())) {
            zenmenexServiceReturn.setErrorCode("ESS-103");
            zenmenexServiceReturn.setErrorMessage("KYC-ID must be Alphanumeric.");
            zenmenexServiceReturn.setStatus(0);
            return Optional.ofNullable(zenmenexServiceReturn);
        } else if (signerInfo.getKycId().length() > 25) {
            zenmenexServiceReturn.setErrorCode("ESS-104");
            zenmenexServiceReturn.setErrorMessage("KYC-ID Can contain up-to 25 character.");
            zenmenexServiceReturn.setStatus(0);
            return Optional.ofNullable(zenmenexServiceReturn);
        }

        // If englishName is present, it must be printable and at most 100 characters. If it is
        // blank, arabicName becomes mandatory, so a signer with both names blank stops here with
        // ESS-107.
        if (!ZenmenexUtility.isNullOrWhitespace(signerInfo.getEnglishName())) {
            if (!ZenmenexUtility.IsPrintable(signerInfo.getEnglishName())) {
                zenmenexServiceReturn.setErrorCode("ESS-127");
                zenmenexServiceReturn.setErrorMessage("englishName contains illegal character.");
                zenmenexServiceReturn.setStatus(0);
                return Optional.ofNullable(zenmenexServiceReturn);
            }else if (signerInfo.getEnglishName().length() > 100) {
                zenmenexServiceReturn.setErrorCode("ESS-106");
                zenmenexServiceReturn.setErrorMessage("englishName Can contain up-to 100 character.");
                zenmenexServiceReturn.setStatus(0);
                return Optional.ofNullable(zenmenexServiceReturn);
            }
        } else if (ZenmenexUtility.isNullOrWhitespace(signerInfo.getArabicName())) {
            zenmenexServiceReturn.setErrorCode("ESS-107");
            zenmenexServiceReturn.setErrorMessage("invalid name.");
            zenmenexServiceReturn.setStatus(0);
            return Optional.ofNullable(zenmenexServiceReturn);
        }


        // Repeats the both-blank test in arabicName terms. When arabicName is present it must pass
        // IsValidDN, and that test runs before its length test.
        if (ZenmenexUtility.isNullOrWhitespace(signerInfo.getArabicName())) {
            if (ZenmenexUtility.isNullOrWhitespace(signerInfo.getEnglishName())) {
                zenmenexServiceReturn.setErrorCode("ESS-107");
                zenmenexServiceReturn.setErrorMessage("invalid name.");
                zenmenexServiceReturn.setStatus(0);
                return Optional.ofNullable(zenmenexServiceReturn);
            }
        } else if (!ZenmenexUtility.IsValidDN(signerInfo.getArabicName())) {
            zenmenexServiceReturn.setErrorCode("ESS-128");
            zenmenexServiceReturn.setErrorMessage("arabicName contains illegal character.");
            zenmenexServiceReturn.setStatus(0);
            return Optional.ofNullable(zenmenexServiceReturn);
        }

        // The length test is null-guarded because arabicName may be absent when englishName was
        // given.
        if (signerInfo.getArabicName() != null && signerInfo.getArabicName().length() > 100) {
            zenmenexServiceReturn.setErrorCode("ESS-108");
            zenmenexServiceReturn.setStatus(0);
            zenmenexServiceReturn.setErrorMessage("arabicName Can contain up-to 100 character.");
            return Optional.ofNullable(zenmenexServiceReturn);
        }


        if (!ZenmenexUtility.isNullOrWhitespace(signerInfo.getMobile())) {
            if (signerInfo.getMobile().length() > 15) {
                zenmenexServiceReturn.setErrorCode("ESS-109");
                zenmenexServiceReturn.setErrorMessage("mobile Can contain up-to 15 character.");
                zenmenexServiceReturn.setStatus(0);
                return Optional.ofNullable(zenmenexServiceReturn);
            }
        }

        if (!ZenmenexUtility.isNullOrWhitespace(signerInfo.getEmail())) {
            if (signerInfo.getEmail().length() > 100) {
                zenmenexServiceReturn.setErrorCode("ESS-110");
                zenmenexServiceReturn.setErrorMessage("email Can contain up-to 100 character.");
                zenmenexServiceReturn.setStatus(0);
                return Optional.ofNullable(zenmenexServiceReturn);
            } else if (!ZenmenexUtility.IsEmail(signerInfo.getEmail())) {
                zenmenexServiceReturn.setErrorCode("ESS-111");
                zenmenexServiceReturn.setErrorMessage("email must be valid email.");
                zenmenexServiceReturn.setStatus(0);
                return Optional.ofNullable(zenmenexServiceReturn);
            }
        }

        if (!ZenmenexUtility.isNullOrWhitespace(signerInfo.getAddress())) {
            if (signerInfo.getAddress().length() > 128) {
                zenmenexServiceReturn.setErrorCode("ESS-112");
                zenmenexServiceReturn.setErrorMessage("address can contain up-to 128 character.");
                zenmenexServiceReturn.setStatus(0);
                return Optional.ofNullable(zenmenexServiceReturn);
            }
        }
        if (!ZenmenexUtility.IsPrintable(signerInfo.getAddress())) {
            zenmenexServiceReturn.setErrorCode("ESS-129");
            zenmenexServiceReturn.setErrorMessage("address contains illegal character.");
            zenmenexServiceReturn.setStatus(0);
            return Optional.ofNullable(zenmenexServiceReturn);
        }

        if (ZenmenexUtility.isNullOrWhitespace(signerInfo.getRegionProvince())) {
            zenmenexServiceReturn.setErrorCode("ESS-113");
            zenmenexServiceReturn.setErrorMessage("regionProvince cannot be empty.");
            zenmenexServiceReturn.setStatus(0);
            return Optional.ofNullable(zenmenexServiceReturn);
        } else if (!ZenmenexUtility.isNullOrWhitespace(signerInfo.getRegionProvince()) && !ZenmenexUtility.IsValidDN(signerInfo.getRegionProvince())) {
            zenmenexServiceReturn.setErrorCode("ESS-130");
            zenmenexServiceReturn.setErrorMessage("regionProvince contains illegal character.");
            zenmenexServiceReturn.setStatus(0);
            return Optional.ofNullable(zenmenexServiceReturn);
        } else if (signerInfo.getRegionProvince().length() > 25) {
            zenmenexServiceReturn.setErrorCode("ESS-114");
            zenmenexServiceReturn.setErrorMessage("regionProvince Can contain up-to 25 character.");
            zenmenexServiceReturn.setStatus(0);
            return Optional.ofNullable(zenmenexServiceReturn);
        }

        if (ZenmenexUtility.isNullOrWhitespace(signerInfo.getCountry())) {
            zenmenexServiceReturn.setErrorCode("ESS-115");
            zenmenexServiceReturn.setErrorMessage("country cannot be empty.");
            zenmenexServiceReturn.setStatus(0);
            return Optional.ofNullable(zenmenexServiceReturn);
        } else if (!ZenmenexUtility.IsValidCN(signerInfo.getCountry())) {
            zenmenexServiceReturn.setErrorCode("ESS-131");
            zenmenexServiceReturn.setErrorMessage("country contains illegal character.");
            zenmenexServiceReturn.setStatus(0);
            return Optional.ofNullable(zenmenexServiceReturn);
        } else if (signerInfo.getCountry().length() != 2) {
            zenmenexServiceReturn.setErrorCode("ESS-116");
            zenmenexServiceReturn.setErrorMessage("country Can contain up-to 2 character.");
            zenmenexServiceReturn.setStatus(0);
            return Optional.ofNullable(zenmenexServiceReturn);
        }

        return Optional.empty();
    }

    /**
     * Generates eSign XML request for given documents.
     * @param listOfInputs List containing information of document to sign.
     * @param transactionId transaction ID
     * @param tempPath path to store temp files.
     * @param signerInfo signerInfo object
     * @param showSignature show-signature flag passed to the request XML
     * @param autoSign auto-sign flag passed to the request XML
     * @param kycIDProvider KYC ID provider
     * @return ZenmenexServiceReturn data
     */
    public ZenmenexServiceReturn generateRequestXml(ArrayList<ZenmenexInput> listOfInputs, String transactionId, String tempPath, ZenmenexSignerInfo signerInfo, boolean showSignature, boolean autoSign, eSignZenmenex.KYCIdProvider kycIDProvider) {
        ZenmenexServiceReturn zenmenexServiceReturn = new ZenmenexServiceReturn();
        String signerBase64;

        try {
            // Validation failures return at once with their own code. Any exception thrown while
            // validating or serialising the signer, including one from a null signerInfo, falls
            // into the catch below as ESS-117.
            Optional<ZenmenexServiceReturn> zenmenexServiceReturnOptional = validateSignerInfo(signerInfo,transactionId);

            if(zenmenexServiceReturnOptional.isPresent()){
                return zenmenexServiceReturnOptional.get();
            }

            // The signer details go into the request only as this Base64 XML. buildSignedRequest
            // receives this string and the KYC-ID separately.
            signerBase64 = signerInfo.getSignerInfoXMLBase64();

        } catch (Exception ex) {
            zenmenexServiceReturn.setTransactionID(transactionId);
            zenmenexServiceReturn.setErrorCode("ESS-117");
            zenmenexServiceReturn.setStatus(0);
            zenmenexServiceReturn.setErrorMessage("Unable to generate signer info xml -" + ex.getMessage());
            return zenmenexServiceReturn;
        }

        return buildSignedRequest(listOfInputs, transactionId, tempPath, signerBase64, signerInfo.getKycId(), showSignature, autoSign, kycIDProvider);
    }

    /**
     * Takes signer XML that is already Base64-encoded. It is turned back into a ZenmenexSignerInfo
     * only to run the same validation, and the original string is forwarded as given. The kycId
     * parameter is passed on unchanged and is not compared with the KYC-ID inside the XML.
     */
    public ZenmenexServiceReturn generateRequestXml(ArrayList<ZenmenexInput> listOfInputs, String transactionId, String tempPath, String signerBase64, String kycId, boolean showSignature, boolean autoSign, eSignZenmenex.KYCIdProvider kycIDProvider) {
        ZenmenexServiceReturn zenmenexServiceReturn = new ZenmenexServiceReturn();
        try {
            Optional<ZenmenexServiceReturn> zenmenexServiceReturnOptional = validateSignerInfo(ZenmenexSignerInfo.getSignerInfoForValidation(signerBase64),transactionId);

            if(zenmenexServiceReturnOptional.isPresent()){
                return zenmenexServiceReturnOptional.get();
            }

        } catch (Exception ex) {
            zenmenexServiceReturn.setTransactionID(transactionId);
            zenmenexServiceReturn.setErrorCode("ESS-117");
            zenmenexServiceReturn.setStatus(0);
            zenmenexServiceReturn.setErrorMessage("Unable to generate signer info xml -" + ex.getMessage());
            return zenmenexServiceReturn;
        }

        return buildSignedRequest(listOfInputs, transactionId, tempPath, signerBase64, kycId, showSignature, autoSign, kycIDProvider);
    }

    /**
     * Shared request path for both generateRequestXml overloads. Checks run in this order and the
     * first failure returns: SDK version, estimated size at least 4000, at most 10 inputs, licence
     * validity, SIP-ID match for PRO licences, and a non-empty input list. A failure in one
     * document does not stop the loop; the call returns ESS-123 only when every document failed.
     * Any other exception becomes ESS-999.
     */
    private ZenmenexServiceReturn buildSignedRequest(ArrayList<ZenmenexInput> listOfInputs, String transactionId, String tempPath, String signerBase64, String kycId, boolean showSignature, boolean autoSign, eSignZenmenex.KYCIdProvider kycIDProvider) {
        boolean isMemoryStream = false;
        ZenmenexServiceReturn zenmenexServiceReturn = new ZenmenexServiceReturn();

        try {

            if (sdkVersion != null && (sdkVersion.equals("java") || sdkVersion.equals("javacli"))) {

                // A value of exactly 4000 passes and 3999 fails. The size was fixed at
                // construction, so this check runs again on every request.
                if (estimatedContentSize < 4000) {
                    zenmenexServiceReturn.setTransactionID(transactionId);
                    zenmenexServiceReturn.setErrorCode("ESS-127");
                    zenmenexServiceReturn.setStatus(0);
                    zenmenexServiceReturn.setErrorMessage("Estimated content size should be greater than 4000.");

                    return zenmenexServiceReturn;
                }

                if (listOfInputs.size() > 10) {
                    zenmenexServiceReturn.setTransactionID(transactionId);
                    zenmenexServiceReturn.setErrorCode("ESS-100");
                    zenmenexServiceReturn.setStatus(0);
                    zenmenexServiceReturn.setErrorMessage("Maximum 10 Documents can be signed in a single request.");
                    return zenmenexServiceReturn;
                }

                if (!ZenmenexSettings.IsValidLicence()) {
                    zenmenexServiceReturn.setTransactionID(transactionId);
                    zenmenexServiceReturn.setErrorCode("ESS-101");
                    zenmenexServiceReturn.setStatus(0);
                    zenmenexServiceReturn.setErrorMessage("License validation error - " + ZenmenexSettings.getValidationError());
                    return zenmenexServiceReturn;
                }

                // A blank tempPath switches to in-memory mode. No folder is created, and the
                // encrypted pre-signed records are returned through setPreSignedData instead of
                // being written to a .sig file.
                if(ZenmenexUtility.isNullOrWhitespace(tempPath)){
                    isMemoryStream = true;
                }

                // Only PRO licences bind the request to a SIP-ID; for other licence types this
                // comparison is not made.
                if (ZenmenexSettings.getLicenceType() == ZenmenexSettings.Licence.PRO && !ZenmenexSettings.getSIPID_Licence().equals(ZenmenexSettings.getSIPID())) {
                    zenmenexServiceReturn.setTransactionID(transactionId);
                    zenmenexServiceReturn.setErrorCode("ESS-119");
                    zenmenexServiceReturn.setStatus(0);
                    zenmenexServiceReturn.setErrorMessage("SIP-ID does not match with licence");
                    return zenmenexServiceReturn;
                }

                if (listOfInputs.isEmpty()) {
                    zenmenexServiceReturn.setTransactionID(transactionId);
                    zenmenexServiceReturn.setErrorCode("ESS-120");
                    zenmenexServiceReturn.setErrorMessage("Must contain more than one input.");
                    zenmenexServiceReturn.setStatus(0);
                    return zenmenexServiceReturn;
                }

                if (!isMemoryStream) {
                    // If the folder cannot be created, the PrintWriter that later writes the .sig
                    // file throws, and the outer catch reports ESS-999.
                    File path = new File(tempPath);
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                }
                // The request timestamp has second precision and ends in a four-digit numeric
                // offset. It is formatted in the EAT zone whatever the JVM default is, while the
                // appearance text below uses the default zone.
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                TimeZone tZ = TimeZone.getTimeZone("EAT");
                sdf1.setTimeZone(tZ);
                // This one instant feeds both the request timestamp and the Date line of every
                // appearance, so all documents in one request show the same time.
                Date date = new Date(System.currentTimeMillis());
                String timeStamp = sdf1.format(date);

                if (ZenmenexUtility.isNullOrWhitespace(transactionId)) {
                    // A blank transaction ID is replaced by a random UUID with its hyphens
                    // removed, which gives 32 hex characters. This value names the .sig file, and
                    // the response must echo it in its txn attribute for the temp-file overload to
                    // find that file.
                    transactionId = UUID.randomUUID().toString().replace("-", "");
                }
                zenmenexServiceReturn.setTransactionID(transactionId);
                // Document IDs start at 1 and advance only when a document is fully prepared. If
                // the second of three inputs fails, the other two get IDs 1 and 2 and the failure
                // entry carries ID 0.
                int inputId = 1;

                ArrayList<ReturnDocument> returnDocuments = new ArrayList<>();

                String outputFile = "";
                if (!ZenmenexUtility.isNullOrEmpty(tempPath)) {
                    // Every document's record carries this same path, because the file holds the
                    // records of the whole transaction rather than of one document.
                    outputFile = tempPath + File.separator + transactionId + ".sig";
                }

                for (ZenmenexInput input : listOfInputs) {
                    try {
                        // Inputs of any other type are skipped without adding an entry, so they
                        // produce neither an ID nor an error.
                        if (input.getType() == eSignZenmenex.InputType.PDF) {

                            eSignZenmenex.PageTobeSigned page = input.getPage();
                            String pageNumbers = input.getPageNumbers();

                            byte[] inputFileBytes = Base64.decode(input.getDocBase64());
                            // If PdfReader cannot read the PDF it throws IOException, and the
                            // catch at the end of this try turns that into an ESS-122 entry for
                            // this input while the loop moves on.
                            PdfReader pdfReader = new PdfReader(inputFileBytes);
                            PdfStamper pdfStamper;
                            ByteArrayOutputStream byteArrayOutputStream = null;

                            if (isMemoryStream) {
                                byteArrayOutputStream = new ByteArrayOutputStream();
                                // The '\0' keeps the PDF version and the null temp file keeps the
                                // stamper output in memory. The last argument requests append mode
                                // when co-signing, which preserves earlier signatures.
                                pdfStamper = PdfStamper.createSignature(pdfReader, byteArrayOutputStream, '\0', null, input.isCoSign());
                            } else {
                                // the stamped PDF stays in memory too: the temp folder gets only the encrypted pre-signed data
                                byteArrayOutputStream = new ByteArrayOutputStream();
                                pdfStamper = PdfStamper.createSignature(pdfReader, byteArrayOutputStream, '\0', null, input.isCoSign());
                            }
                            // Preformat Signature
                            // signing packet (kept to close the document later)
                            PdfSignatureAppearance sap;
                            // signature dictionary
                            PdfSignature dic;

                            sap = pdfStamper.getSignatureAppearance();
                            // The signing time written to the appearance and to the signature
                            // dictionary is one minute after now. The visible Date line uses the
                            // unshifted request time.
                            Calendar s = Calendar.getInstance();
                            s.add(Calendar.MINUTE, 1);
                            sap.setSignDate(s);

                            sap.setSignerName(input.getSignedBy());
                            // An empty reason or location is never set. The appearance text and
                            // the signature dictionary later both read these values from the
                            // appearance, so an empty input leaves out both the text line and the
                            // dictionary entry.
                            if (input.getReason() != null && !input.getReason().isEmpty()) {
                                sap.setReason(input.getReason());
                            }

                            if (input.getLocation() != null && !input.getLocation().isEmpty()) {
                                sap.setLocation(input.getLocation());
                            }

                            // PRO licences may choose the appearance; every other licence always
                            // gets the built-in logo graphic in the else branch. An appearance
                            // type with no case here leaves the rendering mode and graphic at the
                            // appearance defaults.
                            if (ZenmenexSettings.getLicenceType() == ZenmenexSettings.Licence.PRO) {
                                switch (input.getAppearanceType()) {
                                    case NO_IMAGE:
                                        // NO_IMAGE only turns off the Acro6 layer mode and sets no
                                        // graphic, so the rendering mode stays at its default.
                                        sap.setAcro6Layers(false);
                                        break;
                                    case ZENMENEX_LOGO:
                                        Image BTCImage = Image.getInstance(Base64.decode(ZenmenexUtility.btcLogo));
                                        sap.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION);

                                        BTCImage.setAbsolutePosition(0f, 0f);
                                        // The logo is drawn at the origin into a 159.59999 by 51.3
                                        // template, and the template is then wrapped as an image
                                        // offset 2 units to the right. The appearance therefore
                                        // receives one scaled graphic object.
                                        BTCImage.scaleAbsolute(159.59999f, 51.3f);

                                        PdfTemplate template = PdfTemplate.createTemplate(pdfStamper.getWriter(), 159.59999f, 51.3f);

                                        template.addImage(BTCImage);

                                        Image image = Image.getInstance(template);

                                        image.setAbsolutePosition(2.0f, 0f);

                                        image.scaleAbsolute(159.59999f, 51.3f);

                                        sap.setSignatureGraphic(image);
                                        sap.setAcro6Layers(true);
                                        break;

                                    case CUSTOM_LOGO:
                                        Image outSideImage;
                                        // The two CUSTOM_LOGO branches differ only in rendering
                                        // mode. Without custom appearance text, the graphic alone
                                        // is used when signer, reason and location are all empty;
                                        // with custom text, graphic and description are always
                                        // combined. Both decode the background image, and an
                                        // unreadable one fails the whole request with ESS-121,
                                        // discarding documents already prepared.
                                        if (ZenmenexUtility.isNullOrEmpty(input.getAppearanceContent())) {
                                            try {
                                                outSideImage = Image.getInstance(Base64.decode(input.getAppearanceBackgroundImage()));
                                            } catch (BadElementException | IOException ex) {
                                                logger.error(ex);
                                                zenmenexServiceReturn.setTransactionID(transactionId);
                                                zenmenexServiceReturn.setErrorCode("ESS-121");
                                                zenmenexServiceReturn.setStatus(0);
                                                zenmenexServiceReturn.setErrorMessage("Unable to get image from Base64 string");
                                                return zenmenexServiceReturn;
                                            }

                                            if (ZenmenexUtility.isNullOrEmpty(input.getSignedBy()) && ZenmenexUtility.isNullOrEmpty(input.getReason()) && ZenmenexUtility.isNullOrEmpty(input.getLocation())) {
                                                sap.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);
                                            } else {
                                                sap.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION);
                                            }

                                            outSideImage.setAbsolutePosition(0f, 0f);

                                            // A non-square image is stretched to a 159.59999
                                            // square, so a 300 by 100 logo loses its proportions.
                                            // A square image keeps its own size: a 64 by 64 image
                                            // stays 64 by 64 in a template of that size.
                                            if (outSideImage.getHeight() != outSideImage.getWidth()) {

                                                outSideImage.scaleAbsolute(159.59999f, 159.59999f);

                                                PdfTemplate templateCLogo = PdfTemplate.createTemplate(pdfStamper.getWriter(), 159.59999f, 159.59999f);

                                                templateCLogo.addImage(outSideImage);

                                                Image imageCLogo = Image.getInstance(templateCLogo);

                                                imageCLogo.setAbsolutePosition(2.0f, 0f);

                                                imageCLogo.scaleAbsolute(159.59999f, 159.59999f);

                                                sap.setSignatureGraphic(imageCLogo);
                                                sap.setAcro6Layers(true);
                                            } else {

                                                PdfTemplate templateCLogo = PdfTemplate.createTemplate(pdfStamper.getWriter(), outSideImage.getWidth(), outSideImage.getHeight());

                                                templateCLogo.addImage(outSideImage);

                                                Image imageCLogo = Image.getInstance(templateCLogo);

                                                imageCLogo.setAbsolutePosition(2.0f, 0f);

                                                imageCLogo.scaleAbsolute(outSideImage.getWidth(), outSideImage.getHeight());

                                                sap.setSignatureGraphic(imageCLogo);
                                                sap.setAcro6Layers(true);
                                            }

                                        } else {

                                            try {
                                                outSideImage = Image.getInstance(Base64.decode(input.getAppearanceBackgroundImage()));
                                            } catch (BadElementException | IOException ex) {
                                                logger.error(ex);
                                                zenmenexServiceReturn.setTransactionID(transactionId);
                                                zenmenexServiceReturn.setErrorCode("ESS-121");
                                                zenmenexServiceReturn.setStatus(0);
                                                zenmenexServiceReturn.setErrorMessage("Unable to get image from Base64 string");
                                                return zenmenexServiceReturn;
                                            }

                                            sap.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION);

                                            outSideImage.setAbsolutePosition(0f, 0f);

                                            // Same sizing rule as the branch above: a non-square
                                            // image is scaled to a 159.59999 square, and a square
                                            // one keeps its native size.
                                            if (outSideImage.getHeight() != outSideImage.getWidth()) {

                                                outSideImage.scaleAbsolute(159.59999f, 159.59999f);

                                                PdfTemplate templateCLogo = PdfTemplate.createTemplate(pdfStamper.getWriter(), 159.59999f, 159.59999f);

                                                templateCLogo.addImage(outSideImage);

                                                Image imageCLogo = Image.getInstance(templateCLogo);

                                                imageCLogo.setAbsolutePosition(2.0f, 0f);

                                                imageCLogo.scaleAbsolute(159.59999f, 159.59999f);

                                                sap.setSignatureGraphic(imageCLogo);
                                                sap.setAcro6Layers(true);
                                            } else {

                                                PdfTemplate templateCLogo = PdfTemplate.createTemplate(pdfStamper.getWriter(), outSideImage.getWidth(), outSideImage.getHeight());

                                                templateCLogo.addImage(outSideImage);

                                                Image imageCLogo = Image.getInstance(templateCLogo);

                                                imageCLogo.setAbsolutePosition(2.0f, 0f);

                                                imageCLogo.scaleAbsolute(outSideImage.getWidth(), outSideImage.getHeight());

                                                sap.setSignatureGraphic(imageCLogo);
                                                sap.setAcro6Layers(true);
                                            }
                                        }
                                        break;

                                }
                            } else {

                                // Appearance used for every non-PRO licence, with the same
                                // built-in logo layout as the ZENMENEX_LOGO case.
                                Image BTCImage = Image.getInstance(Base64.decode(ZenmenexUtility.btcLogo));
                                sap.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION);

                                BTCImage.setAbsolutePosition(0f, 0f);
                                BTCImage.scaleAbsolute(159.59999f, 51.3f);

                                PdfTemplate template = PdfTemplate.createTemplate(pdfStamper.getWriter(), 159.59999f, 51.3f);

                                template.addImage(BTCImage);

                                Image image = Image.getInstance(template);

                                image.setAbsolutePosition(2.0f, 0f);
                                image.scaleAbsolute(159.59999f, 51.3f);

                                sap.setSignatureGraphic(image);
                                sap.setAcro6Layers(true);

                            }
                            String signerName = input.getSignedBy();
                            StringBuilder builder = new StringBuilder();
                            // With no custom content the text is built line by line. Signer A with
                            // reason R and no location gives "Signed by: A", then "Reason: R",
                            // then "Date: " with the request time as dd-MMM-yyyy HH:mm:ss. Custom
                            // appearance content replaces the whole text, date included.
                            if (input.getAppearanceContent() == null || "".equals(input.getAppearanceContent())) {
                                builder.append("Signed by: ").append(signerName)
                                        .append(sap.getReason() != null && !"".equals(sap.getReason()) ? "\nReason: " + sap.getReason() : "")
                                        .append(sap.getLocation() != null && !"".equals(sap.getLocation()) ? "\nLocation: " + sap.getLocation() : "")
                                        .append("\nDate: ").append(new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss").format(date));
                            } else {
                                builder.append(input.getAppearanceContent());
                            }

                            sap.setLayer2Text(builder.toString());

                            // 2 = left-to-right, 3 = right-to-left
                            if (input.getAppearanceRunDirection() == eSignZenmenex.AppearanceRunDirection.RUN_DIRECTION_LTR) {
                                sap.setRunDirection(2);
                            } else if (input.getAppearanceRunDirection() == eSignZenmenex.AppearanceRunDirection.RUN_DIRECTION_RTL) {
                                sap.setRunDirection(3);
                            }

                            BaseFont baseFont;
                            // One font from BaseFont.getArabicFont is used for the layer 2 text,
                            // whatever language that text is in.
                            baseFont = BaseFont.getArabicFont();

                            sap.setLayer2Font(new Font(baseFont));
                            // NOT_CERTIFIED makes this an approval signature, so no certification
                            // level is added to the document.
                            sap.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);

                            int[] pageNum = null;
                            List<Rectangle> rectangles = new ArrayList<>();

                            String coordinates = null;

                            // page chooses the signed pages. First gives {1}, Last gives {n}, Even
                            // over 5 pages gives {2,4}, Odd gives {1,3,5} and All gives {1..n}. On
                            // a one-page document Even yields an empty array. Any value without a
                            // case here, page-level mode included, leaves pageNum null.
                            switch (page) {
                                case First:
                                    pageNum = new int[1];
                                    pageNum[0] = 1;
                                    break;
                                case Last:
                                    int last = pdfReader.getNumberOfPages();
                                    pageNum = new int[1];
                                    pageNum[0] = last;
                                    break;
                                case Even:
                                    List<Integer> evens = new ArrayList<>();
                                    for (int i = 2; i <= pdfReader.getNumberOfPages(); i = i + 2) {
                                        evens.add(i);
                                    }
                                    pageNum = new int[evens.size()];
                                    for (int i = 0; i < evens.size(); i++) {
                                        pageNum[i] = evens.get(i);
                                    }
                                    break;
                                case Odd:
                                    List<Integer> odds = new ArrayList<>();
                                    for (int i = 1; i <= pdfReader.getNumberOfPages(); i = i + 2) {
                                        odds.add(i);
                                    }
                                    pageNum = new int[odds.size()];
                                    for (int i = 0; i < odds.size(); i++) {
                                        pageNum[i] = odds.get(i);
                                    }
                                    break;
                                case All:
                                    List<Integer> alls = new ArrayList<>();
                                    pageNum = new int[pdfReader.getNumberOfPages()];
                                    for (int k = 0; k < pdfReader.getNumberOfPages(); k++) {
                                        alls.add(k + 1);
                                    }
                                    for (int m = 0; m < pageNum.length; m++) {
                                        pageNum[m] = alls.get(m);
                                    }
                                    break;
                                case Specify:
                                    // Specify parses a comma list without trimming. "1,,3" yields
                                    // {1,0,3} because the empty entry keeps the default 0, while "
                                    // 2" throws NumberFormatException, which is recorded as
                                    // ESS-122.
                                    String[] numbers = pageNumbers.split(",");
                                    pageNum = new int[numbers.length];
                                    for (int l = 0; l < numbers.length; l++) {
                                        if (!numbers[l].equals("")) {
                                            pageNum[l] = Integer.parseInt(numbers[l]);
                                        }
                                    }
                            }
                            // Outside page-level mode a fixed preset box is chosen, given as
                            // lower-left x,y then upper-right x,y; each preset is 120 wide and 60
                            // high. A preset with no case stores a non-numeric string, so parsing
                            // fails below and the 425,100,555,160 fallback is used.
                            if (!page.toString().equalsIgnoreCase("pagelevel")) {
                                switch (input.getCoordinates()) {
                                    case TopLeft:
                                        coordinates = "25,725,145,785";
                                        break;
                                    case TopMiddle:
                                        coordinates = "225,725,345,785";
                                        break;
                                    case TopRight:
                                        coordinates = "425,725,545,785";
                                        break;
                                    case CentreLeft:
                                        coordinates = "25,425,145,485";
                                        break;
                                    case CentreMiddle:
                                        coordinates = "225,425,345,485";
                                        break;
                                    case CentreRight:
                                        coordinates = "425,425,545,485";
                                        break;
                                    case BottomLeft:
                                        coordinates = "25,100,145,160";
                                        break;
                                    case BottomMiddle:
                                        coordinates = "225,100,345,160";
                                        break;
                                    case BottomRight:
                                        coordinates = "425,100,545,160";
                                        break;
                                    default:
                                        coordinates = "exception in case";
                                        break;

                                }
                            }

                            if (page.toString().equalsIgnoreCase("pagelevel")) {
                                // Page-level specs are entries separated by ';', each written as
                                // page-rect with the rect as x1,y1,x2,y2. Named pages are expanded
                                // first, so "all-10,10,100,60" on 2 pages becomes
                                // "1-10,10,100,60;2-10,10,100,60;".
                                String pageLevelCoordinates = expandPageSpecs(input.getPageLevelCoordinates(), pdfReader.getNumberOfPages());

                                // pages is sized to the entry count and filled in order. An entry
                                // without '-' gets its running index as page number, so a bare
                                // rect at the head of the list targets page 0. Each iteration
                                // passes the pages filled so far and the growing rectangle list,
                                // so the last call carries every box; slots not yet filled stay 0.
                                int[] pages = new int[pageLevelCoordinates.split(";").length];
                                int count = 0;
                                for (String number : pageLevelCoordinates.split(";")) {
                                    if ("".equals(number.trim())) {
                                        continue;
                                    }
                                    if (!number.contains("-")) {
                                        number = count + "-" + number;
                                    }
                                    String firstSplit[] = number.split("-");
                                    coordinates = firstSplit[1];
                                    float ll_x;
                                    float ll_y;
                                    float ur_x;
                                    float ur_y;
                                    try {
                                        ll_x = Float.valueOf(coordinates.split(",")[0]);
                                        ll_y = Float.valueOf(coordinates.split(",")[1]);
                                        ur_x = Float.valueOf(coordinates.split(",")[2]);
                                        ur_y = Float.valueOf(coordinates.split(",")[3]);
                                    } catch (NumberFormatException ex) {
                                        logger.error(ex.getLocalizedMessage());
                                        logger.debug("Entered into default coordinates - bottom,right");
                                        ll_x = 425;
                                        ll_y = 100;
                                        ur_x = 555;
                                        ur_y = 160;
                                    }
                                    pages[count] = Integer.parseInt(firstSplit[0]);
                                    Rectangle rectangle = new Rectangle(ll_x, ll_y, ur_x, ur_y);
                                    rectangles.add(rectangle);
                                    count++;
                                    sap.setVisibleSignature(rectangle, pages, null, rectangles);
                                }
                            } else {
                                String elementArray[] = new String[1];
                                if (coordinates != null) {
                                    elementArray = coordinates.split(",");
                                } else {
                                    elementArray[0] = "1";
                                }
                                float ll_x;
                                float ll_y;
                                float ur_x;
                                float ur_y;
                                try {
                                    ll_x = Float.valueOf(elementArray[0]);
                                    ll_y = Float.valueOf(elementArray[1]);
                                    ur_x = Float.valueOf(elementArray[2]);
                                    ur_y = Float.valueOf(elementArray[3]);
                                } catch (NumberFormatException ex) {
                                    logger.error(ex.getLocalizedMessage());
                                    logger.debug("Entered into default coordinates - bottom,right");
                                    ll_x = 425;
                                    ll_y = 100;
                                    ur_x = 555;
                                    ur_y = 160;
                                }
                                // In this mode one box is applied to every page in pageNum, and
                                // the rectangle list passed along is empty.
                                sap.setVisibleSignature(new Rectangle(ll_x, ll_y, ur_x, ur_y), pageNum, null, rectangles);
                            }

                            // Pre-sign to create the signature object and reserve space for the signature
                            dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
                            // The dictionary takes the same shifted sign date as the appearance.
                            // Reason and location are copied only when set, matching the
                            // appearance text. The adbe.pkcs7.detached subfilter means the value
                            // later written into /Contents is a detached PKCS#7 signature over the
                            // byte ranges.
                            dic.setDate(new PdfDate(sap.getSignDate()));
                            if (sap.getReason() != null && !sap.getReason().isEmpty()) {
                                dic.setReason(sap.getReason());
                            }
                            if (sap.getLocation() != null && !sap.getLocation().isEmpty()) {
                                dic.setLocation(sap.getLocation());
                            }
                            sap.setCryptoDictionary(dic);

                            // Reserve the space required for the signature
                            HashMap<PdfName, Integer> exc = new HashMap<>();
                            // Reserves room for estimatedContentSize bytes written as hex: 2
                            // characters per byte plus the '<' and '>' delimiters, so 40000 gives
                            // 80002. appendSignatureToDocument uses the same formula, and the
                            // padded signature must match it or the patched value will not fit.
                            exc.put(PdfName.CONTENTS, estimatedContentSize * 2 + 2);

                            try {
                                // preClose writes the document with the placeholder and fixes the
                                // byte ranges. After this the appearance cannot be changed and
                                // must be finished with close(dictionary), which the in-memory
                                // response overload does.
                                sap.preClose(exc);
                            } catch (DocumentException | IOException de) {
                                logger.error("appreance close", de);
                                throw de;
                            }

                            // These are the byte offset of the /Contents placeholder inside the
                            // pre-signed output and the length of that output. Together with the
                            // estimated size, they let appendSignatureToDocument patch a detached
                            // copy without the live signing packet.
                            int contentPosition = sap.exclusionLocations.get(PdfName.CONTENTS).getPosition();
                            int signatureRangeLength = sap.getSigout().size();

                            byte[] sigOut = sap.getSigout().toByteArray();
                            String preSignedBase64 = new String(Base64.encode(sigOut), "UTF-8");
                            // The record format before Base64 is size|position|length|pdf-base64,
                            // for example "40000|1234|56789|" followed by the encoded PDF.
                            // appendSignatureToDocument splits on '|' and reads the fields by
                            // these indexes; the PDF part is Base64, so it contains no '|'.
                            String data = estimatedContentSize + "|" + contentPosition + "|" + signatureRangeLength + "|" + preSignedBase64;
                            String zenmenexBased64Data = Base64.toBase64String(data.getBytes("utf-8"));

                            // Calculate Hash
                            InputStream rangeData = sap.getRangeStream();
                            // The range stream covers every byte except the placeholder, so the
                            // digest covers exactly what the detached signature must sign.
                            byte[] digestBytes = IOUtils.toByteArray(rangeData);

                            // addProvider runs for every document, but an already registered
                            // provider is not added again, so BouncyCastle is installed only once.
                            Security.addProvider(new BouncyCastleProvider());
                            MessageDigest md = MessageDigest.getInstance("SHA256", "BC");
                            md.update(digestBytes);
                            byte[] digest = md.digest();
                            // SHA-256 yields 32 bytes, which gives a 64-character lowercase hex
                            // string.
                            String hexcode = Hex.toHexString(digest);

                            // The record keeps the live appearance and the stream that will hold
                            // the final PDF, and only the in-memory response overload uses them.
                            // The temp-file and byte overloads rely on zenmenexBased64Data
                            // instead.
                            returnDocuments.add(new ReturnDocument(inputId++, outputFile, hexcode, sap, true, byteArrayOutputStream, zenmenexBased64Data));

                        }

                    } catch (DocumentException | IOException | NumberFormatException | NoSuchAlgorithmException | NoSuchProviderException ex) {
                        logger.error(ex);
                        // Failure entries get ID 0 and the code ESS-122, with the exception text
                        // appended to the message.
                        returnDocuments.add(new ReturnDocument(0, "ESS-122", "Unable to generate appearance Or hash of given document- " + ex.getMessage(), 0));
                    }
                }

                // Only a full failure stops the request. With at least one prepared document the
                // request goes out, and the failed entries travel in the return values.
                if (ZenmenexUtility.allDocumentHaveError(returnDocuments)) {
                    zenmenexServiceReturn.setTransactionID(transactionId);
                    zenmenexServiceReturn.setErrorCode("ESS-123");
                    zenmenexServiceReturn.setStatus(0);
                    zenmenexServiceReturn.setReturnValues(returnDocuments);
                    zenmenexServiceReturn.setErrorMessage("error while creating document hash");
                    return zenmenexServiceReturn;
                }

                // Both branches encrypt the same serialised records. The file is read back by
                // getSignedDocuments(xml, tempPath) and the byte array is passed to
                // getSignedDocuments(xml, bytes), and both decrypt with the same key string.
                if (!ZenmenexUtility.isNullOrEmpty(tempPath)) {
                    String transactionData = ZenmenexUtility.generateTempTransactionData(returnDocuments);
                    try (PrintWriter pw = new PrintWriter(new File(outputFile))) {
                        pw.print(ZenmenexUtility.encrypt(transactionData, "TEMP_DATA_KEY_PLACEHOLDER"));
                    }
                } else {
                    String transactionData = ZenmenexUtility.generateTempTransactionData(returnDocuments);
                    zenmenexServiceReturn.setPreSignedData(ZenmenexUtility.encrypt(transactionData, "TEMP_DATA_KEY_PLACEHOLDER").getBytes(StandardCharsets.UTF_8));
                }
                // Create final XML
                String requestXml = ZenmenexUtility.getRequestXML(returnDocuments, ZenmenexSettings.getSIPID(), "", timeStamp, transactionId, kycId, showSignature, autoSign, kycIDProvider, signerBase64, sdkVersion);
                // The XML is signed only after it is fully built, so any change to requestXml
                // after this line would no longer match that signature.
                requestXml = ZenmenexUtility.signXMLDigitalSigner(requestXml, keyStorePath, keyAlias, keyStorePassword);

                zenmenexServiceReturn.setRequestXML(requestXml);
                zenmenexServiceReturn.setReturnValues(returnDocuments);
                zenmenexServiceReturn.setStatus(1);
                return zenmenexServiceReturn;

            } else {
                zenmenexServiceReturn.setTransactionID(transactionId);
                zenmenexServiceReturn.setErrorCode("ESS-134");
                zenmenexServiceReturn.setStatus(0);
                zenmenexServiceReturn.setErrorMessage("Invalid SDK version.");
                return zenmenexServiceReturn;
            }

        } catch (Exception ex) {
            // Catches anything not handled above, including runtime exceptions from the
            // per-document loop that its own catch does not list.
            ex.printStackTrace();
            logger.error(ex);
            zenmenexServiceReturn.setTransactionID(transactionId);
            zenmenexServiceReturn.setErrorCode("ESS-999");
            zenmenexServiceReturn.setStatus(0);
            zenmenexServiceReturn.setErrorMessage("Unknown Error " + ex.getMessage());

            return zenmenexServiceReturn;
        }

    }


    /**
     * Get base64-encoded PDF file.
     * @param zenmenexResponseXML response xml
     * @param returnDocuments returnDocuments
     * @return ZenmenexServiceReturn data
     */
    public ZenmenexServiceReturn getSignedDocuments(String zenmenexResponseXML, ArrayList<ReturnDocument> returnDocuments) {
        // Needs the same ReturnDocument objects from the request, in the same process, because it
        // closes their live signing packets; after close the packet reference is cleared. The
        // overall status is 1 whenever the response status is 1, even if some documents failed, so
        // callers must check the status of each document.
        ZenmenexServiceReturn esr = new ZenmenexServiceReturn();
        try {
            if (!ZenmenexSettings.IsValidLicence()) {
                esr.setErrorCode("ESS-101");
                esr.setStatus(0);
                esr.setErrorMessage("License validation error - " + ZenmenexSettings.getValidationError());
                return esr;
            }

            // A null response throws and lands in the catch as ESS-999; only an empty string gets
            // ESS-124.
            if (zenmenexResponseXML.isEmpty()) {
                esr.setTransactionID(zenmenexResponseXML);
                esr.setErrorCode("ESS-124");
                esr.setStatus(0);
                esr.setErrorMessage("Empty eSign response.");
                return esr;
            }
            //Parse XML and sort as per document
            Document zenmenexResponse = ZenmenexUtility.convertStringToDocument(zenmenexResponseXML);

            if (zenmenexResponse == null) {
                esr.setErrorCode("ESS-125");
                esr.setErrorMessage("Unable to Parse eSign response.");
                esr.setStatus(0);
                return esr;
            }

            XPath xPath = XPathFactory.newInstance().newXPath();

            String status = ZenmenexUtility.GetXpathValue(xPath, "/SignResp/@status", zenmenexResponse);
            String txn = ZenmenexUtility.GetXpathValue(xPath, "/SignResp/@txn", zenmenexResponse);
            // The SDK version is checked after parsing, so a malformed response reports ESS-125
            // even when the SDK version is unsupported.
            if (sdkVersion == null || (!sdkVersion.equals("java") && !sdkVersion.equals("javacli"))) {
                esr.setTransactionID(txn);
                esr.setErrorCode("ESS-134");
                esr.setStatus(0);
                esr.setErrorMessage("Invalid SDK version");
                return esr;
            }

            ArrayList<ReturnDocument> signedDocuments = new ArrayList<>();

            // Status 0 copies the service-level code and message. Any value other than 0 or 1
            // gives ESS-999.
            if (status.equals("0")) {
                String errorMessage = ZenmenexUtility.GetXpathValue(xPath, "/SignResp/@errorMessage", zenmenexResponse);
                String errorCode = ZenmenexUtility.GetXpathValue(xPath, "/SignResp/@errorCode", zenmenexResponse);
                esr.setErrorCode(errorCode);
                esr.setErrorMessage(errorMessage);
                esr.setStatus(0);
                return esr;

            } else if (status.equals("1")) {
                NodeList docSignatures = zenmenexResponse.getElementsByTagName("DocSignature");
                if (docSignatures.getLength() <= 0) {
                    esr.setErrorCode("ESS-126");
                    esr.setErrorMessage("DocSignature element not found");
                    esr.setStatus(0);
                    return esr;
                }

                for (int i = 0; i < docSignatures.getLength(); ++i) {
                    Node docSignatureNode = docSignatures.item(i);
                    if (docSignatureNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element docSignatureElement = (Element) docSignatureNode;
                        String docId = docSignatureElement.getAttribute("id");
                        String errorCode = docSignatureElement.getAttribute("errorCode");
                        String errorMessage = docSignatureElement.getAttribute("errorMessage");
                        int i_docId = 0;

                        // A non-numeric id becomes 0 and is looked up as such.
                        if (ZenmenexUtility.tryParseInt(docId)) {
                            i_docId = Integer.parseInt(docId);
                        }

                        ReturnDocument returnDocument = ZenmenexUtility.getReturnDocumentById(i_docId, returnDocuments);

                        // A document-level error in the response clears the signing packet, so
                        // that document can no longer be completed.
                        if (returnDocument != null && (!errorCode.isEmpty() || !errorMessage.isEmpty())) {
                            returnDocument.setErrorMessage(errorMessage);
                            returnDocument.setErrorCode(errorCode);
                            returnDocument.setSigningPacket(null);
                            returnDocument.setStatus(0);
                            signedDocuments.add(returnDocument);
                        } else {
                            if (returnDocument == null) {
                                signedDocuments.add(new ReturnDocument(0, "ESS-127", "Unable to get document for ID " + docId, i_docId));
                            } else {
                                String signature = ZenmenexUtility.getCharacterDataFromElement(docSignatureElement);

                                final byte presigneddocument[] = Base64.decode(returnDocument.getPreSignedDocument());
                                String data = new String(presigneddocument, StandardCharsets.UTF_8);
                                String[] presigneddata = data.split("\\|");
                                // The estimated size is read from the stored record rather than
                                // from this instance, so the padding uses the size in force at
                                // request time: a record starting "40000|" pads to 40000 bytes. A
                                // signature longer than that makes arraycopy throw, which is
                                // reported as ESS-999.
                                final int estimatedContentSize = Integer.parseInt(presigneddata[0]); //get estimated size
                                final byte signature_by_token[] = Base64.decode(signature);
                                byte paddedSig[] = new byte[estimatedContentSize];
                                System.arraycopy(signature_by_token, 0, paddedSig, 0, signature_by_token.length);
                                PdfDictionary dic2 = new PdfDictionary();
                                dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));

                                // close the signing packet and assign signature to signature object in PDF.
                                returnDocument.getSigningPacket().close(dic2);

                                // Where use stream
                                if (returnDocument.isUseMemoryStream()) {
                                    // In memory mode the final PDF is in the stream passed to
                                    // createSignature; otherwise it is read from the record's temp
                                    // path.
                                    returnDocument.setSignedDocument(esign.text.pdf.codec.Base64.encodeBytes(returnDocument.getByteArrayOutputStream().toByteArray()));
                                } else // where use file
                                {
                                    returnDocument.setSignedDocument(esign.text.pdf.codec.Base64.encodeBytes(Files.readAllBytes(new File(returnDocument.getTempFilePath()).toPath())));
                                }
                                returnDocument.setStatus(1);
                                returnDocument.setSigningPacket(null);
                                signedDocuments.add(returnDocument);
                            }
                        }
                    }
                }

            } else {
                esr.setErrorCode("ESS-999");
                esr.setStatus(0);
                esr.setErrorMessage("Unknown error invalid status in xml");
                return esr;
            }
            esr.setStatus(1);
            esr.setReturnValues(signedDocuments);
            return esr;
        } catch (Exception e) {
            logger.error(e);
            esr.setErrorCode("ESS-999");
            esr.setStatus(0);
            esr.setErrorMessage("Unknown Error " + e.getMessage());
            return esr;
        }

    }

    /**
     * Rewrites named page tokens into page numbers, keeping the rect text after the first '-'.
     * "all" expands to one entry per page, f is 1, s is 2, l is the page count and sl is the count
     * minus 1; numeric tokens are copied unchanged. Every entry ends with ';', so
     * "l-5,5,60,40;f-5,5,60,40" on 4 pages gives "4-5,5,60,40;1-5,5,60,40;". Empty entries are
     * dropped, and names are trimmed and matched without regard to case.
     */
    private static String expandPageSpecs(String pageSpecs, int totalPages) {
        String[] ranges = pageSpecs.split(";");
        List<String> expanded = new ArrayList<>();
        for (String range : ranges) {
            if (!range.isEmpty()) {
                String pages = range.split("-")[0];
                // Only the text between the first and second '-' is kept as the rect, and an entry
                // with no '-' gets an empty rect.
                String rect = range.contains("-") ? range.split("-")[1] : "";
                switch (pages.trim().toLowerCase()) {
                    case "all":
                        // Pages are 1-based
                        for (int i = 1; i <= totalPages; i++) {
                            expanded.add(i + "-" + rect);
                        }
                        break;
                    case "f": // First page
                        expanded.add("1" + "-" + rect);
                        break;
                    case "s": // Second page
                        expanded.add("2" + "-" + rect);
                        break;
                    case "l": // Last page
                        expanded.add(totalPages + "-" + rect);
                        break;
                    case "sl": // Second last page
                        // On a one-page document sl yields page 0.
                        expanded.add((totalPages - 1) + "-" + rect);
                        break;
                    default:
                        expanded.add(range); 
                }
            }
        }
        String expandPagesString = "";
        for (String item : expanded) {
            expandPagesString += item + ";";
        }
        return expandPagesString;
    }

    /**
     * Get base64-encoded PDF file from temp file
     * @param zenmenexResponseXML response xml
     * @param tempPath  path to store temp files
     * @return ZenmenexServiceReturn data
     */
    protected ZenmenexServiceReturn getSignedDocuments(String zenmenexResponseXML, String tempPath) {
        // Completes documents from the encrypted .sig file written by buildSignedRequest, found by
        // the txn attribute of the response. No live signing packet is needed, so this works in a
        // later process. Unlike the list overload it does not check the licence. The overall
        // status is 0 with ESS-112 only when appending a signature failed; other per-document
        // errors leave it at 1.
        ZenmenexServiceReturn esr = new ZenmenexServiceReturn();
        boolean isError = false;
        try {

            if (zenmenexResponseXML.isEmpty()) {
                esr.setErrorCode("ESS-104");
                esr.setStatus(0);
                esr.setErrorMessage("empty response xml");
                return esr;
            }
            //Parse XML and sort as per document
            Document zenmenexResponse = ZenmenexUtility.convertStringToDocument(zenmenexResponseXML);

            if (zenmenexResponse == null) {
                esr.setErrorCode("ESS-104");
                esr.setErrorMessage("Unable to Parse response XMl document");
                esr.setStatus(0);
                return esr;
            }

            XPath xPath = XPathFactory.newInstance().newXPath();

            String status = ZenmenexUtility.GetXpathValue(xPath, "/SignResp/@status", zenmenexResponse);
            String txn = ZenmenexUtility.GetXpathValue(xPath, "/SignResp/@txn", zenmenexResponse);
            esr.setTransactionID(txn);

            if (sdkVersion == null || (!sdkVersion.equals("java") && !sdkVersion.equals("javacli"))) {
                esr.setTransactionID(txn);
                esr.setErrorCode("ESS-134");
                esr.setStatus(0);
                esr.setErrorMessage("Invalid SDK version");
                return esr;
            }

            ArrayList<ReturnDocument> returnDocuments = new ArrayList<>();

            if (status.equals("0")) {
                String errorMessage = ZenmenexUtility.GetXpathValue(xPath, "/SignResp/@errorMessage", zenmenexResponse);
                String errorCode = ZenmenexUtility.GetXpathValue(xPath, "/SignResp/@errorCode", zenmenexResponse);
                esr.setTransactionID(ZenmenexUtility.GetXpathValue(xPath, "/SignResp/@txn", zenmenexResponse));
                esr.setErrorCode(errorCode);
                esr.setErrorMessage(errorMessage);
                esr.setStatus(0);
                return esr;
            }

            if (status.equals("1")) {

                String outputFile = tempPath + File.separator + txn + ".sig";
                File inputTempFile = new File(outputFile);
                // Canonical paths reject a txn that resolves outside tempPath; a txn of "../other"
                // would name a file one folder up. Such a txn and a missing file both give
                // ESS-108.
                if (!isInsideFolder(new File(tempPath + File.separator), inputTempFile) || !inputTempFile.exists()) {
                    esr.setErrorCode("ESS-108");
                    esr.setErrorMessage("TempFile does not exist in path");
                    esr.setStatus(0);
                    return esr;
                }
                byte[] encbytes;
                try {

                    byte[] bytes = Files.readAllBytes(inputTempFile.toPath());

                    // The file is read with the platform default charset, and the decrypted text
                    // is then re-encoded as UTF-8.
                    String data = new String(bytes);

                    // Any read or decryption failure, such as a truncated file, is reported as
                    // ESS-108 with no further detail.
                    encbytes = ZenmenexUtility.decrypt(data, "TEMP_DATA_KEY_PLACEHOLDER").getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    esr.setErrorCode("ESS-108");
                    esr.setErrorMessage("Unable to read temp File");
                    esr.setStatus(0);
                    return esr;
                }

                ArrayList<ReturnDocument> preSignedDocuments = ZenmenexUtility.getReturnDocumentsFromPreSignedPDFFile(encbytes);
                NodeList docSignatures = zenmenexResponse.getElementsByTagName("DocSignature");
                if (docSignatures.getLength() <= 0) {
                    esr.setTransactionID(txn);
                    esr.setErrorCode("ESS-105");
                    esr.setErrorMessage("Signature element not found");
                    esr.setStatus(0);
                    return esr;
                }

                // Besides the DocSignature elements the response must have a DocSignatures
                // container. The number of its child nodes bounds the loop below, while the
                // elements themselves are taken from the document-wide DocSignature list by the
                // same index.
                docSignatures = zenmenexResponse.getElementsByTagName("DocSignatures");

                if (docSignatures.getLength() <= 0) {
                    throw new IllegalArgumentException("No document signatures found in response xml");
                }

                Node signatureNodes = docSignatures.item(0);

                NodeList signatureNodeLists = null;
                if (signatureNodes != null) {
                    signatureNodeLists = signatureNodes.getChildNodes();
                } else {
                    throw new IllegalArgumentException("No document signatures found in response xml");
                }
                docSignatures = zenmenexResponse.getElementsByTagName("DocSignature");
                for (int i = 0; i < signatureNodeLists.getLength(); ++i)
                {
                    Node docSignatureNode = docSignatures.item(i);
                    // child nodes may include text nodes, so there can be fewer DocSignature elements than children
                    if (docSignatureNode != null && docSignatureNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element docSignatureElement = (Element) docSignatureNode;
                        String docId = docSignatureElement.getAttribute("id");
                        String errorCode = docSignatureElement.getAttribute("errorCode");
                        String errorMessage = docSignatureElement.getAttribute("errorMessage");

                        int i_docId = 0;

                        if (ZenmenexUtility.tryParseInt(docId)) {
                            i_docId = Integer.parseInt(docId);
                        }

                        ReturnDocument preSignedReturnDocument = ZenmenexUtility.getReturnDocumentById(i_docId, preSignedDocuments);

                        // Records that already carried an error from the request are passed
                        // through unchanged. A document is patched only when both its record and
                        // the response report no error.
                        if (preSignedReturnDocument == null) {
                            returnDocuments.add(new ReturnDocument(0, "ESS-113", "Unable to get document from temp path", i_docId));
                            continue;

                        } else if (!ZenmenexUtility.isNullOrWhitespace(preSignedReturnDocument.getErrorMessage())) {
                            returnDocuments.add(preSignedReturnDocument);

                        } else if (errorCode.isEmpty() && errorMessage.isEmpty()) {
                            String signature = ZenmenexUtility.getCharacterDataFromElement(docSignatureElement);
                            //Append the signed data to document.
                            try {
                                // Patching works on a fresh decode of the pre-signed bytes, so a
                                // failure here affects only this document and sets isError for the
                                // summary.
                                byte[] signedBytes = appendSignatureToDocument(signature, preSignedReturnDocument.getPreSignedDocument());

                                preSignedReturnDocument.setSignedDocument(esign.text.pdf.codec.Base64.encodeBytes(signedBytes));
                                preSignedReturnDocument.setStatus(1);
                                returnDocuments.add(preSignedReturnDocument);
                            } catch (Exception e) {
                                isError = true;
                                returnDocuments.add(new ReturnDocument(0, "ESS-112", "Unable to get Append signature to document", i_docId));
                            }

                        } else {
                            preSignedReturnDocument.setErrorMessage(errorMessage);
                            preSignedReturnDocument.setErrorCode(errorCode);
                            preSignedReturnDocument.setStatus(0);
                            returnDocuments.add(preSignedReturnDocument);
                        }
                    }
                }

                if (isError) {
                    esr.setStatus(0);
                    esr.setErrorCode("ESS-112");
                    esr.setErrorMessage("Unable to get Append signature to document");
                } else {
                    esr.setStatus(1);
                }

                esr.setTransactionID(txn);
                esr.setReturnValues(returnDocuments);
                return esr;
            } else {
                esr.setErrorCode("ESS-999");
                esr.setStatus(0);
                esr.setErrorMessage("Unknown error invalid status in xml");
                return esr;
            }

        } catch (Exception e) {
            esr.setErrorCode("ESS-999");
            esr.setStatus(0);
            esr.setErrorMessage(e.getMessage());
            return esr;
        }

    }

    /**
     * Adding the trailing separator stops a sibling folder with the same prefix from matching:
     * base /tmp/a does not accept /tmp/ab/x.sig.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Rebuilds what closing the signing packet would write, using only the stored record. The
     * padded signature is hex-encoded as the /Contents value and copied over the placeholder at
     * the recorded position, and the first rangeLength bytes are returned as the signed PDF. With
     * size 40000 and a 5000-byte signature, the 40000 padded bytes are written as 80002 hex bytes,
     * which exactly fills the 80002 reserved.
     */
    private static byte[] appendSignatureToDocument(String signature, String encodedPresignedDoc) throws Exception {
        try {
            //Get encoded data
            final byte[] encodedData = Base64.decode(encodedPresignedDoc);
            String encodedDataString = new String(encodedData, StandardCharsets.UTF_8);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            //Parse encoded data on [|]
            String[] encodedDataSplitArray = encodedDataString.split("\\|");

            //signature
            final byte[] signBytes = Base64.decode(signature);
            // Fields are taken by position from the size|position|length|pdf record. A record with
            // fewer than four fields throws, and the caller reports ESS-112.
            final int estimatedContentSize = Integer.parseInt(encodedDataSplitArray[0]);
            byte[] paddedSig = new byte[estimatedContentSize];

            System.arraycopy(signBytes, 0, paddedSig, 0, signBytes.length);

            //Signature dictionary to write into the reserved space
            PdfDictionary dic2 = new PdfDictionary();
            dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));

            //Get PreSignedDoc
            byte[] presignedbytes = Base64.decode(encodedDataSplitArray[3]);

            final int rangeLength = Integer.parseInt(encodedDataSplitArray[2]);
            final int contentPosition = Integer.parseInt(encodedDataSplitArray[1]);
            HashMap<PdfName, Integer> preCloseMap = new HashMap<>();
            preCloseMap.put(PdfName.CONTENTS, estimatedContentSize * 2 + 2);

            HashMap<PdfName, PdfLiteral> exclusionLocations = new HashMap<>();
            // The map mirrors the one preClose built: /ByteRange with 80 reserved bytes plus
            // /Contents with the computed length. The /ByteRange entry is removed again because
            // its value is already in the stored PDF, which leaves one key to match the one-entry
            // dictionary.
            final PdfLiteral lit = new PdfLiteral(80);
            exclusionLocations.put(PdfName.BYTERANGE, lit);
            for (Map.Entry<PdfName, Integer> entry : preCloseMap.entrySet()) {
                final PdfName key = entry.getKey();
                final int v = entry.getValue();
                exclusionLocations.put(key, new PdfLiteral(v));
            }

            exclusionLocations.get(PdfName.CONTENTS).setPosition(contentPosition);
            exclusionLocations.remove(PdfName.BYTERANGE);

            ByteBuffer bb = new ByteBuffer();
            Set<PdfName> dicKeys = dic2.getKeys();
            for (PdfName key : dicKeys) {
                PdfObject obj = dic2.get(key);
                PdfLiteral lit2 = exclusionLocations.get(key);
                if (lit2 == null) {
                    throw new IllegalArgumentException(MessageLocalization.getComposedMessage("the.key.1.is.too.big.is.2.reserved.3", key.toString(), String.valueOf(bb.size()), String.valueOf(lit2.getPosLength())));
                }
                bb.reset();
                obj.toPdf(null, bb);
                // The hex text must fit within the reserved length; otherwise the copy would
                // overwrite the bytes that follow the placeholder.
                if (bb.size() > lit2.getPosLength()) {
                    throw new IllegalArgumentException(MessageLocalization.getComposedMessage("the.key.1.is.too.big.is.2.reserved.3", key.toString(), String.valueOf(bb.size()), String.valueOf(lit2.getPosLength())));
                }
                System.arraycopy(bb.getBuffer(), 0, presignedbytes, lit2.getPosition(), bb.size());
            }
            // With /Contents as the only key on both sides the two sizes are 1 and 1, so this
            // passes as long as the map setup above stays unchanged.
            if (dic2.size() != exclusionLocations.size()) {
                throw new IllegalArgumentException(MessageLocalization.getComposedMessage("the.update.dictionary.has.less.keys.than.required"));
            }

            // rangeLength is the full pre-signed output length recorded at request time, so the
            // result is the whole signed PDF.
            baos.write(presignedbytes, 0, rangeLength);

            return baos.toByteArray();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Get base64-encoded PDF file from pre-signed data
     * @param zenmenexResponseXML response xml
     * @param preSignedBytes  encrypted pre-signed data
     * @return ZenmenexServiceReturn data
     */
    protected ZenmenexServiceReturn getSignedDocuments(String zenmenexResponseXML, byte[] preSignedBytes) {
        // Same completion logic as the temp-file overload, but the encrypted records come from the
        // byte array returned by an in-memory request instead of from a file. Decryption has no
        // try of its own here, so a bad array surfaces as ESS-999 with the exception message
        // instead of ESS-108.
        ZenmenexServiceReturn esr = new ZenmenexServiceReturn();
        boolean isError = false;
        try {

            if (zenmenexResponseXML.isEmpty()) {
                esr.setErrorCode("ESS-104");
                esr.setStatus(0);
                esr.setErrorMessage("empty response xml");
                return esr;
            }
            //Parse XML and sort as per document
            Document zenmenexResponse = ZenmenexUtility.convertStringToDocument(zenmenexResponseXML);

            if (zenmenexResponse == null) {
                esr.setErrorCode("ESS-104");
                esr.setErrorMessage("Unable to Parse response XMl document");
                esr.setStatus(0);
                return esr;
            }

            XPath xPath = XPathFactory.newInstance().newXPath();

            String status = ZenmenexUtility.GetXpathValue(xPath, "/SignResp/@status", zenmenexResponse);
            String txn = ZenmenexUtility.GetXpathValue(xPath, "/SignResp/@txn", zenmenexResponse);
            esr.setTransactionID(txn);

            if (sdkVersion == null || (!sdkVersion.equals("java") && !sdkVersion.equals("javacli"))) {
                esr.setTransactionID(txn);
                esr.setErrorCode("ESS-134");
                esr.setStatus(0);
                esr.setErrorMessage("Invalid SDK version");
                return esr;
            }

            ArrayList<ReturnDocument> returnDocuments = new ArrayList<>();

            if (status.equals("0")) {
                String errorMessage = ZenmenexUtility.GetXpathValue(xPath, "/SignResp/@errorMessage", zenmenexResponse);
                String errorCode = ZenmenexUtility.GetXpathValue(xPath, "/SignResp/@errorCode", zenmenexResponse);
                esr.setTransactionID(ZenmenexUtility.GetXpathValue(xPath, "/SignResp/@txn", zenmenexResponse));
                esr.setErrorCode(errorCode);
                esr.setErrorMessage(errorMessage);
                esr.setStatus(0);
                return esr;
            }

            if (status.equals("1")) {
                byte[] encbytes;
                // The caller must pass the bytes exactly as setPreSignedData returned them. They
                // are read with the default charset and decrypted with the same key string used
                // when they were written.
                String data = new String(preSignedBytes);
                encbytes = ZenmenexUtility.decrypt(data, "TEMP_DATA_KEY_PLACEHOLDER").getBytes(StandardCharsets.UTF_8);

                ArrayList<ReturnDocument> preSignedDocuments = ZenmenexUtility.getReturnDocumentsFromPreSignedPDFFile(encbytes);
                NodeList docSignatures = zenmenexResponse.getElementsByTagName("DocSignature");
                if (docSignatures.getLength() <= 0) {
                    esr.setTransactionID(txn);
                    esr.setErrorCode("ESS-105");
                    esr.setErrorMessage("Signature element not found");
                    esr.setStatus(0);
                    return esr;
                }

                docSignatures = zenmenexResponse.getElementsByTagName("DocSignatures");

                if (docSignatures.getLength() <= 0) {
                    throw new IllegalArgumentException("No document signatures found in response xml");
                }

                Node signatureNodes = docSignatures.item(0);

                NodeList signatureNodeLists = null;
                if (signatureNodes != null) {
                    signatureNodeLists = signatureNodes.getChildNodes();
                } else {
                    throw new IllegalArgumentException("No document signatures found in response xml");
                }
                docSignatures = zenmenexResponse.getElementsByTagName("DocSignature");
                for (int i = 0; i < signatureNodeLists.getLength(); ++i)
                {
                    Node docSignatureNode = docSignatures.item(i);
                    // child nodes may include text nodes, so there can be fewer DocSignature elements than children
                    if (docSignatureNode != null && docSignatureNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element docSignatureElement = (Element) docSignatureNode;
                        String docId = docSignatureElement.getAttribute("id");
                        String errorCode = docSignatureElement.getAttribute("errorCode");
                        String errorMessage = docSignatureElement.getAttribute("errorMessage");

                        int i_docId = 0;

                        if (ZenmenexUtility.tryParseInt(docId)) {
                            i_docId = Integer.parseInt(docId);
                        }

                        ReturnDocument preSignedReturnDocument = ZenmenexUtility.getReturnDocumentById(i_docId, preSignedDocuments);

                        if (preSignedReturnDocument == null) {
                            returnDocuments.add(new ReturnDocument(0, "ESS-113", "Unable to get document from temp path", i_docId));
                            continue;

                        } else if (!ZenmenexUtility.isNullOrWhitespace(preSignedReturnDocument.getErrorMessage())) {
                            returnDocuments.add(preSignedReturnDocument);

                        } else if (errorCode.isEmpty() && errorMessage.isEmpty()) {
                            String signature = ZenmenexUtility.getCharacterDataFromElement(docSignatureElement);
                            //Append the signed data to document.
                            try {
                                byte[] signedBytes = appendSignatureToDocument(signature, preSignedReturnDocument.getPreSignedDocument());

                                preSignedReturnDocument.setSignedDocument(esign.text.pdf.codec.Base64.encodeBytes(signedBytes));
                                preSignedReturnDocument.setStatus(1);
                                returnDocuments.add(preSignedReturnDocument);
                            } catch (Exception e) {
                                isError = true;
                                returnDocuments.add(new ReturnDocument(0, "ESS-112", "Unable to get Append signature to document", i_docId));
                            }

                        } else {
                            preSignedReturnDocument.setErrorMessage(errorMessage);
                            preSignedReturnDocument.setErrorCode(errorCode);
                            preSignedReturnDocument.setStatus(0);
                            returnDocuments.add(preSignedReturnDocument);
                        }
                    }
                }

                // The transaction ID and the document list are set before the status, so a partial
                // failure still returns every document together with its own status and code.
                esr.setTransactionID(txn);
                esr.setReturnValues(returnDocuments);

                if (isError) {
                    esr.setStatus(0);
                    esr.setErrorCode("ESS-112");
                    esr.setErrorMessage("Unable to get Append signature to document");
                } else {
                    esr.setStatus(1);
                }
                return esr;
            } else {
                esr.setErrorCode("ESS-999");
                esr.setStatus(0);
                esr.setErrorMessage("Unknown error invalid status in xml");
                return esr;
            }

        } catch (Exception e) {
            esr.setErrorCode("ESS-999");
            esr.setStatus(0);
            esr.setErrorMessage(e.getMessage());
            return esr;
        }
        
    }

}
