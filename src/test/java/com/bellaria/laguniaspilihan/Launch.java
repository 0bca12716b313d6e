/*
 * Renders the launched app's window into a bitmap the size of its decor view, writes it as a PNG
 * to target/launch.png and prints each text that LaunchScreenTest.texts finds in the window.
 * NATIVE graphics mode makes draw produce real pixels.
 */
package com.bellaria.laguniaspilihan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: opens the app as tapping its icon does, writes a picture of the window to
 * target/launch.png and prints the texts on the screen. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        Device device = new Device();
        Activity activity = device.launch();
        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder is missing.
        try (OutputStream out = new FileOutputStream("target/launch.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("On the screen:");
        for (String text : LaunchScreenTest.texts(window)) {
            System.out.println("  " + text);
        }
    }
}
