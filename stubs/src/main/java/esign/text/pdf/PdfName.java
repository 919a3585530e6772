// Stand-in for the maker's PDF library, which can't be had: OpenPDF's name, with the constants the
// SDK uses typed as this class.
package esign.text.pdf;

public class PdfName extends com.lowagie.text.pdf.PdfName {

    public static final PdfName ADOBE_PPKLITE = new PdfName("Adobe.PPKLite");
    public static final PdfName ADBE_PKCS7_DETACHED = new PdfName("adbe.pkcs7.detached");
    public static final PdfName CONTENTS = new PdfName("Contents");
    public static final PdfName BYTERANGE = new PdfName("ByteRange");

    public PdfName(String name) {
        super(name);
    }

    PdfName(com.lowagie.text.pdf.PdfName name) {
        super(name.getBytes());
    }
}
