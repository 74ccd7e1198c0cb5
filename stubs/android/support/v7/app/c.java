package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's AlertDialog under its shrunk name: the builder {@link a}
 * takes the shrunk calls the screens make and hands each on to {@link AlertDialog.Builder}.
 */
public class c {
    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** Leaves the dialog as it is. */
        public a a() {
            return this;
        }

        /** Sets the dialog's content view. */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /** Sets the positive (OK) button. */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Sets the negative (Cancel) button. */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** Sets what runs when the dialog is cancelled. */
        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Sets the message. */
        public a b(String message) {
            builder.setMessage(message);
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog b() {
            return builder.create();
        }
    }
}
