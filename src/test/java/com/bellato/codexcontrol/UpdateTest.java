package com.bellato.codexcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.io.File;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Test public void newerReleaseDownloadsWithProgressAndReachesTheInstaller() throws Exception {
        byte[] apk = new byte[400_000];
        new Random(7).nextBytes(apk);
        MainActivity activity = startAgainst(BuildConfig.VERSION_CODE + 1, apk);
        TestScreens.waitForText(activity, "发现新版本 9.9.9");
        TestScreens.tap(activity, "下载并安装");
        TestScreens.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        TestScreens.waitForText(activity, "下载完成");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://" + UpdateFileProvider.AUTHORITY + "/update-" + (BuildConfig.VERSION_CODE + 1) + ".apk", install.getDataString());
        assertArrayEquals(apk, Files.readAllBytes(new File(UpdateFileProvider.folder(activity), install.getData().getLastPathSegment()).toPath()));
        ProgressBar bar = (ProgressBar) ((ViewGroup) TestScreens.find(TestScreens.top(activity), "下载并安装").getParent()).getChildAt(1);
        assertEquals(100, bar.getProgress());
    }

    @Test public void currentReleaseIsReportedAsCurrent() throws Exception {
        MainActivity activity = startAgainst(BuildConfig.VERSION_CODE, new byte[10]);
        TestScreens.waitForText(activity, "已是最新版本");
    }

    /** Publishes a release at a fresh update host stand-in, starts the app and taps 检查更新. */
    private static MainActivity startAgainst(int versionCode, byte[] file) throws Exception {
        String host = Stubs.start("UpdateStub");
        HttpURLConnection publish = (HttpURLConnection) new URL(host + "/api/update/releases?version_code=" + versionCode + "&version_name=9.9.9&notes=fixes").openConnection();
        publish.setDoOutput(true);
        try (OutputStream out = publish.getOutputStream()) { out.write(file); }
        assertEquals(200, publish.getResponseCode());
        System.setProperty("codex.update_url", host);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestScreens.tap(activity, "检查更新");
        return activity;
    }
}
