/*
 * Keeps at most one indeterminate progress dialog open app-wide in a static field, and showing a
 * new one always closes the previous one first.
 */
package com.alrodor.jialian;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class CustomProgressUtil {
    private static ProgressDialog progressDialog;

    public static void show(Context context, String message, boolean cancelable, DialogInterface.OnCancelListener listener) {
        dismissProgressDialog();
        progressDialog = ProgressDialog.show(context, null, message, true, cancelable, listener);
    }

    public static void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when not showing, so the field keeps neither a dismissed dialog nor the
        // Context it was built with.
        progressDialog = null;
    }
}
