// Stand-in for the maker's PDF library, which can't be had: wraps OpenPDF's image.
package esign.text;

import java.io.IOException;

import esign.text.pdf.PdfTemplate;

public class Image {

    private final com.lowagie.text.Image image;

    private Image(com.lowagie.text.Image image) {
        this.image = image;
    }

    public static Image getInstance(byte[] data) throws BadElementException, IOException {
        try {
            return new Image(com.lowagie.text.Image.getInstance(data));
        } catch (com.lowagie.text.DocumentException ex) {
            throw new BadElementException(ex);
        }
    }

    public static Image getInstance(PdfTemplate template) throws BadElementException {
        try {
            return new Image(com.lowagie.text.Image.getInstance(template.getTemplate()));
        } catch (com.lowagie.text.DocumentException ex) {
            throw new BadElementException(ex);
        }
    }

    public com.lowagie.text.Image getImage() {
        return image;
    }

    public void setAbsolutePosition(float x, float y) {
        image.setAbsolutePosition(x, y);
    }

    public void scaleAbsolute(float width, float height) {
        image.scaleAbsolute(width, height);
    }

    public float getWidth() {
        return image.getWidth();
    }

    public float getHeight() {
        return image.getHeight();
    }
}
