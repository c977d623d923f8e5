/*
 * Starts MainActivity under Robolectric with native graphics. It renders the activity's whole
 * window into a bitmap and writes that out as a PNG, giving a picture of the start screen without
 * a phone.
 */
package com.ixvavo.keyes_arm_car;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start, not a test: Robolectric plays the phone, creates MainActivity from the manifest
 * as the launcher would, and the screen it shows is saved to target/screen.png. Run it with
 * `mvn test -Dtest=Launcher`; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        // setup() carries the activity through create, start and resume and makes it visible. That
        // means the decor view has been laid out and has a real width and height for the bitmap.
        View screen = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory. Quality 100 makes no
        // difference for lossless PNG.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
