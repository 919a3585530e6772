// Stand-in for the maker's PDF library, which can't be had: wraps an OpenPDF object.
package esign.text.pdf;

import java.io.IOException;
import java.io.OutputStream;

import com.lowagie.text.pdf.PdfWriter;

public class PdfObject {

    protected final com.lowagie.text.pdf.PdfObject object;

    protected PdfObject(com.lowagie.text.pdf.PdfObject object) {
        this.object = object;
    }

    public void toPdf(PdfWriter writer, OutputStream os) throws IOException {
        object.toPdf(writer, os);
    }
}
