/*
 * Launches the app under Robolectric through AppDriver's launch() and prints a text dump of the
 * first screen for reading, asserting nothing. It prints the activity class, the sign-in URL that
 * Urls builds for it, every visible TextView in layout order, and the message and buttons of an
 * alert dialog if one is showing.
 */
package kz.calmerix.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start: AppDriver starts the stand-in server and saves its address as BASE_URL;
 * this launches the manifest's launcher activity and prints what the screen shows.
 */
public class StartApp extends AppDriver {

    @Test
    public void start() throws Exception {
        MainActivity main = launch();
        System.out.println("Screen: " + main.getClass().getSimpleName() + ", server " + new Urls().getSIGN_IN_URL(main));
        print(main.getWindow().getDecorView());
        // Null when no alert dialog has been shown. The latest dialog may already be dismissed,
        // hence the isShowing check before its buttons are read.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getMessage());
            System.out.println("  [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "] ["
                    + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        }
    }

    private static void print(View view) {
        // The walk stops at any view that is not VISIBLE, so an INVISIBLE or GONE group hides its
        // whole subtree from the dump.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint in parentheses, so a field with neither prints
            // "(null)".
            System.out.println("  " + view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
