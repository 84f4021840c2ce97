/*
 * Inflates the PDF viewer layout and resolves all of its controls once into public fields, which
 * the viewer reads and updates directly. getRoot hands the LinearLayout root to setContentView,
 * and nothing here holds state beyond those view references.
 */
package id.weltato.mobile.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import id.weltato.mobile.R;

/**
 * View binding for res/layout/activity_pdf_viewer.xml, as the view binding generator would write it.
 */
public final class ActivityPdfViewerBinding {
    private final LinearLayout rootView;
    public final Button pdfBackButton;
    public final TextView pdfErrorText;
    public final ProgressBar pdfLoading;
    public final Button pdfNextButton;
    public final TextView pdfPageIndicator;
    public final ImageView pdfPageView;
    public final Button pdfPrevButton;
    public final Button pdfPrintButton;
    public final TextView pdfTitle;

    /**
     * Each lookup runs once here; an id absent from the layout leaves its field null rather than
     * failing, so a layout change surfaces later as a NullPointerException wherever that field is
     * used.
     */
    private ActivityPdfViewerBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.pdfBackButton = rootView.findViewById(R.id.pdfBackButton);
        this.pdfErrorText = rootView.findViewById(R.id.pdfErrorText);
        this.pdfLoading = rootView.findViewById(R.id.pdfLoading);
        this.pdfNextButton = rootView.findViewById(R.id.pdfNextButton);
        this.pdfPageIndicator = rootView.findViewById(R.id.pdfPageIndicator);
        this.pdfPageView = rootView.findViewById(R.id.pdfPageView);
        this.pdfPrevButton = rootView.findViewById(R.id.pdfPrevButton);
        this.pdfPrintButton = rootView.findViewById(R.id.pdfPrintButton);
        this.pdfTitle = rootView.findViewById(R.id.pdfTitle);
    }

    public static ActivityPdfViewerBinding inflate(LayoutInflater inflater) {
        // Inflated without a parent; the layout's root must be a LinearLayout, or this cast throws
        // ClassCastException.
        return new ActivityPdfViewerBinding((LinearLayout) inflater.inflate(R.layout.activity_pdf_viewer, null, false));
    }

    public LinearLayout getRoot() {
        return rootView;
    }
}
