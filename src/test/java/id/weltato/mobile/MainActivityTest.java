/*
 * Drives MainActivity under Robolectric through its WebView: the start page and RFID bridge, scan
 * intents, camera note scans, PDF and export links, the page's camera permission, the file
 * chooser, back handling and recreation. Each test builds a fresh activity with start, then acts
 * as the page or the system would, by invoking bridge methods reflectively, calling the WebView's
 * clients directly or feeding activity results. Checks read the script last evaluated in the
 * WebView or the intents the activity started. Main-thread work is flushed by idling the main
 * looper, and background downloads are awaited with MainLooper.waitFor.
 */
package id.weltato.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so tests can deliver new intents and recreate the activity; activity must be reassigned
     * after a recreate because the old instance is gone.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void start(Intent intent) throws ReflectiveOperationException {
        // FileProvider keeps its roots in a static cache, while Robolectric gives each test a new
        // cache dir in the same class loader.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Clearing has to happen before the activity is built, so every FileProvider URI it
        // creates resolves against this test's cache dir.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    private WebView webView() {
        return activity.findViewById(R.id.webview);
    }

    private ShadowWebView shadowWebView() {
        return shadowOf(webView());
    }

    /**
     * Only the most recent script is kept, so each check must follow the call that produced it; it
     * is null until any script has run.
     */
    private String lastScript() {
        return shadowWebView().getLastEvaluatedJavascript();
    }

    /** Calls the RFID bridge as the page does, then runs what it posted to the main thread. */
    private void callBridge(String name, Object... args) throws Exception {
        Object bridge = shadowWebView().getJavascriptInterface("IdeaJewelryNativeRfid");
        // Matches on name only and passes the given arguments, so every declared method of that
        // name is invoked; setAccessible lets non-public methods be called too.
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(bridge, args);
            }
        }
        // Whatever the bridge posted to the main thread runs here, so the resulting scripts are
        // visible to the caller's checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startLoadsStartUrlWithRfidBridge() throws Exception {
        start(new Intent());

        // The fixed start URL is loaded and the bridge registered before any page has reported
        // ready.
        assertEquals("https://app-host.example/login", shadowWebView().getLastLoadedUrl());
        assertNotNull(shadowWebView().getJavascriptInterface("IdeaJewelryNativeRfid"));
    }

    // Scan intents and the RFID bridge

    @Test
    public void scanIntentIsHeldUntilPageReadyThenDispatchedTrimmed() throws Exception {
        // The value is padded with spaces to check that the dispatched value is trimmed.
        start(new Intent().putExtra("scan_value", " A1B2 "));
        // valueOf guards against a null script when nothing has been evaluated yet; the scan must
        // not be dispatched while the page is not ready.
        assertFalse(String.valueOf(lastScript()).contains("idea-rfid-tag"));

        callBridge("notifyPageReady", "page");

        assertTrue(lastScript().contains("'idea-rfid-tag'"));
        assertTrue(lastScript().contains("value: \"A1B2\", transport: \"android-intent\""));
    }

    @Test
    public void scansFollowPageReadiness() throws Exception {
        start(new Intent());
        WebView webView = webView();
        callBridge("notifyPageReady", "page");

        // Once ready, a new intent's data URI query is dispatched at once.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("weltato://scan?epc=E200%2001")));
        // The epc query parameter is URL-decoded, so E200%2001 arrives as E200 01.
        assertTrue(lastScript().contains("value: \"E200 01\""));

        callBridge("simulateTagScan", "SIM-9");
        assertTrue(lastScript().contains("value: \"SIM-9\", transport: \"android-webview-simulated\""));

        // A blank value dispatches nothing.
        callBridge("simulateTagScan", "   ");
        // The last script is still the SIM-9 event, showing the blank value evaluated nothing.
        assertTrue(lastScript().contains("SIM-9"));

        // A new page load holds scans again until that page is ready.
        shadowWebView().getWebViewClient().onPageStarted(webView, "https://app-host.example/next", null);
        callBridge("simulateTagScan", "HELD-1");
        // onPageStarted makes the bridge not ready again, so this scan is held.
        assertFalse(lastScript().contains("HELD-1"));

        shadowWebView().getWebViewClient().onPageFinished(webView, "https://app-host.example/next");
        // Finishing the load sends a status event, yet the held scan stays queued until the new
        // page calls notifyPageReady.
        assertTrue(lastScript().contains("'idea-rfid-status'"));
        assertTrue(lastScript().contains("Bridge RFID siap."));

        callBridge("notifyPageReady", "next");
        assertTrue(lastScript().contains("value: \"HELD-1\""));
    }

    // Native note scanner

    @Test
    public void noteScannersLaunchCaptureActivityAndDispatchResultToTarget() throws Exception {
        start(new Intent());
        // Each row is the bridge method, the target the result is tagged with, and the end of the
        // prompt the scanner shows.
        String[][] scanners = {
                {"openBuybackNoteScanner", "buyback_sale_note", "nota buyback"},
                {"openSaleReturnNoteScanner", "sale_return_note", "nota retur"},
                {"openTradeInNoteScanner", "trade_in_note", "nota tukar tambah"},
                {"openStockAdjustmentItemScanner", "stock_adjustment_item", "barang koreksi"},
                {"openTrayTransferItemScanner", "tray_transfer_item", "barang pindah lokasi"},
        };
        ShadowActivity shadowActivity = shadowOf(activity);
        for (String[] scanner : scanners) {
            callBridge(scanner[0]);
            // Opening a scanner first sends a status event for its target, before the camera
            // scanner starts.
            assertTrue(lastScript().contains("'idea-native-scan-status'"));
            assertTrue(lastScript().contains("target: \"" + scanner[1] + "\""));

            Intent scanIntent = nextStartedForResult();
            assertEquals(CaptureActivity.class.getName(), scanIntent.getComponent().getClassName());
            assertTrue(scanIntent.getStringExtra("PROMPT_MESSAGE").endsWith(scanner[2]));

            // The padded SCAN_RESULT checks trimming; receiveResult answers the same intent the
            // scanner was started with.
            shadowActivity.receiveResult(scanIntent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", " NOTA-" + scanner[1] + " "));
            assertTrue(lastScript().contains("'idea-native-scan'"));
            assertTrue(lastScript().contains("target: \"" + scanner[1] + "\", value: \"NOTA-" + scanner[1] + "\", transport: \"android-camera\""));
        }

        // A cancelled scan sends no value, only a message for the same target.
        callBridge("openTradeInNoteScanner");
        Intent scanIntent = nextStartedForResult();
        shadowActivity.receiveResult(scanIntent, Activity.RESULT_CANCELED, null);
        assertTrue(lastScript().contains("target: \"trade_in_note\", message: \"Scan nota dibatalkan.\""));
    }

    // PDF links

    private static WebResourceRequest request(String url) {
        // A main-frame GET with a user gesture, shaped like a link tap.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void pdfLinksOpenViewerAndOtherLinksLoadInWebView() throws Exception {
        start(new Intent());
        ShadowActivity shadowActivity = shadowOf(activity);

        // true means the activity takes the link itself: this PDF URL opens the viewer with the
        // URL and a fixed title.
        assertTrue(shadowWebView().getWebViewClient().shouldOverrideUrlLoading(webView(), request("https://app-host.example/nota/pdf?id=7")));
        Intent viewer = shadowActivity.getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("https://app-host.example/nota/pdf?id=7", viewer.getStringExtra(PdfViewerActivity.EXTRA_PDF_URL));
        assertEquals("PDF Nota", viewer.getStringExtra(PdfViewerActivity.EXTRA_TITLE));

        // false leaves the link to the WebView, and no activity is started.
        assertFalse(shadowWebView().getWebViewClient().shouldOverrideUrlLoading(webView(), request("https://app-host.example/penjualan")));
        assertNull(shadowActivity.getNextStartedActivity());

        // A download with MIME type application/pdf also opens the viewer with the download URL.
        shadowWebView().getDownloadListener().onDownloadStart("https://app-host.example/cetak/7", "UA", null, "application/pdf", 10);
        viewer = shadowActivity.getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("https://app-host.example/cetak/7", viewer.getStringExtra(PdfViewerActivity.EXTRA_PDF_URL));
    }

    // Export downloads

    @Test
    public void exportIsDownloadedWithCookiesAndOfferedThroughChooser() throws Exception {
        // Port 0 picks a free port. The routes cover an absolute redirect, a file named by
        // Content-Disposition, a relative redirect and a body-less file with no disposition.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Map<String, String> seen = new HashMap<>();
        server.createContext("/export/rekap", exchange -> {
            exchange.getResponseHeaders().add("Location", base + "/files/rekap");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/files/rekap", exchange -> {
            // Recorded on the redirect target, so the assertions show the cookie and user agent
            // are still sent after the 302.
            seen.put("cookie", exchange.getRequestHeaders().getFirst("Cookie"));
            seen.put("agent", exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] body = "kolom;nilai".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/vnd.ms-excel");
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"Rekap Mei\"");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.createContext("/export/stok", exchange -> {
            exchange.getResponseHeaders().add("Location", "/files/stok");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/files/stok", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            start(new Intent());
            // Set after start but before the download, for the server's origin, so the cookie
            // check proves the downloader reads CookieManager when it runs.
            CookieManager.getInstance().setCookie(base, "session=abc");
            ShadowActivity shadowActivity = shadowOf(activity);

            shadowWebView().getDownloadListener().onDownloadStart(base + "/export/rekap", "ShopUA/2", null, null, 0);
            // A one-element array lets the lambda hand out the started intent, since captured
            // locals must be effectively final.
            Intent[] chooser = new Intent[1];
            MainLooper.waitFor(() -> (chooser[0] = shadowActivity.getNextStartedActivity()) != null);

            assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
            Intent open = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals("application/vnd.ms-excel", open.getType());
            // The name is the Content-Disposition value plus the MIME type's extension: Rekap Mei
            // becomes Rekap Mei.xls, with the space encoded as %20 in the content URI under
            // cache/downloads.
            assertEquals("content://id.weltato.mobile.fileprovider/cache/downloads/Rekap%20Mei.xls", open.getData().toString());
            // The read grant lets the app picked in the chooser open the file in the app's private
            // cache.
            assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            File saved = new File(activity.getCacheDir(), "downloads/Rekap Mei.xls");
            assertEquals("kolom;nilai", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
            assertEquals("session=abc", seen.get("cookie"));
            assertEquals("ShopUA/2", seen.get("agent"));

            // Without Content-Disposition the name comes from the URL, with the MIME type's extension.
            shadowWebView().getDownloadListener().onDownloadStart(base + "/files/stok", "ShopUA/2", null, null, 0);
            MainLooper.waitFor(() -> (chooser[0] = shadowActivity.getNextStartedActivity()) != null);
            open = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
            // The last path segment stok gets .xlsx from the spreadsheet MIME type.
            assertEquals("content://id.weltato.mobile.fileprovider/cache/downloads/stok.xlsx", open.getData().toString());

            // A relative redirect location resolves against the export URL.
            shadowWebView().getDownloadListener().onDownloadStart(base + "/export/stok", "ShopUA/2", null, null, 0);
            MainLooper.waitFor(() -> (chooser[0] = shadowActivity.getNextStartedActivity()) != null);
            // The type is taken from the final response reached through the relative redirect.
            assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", chooser[0].<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());

            // No route exists for this path, so HttpServer answers 404; the download fails with a
            // toast carrying the status and starts nothing.
            shadowWebView().getDownloadListener().onDownloadStart(base + "/export/hilang", "ShopUA/2", null, null, 0);
            MainLooper.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Export tidak bisa diunduh di APK."));
            assertEquals("Export tidak bisa diunduh di APK. HTTP 404", ShadowToast.getTextOfLatestToast());
            assertNull(shadowActivity.getNextStartedActivity());
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running for later
            // tests.
            server.stop(0);
        }
    }

    // The page's camera permission

    private static final class PageRequest extends PermissionRequest {
        /**
         * granted stays null and denied false until the activity answers, so both together show a
         * request left unanswered.
         */
        private final String[] resources;
        private String[] granted;
        private boolean denied;

        private PageRequest(String... resources) {
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse("https://app-host.example"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    private void askPage(PageRequest request) {
        // Calls the chrome client as the WebView would, then runs what was posted to the main
        // thread.
        shadowWebView().getWebChromeClient().onPermissionRequest(request);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the CAMERA request through the system's permission dialog. */
    private void answerCamera(boolean granted) {
        // Robolectric shows the runtime permission request as an activity started for result with
        // the platform's permission action, which this answers.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", dialog.getAction());
        // Results 0 and -1 are PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED, listed
        // in the same order as the names.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{granted ? 0 : -1}));
    }

    @Test
    public void pageCameraRequestIsGrantedWhenCameraIsGranted() throws Exception {
        start(new Intent());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PageRequest request = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);

        askPage(request);

        // Only the video resource is granted though audio was also asked for, and no runtime
        // request is made since CAMERA is already held.
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, request.granted);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void pageCameraRequestFollowsTheCameraAnswer() throws Exception {
        start(new Intent());
        PageRequest refused = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        askPage(refused);
        // A refused CAMERA permission denies the page request and grants nothing.
        answerCamera(false);
        assertTrue(refused.denied);
        assertNull(refused.granted);

        PageRequest allowed = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        askPage(allowed);
        // A later request asks again, and a granted answer grants the video resource.
        answerCamera(true);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, allowed.granted);
        assertFalse(allowed.denied);
    }

    @Test
    public void pageRequestWithoutVideoIsDeniedAndCancelledRequestIsNotAnswered() throws Exception {
        start(new Intent());
        PageRequest audio = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        askPage(audio);
        assertTrue(audio.denied);

        PageRequest cancelled = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        askPage(cancelled);
        // Cancelled before the camera answer arrives, so that later answer must leave this request
        // untouched, neither granted nor denied.
        shadowWebView().getWebChromeClient().onPermissionRequestCanceled(cancelled);
        answerCamera(true);
        assertFalse(cancelled.denied);
        assertNull(cancelled.granted);
    }

    // File chooser

    private static final class PageFileInput extends WebChromeClient.FileChooserParams {
        private final String[] acceptTypes;

        private PageFileInput(String... acceptTypes) {
            this.acceptTypes = acceptTypes;
        }

        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return acceptTypes; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }

        @Override
        public Intent createIntent() {
            // Uses the first accept type, so every instance needs at least one.
            return new Intent(Intent.ACTION_GET_CONTENT).setType(acceptTypes[0]);
        }
    }

    private static final class FileCallback implements ValueCallback<Uri[]> {
        /**
         * answered tells a null delivery apart from no delivery at all.
         */
        private boolean answered;
        private Uri[] value;

        @Override
        public void onReceiveValue(Uri[] value) {
            answered = true;
            this.value = value;
        }
    }

    private void showFileChooser(FileCallback callback, PageFileInput input) {
        // true means the activity has taken the callback and must answer it once.
        assertTrue(shadowWebView().getWebChromeClient().onShowFileChooser(webView(), callback, input));
    }

    private Intent nextStartedForResult() {
        // Throws a NullPointerException when no activity was started for result.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void imageInputOffersCameraAndDeliversCapturedPhoto() throws Exception {
        start(new Intent());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FileCallback callback = new FileCallback();

        showFileChooser(callback, new PageFileInput("image/*"));
        Intent chooser = nextStartedForResult();

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The camera capture intent rides in EXTRA_INITIAL_INTENTS next to the picker inside the
        // chooser.
        Parcelable[] initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Intent camera = (Intent) initial[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo target is a content URI prepared under the cache root before the camera runs.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(photo.toString().startsWith("content://id.weltato.mobile.fileprovider/cache/jeco-camera-"));

        // An OK result with no data means the camera was used, so the prepared photo URI is
        // delivered.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, callback.value);
    }

    @Test
    public void imageInputAsksCameraFirstAndDeliversPickedFile() throws Exception {
        start(new Intent());
        FileCallback callback = new FileCallback();

        showFileChooser(callback, new PageFileInput("image/*"));
        // Image input without CAMERA asks for it first; after a refusal only the plain picker is
        // started.
        answerCamera(false);

        Intent picker = nextStartedForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri picked = Uri.parse("content://media/external/images/5");
        // A picked file arrives as the result's data URI and is delivered as a one-element array.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, callback.value);
    }

    @Test
    public void otherInputOpensPlainPickerAndCancelDeliversNull() throws Exception {
        start(new Intent());
        FileCallback callback = new FileCallback();

        showFileChooser(callback, new PageFileInput("application/pdf"));
        Intent picker = nextStartedForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Non-image input never asks for CAMERA.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Cancelling still answers the callback, with null, which the WebView needs before it can
        // show a chooser again.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(callback.answered);
        assertNull(callback.value);
    }

    // Back and state

    @Test
    public void backWalksWebViewHistoryBeforeClosing() throws Exception {
        start(new Intent());
        shadowWebView().pushEntryToHistory("https://app-host.example/login");
        shadowWebView().pushEntryToHistory("https://app-host.example/penjualan");

        // With one step of history, the first back press goes back in the WebView and keeps the
        // activity open; the next one finishes it.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowWebView().getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webViewStateSurvivesRecreate() throws Exception {
        start(new Intent());
        shadowWebView().pushEntryToHistory("https://app-host.example/login");
        shadowWebView().pushEntryToHistory("https://app-host.example/penjualan");

        // recreate builds a new activity from the saved state, so the activity field must be
        // refreshed.
        controller.recreate();
        activity = controller.get();

        // The restored WebView sits on the last history entry and reloads it instead of the start
        // URL.
        assertEquals("https://app-host.example/penjualan", webView().getUrl());
        assertEquals("https://app-host.example/penjualan", shadowWebView().getLastLoadedUrl());
    }
}
