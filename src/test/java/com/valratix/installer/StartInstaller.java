/*
 * Launches the installer on a phone-sized screen and idles half a second so the first screen
 * settles. It then prints every visible non-empty text and draws the window into a PNG under
 * target. The server serves the target folder, so any file placed there can be downloaded, but the
 * licence check still refuses every key.
 */
package com.valratix.installer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.VendorServer;

/**
 * The start, not a test: launches the installer in its host, Robolectric, against the vendor
 * server stand-in, prints the screen's visible texts and saves the window as target/installer.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartInstaller {

    @Test
    public void start() throws Exception {
        VendorServer vendor = new VendorServer(0, Paths.get("target"));
        System.setProperty("installer.api", "http://127.0.0.1:" + vendor.server.getAddress().getPort());
        InstallerActivity activity = Robolectric.buildActivity(InstallerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (TextView view : new TextView[] {activity.titleView, activity.subtitleView, activity.messageView,
                activity.primaryButton, activity.secondaryButton, activity.tertiaryButton, activity.buyLinkView}) {
            if (view.getVisibility() == View.VISIBLE && view.getText().length() > 0) {
                System.out.println(view.getText());
            }
        }
        View window = activity.getWindow().getDecorView();
        // Native graphics mode makes this drawing produce real pixels; ARGB_8888 keeps
        // transparency.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/installer.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/installer.png");
        // Stopping the server releases its port once the picture is saved.
        vendor.stop();
    }
}
