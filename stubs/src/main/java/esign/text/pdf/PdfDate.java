// Stand-in for the maker's PDF library, which can't be had: wraps OpenPDF's date.
package esign.text.pdf;

import java.util.Calendar;

public class PdfDate extends PdfObject {

    public PdfDate(Calendar date) {
        super(new com.lowagie.text.pdf.PdfDate(date));
    }
}
