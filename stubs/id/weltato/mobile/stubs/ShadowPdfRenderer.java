package id.weltato.mobile.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for Android's PdfRenderer, whose native pdfium Robolectric cannot reach on SDK 35. It
 * reads the document with Apache PDFBox: the page count and each page's size come from the file,
 * and a page renders into the Bitmap through PDFBox. Registered through shadows= in
 * src/test/resources/robolectric.properties, with its nested ShadowPage.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject
    private PdfRenderer realRenderer;
    private PDDocument document;

    /**
     * Android's PdfRenderer owns the descriptor and closes it on close(); this stub never closes
     * it.
     */
    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The descriptor belongs to the caller, so the stream that reads it is left open.
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    /**
     * Android's openPage throws when the renderer is closed, a page is already open or the index
     * is out of range; this stub checks none of these.
     */
    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        try {
            document.close();
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer renderer;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer owner, int index) {
            this.renderer = Shadow.extract(owner);
            this.index = index;
        }

        private PDDocument document() {
            return renderer.document;
        }

        /** The page's size in points, as the viewer sees it: turned by the page's rotation. */
        private PDRectangle size() {
            PDPage page = document().getPage(index);
            PDRectangle box = page.getCropBox();
            return page.getRotation() % 180 == 0 ? box : new PDRectangle(box.getHeight(), box.getWidth());
        }

        @Implementation
        protected int getWidth() {
            return Math.round(size().getWidth());
        }

        @Implementation
        protected int getHeight() {
            return Math.round(size().getHeight());
        }

        /**
         * Draws the page over the Bitmap's pixels, scaled to fill it; the viewer passes no clip and
         * no transform.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            int width = destination.getWidth();
            int height = destination.getHeight();
            BufferedImage page;
            try {
                // ARGB leaves the page's unpainted parts transparent, as pdfium does.
                page = new PDFRenderer(document()).renderImage(index, width / size().getWidth(), ImageType.ARGB);
            } catch (IOException exception) {
                throw new IllegalStateException(exception);
            }
            int[] pixels = new int[width * height];
            destination.getPixels(pixels, 0, width, 0, 0, width, height);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, width, height, pixels, 0, width);
            Graphics2D graphics = image.createGraphics();
            graphics.drawImage(page, 0, 0, width, height, null);
            graphics.dispose();
            image.getRGB(0, 0, width, height, pixels, 0, width);
            destination.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        /**
         * Empty here; Android's Page.close frees the page and throws if it is already closed.
         */
        @Implementation
        protected void close() {
        }
    }
}
