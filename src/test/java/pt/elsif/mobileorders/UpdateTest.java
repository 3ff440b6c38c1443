package pt.elsif.mobileorders;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The menu's update bar offers the server's newer package, downloads it and starts its install. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Test
    public void offersTheNewerVersionDownloadsItAndStartsTheInstall() throws Exception {
        TestSupport.company(RuntimeEnvironment.getApplication());
        frmMenu menu = Robolectric.buildActivity(frmMenu.class).setup().get(); // version 1.0
        TextView msg = menu.findViewById(R.id.updClientTv);
        // The version check runs off the main thread, so the test waits until the message is
        // filled in.
        TestSupport.waitFor(() -> msg.getText().length() > 0);
        assertEquals("Version 1.1 of this application is available for download.", msg.getText().toString());
        // The bar is the message's parent, and it must become visible.
        assertEquals(View.VISIBLE, ((View) msg.getParent()).getVisibility());

        menu.findViewById(R.id.updClientButon).performClick();
        // The download starts only after the confirmation alert is accepted.
        TestSupport.ok();
        // The download finishes asynchronously, and the install intent is the next activity the
        // menu starts.
        TestSupport.waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
        Intent install = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // the package lies in the app's own folder, where no other app can replace it
        assertTrue(install.getData().getPath(), install.getData().getPath().startsWith(menu.getCacheDir().getPath() + "/"));
        // Matching the whole file shows the download is complete and unchanged.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/updates/pt.elsif.mobileorders-1.1.apk")),
                Files.readAllBytes(Paths.get(install.getData().getPath())));
    }
}
