// Stand-in for the maker's PDF library, which can't be had: OpenPDF's font.
package esign.text;

import esign.text.pdf.BaseFont;

public class Font extends com.lowagie.text.Font {

    public Font(BaseFont baseFont) {
        super(baseFont.getBaseFont());
    }
}
