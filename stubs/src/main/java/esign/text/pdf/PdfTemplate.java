// Stand-in for the maker's PDF library, which can't be had: wraps OpenPDF's template.
package esign.text.pdf;

import com.lowagie.text.pdf.PdfWriter;

import esign.text.DocumentException;
import esign.text.Image;

public class PdfTemplate {

    private final com.lowagie.text.pdf.PdfTemplate template;

    private PdfTemplate(com.lowagie.text.pdf.PdfTemplate template) {
        this.template = template;
    }

    public static PdfTemplate createTemplate(PdfWriter writer, float width, float height) {
        return new PdfTemplate(com.lowagie.text.pdf.PdfTemplate.createTemplate(writer, width, height));
    }

    public com.lowagie.text.pdf.PdfTemplate getTemplate() {
        return template;
    }

    public void addImage(Image image) throws DocumentException {
        try {
            template.addImage(image.getImage());
        } catch (com.lowagie.text.DocumentException ex) {
            throw new DocumentException(ex);
        }
    }
}
