// Stand-in for the maker's PDF library, which can't be had: wraps OpenPDF's string.
package esign.text.pdf;

public class PdfString extends PdfObject {

    public PdfString(byte[] bytes) {
        super(new com.lowagie.text.pdf.PdfString(bytes));
    }

    public PdfString setHexWriting(boolean hexWriting) {
        ((com.lowagie.text.pdf.PdfString) object).setHexWriting(hexWriting);
        return this;
    }
}
