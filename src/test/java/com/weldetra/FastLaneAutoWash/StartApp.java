package com.weldetra.FastLaneAutoWash;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.weldetra.FastLaneAutoWash.activities.NetworkAppSummaryActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): starts the backend replacement and the app from its launcher,
 * runs the main looper until the first screen settles, prints the texts on screen and writes a
 * picture of the window to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestSupport {

    @Test
    public void start() throws Exception {
        NetworkAppSummaryActivity summary = launch().get();
        settle();

        View window = summary.getWindow().getDecorView();
        System.out.println("== On screen: " + summary.getClass().getSimpleName());
        for (String text : texts(window)) {
            System.out.println(text);
        }

        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Picture: target/start.png");
    }
}
