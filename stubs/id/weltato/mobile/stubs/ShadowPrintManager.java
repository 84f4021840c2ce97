package id.weltato.mobile.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for Android's print spooler, which Robolectric lacks: PrintManager.print runs the
 * adapter's onStart, onLayout, onWrite (into a file) and onFinish, and keeps the job's name, the
 * written file and how the write ended, for a test to read. Registered through shadows= in
 * src/test/resources/robolectric.properties.
 */
@Implements(PrintManager.class)
public class ShadowPrintManager {
    private String jobName;
    private File output;
    private String writeResult;

    /**
     * Android's print returns at once and the spooler drives the adapter later; here onStart
     * through onFinish all run before this returns, and the job returned is null.
     */
    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        jobName = printJobName;
        CancellationSignal cancellationSignal = new CancellationSignal();
        boolean[] laidOut = new boolean[1];
        documentAdapter.onStart();
        documentAdapter.onLayout(null, attributes, cancellationSignal, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                laidOut[0] = true;
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                writeResult = "layout failed: " + error;
            }

            @Override
            public void onLayoutCancelled() {
                writeResult = "layout cancelled";
            }
        }, new Bundle());
        // A write happens only if the layout was reported before onLayout returned, since this
        // stub does not wait for a later callback.
        if (laidOut[0]) {
            write(documentAdapter, cancellationSignal);
        }
        documentAdapter.onFinish();
        return null;
    }

    private void write(PrintDocumentAdapter documentAdapter, CancellationSignal cancellationSignal) {
        try {
            output = File.createTempFile("print-", ".pdf", RuntimeEnvironment.getApplication().getCacheDir());
            ParcelFileDescriptor destination = ParcelFileDescriptor.open(output,
                    ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE);
            documentAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, cancellationSignal,
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] pages) {
                            writeResult = "finished";
                        }

                        @Override
                        public void onWriteFailed(CharSequence error) {
                            writeResult = "failed: " + error;
                        }

                        @Override
                        public void onWriteCancelled() {
                            writeResult = "cancelled";
                        }
                    });
            destination.close();
        } catch (IOException exception) {
            writeResult = "failed: " + exception.getMessage();
        }
    }

    public String getJobName() {
        return jobName;
    }

    public File getOutput() {
        return output;
    }

    public String getWriteResult() {
        return writeResult;
    }
}
