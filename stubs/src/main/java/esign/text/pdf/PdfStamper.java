// Stand-in for the maker's PDF library, which can't be had: wraps OpenPDF's stamper.
package esign.text.pdf;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import com.lowagie.text.pdf.PdfWriter;

import esign.text.DocumentException;

public class PdfStamper {

    private final com.lowagie.text.pdf.PdfStamper stamper;
    private final PdfSignatureAppearance signatureAppearance;

    private PdfStamper(com.lowagie.text.pdf.PdfStamper stamper) {
        this.stamper = stamper;
        this.signatureAppearance = new PdfSignatureAppearance(stamper.getSignatureAppearance());
    }

    public static PdfStamper createSignature(PdfReader reader, OutputStream os, char pdfVersion, File tempFile, boolean append) throws DocumentException, IOException {
        try {
            return new PdfStamper(com.lowagie.text.pdf.PdfStamper.createSignature(reader, os, pdfVersion, tempFile, append));
        } catch (com.lowagie.text.DocumentException ex) {
            throw new DocumentException(ex);
        }
    }

    public PdfSignatureAppearance getSignatureAppearance() {
        return signatureAppearance;
    }

    public PdfWriter getWriter() {
        return stamper.getWriter();
    }
}
