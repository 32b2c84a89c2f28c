/*
 * Exercises three node-side tools on the main screen through the TestScreens helpers, which type
 * into fields found by hint, tap views found by text and poll until text appears. Before each
 * test, connect writes a new stub node's URL and token into the shared preferences and only then
 * builds the activity, so setup reads them. The tests then follow the model sheet's search and
 * choice, the folder browser's navigation and the scheduled-task form's validation and creation.
 */
package com.bellato.codexcontrol;

import static com.bellato.codexcontrol.TestScreens.tap;
import static com.bellato.codexcontrol.TestScreens.text;
import static com.bellato.codexcontrol.TestScreens.type;
import static com.bellato.codexcontrol.TestScreens.waitForText;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Model sheet, workspace browser and scheduled tasks against a fresh node stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NodeToolsTest {
    MainActivity activity;

    /**
     * The commit must happen before buildActivity, because setup is what reads the saved base URL
     * and token, and each test gets a stub with empty state.
     */
    @Before public void connect() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("codex-control", Context.MODE_PRIVATE).edit()
                .putString("base_url", Stubs.start("NodeStub")).putString("token", "node-token").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test public void modelSheetFiltersAndChooses() {
        type(activity, "告诉电脑上的 Codex 要做什么", "修复登录");
        tap(activity, "模型");
        waitForText(activity, "Coder Mini");
        // Upper-case MINI still finds Coder Mini, so search ignores case. The next query shows it
        // also matches text other than the model name.
        type(activity, "搜索模型", "MINI");
        assertTrue(text(activity).contains("Coder Mini"));
        assertFalse(text(activity).contains("Coder Large"));
        type(activity, "搜索模型", "均衡");
        assertTrue(text(activity).contains("Coder Medium"));
        assertFalse(text(activity).contains("Coder Mini"));
        // Choosing a model must keep the prompt typed before the sheet opened, as the last
        // assertion checks.
        tap(activity, "Coder Medium");
        assertTrue(text(activity).contains("coder-medium · 默认工作区"));
        assertTrue(text(activity).contains("修复登录"));
    }

    @Test public void workspaceBrowserEntersGoesUpAndChooses() {
        tap(activity, "工作区");
        waitForText(activity, "projects");
        // Tapping a file first shows that a file entry does not change the listing, since the
        // folder tapped next is still expected in the root view.
        tap(activity, "notes.txt");
        tap(activity, "projects");
        waitForText(activity, "shop-app");
        tap(activity, "shop-app");
        waitForText(activity, "README.md");
        // Going up from shop-app returns to the projects listing, where site is a sibling.
        // Choosing there applies /home/me/projects, as the summary line shows.
        tap(activity, "上一级");
        waitForText(activity, "site");
        tap(activity, "选择此文件夹");
        assertTrue(text(activity).contains("默认模型 · /home/me/projects"));
    }

    @Test public void scheduledTaskRefusedThenCreated() {
        tap(activity, "定时任务");
        waitForText(activity, "还没有定时任务");
        tap(activity, "新建定时任务");
        type(activity, "时间（HH:mm）", "09:30");
        type(activity, "任务内容", "整理今天的提交");
        // Creating without a name must show the fill-in-the-name message and must not enter the
        // creating state.
        tap(activity, "创建");
        assertTrue(text(activity).contains("请填写名称"));
        assertFalse(text(activity).contains("正在创建"));
        type(activity, "名称", "日报");
        // Picking the weekday repeat updates the live preview sentence before anything is created.
        tap(activity, "工作日");
        assertTrue(text(activity).contains("工作日 09:30 发送「日报」"));
        tap(activity, "创建");
        waitForText(activity, "09:30 · 工作日 · 整理今天的提交");
        assertTrue(text(activity).contains("日报"));
        assertFalse(text(activity).contains("请填写"));
    }
}
