// Stand-in for the maker's PDF library, which can't be had: Base64 from the JDK.
package esign.text.pdf.codec;

public class Base64 {

    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
