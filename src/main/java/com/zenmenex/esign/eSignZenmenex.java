/*
 * Wraps key store settings and process-wide licence, SIP ID and logging setup behind a signing
 * entry point. Each constructor either delegates or, in one of the four full constructors, sets
 * the logger's log type, registers the Bouncy Castle provider, keeps the key store path, alias,
 * password and slot, and hands the SIP IDs and licence path to ZenmenexSettings through static
 * calls, so those values live outside the instance. The lower-case generateRequestXml overloads
 * and the getSignedDocuments overloads forward to a ZenmenexImplimentation built from the instance
 * fields. GenerateRequestXml instead validates signer details, checks the licence and sub SIP key,
 * decrypts a '|' and '^' delimited request, turns it into ReturnDocument entries and signs the
 * resulting request XML itself. The nested enums supply option values for these calls.
 */
package com.zenmenex.esign;

import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.zenmenex.esign.ZenmenexSettings.Licence;
import com.zenmenex.esign.ZenmenexSettings.LogType;

/**
 * Holds key store settings. Each signing call builds a fresh ZenmenexImplimentation from them, except
 * GenerateRequestXml, which works directly.
 */
public class eSignZenmenex {
	
	/**
	 * Passed unchanged to every ZenmenexImplimentation and, with the alias and password, to
	 * signXMLDigitalSigner in GenerateRequestXml.
	 */
	private final String keyStorePath;
	private final String keyAlias;
	private final String keyPassword;
	/**
	 * Used only when building a ZenmenexImplimentation; the signing call in GenerateRequestXml
	 * does not receive it.
	 */
	private final int keyStoreSlot;
	/**
	 * Defaults to "java"; only the constructors with an sdkVersion parameter can replace it, and
	 * only with a non-empty value. GenerateRequestXml ignores it and uses the version read from
	 * the request.
	 */
	private String sdkVersion="java";
	
	public static enum Coordinates
	{
		TopLeft,
		TopMiddle,
		TopRight,
		CentreLeft,
		CentreMiddle,
		CentreRight,
		BottomLeft,
		BottomMiddle,
		BottomRight
		
	}
	
	public static enum InputType
	{
		PDF(0);

		// the value is not kept
		InputType(int value) {}
		
	}
	
	public static enum AppearanceRunDirection
	{
		RUN_DIRECTION_LTR, 
		RUN_DIRECTION_RTL
		
	}
	
	public static enum KYCIdProvider
	{
		SELF_CID
		{

			// String conversion of this constant gives the hyphenated "SELF-CID", while name()
			// still returns SELF_CID.
			@Override
			public final String toString() {
				return "SELF-CID";
			}
		}, 
		SELF_NID
		{

			@Override
			public final String toString() {
				return "SELF-NID";
			}
		}
		
	}
	
	public static enum PageTobeSigned
	{
		All,
		Even,
		Odd,
		Last,
		First,
		PageLevel,
		Specify

	}
	
	public static enum SignatureAppearanceType
	{
		NO_IMAGE,
		ZENMENEX_LOGO,
		CUSTOM_LOGO

	}
			
	/**
	 * This is eSignZenmenex Core class
	 * @param licencePath path of the licence file
	 * @param keyStorePath key store location
	 * @param keyAlias key alias in the key store
	 * @param keyPassword key password in the key store
	 * @param sipId SIP-ID
	 */
	public eSignZenmenex(String licencePath, String keyStorePath, String keyAlias, String keyPassword, String sipId)
	{
		// Delegates with LogType.AllLog and slot 0; no sub SIP ID is stored, and the sdkVersion
		// field stays "java".
		this(licencePath,keyStorePath,keyAlias,keyPassword,sipId,LogType.AllLog,0);
	}
	
	public eSignZenmenex(String licencePath, String keyStorePath, String keyAlias, String keyPassword, String sipId,int keyStoreSlot)
	{
		this(licencePath,keyStorePath,keyAlias,keyPassword,sipId,LogType.AllLog,keyStoreSlot);
	}
	
