// Stand-in for the support library's AlertDialog (shrunk to c) and its builder (c.a_2), built on
// the platform AlertDialog.Builder.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {
    /** The builder's parameters: a context, f title, l negative text, n negative listener. */
    public static class a {
        public final Context a;
        public CharSequence f;
        public CharSequence l;
        public DialogInterface.OnClickListener n;

        a(Context context) {
            this.a = context;
        }
    }

    public static class a_2 {
        public final a a;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnCancelListener cancelListener;

        public a_2(Context context) {
            this.a = new a(context);
        }

        /** Sets the message. */
        public a_2 b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** Sets the positive (OK) button's listener. */
        public a_2 a(DialogInterface.OnClickListener listener) {
            this.positiveListener = listener;
            return this;
        }

        public a_2 a(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public a_2 a(View view) {
            this.view = view;
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog a() {
            AlertDialog.Builder builder = new AlertDialog.Builder(a.a)
                    .setTitle(a.f)
                    .setMessage(message)
                    .setView(view)
                    .setPositiveButton(android.R.string.ok, positiveListener)
                    .setOnCancelListener(cancelListener);
            if (a.l != null) {
                builder.setNegativeButton(a.l, a.n);
            }
            return builder.create();
        }
    }
}
