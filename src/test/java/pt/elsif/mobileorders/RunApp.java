package pt.elsif.mobileorders;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The program's start: starts the stand-ins, then frmMenu (the launcher) under Robolectric on the
 * real database folder, prints what the screen shows and saves it as target/frmMenu.png.
 * Run with: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void start() throws Exception {
        // waitFor blocks until the script exits, so the services are up before the menu contacts
        // them.
        new ProcessBuilder("bash", "stubs/start.sh").inheritIO().start().waitFor();
        frmMenu menu = Robolectric.buildActivity(frmMenu.class).setup().get();
        // Runs the work the menu posted while starting, so the output reflects the settled screen
        // and any startup alert.
        ShadowLooper.idleMainLooper();
        System.out.println("== " + menu.getTitle());
        print(menu.getWindow().getDecorView());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null && alert.isShowing()) {
            ShadowAlertDialog shadow = Shadows.shadowOf(alert);
            System.out.println("[dialog] " + shadow.getTitle() + ": " + shadow.getMessage());
        }
        View root = menu.getWindow().getDecorView();
        // A fixed 320×470 canvas; whatever the decor view draws outside it is cut off.
        Bitmap bmp = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/frmMenu.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View v) {
        // Returning early also skips every child of a hidden or gone view.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            // Buttons and edit fields are TextViews too, so their text is printed here.
            System.out.println("[" + v.getClass().getSimpleName() + (v.isEnabled() ? "" : ", disabled") + "] " + ((TextView) v).getText());
        } else if (v.getContentDescription() != null) {
            // Other views are printed only when they have a content description.
            System.out.println("[" + v.getClass().getSimpleName() + (v.isEnabled() ? "" : ", disabled") + "] " + v.getContentDescription());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
