package com.bellato.codexcontrol;

import static com.bellato.codexcontrol.TestScreens.tap;
import static com.bellato.codexcontrol.TestScreens.text;
import static com.bellato.codexcontrol.TestScreens.type;
import static com.bellato.codexcontrol.TestScreens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    static final String MAC = "0f8fad5b-d9cb-469f-a165-70867728950e", PC = "7c9e6679-7425-40de-944b-e07fc1f90ae7";
    String relay;
    MainActivity activity;

    @Before public void start() throws Exception {
        relay = Stubs.start("RelayStub");
        System.setProperty("codex.relay_url", relay);
        System.setProperty("codex.vendor_url", relay);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    void signIn(String password) {
        tap(activity, "账户");
        type(activity, "邮箱", "amy@example.com");
        type(activity, "密码", password);
        tap(activity, "登录");
    }

    /** Two computers of amy's account, registered as the computers themselves do; the Mac has an address. */
    void twoComputers() throws Exception {
        RelayV2Client client = new RelayV2Client(new RelayV2Client.Config(true, relay, relay, false),
                () -> activity.accountAccess(), new RelayV2Client.UrlConnectionTransport(), System::currentTimeMillis);
        client.registerDevice(client.createPairingCode(), MAC, "办公室 Mac", "macos", "https://10.0.0.2:8443");
        client.registerDevice(client.createPairingCode(), PC, "家里 PC", "Windows");
    }

    /** What a computer tells the relay on its own side. */
    void computerSays(String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(relay + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) { out.write(json.getBytes(StandardCharsets.UTF_8)); }
        assertTrue(connection.getResponseCode() < 300);
    }

    void reopenAccount() {
        ShadowDialog.getLatestDialog().dismiss();
        tap(activity, "账户");
    }

    @Test public void signInShowsTheBalanceAndSignOutClearsTheTokens() {
        tap(activity, "账户");
        type(activity, "邮箱", "amy@example.com");
        tap(activity, "登录");
        assertTrue(text(activity).contains("请输入邮箱和密码"));
        type(activity, "密码", "secret-1");
        tap(activity, "登录");
        waitForText(activity, "余额 ¥50.00");
        assertTrue(text(activity).contains("amy\namy@example.com"));
        assertTrue(text(activity).contains("可信配对电脑"));
        String access = activity.secrets.get("qiliu_access_token", "");
        assertEquals(3, access.split("\\.").length);
        assertFalse(activity.secrets.get("qiliu_refresh_token", "").isEmpty());
        assertTrue(activity.prefs.getLong("qiliu_access_expires_at", 0) > System.currentTimeMillis() + 3000_000L);

        tap(activity, "退出登录");
        assertEquals("", activity.secrets.get("qiliu_access_token", ""));
        assertEquals("", activity.secrets.get("qiliu_refresh_token", ""));
        assertEquals(0, activity.prefs.getLong("qiliu_access_expires_at", 0));
        type(activity, "密码", "wrong");
        tap(activity, "登录");
        waitForText(activity, "登录失败：邮箱或密码错误");
    }

    @Test public void catalogChoiceIsWrittenAsTheComputersConfiguration() throws Exception {
        signIn("secret-1");
        waitForText(activity, "账户下还没有电脑");
        twoComputers();
        reopenAccount();
        waitForText(activity, "办公室 Mac");
        tap(activity, "办公室 Mac");
        tap(activity, "设为当前电脑");
        waitForText(activity, "当前电脑尚未配置");
        TestScreens.waitFor(() -> activity.activeToken().startsWith("pt_"));
        assertTrue(text(activity).contains("极速分组"));
        tap(activity, "标准分组");
        tap(activity, "Coder Pro");
        tap(activity, "high");
        waitForText(activity, "当前电脑：coder-standard / coder-pro / high · 修订 1 · 电脑确认：等待中");

        computerSays("/api/v2/devices/" + MAC + "/configuration/ack", "{\"revision\":\"1\",\"status\":\"applied\"}");
        tap(activity, "标准分组");
        tap(activity, "Coder Lite");
        tap(activity, "默认");
        waitForText(activity, "当前电脑：coder-standard / coder-lite · 修订 2 · 电脑确认：applied（修订 1）");
    }

    @Test public void relayComputersTakeAddressTasksGroupRequestsAndRemoval() throws Exception {
        signIn("secret-1");
        waitForText(activity, "账户下还没有电脑");
        twoComputers();
        computerSays("/api/v2/devices/" + PC + "/configuration/group-requests", "{\"customer_group_id\":\"coder-fast\",\"catalog_model_id\":\"coder-fast\"}");
        computerSays("/api/v2/devices/" + PC + "/configuration/group-requests", "{\"customer_group_id\":\"coder-standard\",\"catalog_model_id\":\"coder-pro\"}");
        reopenAccount();
        waitForText(activity, "macos · active · https://10.0.0.2:8443");
        assertTrue(text(activity).contains("windows · active · 未设置地址"));
        tap(activity, "家里 PC");
        waitForText(activity, "coder-standard / coder-pro · 待处理");
        type(activity, "电脑地址", "https://10.0.0.3:8443");
        tap(activity, "保存地址");
        waitForText(activity, "地址已保存");
        type(activity, "发给这台电脑的任务", "整理下载文件夹");
        tap(activity, "发送任务");
        waitForText(activity, "任务已发送（queued）");
        tap(activity, "取消任务");
        waitForText(activity, "任务已取消");
        tap(activity, "批准");
        waitForText(activity, "coder-fast / coder-fast · 已批准");
        tap(activity, "拒绝");
        waitForText(activity, "coder-standard / coder-pro · 已拒绝");

        tap(activity, "移除电脑");
        waitForText(activity, "办公室 Mac");
        assertFalse(text(activity).contains("家里 PC"));
    }
}
