// Stand-in for the maker's PDF library, which can't be had: a reserved space of a given length and
// its position in the document.
package esign.text.pdf;

public class PdfLiteral {

    private final int posLength;
    private int position;

    public PdfLiteral(int size) {
        this.posLength = size;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public int getPosLength() {
        return posLength;
    }
}
