package com.bellato.codexcontrol;

import static com.bellato.codexcontrol.TestScreens.tap;
import static com.bellato.codexcontrol.TestScreens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The studio's jobs from the home screen against a fresh image API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StudioTest {
    MainActivity activity;

    @Before public void open() throws Exception {
        System.setProperty("codex.studio_url", Stubs.start("StudioStub"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.secrets.put("qiliu_access_token", "eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiIxIn0.c2ln");
        tap(activity, "电商工作室");
    }

    void bind(String name) {
        tap(activity, "选择密钥");
        waitForText(activity, name);
        tap(activity, name);
    }

    void addProductImage() throws Exception {
        tap(activity, "添加商品图");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File file = File.createTempFile("product", ".png");
        Files.write(file.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        TestScreens.idle();
    }

    List<EcomStudioStore.Record> records() {
        return activity.studioPage.store.records();
    }

    @Test public void bindsAKeyOfTheAccountAndClearsIt() {
        assertTrue(TestScreens.text(activity).contains("未绑定密钥"));
        bind("图片通道密钥");
        waitForText(activity, "已绑定：图片通道密钥 · 图片通道");
        assertTrue(EcomStudioClient.apiKey.startsWith("sk-"));
        // 1024×1024 at 0.04 with the group's 1.5 rate.
        assertTrue(TestScreens.text(activity).contains("预计 ¥0.06（共 1 张）"));
        tap(activity, "解除绑定");
        assertTrue(TestScreens.text(activity).contains("未绑定密钥"));
        assertEquals("", EcomStudioClient.apiKey);
    }

    @Test public void generatesImagesIntoRecordsAndRefusesWithoutProduct() throws Exception {
        bind("图片通道密钥");
        tap(activity, "选择模特");
        tap(activity, "清新自然 · 女 · 二十岁出头");
        tap(activity, "开始生成");
        waitForText(activity, "请先添加至少一张商品图");
        assertEquals(0, records().size());

        addProductImage();
        tap(activity, "2 张");
        tap(activity, "开始生成");
        waitForText(activity, "已生成 2 张");
        tap(activity, "1 张");
        tap(activity, "开始生成");
        waitForText(activity, "已生成 1 张");
        // Now the estimate takes the flat price of the model tried first (dall-e-3: 0.02 with the group's 1.5 rate).
        assertTrue(TestScreens.text(activity).contains("预计 ¥0.03（共 1 张）"));
        List<EcomStudioStore.Record> records = records();
        assertEquals(2, records.size());
        assertEquals(1, records.get(0).produced());
        assertEquals(2, records.get(1).produced());
        // The first model takes no reference images; the next one drew them.
        assertEquals("flux-schnell", records.get(1).model);
        assertTrue(records.get(1).prompt.contains("【人物参考】第 1 张图是人物形象参考"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(records.get(1).files.get(1), bounds);
        assertEquals(1024, bounds.outWidth);
    }

    @Test public void showsTheUpstreamError() throws Exception {
        bind("对话通道密钥");
        addProductImage();
        tap(activity, "开始生成");
        waitForText(activity, "密钥无效或已停用，请到「我的」页面换一把");
        assertEquals("failed", records().get(0).status);
    }

    @Test public void runsAPlatformSuiteOfTwoRoles() throws Exception {
        bind("图片通道密钥");
        addProductImage();
        tap(activity, "整套出图");
        tap(activity, "轮播图");
        // 1:1 at 0.04 and the carousel's 3:4 at the 2k 0.08, with the group's 1.5 rate.
        assertTrue(TestScreens.text(activity).contains("将出：白底图 1 · 主图 1 · 轮播图 1"));
        assertTrue(TestScreens.text(activity).contains("预计 ¥0.24（共 3 张）"));
        tap(activity, "✓ 轮播图");
        tap(activity, "生成整套");
        waitForText(activity, "整套完成：白底图 1 · 主图 1");
        List<EcomStudioStore.Record> records = records();
        assertEquals(2, records.size());
        assertTrue(records.get(0).rawPrompt.startsWith("电商商品主图"));
        assertTrue(records.get(1).rawPrompt.startsWith("电商白底商品图"));
        assertEquals(1, records.get(0).produced());
        assertEquals(1, records.get(1).produced());
    }

    @Test public void viewsEditsDeletesAndClearsHistory() throws Exception {
        bind("图片通道密钥");
        addProductImage();
        tap(activity, "2 张");
        tap(activity, "开始生成");
        waitForText(activity, "已生成 2 张");
        tap(activity, "查看 1");
        assertTrue(TestScreens.text(activity).contains("1 / 2"));
        tap(activity, "下一张");
        assertTrue(TestScreens.text(activity).contains("2 / 2"));
        tap(activity, "编辑");
        // A mosaic dragged up and to the left, a pixel a move as a finger goes, covers the whole drag.
        tap(activity, "打码");
        View stage = stage(TestScreens.top(activity));
        stage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, 250, 0));
        for (int at = 249; at >= 50; at--) stage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, at, at, 0));
        stage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 50, 0));
        tap(activity, "撤销");
        assertNotEquals("没有可撤销的步骤", ShadowToast.getTextOfLatestToast());
        tap(activity, "另存为");
        waitForText(activity, "已另存为新作品");
        List<EcomStudioStore.Record> records = records();
        assertEquals("edit", records.get(0).mode);
        assertEquals(records.get(1).id, records.get(0).sourceId);
        tap(activity, "删除");
        assertEquals(1, records().size());
        assertEquals("custom", records().get(0).mode);
        tap(activity, "清空记录");
        assertEquals(0, records().size());
    }

    /** The editor's picture view. */
    static View stage(View view) {
        if (view.getClass().getSimpleName().equals("Stage")) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = stage(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
