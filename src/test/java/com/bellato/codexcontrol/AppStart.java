package com.bellato.codexcontrol;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host: launches MainActivity, plays the user's steps given
 * in -Dapp.steps ("tap:label|type:hint=value|wait:text|back", split on |), prints what the screen shows
 * after each and saves the last screen as target/screen.png. Run by start.sh, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart {
    @Test public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestScreens.idle();
        System.out.println("=== start\n" + TestScreens.text(activity));
        for (String step : System.getProperty("app.steps", "").split("\\|")) {
            if (step.isBlank()) continue;
            String arg = step.substring(step.indexOf(':') + 1);
            if (step.startsWith("tap:")) TestScreens.tap(activity, arg);
            else if (step.startsWith("type:")) TestScreens.type(activity, arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            else if (step.startsWith("wait:")) TestScreens.waitForText(activity, arg);
            else if (step.equals("back")) TestScreens.back(activity);
            System.out.println("=== " + step + "\n" + TestScreens.text(activity));
        }
        View screen = TestScreens.top(activity);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("=== saved target/screen.png");
    }
}
