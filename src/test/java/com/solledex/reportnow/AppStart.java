/*
 * Runs the whole app once against the local SOAP server so it can be inspected; it makes no
 * assertions. It follows the entrance to the first settled screen and prints the server URL, the
 * screen class and that screen's visible texts. It then draws the screen into
 * target/start-screen.png, with native graphics so the drawing gives real pixels. The driver is
 * stopped in finally, so the server ends even if a step throws.
 */
package com.solledex.reportnow;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.solledex.reportnow.activity.AppEntrance;
import com.solledex.reportnow.activity.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README), not a test: starts the local server, points the app at it, lets
 * Robolectric launch AppEntrance, follows the app to the screen it opens and prints that screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppDriver driver = new AppDriver();
        try {
            driver.useServer(driver.server.getSoapUrl());
            driver.launch(AppEntrance.class, new Intent(Intent.ACTION_MAIN));
            driver.follow(20000, a -> !(a instanceof AppEntrance) && !((BaseActivity) a).isBusy());
            System.out.println("Server: " + driver.server.getSoapUrl());
            System.out.println("Screen: " + driver.current.getClass().getSimpleName());
            for (String text : driver.visibleTexts()) {
                System.out.println("  " + text);
            }
            View root = driver.current.getWindow().getDecorView();
            // Each side is at least 1 pixel, because createBitmap rejects a zero width or height,
            // which a screen that was never laid out would report.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + png.getAbsolutePath());
        } finally {
            driver.stop();
        }
    }
}