	/**
	 * @param licencePath path of the licence file
	 * @param keyStorePath key store location
	 * @param keyAlias key alias in the key store
	 * @param keyPassword key password in the key store
	 * @param sipId SIP-ID
	 * @param keyStoreSlot key store slot
	 * @param sdkVersion SDK version, java or javacli
	 */
	@Deprecated
	public eSignZenmenex(String licencePath, String keyStorePath, String keyAlias, String keyPassword, String sipId,int keyStoreSlot,String sdkVersion)
	{
		// Reaches the constructor that honours the sdkVersion argument; passing "" leaves "java".
		this(licencePath,keyStorePath,keyAlias,keyPassword,sipId,LogType.AllLog,keyStoreSlot,sdkVersion);
	}

	public eSignZenmenex(String licencePath, String keyStorePath, String keyAlias, String keyPassword, String sipId, String subSipId)
	{
		// Passes an empty sdkVersion, so the field keeps "java"; the slot is 0.
		this(licencePath,keyStorePath,keyAlias,keyPassword,sipId,subSipId,LogType.AllLog,0,"");
	}
	
	public eSignZenmenex(String licencePath, String keyStorePath, String keyAlias, String keyPassword, String sipId, String subSipId,int keyStoreSlot)
	{
		this(licencePath,keyStorePath,keyAlias,keyPassword,sipId,subSipId,LogType.AllLog,keyStoreSlot,"");
	}

	/**
	 * @param licencePath path of the licence file
	 * @param keyStorePath key store location
	 * @param keyAlias key alias in the key store
	 * @param keyPassword key password in the key store
	 * @param sipId SIP-ID
	 * @param subSipId Sub SIP-ID
	 * @param keyStoreSlot key store slot
	 * @param sdkVersion SDK version, java or javacli
	 */
	@Deprecated
	public eSignZenmenex(String licencePath, String keyStorePath, String keyAlias, String keyPassword, String sipId, String subSipId, int keyStoreSlot, String sdkVersion)
	{
		this(licencePath,keyStorePath,keyAlias,keyPassword,sipId,subSipId,LogType.AllLog,keyStoreSlot,sdkVersion);
	}
	
	/**
	 * @param licencePath path of the licence file
	 * @param keyStorePath key store location
	 * @param keyAlias key alias in the key store
	 * @param keyPassword key password in the key store
	 * @param sipId SIP-ID
	 */
	@Deprecated
	public eSignZenmenex(String licencePath, String keyStorePath, String keyAlias, String keyPassword, String sipId,LogType logType,int keyStoreSlot,String sdkVersion)
	{
		// The static log type is assigned before the logger is fetched; the getLogger result is
		// not kept. Security.addProvider returns -1 without re-adding when a provider of the same
		// name is already installed, so building several instances registers Bouncy Castle once.
		ZenmenexLoggerFactory.logType=logType;
		ZenmenexLoggerFactory.getLogger(eSignZenmenex.class,null, logType);

		// register the security provider
		Security.addProvider(new BouncyCastleProvider());
		
		this.keyStorePath = keyStorePath;
		this.keyAlias = keyAlias;
		this.keyPassword = keyPassword;
		this.keyStoreSlot=keyStoreSlot;
		
		// Only a non-empty argument replaces the default; a null argument throws
		// NullPointerException here, after the provider is registered and the key fields are set.
		if (!sdkVersion.equals("")) {
			this.sdkVersion = sdkVersion;
		}
		// The SIP ID goes to ZenmenexSettings rather than this instance; GenerateRequestXml reads
		// it back with getSIPID and, under a PRO licence, compares it to the licence's SIP ID.
		ZenmenexSettings.setSIPID(sipId);
		
		// The licence is read after the SIP ID is stored; GenerateRequestXml checks the outcome
		// through IsValidLicence and getValidationError.
		ZenmenexSettings.ValidateAndRead(licencePath);
	}
	
