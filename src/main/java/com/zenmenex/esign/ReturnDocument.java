/*
 * Carries the state of one document through a signing request. The first constructor records a
 * document prepared for signing: its id, temp path, hash, signature appearance, memory-stream
 * flag, stream and pre-signed data. The second records a document that failed, with a status,
 * error code and message. Setters fill in the signed PDF, status and errors later.
 */
package com.zenmenex.esign;

import java.io.ByteArrayOutputStream;

import esign.text.pdf.PdfSignatureAppearance;

/**
 * One document of a request: its hash and pre-signed data, later its signed PDF in Base64, or the
 * error that stopped it.
 */
public class ReturnDocument {
    /**
     * The id is what getReturnDocumentById looks documents up by, and what getRequestXML writes as
     * each InputHash id.
     */
    private int id;
    private String tempFilePath;
    /**
     * getRequestXML writes this as the InputHash text, with hashAlgorithm SHA256.
     */
    private String hash;
    private PdfSignatureAppearance signingPacket;
    private boolean useMemoryStream;
    private ByteArrayOutputStream byteArrayOutputStream;
    private String preSignedDocument;
    private String signedDocument;
    /**
     * Stays 0 unless setStatus is called, since the first constructor does not set it.
     */
    private int status;
    private String errorCode;
    private String errorMessage;

    /**
     * getReturnDocumentsFromPreSignedPDFFile calls this with "" as the path, a null appearance,
     * false and a null stream, so only the id, hash and pre-signed data come back from temp data.
     */
    public ReturnDocument(int id, String tempFilePath, String hash, PdfSignatureAppearance signingPacket, boolean useMemoryStream, ByteArrayOutputStream byteArrayOutputStream, String preSignedDocument) {
        this.id = id;
        this.tempFilePath = tempFilePath;
        this.hash = hash;
        this.signingPacket = signingPacket;
        this.useMemoryStream = useMemoryStream;
        this.byteArrayOutputStream = byteArrayOutputStream;
        this.preSignedDocument = preSignedDocument;
    }

    /** A document that failed. */
    public ReturnDocument(int status, String errorCode, String errorMessage, int id) {
        // Note that the id comes last here but first in the other constructor. Every field this
        // constructor does not set keeps its default: null for paths, hash, appearance and
        // documents, and false for useMemoryStream.
        this.status = status;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getTempFilePath() {
        return tempFilePath;
    }

    public String getHash() {
        return hash;
    }

    public PdfSignatureAppearance getSigningPacket() {
        return signingPacket;
    }

    public void setSigningPacket(PdfSignatureAppearance signingPacket) {
        this.signingPacket = signingPacket;
    }

    public boolean isUseMemoryStream() {
        return useMemoryStream;
    }

    public ByteArrayOutputStream getByteArrayOutputStream() {
        return byteArrayOutputStream;
    }

    public String getPreSignedDocument() {
        return preSignedDocument;
    }

    /** @return the signed PDF in Base64 */
    public String getSignedDocument() {
        return signedDocument;
    }

    public void setSignedDocument(String signedDocument) {
        this.signedDocument = signedDocument;
    }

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
}
