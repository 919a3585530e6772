// Stand-in for the maker's PDF library, which can't be had: thrown when an image can't be read.
package esign.text;

public class BadElementException extends DocumentException {

    public BadElementException(Exception cause) {
        super(cause);
    }
}
