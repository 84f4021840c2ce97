/*
 * Inflates the main layout and looks up its progress bar and WebView once, so callers reach them
 * through fields instead of repeated lookups; getRoot returns the inflated root for
 * setContentView.
 */
package id.weltato.mobile.databinding;

import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import id.weltato.mobile.R;

/**
 * View binding for res/layout/activity_main.xml, as the view binding generator would write it.
 */
public final class ActivityMainBinding {
    private final FrameLayout rootView;
    public final ProgressBar progressBar;
    public final WebView webview;

    private ActivityMainBinding(FrameLayout rootView) {
        this.rootView = rootView;
        this.progressBar = rootView.findViewById(R.id.progressBar);
        this.webview = rootView.findViewById(R.id.webview);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // The layout's root must be a FrameLayout or this cast throws; no parent is passed, so the
        // root is not attached anywhere until the caller sets it as content.
        return new ActivityMainBinding((FrameLayout) inflater.inflate(R.layout.activity_main, null, false));
    }

    public FrameLayout getRoot() {
        return rootView;
    }
}
