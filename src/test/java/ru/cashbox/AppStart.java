/*
 * Launches MainActivity under Robolectric with native graphics, prints the view tree and renders
 * the window into a PNG. This gives a way to inspect the sign-in screen without a device.
 */
package ru.cashbox;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start under Robolectric, its host here (not a test; the README's start command runs
 * it): the stand-in server on 127.0.0.1, api_url pointed at it, MainActivity launched, its views
 * printed and the screen saved to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        // setup runs create, start and resume, so the layout is measured and the decor view has a
        // size.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        print(screen, "");

        // ARGB_8888 at the decor view's own size captures the full window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, or the stream throws.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("API at " + server.url() + "; screen saved to target/screen.png");
    }

    private static void print(View view, String indent) {
        // Each line shows the class, the id's entry name when the view has one, and for text views
        // the text and hint; children are indented two spaces per level.
        String line = indent + view.getClass().getSimpleName()
                + (view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "");
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            line += " text=\"" + text.getText() + "\" hint=\"" + (text.getHint() == null ? "" : text.getHint()) + "\"";
        }
        System.out.println(line + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
