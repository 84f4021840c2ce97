package id.weltato.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsStartUrlWithRfidBridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);

        assertEquals("https://app-host.example/login", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("IdeaJewelryNativeRfid"));
    }
}
