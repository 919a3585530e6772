// Stand-in for the maker's PDF library, which can't be had: OpenPDF's reader.
package esign.text.pdf;

import java.io.IOException;

public class PdfReader extends com.lowagie.text.pdf.PdfReader {

    public PdfReader(byte[] pdf) throws IOException {
        super(pdf);
    }
}
