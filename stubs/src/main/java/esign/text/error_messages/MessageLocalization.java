// Stand-in for the maker's PDF library, which can't be had: OpenPDF has the same message keys.
package esign.text.error_messages;

public class MessageLocalization {

    public static String getComposedMessage(String key) {
        return com.lowagie.text.error_messages.MessageLocalization.getComposedMessage(key);
    }

    public static String getComposedMessage(String key, Object p1, Object p2, Object p3) {
        return com.lowagie.text.error_messages.MessageLocalization.getComposedMessage(key, p1, p2, p3);
    }
}
