/*
 * Pairs a computer end to end. The test signs in against the relay stub, then enters the
 * computer's pairing payload with the node stub's address and token. Finally it types back the
 * six-digit code shown on screen.
 */
package com.bellato.codexcontrol;

import static com.bellato.codexcontrol.TestScreens.tap;
import static com.bellato.codexcontrol.TestScreens.text;
import static com.bellato.codexcontrol.TestScreens.type;
import static com.bellato.codexcontrol.TestScreens.waitFor;
import static com.bellato.codexcontrol.TestScreens.waitForText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {
    @Test public void aComputerIsEnrolledAndListedOnceItsCodeIsTypedRight() throws Exception {
        String relay = Stubs.start("RelayStub"), node = Stubs.start("NodeStub");
        System.setProperty("codex.relay_url", relay);
        System.setProperty("codex.vendor_url", relay);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, "账户");
        type(activity, "邮箱", "amy@example.com");
        type(activity, "密码", "secret-1");
        tap(activity, "登录");
        waitForText(activity, "账户下还没有电脑");
        tap(activity, "可信配对电脑");
        type(activity, "配对链接", "codexpilot://pair");
        tap(activity, "开始配对");
        // A link with the app's scheme that is not the pairing payload is rejected.
        waitForText(activity, "这不是电脑的配对链接");
        type(activity, "配对链接", DeviceCredentialDelivery.QR_PAYLOAD);
        type(activity, "电脑地址", node);
        type(activity, "访问令牌", "node-token");
        type(activity, "电脑名称", "书房电脑");
        tap(activity, "开始配对");
        // The code is six digits alone on a line; waitFor polls until it appears.
        Pattern shown = Pattern.compile("\n(\\d{6})\n");
        waitFor(() -> shown.matcher(text(activity)).find());
        Matcher code = shown.matcher(text(activity));
        code.find();
        // Off by one, so confirming fails with ENROLLMENT_SAS_NOT_CONFIRMED, and the same pairing
        // can still be confirmed with the right code.
        type(activity, "再次输入上面的六位配对码", String.format("%06d", (Integer.parseInt(code.group(1)) + 1) % 1_000_000));
        tap(activity, "确认配对");
        waitForText(activity, "配对失败：ENROLLMENT_SAS_NOT_CONFIRMED");
        type(activity, "再次输入上面的六位配对码", code.group(1));
        tap(activity, "确认配对");
        // The expected platform is this JVM's os.name in lower case.
        waitForText(activity, "书房电脑\n" + System.getProperty("os.name").toLowerCase() + " · active · " + node);
    }
}