	public eSignZenmenex(String licencePath, String keyStorePath, String keyAlias, String keyPassword, String sipId,LogType logType,int keyStoreSlot)
	{
		ZenmenexLoggerFactory.logType=logType;

		ZenmenexLoggerFactory.getLogger(eSignZenmenex.class,null, logType);

		// register the security provider
		Security.addProvider(new BouncyCastleProvider());

		this.keyStorePath = keyStorePath;
		this.keyAlias = keyAlias;
		this.keyPassword = keyPassword;
		this.keyStoreSlot=keyStoreSlot;
		
		// This constructor has no sdkVersion parameter, so the name refers to the field itself and
		// the field keeps "java".
		if (!sdkVersion.equals("")) {
			this.sdkVersion = sdkVersion;
		}
		ZenmenexSettings.setSIPID(sipId);
		
		ZenmenexSettings.ValidateAndRead(licencePath);
	}

	/**
	 * @param licencePath path of the licence file
	 * @param keyStorePath key store location
	 * @param keyAlias key alias in the key store
	 * @param keyPassword key password in the key store
	 * @param sipId SIP-ID
	 * @param subSipId Sub SIP-ID
	 */
	@Deprecated
	public eSignZenmenex(String licencePath, String keyStorePath, String keyAlias, String keyPassword, String sipId, String subSipId,LogType logType,int keyStoreSlot,String sdkVersion)
	{
		ZenmenexLoggerFactory.logType=logType;
		ZenmenexLoggerFactory.getLogger(eSignZenmenex.class,null, logType);

		// register the security provider
		Security.addProvider(new BouncyCastleProvider());
		
		this.keyStorePath = keyStorePath;
		this.keyAlias = keyAlias;
		this.keyPassword = keyPassword;
		this.keyStoreSlot=keyStoreSlot;
		
		if (!sdkVersion.equals("")) {
			this.sdkVersion = sdkVersion;
		}
		ZenmenexSettings.setSIPID(sipId);
		// GenerateRequestXml compares the sub SIP ID stored here with the one taken from the
		// decrypted request, reporting ESS-135 on mismatch.
		ZenmenexSettings.setSubSIPID(subSipId);
		
		ZenmenexSettings.ValidateAndRead(licencePath);
	}
	
	public eSignZenmenex(String licencePath, String keyStorePath, String keyAlias, String keyPassword, String sipId, String subSipId,LogType logType,int keyStoreSlot)
	{
		ZenmenexLoggerFactory.logType=logType;

		ZenmenexLoggerFactory.getLogger(eSignZenmenex.class,null, logType);

		// register the security provider
		Security.addProvider(new BouncyCastleProvider());

		this.keyStorePath = keyStorePath;
		this.keyAlias = keyAlias;
		this.keyPassword = keyPassword;
		this.keyStoreSlot=keyStoreSlot;
		
		if (!sdkVersion.equals("")) {
			this.sdkVersion = sdkVersion;
		}
		ZenmenexSettings.setSIPID(sipId);
		ZenmenexSettings.setSubSIPID(subSipId);
		
		ZenmenexSettings.ValidateAndRead(licencePath);
	}

	/**
	 * This overload takes the signer as a ZenmenexSignerInfo; any checks on it happen inside
	 * ZenmenexImplimentation.
	 */
	public ZenmenexServiceReturn generateRequestXml(ArrayList<ZenmenexInput> inputs, String transactionId, String tempPath, ZenmenexSignerInfo signerInfo, boolean showSignature, boolean autoSign, KYCIdProvider kyc)
	{
		// A new implementation object is made per call from the current field values.
		ZenmenexImplimentation zenmenexImplimentation = new ZenmenexImplimentation(keyStorePath,keyAlias,keyPassword,keyStoreSlot,sdkVersion);
		return zenmenexImplimentation.generateRequestXml(inputs,transactionId,tempPath,signerInfo,showSignature,autoSign,kyc);
	}
	
