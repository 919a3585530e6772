// Stand-in for the maker's PDF library, which can't be had: wraps OpenPDF's dictionary.
package esign.text.pdf;

import java.util.LinkedHashSet;
import java.util.Set;

public class PdfDictionary extends PdfObject {

    public PdfDictionary() {
        this(new com.lowagie.text.pdf.PdfDictionary());
    }

    protected PdfDictionary(com.lowagie.text.pdf.PdfDictionary dictionary) {
        super(dictionary);
    }

    com.lowagie.text.pdf.PdfDictionary getDictionary() {
        return (com.lowagie.text.pdf.PdfDictionary) object;
    }

    public void put(PdfName key, PdfObject value) {
        getDictionary().put(key, value.object);
    }

    public PdfObject get(PdfName key) {
        com.lowagie.text.pdf.PdfObject value = getDictionary().get(key);
        return value == null ? null : new PdfObject(value);
    }

    public Set<PdfName> getKeys() {
        Set<PdfName> keys = new LinkedHashSet<>();
        for (com.lowagie.text.pdf.PdfName key : getDictionary().getKeys()) {
            keys.add(new PdfName(key));
        }
        return keys;
    }

    public int size() {
        return getDictionary().size();
    }
}
