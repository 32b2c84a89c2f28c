package com.bellato.codexcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host: launches MainActivity, plays the user's steps given
 * in -Dapp.steps ("tap:label|type:hint=value|wait:text|back|pick:file,file|sleep:seconds", split on |),
 * prints what the screen shows after each and saves the last screen as target/screen.png. As the host
 * it also starts the services the app asks for, shows the notifications that are showing and the
 * activities the app asks to open, and answers the image picker. Run by start.sh, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart {
    /** The image picker the app opened last, which a pick: step answers. */
    private Intent picker;

    @Test public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestScreens.idle();
        System.out.println("=== start\n" + host(activity));
        for (String step : System.getProperty("app.steps", "").split("\\|")) {
            if (step.isBlank()) continue;
            String arg = step.substring(step.indexOf(':') + 1);
            if (step.startsWith("tap:")) TestScreens.tap(activity, arg);
            else if (step.startsWith("type:")) TestScreens.type(activity, arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            else if (step.startsWith("wait:")) TestScreens.waitForText(activity, arg);
            else if (step.equals("back")) TestScreens.back(activity);
            else if (step.startsWith("pick:")) pick(activity, arg.split(","));
            else if (step.startsWith("sleep:")) Thread.sleep(Long.parseLong(arg) * 1000);
            System.out.println("=== " + step + "\n" + host(activity));
        }
        View screen = TestScreens.top(activity);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("=== saved target/screen.png");
    }

    /** The host's part: starts the services asked for, then gives the screen, the notifications showing and the activities asked for. */
    @SuppressWarnings("unchecked")
    private String host(Activity activity) throws Exception {
        Application app = activity.getApplication();
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildService((Class<? extends Service>) Class.forName(service.getComponent().getClassName()), service).create().startCommand(0, 1);
        }
        TestScreens.idle();
        StringBuilder out = new StringBuilder(TestScreens.text(activity));
        for (Notification shown : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            out.append("[通知] ").append(shown.extras.getCharSequence(Notification.EXTRA_TITLE)).append("：").append(shown.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        for (Intent opened; (opened = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_GET_CONTENT.equals(opened.getAction())) picker = opened;
            out.append("[打开] ").append(opened.getAction()).append(' ').append(opened.getData()).append(' ').append(opened.getType()).append('\n');
        }
        return out.toString();
    }

    /** Answers the open image picker with files, as the system picker does: one as the result's data, several as its clip data. */
    private void pick(Activity activity, String[] files) {
        if (picker == null) throw new AssertionError("no image picker is open");
        Intent result = new Intent();
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(new File(files[0]).getAbsoluteFile()));
        for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(Uri.fromFile(new File(files[i]).getAbsoluteFile())));
        if (files.length == 1) result.setData(clip.getItemAt(0).getUri()); else result.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        picker = null;
        TestScreens.idle();
    }
}
