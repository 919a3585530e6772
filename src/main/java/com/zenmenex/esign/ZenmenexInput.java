/*
 * A mutable holder for one PDF in Base64 and the options for its signature: page selection,
 * position, co-signing, signer text and appearance. Each field starts null or false until set.
 * Nothing here checks values or how they combine. Some fields only matter alongside others:
 * pageNumbers goes with PageTobeSigned.Specify, pageLevelCoordinates with PageLevel, and
 * appearanceBackgroundImage with CUSTOM_LOGO.
 */
package com.zenmenex.esign;

/**
 * One PDF to sign and how its signature appears.
 */
public class ZenmenexInput {
    /**
     * Null until set; the example always sets InputType.PDF.
     */
    private eSignZenmenex.InputType type;
    /**
     * Base64 text takes about four characters for every three bytes, so a 3 MB PDF becomes roughly
     * a 4 MB string held here.
     */
    private String docBase64;
    private eSignZenmenex.PageTobeSigned page;
    /**
     * For example "1,3" names pages one and three. The text is stored as given, without parsing.
     */
    private String pageNumbers;
    /**
     * Each rectangle is given by its lower-left and upper-right corners in PDF units, as in
     * "2-36,36,200,90". Rectangles are separated by ';'.
     */
    private String pageLevelCoordinates;
    /**
     * The example uses BottomRight together with PageTobeSigned.First.
     */
    private eSignZenmenex.Coordinates coordinates;
    /**
     * Defaults to false when never set.
     */
    private boolean coSign;
    /**
     * signedBy, reason and location are plain strings with no checks here. The example sets
     * signedBy and reason, but location stays null.
     */
    private String signedBy;
    private String reason;
    private String location;
    /**
     * The example uses NO_IMAGE, which leaves appearanceBackgroundImage unset.
     */
    private eSignZenmenex.SignatureAppearanceType appearanceType;
    private String appearanceContent;
    private String appearanceBackgroundImage;
    private eSignZenmenex.AppearanceRunDirection appearanceRunDirection;

    public eSignZenmenex.InputType getType() {
        return type;
    }

    public void setType(eSignZenmenex.InputType type) {
        this.type = type;
    }

    /** @return the PDF in Base64 */
    public String getDocBase64() {
        return docBase64;
    }

    public void setDocBase64(String docBase64) {
        this.docBase64 = docBase64;
    }

    public eSignZenmenex.PageTobeSigned getPage() {
        return page;
    }

    public void setPage(eSignZenmenex.PageTobeSigned page) {
        this.page = page;
    }

    /** @return comma-separated page numbers, for PageTobeSigned.Specify */
    public String getPageNumbers() {
        return pageNumbers;
    }

    public void setPageNumbers(String pageNumbers) {
        this.pageNumbers = pageNumbers;
    }

    /** @return "page-llx,lly,urx,ury;..." with page all, f, s, l, sl or a number, for PageTobeSigned.PageLevel */
    public String getPageLevelCoordinates() {
        return pageLevelCoordinates;
    }

    public void setPageLevelCoordinates(String pageLevelCoordinates) {
        this.pageLevelCoordinates = pageLevelCoordinates;
    }

    public eSignZenmenex.Coordinates getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(eSignZenmenex.Coordinates coordinates) {
        this.coordinates = coordinates;
    }

    public boolean isCoSign() {
        return coSign;
    }

    public void setCoSign(boolean coSign) {
        this.coSign = coSign;
    }

    public String getSignedBy() {
        return signedBy;
    }

    public void setSignedBy(String signedBy) {
        this.signedBy = signedBy;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public eSignZenmenex.SignatureAppearanceType getAppearanceType() {
        return appearanceType;
    }

    public void setAppearanceType(eSignZenmenex.SignatureAppearanceType appearanceType) {
        this.appearanceType = appearanceType;
    }

    /** @return the text of the appearance; empty for the signer, reason, location and date */
    public String getAppearanceContent() {
        return appearanceContent;
    }

    public void setAppearanceContent(String appearanceContent) {
        this.appearanceContent = appearanceContent;
    }

    /** @return the logo in Base64, for SignatureAppearanceType.CUSTOM_LOGO */
    public String getAppearanceBackgroundImage() {
        return appearanceBackgroundImage;
    }

    public void setAppearanceBackgroundImage(String appearanceBackgroundImage) {
        this.appearanceBackgroundImage = appearanceBackgroundImage;
    }

    public eSignZenmenex.AppearanceRunDirection getAppearanceRunDirection() {
        return appearanceRunDirection;
    }

    public void setAppearanceRunDirection(eSignZenmenex.AppearanceRunDirection appearanceRunDirection) {
        this.appearanceRunDirection = appearanceRunDirection;
    }
}
