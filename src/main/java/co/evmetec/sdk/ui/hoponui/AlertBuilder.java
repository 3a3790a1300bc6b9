/*
 * Builds an alert whose positive button forwards each click to one stored View.OnClickListener,
 * passing it the view of the pressed button. The builder itself is the dialog's click listener, so
 * setAction may be called before or after the buttons are set.
 */
package co.evmetec.sdk.ui.hoponui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.view.View;

/**
 * Alert whose confirm button runs an action. Without setConfirmText the button reads OK; the
 * cancel button only closes the alert.
 */
public class AlertBuilder extends AlertDialog.Builder implements DialogInterface.OnClickListener {

    private View.OnClickListener action;

    public AlertBuilder(Context context) {
        super(context);
        // Registered here so the alert has a confirm button even when setConfirmText is never
        // called.
        setPositiveButton(android.R.string.ok, this);
    }

    public AlertBuilder setAction(View.OnClickListener action) {
        this.action = action;
        return this;
    }

    public AlertBuilder setConfirmText(@StringRes int text) {
        setPositiveButton(text, this);
        return this;
    }

    public AlertBuilder setCancelText(@StringRes int text) {
        setNegativeButton(text, null);
        return this;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (action != null) {
            // which names the pressed button, so the action receives that button's own view.
            action.onClick(((AlertDialog) dialog).getButton(which));
        }
    }
}
