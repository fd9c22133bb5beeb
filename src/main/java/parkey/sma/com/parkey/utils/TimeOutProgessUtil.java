/*
 * Pairs a non-cancelable ProgressDialog with a delayed timeOut: showDialog shows it and posts
 * timeOut for 30 seconds, and dismissDialog, called by the caller or by timeOut itself, removes
 * the pending post and closes the dialog if it still shows.
 */
package parkey.sma.com.parkey.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

/**
 * A progress dialog that closes by itself when no answer has come within the time out.
 */
public class TimeOutProgessUtil {
    private static final long TIME_OUT_MILLIS = 30000;

    private final ProgressDialog dialog;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the class has to be
     * created on a Looper thread, and timeOut runs there.
     */
    private final Handler handler = new Handler();
    private final Runnable timeOut = new Runnable() {
        @Override
        public void run() {
            dismissDialog();
        }
    };

    public TimeOutProgessUtil(Context context, String title, String message) {
        dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(false);
    }

    public void showDialog() {
        dialog.show();
        handler.postDelayed(timeOut, TIME_OUT_MILLIS);
    }

    public void dismissDialog() {
        handler.removeCallbacks(timeOut);
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
