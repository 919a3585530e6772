package com.zenmenex.esign;

import java.util.ArrayList;

/**
 * The result of every public call of eSignZenmenex: status 1 on success, else an ESS error code and
 * message.
 */
public class ZenmenexServiceReturn {
    private int status;
    private String errorCode;
    private String errorMessage;
    String transactionID;
    String requestXML;
    ArrayList<ReturnDocument> returnValues;
    private byte[] preSignedData;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public String getRequestXML() {
        return requestXML;
    }

    public void setRequestXML(String requestXML) {
        this.requestXML = requestXML;
    }

    public ArrayList<ReturnDocument> getReturnValues() {
        return returnValues;
    }

    public void setReturnValues(ArrayList<ReturnDocument> returnValues) {
        this.returnValues = returnValues;
    }

    /**
     * @return the encrypted pre-signed data, set when no temp folder was given; pass it to
     * getSignedDocuments(String, byte[])
     */
    public byte[] getPreSignedData() {
        return preSignedData;
    }

    public void setPreSignedData(byte[] preSignedData) {
        this.preSignedData = preSignedData;
    }
}
