// Stand-in for the maker's PDF library, which can't be had: OpenPDF's rectangle.
package esign.text;

public class Rectangle extends com.lowagie.text.Rectangle {

    public Rectangle(float llx, float lly, float urx, float ury) {
        super(llx, lly, urx, ury);
    }
}
