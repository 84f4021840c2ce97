/*
 * Hosts a web app in a WebView and connects it to native Android features: scan values from
 * intents, a camera barcode scanner, camera permission for the page, file uploads with an optional
 * camera capture, and export or PDF downloads. Scan values are trimmed, held in pendingScan until
 * the page calls notifyPageReady, then sent into the page as DOM CustomEvents through
 * evaluateJavascript. The JavaScript bridge, the WebView clients and the activity-result launchers
 * share state on the activity: the readiness flag, the single pending scan, the active scanner
 * target and the pending file-chooser and permission fields. Downloads run on a background thread
 * and post their outcome back through mainHandler, because WebView and UI calls belong on the main
 * thread.
 */
package id.weltato.mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import id.weltato.mobile.databinding.ActivityMainBinding;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Loaded only on a fresh start; when state is restored, onCreate brings back the saved WebView
     * history instead.
     */
    private static final String START_URL = "https://app-host.example/login";
    /**
     * The bridge object is exposed to page JavaScript as a global under this name.
     */
    private static final String RFID_BRIDGE_NAME = "IdeaJewelryNativeRfid";
    /**
     * getUriForFile throws IllegalArgumentException unless this matches a FileProvider authority
     * registered for the app.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "id.weltato.mobile.fileprovider";
    /**
     * Each target string is echoed back in the target field of native-scan events, so the page can
     * tell which form started a scan.
     */
    private static final String SCAN_TARGET_BUYBACK_SALE_NOTE = "buyback_sale_note";
    private static final String SCAN_TARGET_SALE_RETURN_NOTE = "sale_return_note";
    private static final String SCAN_TARGET_TRADE_IN_NOTE = "trade_in_note";
    private static final String SCAN_TARGET_STOCK_ADJUSTMENT_ITEM = "stock_adjustment_item";
    private static final String SCAN_TARGET_TRAY_TRANSFER_ITEM = "tray_transfer_item";

    private ActivityMainBinding binding;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Reset on every page start and set only when the page calls notifyPageReady; while it is
     * false, incoming scans are parked in pendingScan.
     */
    private boolean webPageReady = false;
    /**
     * Holds at most one scan: a second scan arriving before readiness overwrites the first.
     */
    private PendingScan pendingScan;
    /**
     * Written just before each scanner launch and read when the scanner returns, so the result is
     * tagged with the form that opened it.
     */
    private String activeScanTarget = SCAN_TARGET_BUYBACK_SALE_NOTE;
    /**
     * Web permission request parked while the Android camera dialog is open; cleared when the
     * dialog is answered or the page cancels.
     */
    private PermissionRequest pendingCameraPermissionRequest;
    /**
     * Callback the WebView waits on for a chosen file; it is cleared after each delivery, so it
     * receives at most one value.
     */
    private ValueCallback<Uri[]> pendingFileChooserCallback;
    private FileChooserParams pendingFileChooserParams;
    /**
     * Whether the current chooser should also offer a camera capture, as decided by
     * shouldOfferCameraCapture.
     */
    private boolean pendingFileChooserWantsCamera;
    /**
     * content URI of the temp file the camera app writes into; it becomes the result when the
     * camera returns no data URI.
     */
    private Uri pendingCameraCaptureUri;

    private final ActivityResultLauncher<Intent> fileChooserLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // A null array tells the WebView the choice was cancelled.
                        Uri[] results = null;
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            // A picker returns a data URI. When none comes back, as with a camera
                            // app that wrote to EXTRA_OUTPUT, the pre-created capture URI is used.
                            if (data != null && data.getData() != null) {
                                // parseResult is used when the WebView supplied params; otherwise
                                // the single data URI is wrapped.
                                results = pendingFileChooserParams != null
                                        ? FileChooserParams.parseResult(result.getResultCode(), data)
                                        : new Uri[]{data.getData()};
                            } else if (pendingCameraCaptureUri != null) {
                                results = new Uri[]{pendingCameraCaptureUri};
                            }
                        }
                        // Runs on cancel as well, so the callback is always answered and the
                        // pending state is cleared.
                        deliverFileChooserResult(results);
                    }
            );

    private final ActivityResultLauncher<String> webCameraPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    granted -> {
                        // Null when the page cancelled the request while the dialog was open; then
                        // there is nothing left to answer.
                        PermissionRequest permissionRequest = pendingCameraPermissionRequest;
                        if (permissionRequest == null) {
                            return;
                        }

                        // Cleared before answering, so a later request cannot be mixed up with
                        // this one.
                        pendingCameraPermissionRequest = null;
                        if (granted) {
                            // Grants only the video-capture resources filtered out of the request.
                            permissionRequest.grant(getGrantedResources(permissionRequest));
                        } else {
                            permissionRequest.deny();
                        }
                    }
            );

    private final ActivityResultLauncher<String> fileChooserCameraPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    granted -> {
                        // With no callback waiting, leftover state is dropped instead of opening a
                        // chooser whose result nobody reads.
                        if (pendingFileChooserCallback == null) {
                            clearPendingFileChooserState();
                            return;
                        }

                        // A denial still opens the chooser, only without the camera option.
                        launchFileChooser(pendingFileChooserParams, granted && pendingFileChooserWantsCamera);
                    }
            );

    private final ActivityResultLauncher<ScanOptions> barcodeScannerLauncher =
            registerForActivityResult(
                    new ScanContract(),
                    result -> {
                        // A cancelled scan or a blank result normalizes to null.
                        String value = normalizeScanValue(result != null ? result.getContents() : null);
                        if (value == null) {
                            // The page gets a status event instead of a result, so it can reset
                            // its scan UI.
                            dispatchNativeScannerStatus(activeScanTarget, "Scan nota dibatalkan.");
                            return;
                        }

                        // The transport tag marks the value as coming from the camera scanner
                        // rather than RFID or an intent.
                        dispatchNativeScannerResult(activeScanTarget, value, "android-camera");
                    }
            );

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        WebSettings settings = binding.webview.getSettings();
        // JavaScript and DOM storage are needed for the web app and for the bridge calls.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Compatibility mode lets some http sub-resources load inside https pages.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // File URLs are blocked, while content URIs, such as FileProvider captures and picker
        // results, stay readable.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);

        // Registered before the first load, so page scripts can reach the bridge as soon as they
        // run.
        binding.webview.addJavascriptInterface(new RfidJavascriptBridge(), RFID_BRIDGE_NAME);
        binding.webview.setWebViewClient(new AppWebViewClient());
        binding.webview.setWebChromeClient(new AppWebChromeClient());
        binding.webview.setDownloadListener(new AppDownloadListener());

        if (savedInstanceState != null) {
            binding.webview.restoreState(savedInstanceState);
        } else {
            binding.webview.loadUrl(START_URL);
        }

        // Back walks the WebView history first and closes the activity only from the first page.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (binding.webview.canGoBack()) {
                    binding.webview.goBack();
                } else {
                    finish();
                }
            }
        });

        // A launching intent may carry a scan value; it is queued because the page is not ready
        // yet.
        consumeScanIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest intent, whose scan extras
        // consumeScanIntent then strips.
        setIntent(intent);
        consumeScanIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history together with the activity state for restoreState in onCreate.
        binding.webview.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        // binding is set only in onCreate, so it is checked before the WebView is destroyed.
        if (binding != null) {
            binding.webview.destroy();
        }
        super.onDestroy();
    }

    /**
     * Looks in the extras rfid_epc, scan_value and epc, in that order. Only when all are blank
     * does it check query parameters of the same names on the data URI. For example, an extra epc
     * of " A1 " yields "A1", sent with source android-intent unless scan_source is set.
     */
    private void consumeScanIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }

        String epc = firstNonEmpty(
                intent.getStringExtra("rfid_epc"),
                intent.getStringExtra("scan_value"),
                intent.getStringExtra("epc")
        );
        if (epc == null && intent.getData() != null) {
            epc = firstNonEmpty(
                    intent.getData().getQueryParameter("rfid_epc"),
                    intent.getData().getQueryParameter("scan_value"),
                    intent.getData().getQueryParameter("epc")
            );
        }
        if (epc == null) {
            return;
        }

        queueOrDispatchScan(epc, firstNonEmpty(intent.getStringExtra("scan_source"), "android-intent"));
        // Extras are removed after dispatch, so a later read of the same intent object does not
        // send the scan again.
        intent.removeExtra("rfid_epc");
        intent.removeExtra("scan_value");
        intent.removeExtra("epc");
        intent.removeExtra("scan_source");
    }

    /**
     * Blank values are dropped. Before readiness the scan replaces any parked one; after readiness
     * it goes straight to the page.
     */
    private void queueOrDispatchScan(String epc, String source) {
        String normalized = normalizeScanValue(epc);
        if (normalized == null) {
            return;
        }

        if (!webPageReady) {
            pendingScan = new PendingScan(normalized, source);
            return;
        }

        dispatchScanToPage(normalized, source);
    }

    /**
     * The field is cleared before dispatching, so a re-entrant flush cannot send the same scan
     * twice.
     */
    private void flushPendingScan() {
        if (pendingScan == null) {
            return;
        }
        PendingScan next = pendingScan;
        pendingScan = null;
        dispatchScanToPage(next.value, next.source);
    }

    /**
     * Fires idea-rfid-tag. JSONObject.quote turns the EPC into an escaped JS string literal, so an
     * EPC of E2"1 becomes "E2\"1" and cannot break the script. A blank source becomes
     * android-webview.
     */
    private void dispatchScanToPage(String epc, String source) {
        if (binding == null) {
            return;
        }

        String normalizedSource = source;
        if (normalizeScanValue(source) == null) {
            normalizedSource = "android-webview";
        }

        String script = "(function(){"
                + "window.dispatchEvent(new CustomEvent('idea-rfid-tag', { "
                + "detail: { source: 'rfid', value: " + JSONObject.quote(epc) + ", transport: " + JSONObject.quote(normalizedSource) + " } "
                + "}));"
                + "})();";

        // evaluateJavascript must run on the UI thread, which is why bridge callers post through
        // mainHandler.
        binding.webview.evaluateJavascript(script, null);
    }

    /**
     * Fires idea-rfid-status; the connected boolean is inserted as a bare true or false literal.
     */
    private void dispatchBridgeStatus(String message, boolean connected) {
        if (binding == null) {
            return;
        }

        String script = "(function(){"
                + "window.dispatchEvent(new CustomEvent('idea-rfid-status', { "
                + "detail: { connected: " + connected + ", message: " + JSONObject.quote(message) + ", source: 'android-webview' } "
                + "}));"
                + "})();";

        binding.webview.evaluateJavascript(script, null);
    }

    /**
     * Fires idea-native-scan-status with the scanner target and a message for the page to show.
     */
    private void dispatchNativeScannerStatus(@Nullable String target, String message) {
        if (binding == null) {
            return;
        }

        String script = "(function(){"
                + "window.dispatchEvent(new CustomEvent('idea-native-scan-status', { "
                + "detail: { target: " + JSONObject.quote(target) + ", message: " + JSONObject.quote(message) + ", source: 'android-webview' } "
                + "}));"
                + "})();";

        binding.webview.evaluateJavascript(script, null);
    }

    /**
     * Fires idea-native-scan carrying the target, the scanned value and its transport.
     */
    private void dispatchNativeScannerResult(@Nullable String target, String value, String transport) {
        if (binding == null) {
            return;
        }

        String script = "(function(){"
                + "window.dispatchEvent(new CustomEvent('idea-native-scan', { "
                + "detail: { target: " + JSONObject.quote(target) + ", value: " + JSONObject.quote(value) + ", transport: " + JSONObject.quote(transport) + ", source: 'android-webview' } "
                + "}));"
                + "})();";

        binding.webview.evaluateJavascript(script, null);
    }

    /**
     * Sets activeScanTarget and sends a ready status before launching, because the result callback
     * reads that field. It accepts QR plus common 1D codes, with no beep, orientation unlocked and
     * no barcode image saved.
     */
    private void startDocumentNoteScanner(String target, String prompt) {
        if (binding == null) {
            return;
        }

        activeScanTarget = target;
        dispatchNativeScannerStatus(target, "Scanner Android siap. Arahkan ke barcode atau QR nota.");

        ScanOptions options = new ScanOptions()
                .setDesiredBarcodeFormats(
                        ScanOptions.QR_CODE,
                        ScanOptions.CODE_128,
                        ScanOptions.EAN_13,
                        ScanOptions.EAN_8,
                        ScanOptions.UPC_A,
                        ScanOptions.UPC_E
                )
                .setPrompt(prompt)
                .setBeepEnabled(false)
                .setOrientationLocked(false)
                .setBarcodeImageEnabled(false);

        barcodeScannerLauncher.launch(options);
    }

    private boolean shouldOpenPdfViewer(@Nullable Uri uri) {
        if (uri == null) {
            return false;
        }

        String value = uri.toString().toLowerCase();
        return value.endsWith(".pdf")
                || value.contains("/nota/pdf")
                || value.contains("/hasil/pdf")
                || value.contains("format=pdf");
    }

    /**
     * Passes the URL as a string plus a fixed title to PdfViewerActivity instead of loading it in
     * the WebView.
     */
    private void openPdfViewer(Uri pdfUri) {
        Intent intent = new Intent(this, PdfViewerActivity.class);
        intent.putExtra(PdfViewerActivity.EXTRA_PDF_URL, pdfUri.toString());
        intent.putExtra(PdfViewerActivity.EXTRA_TITLE, "PDF Nota");
        startActivity(intent);
    }

    /**
     * Substring match, so both application/pdf and application/x-pdf count as PDF.
     */
    private boolean isPdfMimeType(@Nullable String mimeType) {
        if (mimeType == null) {
            return false;
        }

        return mimeType.toLowerCase(java.util.Locale.ROOT).contains("pdf");
    }

    /**
     * Shows a toast, then fetches on a new thread, because Android forbids network calls on the
     * main thread. The open step or the error toast is posted back to the main thread, and the
     * error toast appends the exception message.
     */
    private void downloadDocument(String url, @Nullable String userAgent, @Nullable String contentDisposition, @Nullable String mimeType) {
        Toast.makeText(this, "Sedang menyiapkan file export...", Toast.LENGTH_SHORT).show();

        new Thread(() -> {
            try {
                DownloadedDocument downloadedDocument = downloadToCache(url, userAgent, contentDisposition, mimeType);
                mainHandler.post(() -> openDownloadedDocument(downloadedDocument.file, downloadedDocument.mimeType));
            } catch (Exception exception) {
                mainHandler.post(() -> Toast.makeText(
                        MainActivity.this,
                        "Export tidak bisa diunduh di APK. " + exception.getMessage(),
                        Toast.LENGTH_LONG
                ).show());
            }
        }).start();
    }

    /**
     * Fetches the URL with the WebView's cookies, follows at most one redirect, and streams the
     * body into cache/downloads. It returns the file and its mime type, or throws IOException on
     * any non-200 result.
     */
    private DownloadedDocument downloadToCache(String url, @Nullable String userAgent, @Nullable String contentDisposition, @Nullable String mimeType) throws IOException {
        HttpURLConnection connection = openDownloadConnection(url, userAgent, 0);
        int responseCode = connection.getResponseCode();
        // Follow a single redirect manually so the session cookie is sent again
        if (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE && responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
            String redirectUrl = connection.getHeaderField("Location");
            connection.disconnect();
            if (redirectUrl == null || redirectUrl.trim().isEmpty()) {
                throw new IOException("Redirect file export tidak valid.");
            }
            connection = openDownloadConnection(new URL(new URL(url), redirectUrl).toString(), userAgent, 1);
            responseCode = connection.getResponseCode();
        }

        // Anything other than 200 fails, including 204 and a redirect that follows a redirect.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + responseCode);
        }

        // The server's headers take precedence over the values the WebView reported; the mime type
        // falls back to application/octet-stream.
        String disposition = firstNonEmpty(connection.getHeaderField("Content-Disposition"), contentDisposition);
        String responseMimeType = firstNonEmpty(connection.getContentType(), mimeType, "application/octet-stream");
        String fileName = resolveDownloadFileName(url, disposition, responseMimeType);
        // Files share one cache folder, so a download with the same name overwrites the earlier
        // file.
        File cacheFolder = new File(getCacheDir(), "downloads");
        if (!cacheFolder.exists() && !cacheFolder.mkdirs()) {
            throw new IOException("Folder download Android tidak bisa dibuat.");
        }

        File file = new File(cacheFolder, fileName);
        // try-with-resources closes both streams, and finally disconnects even when the copy
        // fails.
        try (InputStream inputStream = connection.getInputStream();
             FileOutputStream outputStream = new FileOutputStream(file)) {
            // Copies the body in 8 KB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[8192];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
        } finally {
            connection.disconnect();
        }
        return new DownloadedDocument(file, responseMimeType);
    }

    /**
     * Redirects are turned off so downloadToCache handles them itself and sends cookies again.
     * Timeouts are 20 s to connect and 30 s to read. Cookies come from the WebView's CookieManager
     * for this URL, so the page's session carries over.
     */
    private HttpURLConnection openDownloadConnection(String url, @Nullable String userAgent, int redirectCount) throws IOException {
        if (redirectCount > 2) {
            throw new IOException("Terlalu banyak redirect file export.");
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("User-Agent", firstNonEmpty(userAgent, "JecoAndroidWebView/1.0"));
        connection.setRequestProperty("Accept", "*/*");

        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null && !cookies.trim().isEmpty()) {
            connection.setRequestProperty("Cookie", cookies);
        }

        return connection;
    }

    /**
     * For example, attachment; filename="Lap.xlsx" splits on semicolons and yields Lap.xlsx. A
     * filename*= part does not match the filename= prefix. The fallbacks are the URL's last path
     * segment, then export.
     */
    private String resolveDownloadFileName(String url, @Nullable String contentDisposition, @Nullable String mimeType) {
        String fileName = null;
        if (contentDisposition != null) {
            String[] parts = contentDisposition.split(";");
            for (String part : parts) {
                String value = part.trim();
                if (value.toLowerCase(java.util.Locale.ROOT).startsWith("filename=")) {
                    fileName = value.substring("filename=".length()).trim().replace("\"", "");
                    break;
                }
            }
        }

        if (fileName == null || fileName.trim().isEmpty()) {
            String lastSegment = Uri.parse(String.valueOf(url)).getLastPathSegment();
            fileName = lastSegment == null || lastSegment.trim().isEmpty() ? "export" : lastSegment.trim();
        }

        // A name with no dot gets an extension from the mime type: excel gives .xls, spreadsheetml
        // gives .xlsx, pdf gives .pdf; any other type leaves it bare.
        if (!fileName.toLowerCase(java.util.Locale.ROOT).contains(".")) {
            if (mimeType != null && mimeType.toLowerCase(java.util.Locale.ROOT).contains("excel")) {
                fileName = fileName + ".xls";
            } else if (mimeType != null && mimeType.toLowerCase(java.util.Locale.ROOT).contains("spreadsheetml")) {
                fileName = fileName + ".xlsx";
            } else if (isPdfMimeType(mimeType)) {
                fileName = fileName + ".pdf";
            }
        }

        // Slashes, colons and the other listed characters become underscores, so a/b:c becomes
        // a_b_c and stays a single path segment.
        return fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * Shares the file through a FileProvider URI with a read grant. The type is the response type,
     * else one guessed from the extension, else octet-stream. If no viewer is found, a share
     * chooser is offered instead.
     */
    private void openDownloadedDocument(File file, @Nullable String mimeType) {
        Uri fileUri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, file);
        Intent openIntent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(fileUri, firstNonEmpty(mimeType, guessMimeType(file.getName()), "application/octet-stream"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(Intent.createChooser(openIntent, "Buka file export"));
        } catch (ActivityNotFoundException ignored) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND)
                    .setType(firstNonEmpty(mimeType, guessMimeType(file.getName()), "application/octet-stream"))
                    .putExtra(Intent.EXTRA_STREAM, fileUri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "Bagikan file export"));
        }
    }

    /**
     * Maps by extension after lowercasing, so r.XLSX gives the spreadsheetml type; unknown
     * extensions give octet-stream.
     */
    private String guessMimeType(String fileName) {
        String lower = String.valueOf(fileName).toLowerCase(java.util.Locale.ROOT);
        if (lower.endsWith(".pdf")) {
            return "application/pdf";
        }
        if (lower.endsWith(".xls")) {
            return "application/vnd.ms-excel";
        }
        if (lower.endsWith(".xlsx")) {
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        }
        return "application/octet-stream";
    }

    /**
     * Resources other than video capture are stripped, and a request left empty is denied. With
     * the camera requested but not yet allowed, the request is parked and the launcher callback
     * answers it later.
     */
    private void handlePermissionRequest(PermissionRequest request) {
        String[] resources = getGrantedResources(request);
        if (resources.length == 0) {
            request.deny();
            return;
        }

        for (String resource : resources) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                if (hasCameraPermission()) {
                    request.grant(resources);
                } else {
                    pendingCameraPermissionRequest = request;
                    webCameraPermissionLauncher.launch(Manifest.permission.CAMERA);
                }
                return;
            }
        }

        request.grant(resources);
    }

    // Only camera capture is ever granted to the page
    private String[] getGrantedResources(PermissionRequest request) {
        // For example, a request for video and audio capture yields just the video entry.
        List<String> supportedResources = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                supportedResources.add(resource);
            }
        }
        return supportedResources.toArray(new String[0]);
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean shouldOfferCameraCapture(@Nullable FileChooserParams fileChooserParams) {
        if (fileChooserParams == null) {
            return false;
        }

        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        if (acceptTypes == null || acceptTypes.length == 0) {
            return true;
        }

        for (String acceptType : acceptTypes) {
            String normalizedType = String.valueOf(acceptType).trim().toLowerCase();
            if (normalizedType.isEmpty()
                    || normalizedType.contains("image")
                    || normalizedType.contains("*/*")) {
                return true;
            }
        }

        return false;
    }

    /**
     * With null params it uses the image fallback. With the camera option, the picker intent is
     * wrapped in ACTION_CHOOSER and the capture intent is listed as an initial choice. If nothing
     * can handle the launch, the WebView callback gets null.
     */
    private void launchFileChooser(@Nullable FileChooserParams fileChooserParams, boolean useCameraCapture) {
        Intent launchIntent;
        try {
            launchIntent = fileChooserParams != null ? fileChooserParams.createIntent() : createFallbackFileIntent();
        } catch (ActivityNotFoundException ignored) {
            launchIntent = createFallbackFileIntent();
        }

        Intent cameraCaptureIntent = useCameraCapture ? createCameraCaptureIntent() : null;
        if (cameraCaptureIntent != null) {
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, launchIntent);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{ cameraCaptureIntent });
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Pilih sumber gambar");
            launchIntent = chooserIntent;
        }

        try {
            fileChooserLauncher.launch(launchIntent);
        } catch (ActivityNotFoundException ignored) {
            deliverFileChooserResult(null);
        }
    }

    /**
     * Picks any openable image through ACTION_GET_CONTENT.
     */
    private Intent createFallbackFileIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        return intent;
    }

    /**
     * Creates a temp jpg in the cache folder and stores its content URI, which the result handler
     * returns when the camera gives no data. Write permission is granted so the camera app can
     * fill the file. On failure the URI is cleared and the camera option is dropped.
     */
    private Intent createCameraCaptureIntent() {
        try {
            File captureFile = File.createTempFile("jeco-camera-", ".jpg", getCacheDir());
            pendingCameraCaptureUri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, captureFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraCaptureUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return intent;
        } catch (IOException | IllegalArgumentException ignored) {
            pendingCameraCaptureUri = null;
            return null;
        }
    }

    /**
     * Answers the WebView once, then resets every pending chooser field, so the next chooser
     * starts clean.
     */
    private void deliverFileChooserResult(@Nullable Uri[] results) {
        if (pendingFileChooserCallback != null) {
            pendingFileChooserCallback.onReceiveValue(results);
        }
        clearPendingFileChooserState();
    }

    private void clearPendingFileChooserState() {
        pendingFileChooserCallback = null;
        pendingFileChooserParams = null;
        pendingFileChooserWantsCamera = false;
        pendingCameraCaptureUri = null;
    }

    /**
     * Trims the value; " " gives null and " A1 " gives "A1".
     */
    private String normalizeScanValue(@Nullable String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Returns the first argument that is not null or blank, trimmed; for example (null, " ", " b
     * ") gives "b". Returns null when none qualifies.
     */
    @Nullable
    private String firstNonEmpty(@Nullable String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return null;
    }

    private void setLoading(boolean loading) {
        binding.progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Holds a scan whose value is already normalized, waiting for the page to report ready.
     */
    private static final class PendingScan {
        private final String value;
        private final String source;

        private PendingScan(String value, String source) {
            this.value = value;
            this.source = source;
        }
    }

    /**
     * Carries the file and its mime type from the download thread to the main thread.
     */
    private static final class DownloadedDocument {
        private final File file;
        private final String mimeType;

        private DownloadedDocument(File file, String mimeType) {
            this.file = file;
            this.mimeType = mimeType;
        }
    }

    /**
     * JavascriptInterface methods are called on a WebView background thread, so each posts to
     * mainHandler before touching fields or the WebView.
     */
    private final class RfidJavascriptBridge {
        @JavascriptInterface
        public void notifyPageReady(String pageInfo) {
            mainHandler.post(() -> {
                // The status event is sent before the flush, so a parked scan reaches the page
                // after the bridge reports connected.
                webPageReady = true;
                dispatchBridgeStatus("Halaman siap menerima scan RFID.", true);
                flushPendingScan();
            });
        }

        @JavascriptInterface
        public void simulateTagScan(String epc) {
            // Simulated scans follow the same normalize-and-queue path as real ones.
            mainHandler.post(() -> queueOrDispatchScan(epc, "android-webview-simulated"));
        }

        @JavascriptInterface
        public void openBuybackNoteScanner() {
            // Each opener passes its own target constant and prompt; only the target reaches the
            // page.
            mainHandler.post(() -> startDocumentNoteScanner(SCAN_TARGET_BUYBACK_SALE_NOTE, "Arahkan kamera ke barcode atau QR nota buyback"));
        }

        @JavascriptInterface
        public void openSaleReturnNoteScanner() {
            mainHandler.post(() -> startDocumentNoteScanner(SCAN_TARGET_SALE_RETURN_NOTE, "Arahkan kamera ke barcode atau QR nota retur"));
        }

        @JavascriptInterface
        public void openTradeInNoteScanner() {
            mainHandler.post(() -> startDocumentNoteScanner(SCAN_TARGET_TRADE_IN_NOTE, "Arahkan kamera ke barcode atau QR nota tukar tambah"));
        }

        @JavascriptInterface
        public void openStockAdjustmentItemScanner() {
            mainHandler.post(() -> startDocumentNoteScanner(SCAN_TARGET_STOCK_ADJUSTMENT_ITEM, "Arahkan kamera ke barcode atau QR barang koreksi"));
        }

        @JavascriptInterface
        public void openTrayTransferItemScanner() {
            mainHandler.post(() -> startDocumentNoteScanner(SCAN_TARGET_TRAY_TRANSFER_ITEM, "Arahkan kamera ke barcode atau QR barang pindah lokasi"));
        }
    }

    private final class AppWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri requestUri = request != null ? request.getUrl() : null;
            if (requestUri != null && shouldOpenPdfViewer(requestUri)) {
                openPdfViewer(requestUri);
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Reset on every navigation, so scans wait for the new page's notifyPageReady call.
            webPageReady = false;
            setLoading(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            setLoading(false);
            // Sends only a status event; readiness still waits on the page calling
            // notifyPageReady.
            dispatchBridgeStatus("Bridge RFID siap.", true);
        }
    }

    private final class AppWebChromeClient extends WebChromeClient {
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Handled on the main thread, where the permission launcher and the pending field are
            // used.
            mainHandler.post(() -> handlePermissionRequest(request));
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            // Drops the parked request if it is the one cancelled, so the permission callback
            // finds nothing to answer.
            if (pendingCameraPermissionRequest == request) {
                pendingCameraPermissionRequest = null;
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // An earlier chooser still waiting is answered with null before its callback is
            // replaced.
            if (pendingFileChooserCallback != null) {
                pendingFileChooserCallback.onReceiveValue(null);
            }

            pendingFileChooserCallback = filePathCallback;
            pendingFileChooserParams = fileChooserParams;
            pendingFileChooserWantsCamera = shouldOfferCameraCapture(fileChooserParams);

            // The CAMERA permission is asked for first; its launcher callback then opens the
            // chooser.
            if (pendingFileChooserWantsCamera && !hasCameraPermission()) {
                fileChooserCameraPermissionLauncher.launch(Manifest.permission.CAMERA);
                return true;
            }

            launchFileChooser(fileChooserParams, pendingFileChooserWantsCamera);
            // Returning true tells the WebView the app will invoke the callback itself.
            return true;
        }
    }

    private final class AppDownloadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            Uri documentUri = Uri.parse(String.valueOf(url));
            if (shouldOpenPdfViewer(documentUri) || isPdfMimeType(mimeType)) {
                openPdfViewer(documentUri);
                return;
            }

            downloadDocument(url, userAgent, contentDisposition, mimeType);
        }
    }
}
