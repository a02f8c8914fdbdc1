/*
 * Wraps show and dismiss so that a dialog outliving its activity's window doesn't crash the
 * caller.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;

/**
 * Shows and dismisses dialogs whose window may already be gone; such errors are printed and
 * swallowed.
 */
public class DialogUtils {

    public static void show(Dialog dialog) {
        try {
            dialog.show();
        } catch (Throwable ex) {
            // print adds no line break, so consecutive errors run together on stderr.
            System.err.print(ex);
        }
    }

    public static void dismiss(DialogInterface dialog) {
        try {
            dialog.dismiss();
        } catch (Throwable ex) {
            System.err.print(ex);
        }
    }
}
