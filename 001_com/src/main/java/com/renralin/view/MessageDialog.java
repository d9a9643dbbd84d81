/*
 * Wraps one AlertDialog and keeps the two click listeners in fields. Each show replaces the
 * buttons' own click handling with handlers that look up the listener at click time, so a listener
 * set after showing takes effect. Button texts go to the AlertDialog before the first show and
 * straight to the Button views after it.
 */
package com.renralin.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

/**
 * Confirm dialog with a title, a message and two buttons, built in a chain. The dialog can be shown
 * again after it was cancelled. A button whose listener is null cancels the dialog.
 */
public class MessageDialog {

    private final AlertDialog dialog;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;

    public MessageDialog(Context context) {
        // Created but not shown; the buttons have no views until the first show.
        dialog = new AlertDialog.Builder(context).create();
        // The buttons' own listeners are set at each show, since the buttons exist only then.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                bindButton(AlertDialog.BUTTON_POSITIVE);
                bindButton(AlertDialog.BUTTON_NEGATIVE);
            }
        });
    }

    public MessageDialog setTitle(String title) {
        dialog.setTitle(title);
        return this;
    }

    public MessageDialog setMessage(String message) {
        dialog.setMessage(message);
        return this;
    }

    /**
     * A null text keeps the current text; the listener is replaced, also on a dialog that is
     * already shown.
     */
    public MessageDialog setPositiveButton(String text, View.OnClickListener listener) {
        // Only stored here; the handler bound in onShow reads this field on each click.
        positiveListener = listener;
        setButtonText(AlertDialog.BUTTON_POSITIVE, text);
        return this;
    }

    /**
     * As setPositiveButton, for the negative button.
     */
    public MessageDialog setNegativeButton(String text, View.OnClickListener listener) {
        negativeListener = listener;
        setButtonText(AlertDialog.BUTTON_NEGATIVE, text);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public Dialog getDialog() {
        return dialog;
    }

    private void setButtonText(int which, String text) {
        if (text == null) {
            return;
        }
        Button button = dialog.getButton(which);
        if (button == null) {
            // Not shown yet: AlertDialog lays the button out on its first show.
            dialog.setButton(which, text, (DialogInterface.OnClickListener) null);
        } else {
            button.setText(text);
            // Made visible again in case the button was hidden.
            button.setVisibility(View.VISIBLE);
        }
    }

    private void bindButton(final int which) {
        Button button = dialog.getButton(which);
        if (button == null) {
            return;
        }
        // Replacing the button's click listener means a click no longer closes the dialog by
        // itself; the listener decides.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View.OnClickListener listener = which == AlertDialog.BUTTON_POSITIVE ? positiveListener : negativeListener;
                if (listener != null) {
                    listener.onClick(v);
                } else {
                    // cancel rather than dismiss, so a cancel listener set through getDialog is
                    // called.
                    dialog.cancel();
                }
            }
        });
    }
}
