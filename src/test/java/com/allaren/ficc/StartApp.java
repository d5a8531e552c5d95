package com.allaren.ficc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.FiccServer;

/**
 * Starts the app the way Android does, with Robolectric as its host: the backend stand-in on its
 * default address, FiccApp, then the manifest's launcher activity. Once the first screen has
 * loaded its data it prints the texts on it and saves a picture of it to target/main-screen.png.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    static {
        FiccServer.start(8370);
    }

    @Test
    public void start() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        View root = activity.getWindow().getDecorView();

        // the screen has loaded when its texts stop changing for a second
        String texts = "";
        long stable = System.currentTimeMillis();
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && System.currentTimeMillis() - stable < 1000; ) {
            // the app's clock runs with the wall clock, so its delayed work (pictures fading in) happens
            AppTest.later(20);
            String now = AppTest.texts(root);
            if (!now.equals(texts)) {
                texts = now;
                stable = System.currentTimeMillis();
            }
        }
        System.out.println("=== " + cls.getSimpleName() + " ===");
        System.out.print(texts);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== picture: " + png.getAbsolutePath() + " ===");
    }
}
