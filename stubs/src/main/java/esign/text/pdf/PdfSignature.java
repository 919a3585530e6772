// Stand-in for the maker's PDF library, which can't be had: wraps OpenPDF's signature dictionary.
package esign.text.pdf;

public class PdfSignature extends PdfDictionary {

    public PdfSignature(PdfName filter, PdfName subFilter) {
        super(new com.lowagie.text.pdf.PdfSignature(filter, subFilter));
    }

    private com.lowagie.text.pdf.PdfSignature getSignature() {
        return (com.lowagie.text.pdf.PdfSignature) object;
    }

    public void setDate(PdfDate date) {
        getSignature().setDate((com.lowagie.text.pdf.PdfDate) date.object);
    }

    public void setReason(String reason) {
        getSignature().setReason(reason);
    }

    public void setLocation(String location) {
        getSignature().setLocation(location);
    }
}
