/*
 * Resolves the launcher activity from the manifest at run time instead of naming a class, builds
 * it through Robolectric's full startup sequence with that launch intent, and prints which
 * activity started and the URL its WebView last loaded.
 */
package id.weltato.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, as a phone's launcher does: the package manager's
 * launch intent names the launcher activity of the manifest. Prints the URL that its WebView
 * loads. Run it with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // Returns null when the manifest declares no launcher activity, which makes the next line
        // throw a NullPointerException.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activityClass =
                (Class<? extends Activity>) Class.forName(launchIntent.getComponent().getClassName());
        // setup() drives create, start, postCreate, resume and visible in order, so anything the
        // activity loads during those callbacks is recorded before the WebView is read.
        Activity activity = Robolectric.buildActivity(activityClass, launchIntent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        // The shadow only records the URL passed to the WebView; it prints null if nothing was
        // loaded.
        System.out.println("Started " + activityClass.getName() + ", WebView loads " + shadowOf(webView).getLastLoadedUrl());
    }
}
