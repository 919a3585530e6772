// Stand-in for the maker's PDF library, which can't be had: the checked exception of its calls.
package esign.text;

public class DocumentException extends Exception {

    public DocumentException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
