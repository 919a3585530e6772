// Stand-in for the maker's PDF library, which can't be had: wraps OpenPDF's signature appearance and
// adds what OpenPDF lacks: the signer name, a signature shown on several pages, and the reserved
// places and pre-signed document after preClose.
package esign.text.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lowagie.text.pdf.PdfContentByte;

import esign.text.DocumentException;
import esign.text.Font;
import esign.text.Image;
import esign.text.Rectangle;

public class PdfSignatureAppearance {

    public static final int NOT_CERTIFIED = com.lowagie.text.pdf.PdfSignatureAppearance.NOT_CERTIFIED;

    public enum RenderingMode {
        GRAPHIC(com.lowagie.text.pdf.PdfSignatureAppearance.SignatureRenderGraphic),
        GRAPHIC_AND_DESCRIPTION(com.lowagie.text.pdf.PdfSignatureAppearance.SignatureRenderGraphicAndDescription);

        private final int render;

        RenderingMode(int render) {
            this.render = render;
        }
    }

    /** The reserved places of the signature dictionary, filled by preClose. */
    public HashMap<PdfName, PdfLiteral> exclusionLocations;

    private final com.lowagie.text.pdf.PdfSignatureAppearance appearance;
    private final List<Integer> furtherPages = new ArrayList<>();
    private final List<Rectangle> furtherRectangles = new ArrayList<>();
    private String signerName;

    PdfSignatureAppearance(com.lowagie.text.pdf.PdfSignatureAppearance appearance) {
        this.appearance = appearance;
    }

    public void setSignDate(Calendar signDate) {
        appearance.setSignDate(signDate);
    }

    public Calendar getSignDate() {
        return appearance.getSignDate();
    }

    public void setSignerName(String signerName) {
        this.signerName = signerName;
    }

    public void setReason(String reason) {
        appearance.setReason(reason);
    }

    public String getReason() {
        return appearance.getReason();
    }

    public void setLocation(String location) {
        appearance.setLocation(location);
    }

    public String getLocation() {
        return appearance.getLocation();
    }

    public void setRenderingMode(RenderingMode renderingMode) {
        appearance.setRender(renderingMode.render);
    }

    public void setAcro6Layers(boolean acro6Layers) {
        appearance.setAcro6Layers(acro6Layers);
    }

    public void setSignatureGraphic(Image image) {
        appearance.setSignatureGraphic(image.getImage());
    }

    public void setLayer2Text(String text) {
        appearance.setLayer2Text(text);
    }

    public void setRunDirection(int runDirection) {
        appearance.setRunDirection(runDirection);
    }

    public void setLayer2Font(Font font) {
        appearance.setLayer2Font(font);
    }

    public void setCertificationLevel(int certificationLevel) {
        appearance.setCertificationLevel(certificationLevel);
    }

    /**
     * The signature field goes on the first listed page (0 is no page), at perPage.get(i) where the
     * list has an entry for that page, else at pageRect; each further listed page shows the same
     * appearance at its own rectangle.
     */
    public void setVisibleSignature(Rectangle pageRect, int[] pages, String fieldName, List<Rectangle> perPage) {
        furtherPages.clear();
        furtherRectangles.clear();
        boolean fieldPlaced = false;
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] == 0) {
                continue;
            }
            Rectangle rectangle = i < perPage.size() ? perPage.get(i) : pageRect;
            if (fieldPlaced) {
                furtherPages.add(pages[i]);
                furtherRectangles.add(rectangle);
            } else {
                appearance.setVisibleSignature(rectangle, pages[i], fieldName);
                fieldPlaced = true;
            }
        }
    }

    public void setCryptoDictionary(PdfDictionary dictionary) {
        appearance.setCryptoDictionary(dictionary.getDictionary());
    }

    public void preClose(HashMap<PdfName, Integer> exclusionSizes) throws DocumentException, IOException {
        try {
            if (signerName != null && appearance.getCryptoDictionary() != null) {
                appearance.getCryptoDictionary().put(com.lowagie.text.pdf.PdfName.NAME,
                        new com.lowagie.text.pdf.PdfString(signerName, com.lowagie.text.pdf.PdfObject.TEXT_UNICODE));
            }
            com.lowagie.text.Rectangle fieldRect = appearance.getPageRect();
            for (int i = 0; i < furtherPages.size(); i++) {
                com.lowagie.text.Rectangle rect = new com.lowagie.text.Rectangle(furtherRectangles.get(i));
                rect.normalize();
                PdfContentByte over = appearance.getStamper().getOverContent(furtherPages.get(i));
                over.addTemplate(appearance.getAppearance(), rect.getWidth() / fieldRect.getWidth(), 0, 0,
                        rect.getHeight() / fieldRect.getHeight(), rect.getLeft(), rect.getBottom());
            }
            appearance.preClose(new HashMap<>(exclusionSizes));
        } catch (com.lowagie.text.DocumentException ex) {
            throw new DocumentException(ex);
        }
        exclusionLocations = new HashMap<>();
        for (Map.Entry<com.lowagie.text.pdf.PdfName, com.lowagie.text.pdf.PdfLiteral> entry
                : this.<Map<com.lowagie.text.pdf.PdfName, com.lowagie.text.pdf.PdfLiteral>>field("exclusionLocations").entrySet()) {
            PdfLiteral literal = new PdfLiteral(entry.getValue().getPosLength());
            literal.setPosition((int) entry.getValue().getPosition());
            exclusionLocations.put(new PdfName(entry.getKey()), literal);
        }
    }

    /** The pre-signed document that preClose wrote. */
    public com.lowagie.text.pdf.ByteBuffer getSigout() {
        return field("sigout");
    }

    public InputStream getRangeStream() {
        return appearance.getRangeStream();
    }

    public void close(PdfDictionary update) throws DocumentException, IOException {
        try {
            appearance.close(update.getDictionary());
        } catch (com.lowagie.text.DocumentException ex) {
            throw new DocumentException(ex);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) {
        try {
            Field field = com.lowagie.text.pdf.PdfSignatureAppearance.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(appearance);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
