/*
 * Shows an alert as a DialogFragment whose style, title, message and button labels travel in the
 * fragment arguments, which a fragment keeps across recreation. AlertDialogBuilder resolves string
 * resources into that Bundle. Its show method creates the fragment, attaches the arguments and the
 * listener, and shows it under the given tag. onCreateDialog reads the Bundle back into an
 * AlertDialog, and onClick reports the tag with 1 or 2 to the listener.
 */
package co.evmetec.sdk.ui.hoponui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

/**
 * Alert shown as a dialog fragment under a tag. A click reports the tag and the button to the
 * listener: 1 for the positive button, 2 for the negative one.
 */
public class DialogBuilder extends DialogFragment implements DialogInterface.OnClickListener {

    public interface HODialogListener {
        void onHODialogButtonClicked(String tag, int button);
    }

    public interface BlockedCardCallback extends HODialogListener {
    }

    private HODialogListener listener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // When built by AlertDialogBuilder, style is always present because its constructor stores
        // it; title and message may be missing, and then read as null.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), args.getInt("style"))
                .setTitle(args.getCharSequence("title"))
                .setMessage(args.getCharSequence("message"));
        // A button is added only when its label was set, so the dialog may have no buttons, one
        // button or both.
        if (args.containsKey("positive")) {
            builder.setPositiveButton(args.getCharSequence("positive"), this);
        }
        if (args.containsKey("negative")) {
            builder.setNegativeButton(args.getCharSequence("negative"), this);
        }
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The listener is not kept across recreation, so a restored dialog only closes.
        if (listener != null) {
            // Only positive and negative buttons are ever added, so any click that is not on the
            // positive button reports 2.
            listener.onHODialogButtonClicked(getTag(), which == DialogInterface.BUTTON_POSITIVE ? 1 : 2);
        }
    }

    public static class AlertDialogBuilder {
        private final Context context;
        /**
         * Filled by the setters and passed to the fragment in show, under the keys style, title,
         * message, positive and negative.
         */
        private final Bundle args = new Bundle();

        public AlertDialogBuilder(Context context, int style) {
            this.context = context;
            args.putInt("style", style);
        }

        public AlertDialogBuilder setTitle(@StringRes int title) {
            // Resource text is resolved here with the builder's context, so the fragment stores
            // finished text and needs no resource ids.
            args.putCharSequence("title", context.getText(title));
            return this;
        }

        public AlertDialogBuilder setMessage(@StringRes int message) {
            return setMessage(context.getText(message));
        }

        public AlertDialogBuilder setMessage(CharSequence message) {
            args.putCharSequence("message", message);
            return this;
        }

        public AlertDialogBuilder setPositiveButton(@StringRes int text) {
            args.putCharSequence("positive", context.getText(text));
            return this;
        }

        public AlertDialogBuilder setNegativeButton(@StringRes int text) {
            args.putCharSequence("negative", context.getText(text));
            return this;
        }

        public void show(FragmentManager fragmentManager, String tag, HODialogListener listener) {
            DialogBuilder dialog = new DialogBuilder();
            dialog.setArguments(args);
            dialog.listener = listener;
            dialog.show(fragmentManager, tag);
        }
    }
}