	/**
	 * Variant taking the signer as a Base64 string plus a separate KYC ID instead of a
	 * ZenmenexSignerInfo.
	 */
	public ZenmenexServiceReturn generateRequestXml(ArrayList<ZenmenexInput> inputs, String transactionId, String tempPath, String signerBase64, String kycId, boolean showSignature, boolean autoSign, KYCIdProvider kyc)
	{
		ZenmenexImplimentation zenmenexImplimentation = new ZenmenexImplimentation(keyStorePath,keyAlias,keyPassword,keyStoreSlot,sdkVersion);
		return zenmenexImplimentation.generateRequestXml(inputs, transactionId, tempPath, signerBase64, kycId, showSignature, autoSign, kyc);
	}


    /**
     * Each failing check sets an error code and message and returns at once without calling
     * setStatus, except ESS-134, which sets status 0. Checks run in order: licence, KYC ID, names,
     * contact fields, country, signer XML, PRO SIP ID, sub SIP key ID, decryption, version, entry
     * parsing, sub SIP ID. Any other exception becomes ESS-999 carrying the exception message. On
     * success status is 1, requestXML holds the signed XML and returnValues the parsed entries.
     */
    public ZenmenexServiceReturn GenerateRequestXml(String encryptedRequest, String subSipKeyId, String subSipTxId, ZenmenexSignerInfo signerInfo, boolean showSignature, boolean autoSign, KYCIdProvider kyc) {
    	
		// The timestamp is formatted in the "EAT" zone with a numeric offset from the Z pattern,
		// and goes into the request XML.
		SimpleDateFormat zenmenexSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		zenmenexSdf.setTimeZone(TimeZone.getTimeZone("EAT"));
		// One instant feeds both the timestamp and any default transaction ID, so the two agree.
		Date zenmenexDt = new Date(System.currentTimeMillis());
		String zenmenexTS = zenmenexSdf.format(zenmenexDt);
		ZenmenexServiceReturn serviceReturn = new ZenmenexServiceReturn();
    	String digitalSignature = "";
    	String sipId = "";
    	ArrayList<ReturnDocument> returnValues = new ArrayList<ReturnDocument>();

    	try {
    		// A null or empty ID becomes this instant as a 17-digit string: year, month, day,
    		// hour, minute, second, then three millisecond digits. This formatter has no zone set,
    		// so it uses the JVM default zone rather than EAT.
    		subSipTxId = ZenmenexUtility.isNullOrEmpty(subSipTxId) ? new SimpleDateFormat("yyyyMMddHHmmssSSS").format(zenmenexDt) : subSipTxId;
    		// Set before any check so every error return, including a licence failure, carries the
    		// transaction ID.
    		serviceReturn.transactionID = subSipTxId;

        	 // Validity reflects the ValidateAndRead call made by a constructor.
        	 if (!ZenmenexSettings.IsValidLicence()) {
        		serviceReturn.setErrorCode("ESS-101");
        		serviceReturn.setErrorMessage("License validation error - " +  ZenmenexSettings.getValidationError());
        		return serviceReturn;
             }
             sipId = ZenmenexSettings.getSIPID(); 
        
            // signerInfo is used without a null check, so a null signer throws here and ends in
            // ESS-999.
            if (ZenmenexUtility.isNullOrEmpty(signerInfo.getKycId())) {                
            	serviceReturn.setErrorCode("ESS-102");
    			serviceReturn.setErrorMessage("KYC-ID cannot be empty.");
    	        return serviceReturn;
            }
            if(!ZenmenexUtility.IsAlphaNumeric(signerInfo.getKycId())) {                
            	serviceReturn.setErrorCode("ESS-113");
    			serviceReturn.setErrorMessage("KYC-ID must be Alphanumeric.");
    	        return serviceReturn;
            }            
            // The length limit is tested after the character check, so an ID failing both reports
            // ESS-113.
            if (signerInfo.getKycId().length() > 25) {                
            	serviceReturn.setErrorCode("ESS-114");
    			serviceReturn.setErrorMessage("KYC-ID Can contain up-to 25 character.");
    	        return serviceReturn;
            }
            
            // The English name is optional: its characters are checked only when it has
            // non-whitespace content.
            if (!ZenmenexUtility.isNullOrWhitespace(signerInfo.getEnglishName())) {
                if (!ZenmenexUtility.IsValidDN(signerInfo.getEnglishName())) {
                	serviceReturn.setErrorCode("ESS-127");
        			serviceReturn.setErrorMessage("English Name contains illegal character.");
            		return serviceReturn;
                }
            }
            // This length check runs even when the name is blank; a null name skips it.
            if (signerInfo.getEnglishName() != null && signerInfo.getEnglishName().length() > 100) {                
            	serviceReturn.setErrorCode("ESS-116");
    			serviceReturn.setErrorMessage("English Name Can contain up-to 100 character.");
    	        return serviceReturn;
            }                
            
            // The Arabic name is required; the IsValidDN and length checks below rely on reaching
            // them only with a non-blank value.
            if (ZenmenexUtility.isNullOrWhitespace(signerInfo.getArabicName())) {
            	serviceReturn.setErrorCode("ESS-117");
    			serviceReturn.setErrorMessage("Arabic Name cannot be empty.");
    	        return serviceReturn;
            }
            if (!ZenmenexUtility.IsValidDN(signerInfo.getArabicName())) {
            	serviceReturn.setErrorCode("ESS-128");
    			serviceReturn.setErrorMessage("Arabic Name contains illegal character.");
    	        return serviceReturn;
            }
            if (signerInfo.getArabicName().length() > 100) {                
            	serviceReturn.setErrorCode("ESS-118");
    			serviceReturn.setErrorMessage("Arabic Name Can contain up-to 100 character.");
    	        return serviceReturn;
            }            
            // Mobile has only a length limit: 15 characters pass, 16 give ESS-119.
            if (!ZenmenexUtility.isNullOrWhitespace(signerInfo.getMobile())) {
                if (signerInfo.getMobile().length() > 15) {
                	serviceReturn.setErrorCode("ESS-119");
        			serviceReturn.setErrorMessage("Mobile Can contain up-to 15 character.");
        	        return serviceReturn;
                }
            }          
            // Length is tested before format, so a 101-character address gets ESS-120 whatever its
            // form.
            if (!ZenmenexUtility.isNullOrWhitespace(signerInfo.getEmail())) {
                if (signerInfo.getEmail().length() > 100) {
                	serviceReturn.setErrorCode("ESS-120");
        			serviceReturn.setErrorMessage("Email Can contain up-to 100 character.");
        	        return serviceReturn;
                }
                if (!ZenmenexUtility.IsEmail(signerInfo.getEmail())) {
                	serviceReturn.setErrorCode("ESS-121");
        			serviceReturn.setErrorMessage("Email must be valid email.");
        	        return serviceReturn;
                }            
            }
            // The address is checked with IsPrintable rather than IsValidDN, and only after its
            // 100-character limit.
            if (!ZenmenexUtility.isNullOrWhitespace(signerInfo.getAddress())) {
                if (signerInfo.getAddress().length() > 100) {                
                	serviceReturn.setErrorCode("ESS-122");
        			serviceReturn.setErrorMessage("Address Can contain up-to 100 character.");
        	        return serviceReturn;
                }
                if (!ZenmenexUtility.IsPrintable(signerInfo.getAddress())) {                
                	serviceReturn.setErrorCode("ESS-129");
        			serviceReturn.setErrorMessage("Address contains illegal character.");
        	        return serviceReturn;
                }
            }
            // A region longer than 25 characters reports ESS-124 before its characters are
            // examined.
            if (!ZenmenexUtility.isNullOrWhitespace(signerInfo.getRegionProvince())) {
                if (signerInfo.getRegionProvince().length() > 25) {                
                	serviceReturn.setErrorCode("ESS-124");
        			serviceReturn.setErrorMessage("Region Province Can contain up-to 25 character.");
        	        return serviceReturn;
                }           
                if (!ZenmenexUtility.IsValidDN(signerInfo.getRegionProvince())) {                
                	serviceReturn.setErrorCode("ESS-130");
        			serviceReturn.setErrorMessage("Region Province contains illegal character.");
        	        return serviceReturn;
                }
            }
            
            if (ZenmenexUtility.isNullOrWhitespace(signerInfo.getCountry())) {
            	serviceReturn.setErrorCode("ESS-125");
    			serviceReturn.setErrorMessage("Country cannot be empty.");
    	        return serviceReturn;
            }
            // Exactly two characters are required: a 2-character code passes, while 1 or 3
            // characters both give ESS-126.
            if (signerInfo.getCountry().length() != 2) {
            	serviceReturn.setErrorCode("ESS-126");
    			serviceReturn.setErrorMessage("Country Can contain up-to 2 character.");
    	        return serviceReturn;
            }
            
            if (!ZenmenexUtility.IsValidDN(signerInfo.getCountry())) {
            	serviceReturn.setErrorCode("ESS-131");
    			serviceReturn.setErrorMessage("Country contains illegal character.");
    	        return serviceReturn;
            }
			
			// Signer XML is built only after every field check passes; a failure here adds the
			// exception text to ESS-107.
			String signInfoXML = "";
            
            try {
                signInfoXML = signerInfo.getSignerInfoXMLBase64();
            } 
            catch (Exception ex) {                
                serviceReturn.setErrorCode("ESS-107");
    			serviceReturn.setErrorMessage("Unable to generate signer info XML - " + ex.getMessage());
    	        return serviceReturn;
            }           

    		// Only a PRO licence ties the SIP ID from the constructor to the one in the licence;
    		// other licence types skip this check.
    		if (ZenmenexSettings.getLicenceType() == Licence.PRO) {
    			if (!sipId.equals(ZenmenexSettings.getSIPID_Licence())) {
    				serviceReturn.setErrorCode("ESS-111");
    				serviceReturn.setErrorMessage("SIP-ID does not match with a licence");
    		        return serviceReturn;
    			}
    		}
            
            // The key ID argument is only validated here; the sub SIP ID compared later comes from
            // the decrypted request, not from this argument.
            if (!ZenmenexSettings.ValidateSubSIPKeyID(subSipKeyId)) {
            	serviceReturn.setErrorCode("ESS-132");
    			serviceReturn.setErrorMessage("SubSIPKeyID is not a valid sub sip Key ID assigned to you");
    	        return serviceReturn;
            }
                
            String decryptedReq = "";
            try {
                // Decryption uses the sub SIP key held in the licence settings; any failure maps
                // to ESS-133, and the exception text is dropped.
                decryptedReq = ZenmenexUtility.decrypt(encryptedRequest, ZenmenexSettings.getSubSIPID_Lic());
            }        
    		catch (Exception ex) {
    			serviceReturn.setErrorCode("ESS-133");
    			serviceReturn.setErrorMessage("Failed to Decrypt SubSIP request");
    			return serviceReturn;
            }        
                   
            // The version is the second '^' field of the first '|' entry. It is this request's own
            // and leaves the instance field as the constructor set it. A first entry with no '^'
            // throws here and ends in ESS-999.
            String requestSdkVersion = decryptedReq.split("\\|")[0].split("\\^")[1];
            // Every field that is exactly the version is removed, so "S1^java^0^a^h1|1^b^h2"
            // becomes "S1^0^a^h1|1^b^h2"; a field that only begins with it, such as "^javadoc", stays.
            if(requestSdkVersion.equals("javacli")){
            	String initKey = "\\^javacli(?=\\^|\\||$)";
                decryptedReq = decryptedReq.replaceAll(initKey, "");
            }
            else{
            	String initKey = "\\^java(?=\\^|\\||$)";
                decryptedReq = decryptedReq.replaceAll(initKey, "");
            }
            
            // The version test follows the stripping, so an unknown version has already passed
            // through the else branch; this return discards that result.
            if (requestSdkVersion == null || (!requestSdkVersion.equals("java")&&!requestSdkVersion.equals("javacli")) ) {
            	serviceReturn.setErrorCode("ESS-134");
            	serviceReturn.setStatus(0);
    			serviceReturn.setErrorMessage("Invalid SDK version.");
    	        return serviceReturn;
            }
            
            // After stripping, each '|' entry describes one document.
            String[] data = decryptedReq.split("\\|");
            
            int index = 0;
            String extractSubSipKeyId = "";

            // entries are '^'-separated; the first one also starts with the sub SIP ID
            for(String datum: data) {
            	String[] request = datum.split("\\^");
            	// First-entry layout after stripping: sub SIP ID, number, an unread field, then
            	// the stored value. Continuing the example, "S1^0^a^h1" gives sub SIP ID "S1" and
            	// ReturnDocument(0, "", "h1", ...).
            	if(index == 0) {
            		extractSubSipKeyId = request[0];
            		returnValues.add(new ReturnDocument(Integer.parseInt(request[1]), "", request[3], null, false, null, ""));
            	}
            	else {
            		// Later entries have no sub SIP ID, so each index shifts down by one: "1^b^h2"
            		// gives ReturnDocument(1, "", "h2", ...). A non-numeric first field or too few
            		// fields throws and ends in ESS-999.
            		returnValues.add(new ReturnDocument(Integer.parseInt(request[0]), "", request[2], null, false, null, ""));
            	}
            	index = index + 1;
            }
            
            String subSipId = extractSubSipKeyId;
            
            // Compares the request's ID with the one a sub SIP constructor stored; the
            // ReturnDocuments already built are discarded on mismatch.
            if (!subSipId.equals(ZenmenexSettings.getSubSIPID())){
                serviceReturn.setErrorCode("ESS-135");
				serviceReturn.setErrorMessage("SubSIPID does not match with a request");
		        return serviceReturn;
            }
            
            // The request XML carries the version just read from the request.
            String reqXml = ZenmenexUtility.getRequestXML(returnValues, sipId, subSipId, zenmenexTS, subSipTxId, signerInfo.getKycId(), showSignature, autoSign, kyc, signInfoXML,requestSdkVersion);
            
            // Signs with the key store path, alias and password; the slot and the sdkVersion field
            // play no part on this path.
            digitalSignature = ZenmenexUtility.signXMLDigitalSigner(reqXml,keyStorePath,keyAlias,keyPassword);
            
            serviceReturn.requestXML = digitalSignature;
            serviceReturn.returnValues = returnValues;
            serviceReturn.setStatus(1);
    			
        } catch (Exception ex) {            
			// The transaction ID is set again so a failure during parsing still reports the ID
			// chosen at the start; status is left unset.
			serviceReturn.setErrorCode("ESS-999");
			serviceReturn.setErrorMessage(ex.getMessage());
			serviceReturn.transactionID = subSipTxId;
	        return serviceReturn;
        }

        return serviceReturn;
	
    }
	
