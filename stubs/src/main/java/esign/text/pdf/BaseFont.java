// Stand-in for the maker's PDF library, which can't be had: wraps OpenPDF's font, with the Arabic
// font taken from DejaVuSans.ttf of jasperreports-fonts.
package esign.text.pdf;

import java.io.IOException;
import java.io.InputStream;

import esign.text.DocumentException;

public class BaseFont {

    private static final String ARABIC_FONT = "/net/sf/jasperreports/fonts/dejavu/DejaVuSans.ttf";

    private final com.lowagie.text.pdf.BaseFont baseFont;

    private BaseFont(com.lowagie.text.pdf.BaseFont baseFont) {
        this.baseFont = baseFont;
    }

    /** An embedded Identity-H font with Arabic glyphs. */
    public static BaseFont getArabicFont() throws DocumentException, IOException {
        try (InputStream in = BaseFont.class.getResourceAsStream(ARABIC_FONT)) {
            if (in == null) {
                throw new IOException("Font not found: " + ARABIC_FONT);
            }
            return new BaseFont(com.lowagie.text.pdf.BaseFont.createFont("DejaVuSans.ttf",
                    com.lowagie.text.pdf.BaseFont.IDENTITY_H, com.lowagie.text.pdf.BaseFont.EMBEDDED, true, in.readAllBytes(), null));
        } catch (com.lowagie.text.DocumentException ex) {
            throw new DocumentException(ex);
        }
    }

    public com.lowagie.text.pdf.BaseFont getBaseFont() {
        return baseFont;
    }
}
