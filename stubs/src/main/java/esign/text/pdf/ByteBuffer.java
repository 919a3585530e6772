// Stand-in for the maker's PDF library, which can't be had: OpenPDF's byte buffer.
package esign.text.pdf;

public class ByteBuffer extends com.lowagie.text.pdf.ByteBuffer {
}