	/**
	 * The getSignedDocuments overloads differ only in what accompanies data: a temp path, a
	 * ReturnDocument list, or pre-signed bytes. All work is done by a fresh
	 * ZenmenexImplimentation.
	 */
	public ZenmenexServiceReturn getSignedDocuments(String data, String tempPath)
	{
		ZenmenexImplimentation zenmenexImplimentation = new ZenmenexImplimentation(keyStorePath,keyAlias,keyPassword,keyStoreSlot,sdkVersion);
		return zenmenexImplimentation.getSignedDocuments(data, tempPath);
	}
	
	/**
	 * Takes a list of the same ReturnDocument type that GenerateRequestXml places in returnValues.
	 */
	public ZenmenexServiceReturn getSignedDocuments(String data, ArrayList<ReturnDocument> returnValues)
	{
		ZenmenexImplimentation zenmenexImplimentation = new ZenmenexImplimentation(keyStorePath,keyAlias,keyPassword,keyStoreSlot,sdkVersion);
		return zenmenexImplimentation.getSignedDocuments(data, returnValues);
	}

	/**
	 * Variant passing pre-signed document bytes instead of a path or list.
	 */
	public ZenmenexServiceReturn getSignedDocuments(String data, byte[] preSignedBytes)
	{
		ZenmenexImplimentation zenmenexImplimentation = new ZenmenexImplimentation(keyStorePath,keyAlias,keyPassword,keyStoreSlot,sdkVersion);
		return zenmenexImplimentation.getSignedDocuments(data, preSignedBytes);
	}
}
