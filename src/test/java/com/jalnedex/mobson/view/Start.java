/*
 * Starts Navit through its full lifecycle, lays out its window at 480 by 800 and renders it into
 * an ARGB bitmap saved as a PNG. It then prints the data path and current map. NATIVE graphics
 * mode is what makes Robolectric draw real pixels rather than empty ones.
 */
package com.jalnedex.mobson.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this machine: Robolectric is the host. It starts Navit and draws its window
 * into target/navit.png. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Navit navit = Robolectric.buildActivity(Navit.class).setup().get();
        View window = navit.getWindow().getDecorView();
        // EXACTLY specs fix the window at the bitmap's size whatever screen size the host reports,
        // so layout and drawing fill the same 480 by 800 area.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/navit.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Start does not extend NavitTestCase, so resetApp never runs here and DB_PATH still holds
        // the app's own value.
        System.out.println("Started " + navit.getClass().getName() + ": map data in " + NavitDatabase.DB_PATH
                + ", current map " + NavitDatabase.GetCurrentMap() + ", window drawn to target/navit.png");
    }
}
