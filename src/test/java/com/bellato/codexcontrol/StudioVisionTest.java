package com.bellato.codexcontrol;

import static com.bellato.codexcontrol.TestScreens.tap;
import static com.bellato.codexcontrol.TestScreens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The studio's vision helpers, AI tools tab and templates from the home screen, against fresh stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class StudioVisionTest {
    MainActivity activity;

    @Before public void open() throws Exception {
        System.setProperty("codex.studio_url", Stubs.start("StudioStub"));
        System.setProperty("codex.vendor_url", Stubs.start("RelayStub"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.secrets.put("qiliu_access_token", QiliuAccountClient.signIn("me@example.com", "secret").accessToken);
        tap(activity, "电商工作室");
    }

    Uri png(int width, int colour) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        File file = File.createTempFile("product", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return Uri.fromFile(file);
    }

    String prompt() { return activity.studioPage.draft.prompt; }

    @Test public void visionHelpersReadTheImagesIntoTheDraft() throws Exception {
        tap(activity, "选择密钥");
        waitForText(activity, "对话通道密钥");
        tap(activity, "对话通道密钥");
        tap(activity, "AI工具");
        tap(activity, "商品洞察");
        waitForText(activity, "先添加参考图，再用「商品洞察」");
        tap(activity, "模特换脸");
        assertFalse(TestScreens.find(TestScreens.top(activity), "将图片1的模特人脸换为图片2").isEnabled());
        tap(activity, "开始生成");
        waitForText(activity, "「模特换脸」需要至少两张参考图");

        tap(activity, "添加商品图");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        ClipData picked = ClipData.newRawUri("", png(64, 0xFFD02020));
        picked.addItem(new ClipData.Item(png(32, 0xFF20B040)));
        Intent data = new Intent();
        data.setClipData(picked);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, data);
        tap(activity, "商品洞察");
        waitForText(activity, "卖点：图片1 64×48，主色红色；图片2 32×48，主色绿色");
        tap(activity, "用这段提示词");
        assertTrue(prompt().startsWith("一段可直接用于 AI 出图的中文提示词：图片1 64×48"));

        TestScreens.type(activity, "反推补充要求（可选）", "背景换成木桌");
        tap(activity, "反推提示词");
        waitForText(activity, "按要求：背景换成木桌。");
        tap(activity, "用这段提示词");
        assertTrue(prompt().startsWith("依据 2 张图：图片1 64×48，主色红色"));

        tap(activity, "拆解同行图");
        waitForText(activity, "照下面这套拍摄语言，把我的商品重新拍一遍：");
        tap(activity, "用这段提示词");
        assertTrue(prompt().contains("\n光线：光线方向与质感：图片1"));

        tap(activity, "识别药品类型");
        waitForText(activity, "识别为 甲类 OTC（红标）：");
        assertTrue(prompt().startsWith(EcomStudioDrugRules.KIND_OTC_A));
        tap(activity, "药品平台");
        tap(activity, "小红书");
        assertEquals("3:4", activity.studioPage.draft.aspectRatio);
        tap(activity, "药品类型");
        tap(activity, "处方药 Rx");
        waitForText(activity, EcomStudioDrugRules.BLOCKED_XIAOHONGSHU_RX);
        assertTrue(prompt().startsWith(EcomStudioDrugRules.KIND_OTC_A));

        tap(activity, "批量抠图");
        assertEquals("识别图中的核心产品，生成产品白底图", prompt());
    }

    @Test public void templatesRefreshApplyAndShowFromTheCache() throws Exception {
        waitForText(activity, "还没有模板，点「刷新模板」拉取");
        // The user goes home before the refresh ends: home stays on screen.
        View back = TestScreens.find(TestScreens.top(activity), "‹ 返回");
        TestScreens.find(TestScreens.top(activity), "刷新模板").performClick();
        back.performClick();
        TestScreens.waitFor(() -> new EcomStudioTemplates(activity).updatedAt() > 0);
        Thread.sleep(300);
        TestScreens.idle();
        assertFalse(TestScreens.text(activity).contains("灵感模板"));
        tap(activity, "电商工作室");
        waitForText(activity, "居家场景竖图");
        TestScreens.waitFor(() -> activity.studioPage.covers.size() == 2);
        assertEquals(96, activity.studioPage.covers.values().iterator().next().getWidth());
        tap(activity, "居家场景竖图");
        assertEquals("3:4", activity.studioPage.draft.aspectRatio);
        assertTrue(prompt().startsWith("把参考图中的商品放进暖色调的居家客厅"));

        tap(activity, "‹ 返回");
        activity.secrets.remove("qiliu_access_token");
        tap(activity, "电商工作室");
        assertTrue(TestScreens.text(activity).contains("纯白底主图"));
        tap(activity, "刷新模板");
        waitForText(activity, "刷新失败：请先登录");
        assertTrue(TestScreens.text(activity).contains("居家场景竖图"));
    }
}
