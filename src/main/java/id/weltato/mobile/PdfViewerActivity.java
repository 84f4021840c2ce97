/*
 * Shows a PDF inside the app by downloading it from an intent-supplied URL on a background thread,
 * rendering one page at a time into an image view, and offering it to the system print service.
 * onCreate wires the buttons and calls loadPdf, which runs downloadPdf and openConnection off the
 * main thread and posts the resulting temp file to openPdf on the main thread. openPdf creates the
 * renderer that renderPage and printPdf depend on, and closeRenderer plus onDestroy release the
 * renderer, descriptor and temp file. Errors anywhere end in showError, which leaves the screen in
 * a disabled, message-only state.
 */
package id.weltato.mobile;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import id.weltato.mobile.databinding.ActivityPdfViewerBinding;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PdfViewerActivity extends AppCompatActivity {
    public static final String EXTRA_PDF_URL = "pdf_url";
    public static final String EXTRA_TITLE = "pdf_title";

    private ActivityPdfViewerBinding binding;
    /**
     * Worker-thread results come back through this handler because views may only be touched on
     * the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ParcelFileDescriptor parcelFileDescriptor;
    private PdfRenderer pdfRenderer;
    private PdfRenderer.Page currentPage;
    /**
     * Set only once openPdf receives a finished download; printing, the print button state and
     * cleanup all key off this file.
     */
    private File downloadedPdfFile;
    private int currentPageIndex = 0;
    private String documentTitle = "PDF Nota";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityPdfViewerBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String pdfUrl = getIntent().getStringExtra(EXTRA_PDF_URL);
        documentTitle = title == null || title.trim().isEmpty() ? "PDF Nota" : title.trim();
        binding.pdfTitle.setText(documentTitle);

        binding.pdfBackButton.setOnClickListener(view -> finish());
        binding.pdfPrintButton.setOnClickListener(view -> printPdf());
        binding.pdfPrevButton.setOnClickListener(view -> renderPage(currentPageIndex - 1));
        binding.pdfNextButton.setOnClickListener(view -> renderPage(currentPageIndex + 1));
        // Printing stays off until a PDF has been opened; setLoading later re-enables it only if
        // this file exists.
        binding.pdfPrintButton.setEnabled(false);

        if (pdfUrl == null || pdfUrl.trim().isEmpty()) {
            showError("URL PDF tidak ditemukan.");
            return;
        }

        loadPdf(pdfUrl);
    }

    @Override
    protected void onDestroy() {
        // The renderer and its descriptor are closed before the file is deleted, so nothing still
        // holds it open.
        closeRenderer();
        if (downloadedPdfFile != null && downloadedPdfFile.exists()) {
            downloadedPdfFile.delete();
        }
        super.onDestroy();
    }

    private void loadPdf(String pdfUrl) {
        setLoading(true);
        // Network access runs on a plain thread; if the exception has no message, the shown text
        // ends in "null".
        new Thread(() -> {
            try {
                File file = downloadPdf(pdfUrl);
                mainHandler.post(() -> {
                    // A download that ends after the screen is gone only leaves its temp file.
                    if (isDestroyed()) {
                        file.delete();
                    } else {
                        openPdf(file);
                    }
                });
            } catch (Exception exception) {
                mainHandler.post(() -> showError("PDF tidak bisa dimuat di Android WebView. " + exception.getMessage()));
            }
        }).start();
    }

    private File downloadPdf(String pdfUrl) throws IOException {
        HttpURLConnection connection = openConnection(pdfUrl, 0);
        try {
            int code = connection.getResponseCode();
            // Follow a single redirect manually so the session cookies are sent to the new location too
            if (code >= HttpURLConnection.HTTP_MULT_CHOICE && code < HttpURLConnection.HTTP_BAD_REQUEST) {
                String redirectUrl = connection.getHeaderField("Location");
                connection.disconnect();
                if (redirectUrl == null || redirectUrl.trim().isEmpty()) {
                    throw new IOException("Redirect PDF tidak valid.");
                }
                // A relative Location is resolved against the original URL, so "/files/n.pdf"
                // keeps the first host. A second 3xx after this one is not followed and fails the
                // HTTP_OK check as "HTTP 302" or similar.
                connection = openConnection(new URL(new URL(pdfUrl), redirectUrl).toString(), 1);
                code = connection.getResponseCode();
            }

            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }

            // A missing header becomes the string "null", which has no "pdf" and is rejected;
            // "application/pdf; charset=binary" passes.
            String contentType = String.valueOf(connection.getContentType()).toLowerCase();
            if (!contentType.contains("pdf")) {
                throw new IOException("Server tidak mengirim file PDF.");
            }

            File output = File.createTempFile("nota-", ".pdf", getCacheDir());
            try (InputStream input = connection.getInputStream(); FileOutputStream stream = new FileOutputStream(output)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    stream.write(buffer, 0, read);
                }
                stream.flush();
                return output;
            } catch (IOException exception) {
                // A partial download is not kept.
                output.delete();
                throw exception;
            }
        } finally {
            // For a redirect this disconnects the second connection; the first was already
            // disconnected above.
            connection.disconnect();
        }
    }

    private HttpURLConnection openConnection(String url, int redirectCount) throws IOException {
        if (redirectCount > 2) {
            throw new IOException("Terlalu banyak redirect PDF.");
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        // Automatic redirects are off so the code can attach cookies to the redirect target
        // itself.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Accept", "application/pdf,*/*");
        connection.setRequestProperty("User-Agent", "IdeaJewelryAndroidWebView/1.0");

        // Cookies come from the WebView cookie store for this exact URL, so a redirect target on
        // another host gets its own cookies, or none.
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null && !cookies.trim().isEmpty()) {
            connection.setRequestProperty("Cookie", cookies);
        }
        return connection;
    }

    private void openPdf(File file) {
        try {
            // Any earlier renderer and page are released before their fields are replaced.
            closeRenderer();
            downloadedPdfFile = file;
            parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            pdfRenderer = new PdfRenderer(parcelFileDescriptor);
            binding.pdfPrintButton.setEnabled(true);
            renderPage(0);
        } catch (IOException exception) {
            showError("PDF tidak bisa dibuka. " + exception.getMessage());
        }
    }

    private void renderPage(int pageIndex) {
        if (pdfRenderer == null) {
            showError("PDF belum siap ditampilkan.");
            return;
        }

        // Prev/Next past either end land here and do nothing, leaving the current page shown.
        if (pageIndex < 0 || pageIndex >= pdfRenderer.getPageCount()) {
            return;
        }

        try {
            // PdfRenderer allows only one open page at a time, so the previous page is closed
            // before opening the next.
            if (currentPage != null) {
                currentPage.close();
            }

            currentPage = pdfRenderer.openPage(pageIndex);
            currentPageIndex = pageIndex;
            // The bitmap is at least twice the screen width for sharper zooming, but never
            // narrower than the page. Example: a 1080 px screen and a 612 x 792 page give width
            // 2160, ratio about 3.53 and height 2795.
            int displayWidth = Math.max(getResources().getDisplayMetrics().widthPixels * 2, currentPage.getWidth());
            float ratio = displayWidth / (float) currentPage.getWidth();
            int bitmapHeight = Math.max((int) (currentPage.getHeight() * ratio), currentPage.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(displayWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            // A new ARGB_8888 bitmap starts transparent, so areas the page leaves unpainted would
            // show through without this white fill.
            bitmap.eraseColor(Color.WHITE);
            currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            binding.pdfPageView.setImageBitmap(bitmap);
            binding.pdfPageIndicator.setText("Halaman " + (pageIndex + 1) + " / " + pdfRenderer.getPageCount());
            binding.pdfPrevButton.setEnabled(pageIndex > 0);
            binding.pdfNextButton.setEnabled(pageIndex < pdfRenderer.getPageCount() - 1);
            binding.pdfErrorText.setVisibility(View.GONE);
            // This is where a successful first render clears the spinner and turns printing on via
            // setLoading.
            setLoading(false);
        } catch (Exception exception) {
            showError("Halaman PDF tidak bisa dirender. " + exception.getMessage());
        }
    }

    private void printPdf() {
        if (downloadedPdfFile == null || !downloadedPdfFile.exists()) {
            Toast.makeText(this, "PDF belum siap dicetak.", Toast.LENGTH_SHORT).show();
            return;
        }

        PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);
        if (printManager == null) {
            Toast.makeText(this, "Layanan print Android tidak tersedia.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The title, defaulting to "PDF Nota", gets a fixed suffix to form the print job name.
        String jobName = documentTitle + " - Jewelix";
        printManager.print(jobName, new FilePrintDocumentAdapter(downloadedPdfFile, jobName), new PrintAttributes.Builder().build());
    }

    private void setLoading(boolean loading) {
        binding.pdfLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
        binding.pdfPageView.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        // Printing is allowed only when not loading and a downloaded file is present, so a failed
        // download keeps it off.
        binding.pdfPrintButton.setEnabled(!loading && downloadedPdfFile != null && downloadedPdfFile.exists());
    }

    private void showError(String message) {
        // The spinner is hidden before the message shows; navigation and printing are then turned
        // off whatever setLoading chose.
        setLoading(false);
        binding.pdfErrorText.setText(message);
        binding.pdfErrorText.setVisibility(View.VISIBLE);
        binding.pdfPrintButton.setEnabled(false);
        binding.pdfPrevButton.setEnabled(false);
        binding.pdfNextButton.setEnabled(false);
    }

    /**
     * Releases from the inside out: the open page, the renderer that owns it, then the descriptor
     * it reads; each field is nulled so a second call is harmless.
     */
    private void closeRenderer() {
        if (currentPage != null) {
            currentPage.close();
            currentPage = null;
        }
        if (pdfRenderer != null) {
            pdfRenderer.close();
            pdfRenderer = null;
        }
        if (parcelFileDescriptor != null) {
            try {
                parcelFileDescriptor.close();
            } catch (IOException ignored) {
            }
            parcelFileDescriptor = null;
        }
    }

    /**
     * Hands the downloaded file to the print framework unchanged instead of laying out pages
     * itself.
     */
    private final class FilePrintDocumentAdapter extends PrintDocumentAdapter {
        private final File file;
        private final String jobName;

        private FilePrintDocumentAdapter(File file, String jobName) {
            this.file = file;
            this.jobName = jobName;
        }

        @Override
        public void onLayout(
                PrintAttributes oldAttributes,
                PrintAttributes newAttributes,
                CancellationSignal cancellationSignal,
                LayoutResultCallback callback,
                Bundle extras
        ) {
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }

            // The page count is reported as unknown, leaving the print system to learn it from the
            // PDF bytes.
            PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                    .build();
            // Layout is always reported as changed, so the framework asks for a fresh write.
            callback.onLayoutFinished(info, true);
        }

        @Override
        public void onWrite(
                PageRange[] pages,
                ParcelFileDescriptor destination,
                CancellationSignal cancellationSignal,
                WriteResultCallback callback
        ) {
            // The requested page ranges are ignored; the whole file is copied in 8 KB chunks and
            // reported as all pages.
            try (InputStream input = new FileInputStream(file); OutputStream output = new FileOutputStream(destination.getFileDescriptor())) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Cancellation is checked before each chunk, so a cancel stops the copy
                    // partway and reports it as cancelled rather than failed.
                    if (cancellationSignal.isCanceled()) {
                        callback.onWriteCancelled();
                        return;
                    }
                    output.write(buffer, 0, read);
                }
                output.flush();
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (IOException exception) {
                callback.onWriteFailed("PDF tidak bisa dikirim ke printer.");
            }
        }
    }
}
