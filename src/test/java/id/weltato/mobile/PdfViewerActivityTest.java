/*
 * Serves a generated three-page PDF, a redirect to it, an unknown path and an HTML page from a
 * local HTTP server, then opens the PDF viewer against them. Each test waits until the loading bar
 * is gone before checking the title, page indicator, button states, rendered pixels, error text or
 * printed output. A fresh server on a free port starts before and stops after every test, and
 * cookiesSeen records per path which Cookie header the viewer sent.
 */
package id.weltato.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import id.weltato.mobile.stubs.ShadowPrintManager;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PdfViewerActivityTest {

    private HttpServer server;
    private String base;
    private byte[] pdf;
    /**
     * Each handler records under its own path, so a redirected request shows up under the path it
     * finally reached.
     */
    private final Map<String, String> cookiesSeen = new HashMap<>();

    /** A US Letter PDF of three pages, each with a black square in its top left corner. */
    private static byte[] makePdf() throws IOException {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            for (int i = 0; i < 3; i++) {
                PDPage page = new PDPage(PDRectangle.LETTER);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    // PDF coordinates start at the bottom left: a Letter page is 612 by 792
                    // points, so a 100-point square at y 692 reaches the top edge (692 + 100 =
                    // 792) and sits in the top left corner.
                    content.addRect(0, 692, 100, 100);
                    content.fill();
                }
            }
            document.save(bytes);
            return bytes.toByteArray();
        }
    }

    private void respond(String path, int status, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            cookiesSeen.put(path, exchange.getRequestHeaders().getFirst("Cookie"));
            exchange.getResponseHeaders().add("Content-Type", contentType);
            if (status == 302) {
                // Every redirect here leads to the PDF.
                exchange.getResponseHeaders().add("Location", base + "/pdf/7");
            }
            // For HttpServer a length of -1 means no body and 0 would mean chunked, so empty
            // bodies map to -1; writing the empty array then sends nothing.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
    }

    @Before
    public void startServer() throws IOException {
        pdf = makePdf();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 lets the system pick a free port, read back here so handlers and tests can build
        // absolute URLs.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        respond("/nota/7", 302, "text/html", new byte[0]);
        respond("/pdf/7", 200, "application/pdf", pdf);
        respond("/hilang", 404, "text/html", new byte[0]);
        respond("/halaman", 200, "text/html", "<html></html>".getBytes(StandardCharsets.UTF_8));
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private PdfViewerActivity open(String url) throws InterruptedException {
        // The title is padded so tests can check that the viewer trims it; a null url leaves the
        // extra out to reach the no-URL error.
        Intent intent = new Intent().putExtra(PdfViewerActivity.EXTRA_TITLE, " Nota 7 ");
        if (url != null) {
            intent.putExtra(PdfViewerActivity.EXTRA_PDF_URL, url);
        }
        PdfViewerActivity activity = Robolectric.buildActivity(PdfViewerActivity.class, intent).setup().get();
        View loading = activity.findViewById(R.id.pdfLoading);
        // Both the success and the error tests wait on this, so the viewer is expected to hide the
        // bar in either outcome.
        MainLooper.waitFor(() -> loading.getVisibility() == View.GONE);
        return activity;
    }

    private static String text(PdfViewerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean enabled(PdfViewerActivity activity, int id) {
        return activity.findViewById(id).isEnabled();
    }

    @Test
    public void opensPdfAndPagesThroughIt() throws Exception {
        // Set before opening; the check below reads it from the PDF request reached through the
        // redirect, so the cookie is sent after redirecting too.
        CookieManager.getInstance().setCookie(base, "session=abc");

        PdfViewerActivity activity = open(base + "/nota/7");

        assertEquals("session=abc", cookiesSeen.get("/pdf/7"));
        assertEquals("Nota 7", text(activity, R.id.pdfTitle));
        // The viewer starts at page 1, where previous is disabled and next is enabled while more
        // pages follow.
        assertEquals("Halaman 1 / 3", text(activity, R.id.pdfPageIndicator));
        assertFalse(enabled(activity, R.id.pdfPrevButton));
        assertTrue(enabled(activity, R.id.pdfNextButton));
        assertTrue(enabled(activity, R.id.pdfPrintButton));
        Bitmap page = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.pdfPageView)).getDrawable()).getBitmap();
        // Pixel (10, 10) falls inside the black square from makePdf, and a point near the bottom
        // right stays white, so the page renders upright on a white background.
        assertEquals(0xFF000000, page.getPixel(10, 10));
        assertEquals(0xFFFFFFFF, page.getPixel(page.getWidth() - 10, page.getHeight() - 10));

        // Two clicks move from page 1 to page 3, where next becomes disabled.
        activity.findViewById(R.id.pdfNextButton).performClick();
        activity.findViewById(R.id.pdfNextButton).performClick();
        assertEquals("Halaman 3 / 3", text(activity, R.id.pdfPageIndicator));
        assertTrue(enabled(activity, R.id.pdfPrevButton));
        assertFalse(enabled(activity, R.id.pdfNextButton));

        activity.findViewById(R.id.pdfPrevButton).performClick();
        assertEquals("Halaman 2 / 3", text(activity, R.id.pdfPageIndicator));

        // Back closes the viewer rather than paging backwards.
        activity.findViewById(R.id.pdfBackButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errorsShowTheirMessageWithControlsDisabled() throws Exception {
        // Each row is an input URL and its expected error: no URL at all, an HTTP error status,
        // and a 200 response whose content is HTML instead of PDF.
        String[][] cases = {
                {null, "URL PDF tidak ditemukan."},
                {base + "/hilang", "PDF tidak bisa dimuat di Android WebView. HTTP 404"},
                {base + "/halaman", "PDF tidak bisa dimuat di Android WebView. Server tidak mengirim file PDF."},
        };
        for (String[] errorCase : cases) {
            PdfViewerActivity activity = open(errorCase[0]);

            assertEquals(View.VISIBLE, activity.findViewById(R.id.pdfErrorText).getVisibility());
            assertEquals(errorCase[1], text(activity, R.id.pdfErrorText));
            // On any error the print and paging buttons stay disabled, since there is no document
            // to act on.
            assertFalse(enabled(activity, R.id.pdfPrintButton));
            assertFalse(enabled(activity, R.id.pdfPrevButton));
            assertFalse(enabled(activity, R.id.pdfNextButton));
        }
    }

    @Test
    public void printSendsTheWholeDocumentToThePrinter() throws Exception {
        PdfViewerActivity activity = open(base + "/pdf/7");

        activity.findViewById(R.id.pdfPrintButton).performClick();

        // The checks below read the job name, write result and written file from the print
        // manager's shadow; the job name is the trimmed title plus a fixed suffix.
        ShadowPrintManager printer = Shadow.extract(activity.getSystemService(Context.PRINT_SERVICE));
        assertEquals("Nota 7 - Jewelix", printer.getJobName());
        assertEquals("finished", printer.getWriteResult());
        // The written file must equal the served bytes exactly, so the whole PDF is printed as
        // received rather than as rendered page images.
        assertArrayEquals(pdf, Files.readAllBytes(printer.getOutput().toPath()));
    }
}
