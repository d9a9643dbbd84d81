/*
 * Wraps ProgressDialog so callers get an indeterminate spinner in one call. show sets the message,
 * the cancel rule and the cancel listener before showing it, and updateMessage changes the text
 * later.
 */
package com.renralin.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Spinner dialog with a message that can be changed while it is shown.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    /**
     * Builds the dialog and shows it at once.
     */
    public static LoadingDialog show(Context context, CharSequence message, boolean cancelable,
                                     DialogInterface.OnCancelListener cancelListener) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        // Shown before it is returned, so the caller only has to dismiss or update it.
        dialog.show();
        return dialog;
    }

    /**
     * Call on the main thread.
     */
    public void updateMessage(String message) {
        setMessage(message);
    }
}
