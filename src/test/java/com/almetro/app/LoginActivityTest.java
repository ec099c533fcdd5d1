/*
 * Tests LoginActivity on its own and provides the static helpers AccountTest imports. launch opens
 * the app through its launcher intent. submit fills the form and presses the main button.
 * awaitLoading waits for the progress bar to hide while running main-thread messages, and text
 * reads a TextView. The tests cover the version label, validation that stops before any request,
 * and the login/register toggle.
 */
package com.almetro.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 登录页：版本号、提交前的输入校验、登录/注册模式切换。
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /** 像启动器那样打开应用 */
    static LoginActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails early if the launcher entry is no longer LoginActivity.
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume and makes the activity visible, so the form accepts
        // clicks.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** 填写表单并点击主按钮，等待网络请求（如有）结束 */
    static void submit(LoginActivity a, String username, String password, String nickname) {
        ((EditText) a.findViewById(R.id.etUsername)).setText(username);
        ((EditText) a.findViewById(R.id.etPassword)).setText(password);
        ((EditText) a.findViewById(R.id.etNickname)).setText(nickname);
        // When validation fails, no spinner appears and the wait returns at once; otherwise the
        // request finishes before the caller asserts.
        a.findViewById(R.id.btnPrimary).performClick();
        awaitLoading(a);
    }

    /** 在有限时间内等待 loading 结束，期间运行主线程消息 */
    static void awaitLoading(LoginActivity a) {
        View progress = a.findViewById(R.id.progressBar);
        // At most 300 rounds of 50 ms (about 15 s). A spinner that never hides just ends the wait
        // and leaves the assertions to fail.
        for (int i = 0; i < 300 && progress.getVisibility() == View.VISIBLE; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being ignored.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String text(LoginActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsVersion() {
        // The expected form is v, then the version name, then the version code in brackets.
        assertEquals("v1.6 (7)", text(launch(), R.id.tvVersion));
    }

    @Test
    public void rejectsBadInputBeforeAnyRequest() {
        LoginActivity a = launch();
        // Rows are username, password and expected error. The 1-letter and 21-letter names sit
        // just outside the 2-20 range, and 12345 is one short of six.
        String[][] loginCases = {
                {"", "secret1", "请输入用户名"},
                {"a", "secret1", "用户名长度 2-20 位"},
                {"abcdefghijklmnopqrstu", "secret1", "用户名长度 2-20 位"},
                {"alice", "12345", "密码至少 6 位"},
        };
        for (String[] c : loginCases) {
            submit(a, c[0], c[1], "");
            assertEquals(c[2], text(a, R.id.tvError));
            // A hidden spinner shows validation stopped before a request began.
            assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
        }

        // Register mode also checks the nickname: an empty one is refused, and seven characters
        // exceed the six allowed.
        a.findViewById(R.id.tvToggle).performClick();
        submit(a, "alice", "secret1", "");
        assertEquals("请输入昵称", text(a, R.id.tvError));
        submit(a, "alice", "secret1", "一二三四五六七");
        assertEquals("昵称最多 6 个字", text(a, R.id.tvError));
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void toggleSwitchesBetweenLoginAndRegister() {
        LoginActivity a = launch();
        View nickname = a.findViewById(R.id.etNickname);
        // Login mode is the default, so the nickname field starts hidden.
        assertEquals(View.GONE, nickname.getVisibility());

        a.findViewById(R.id.tvToggle).performClick();
        assertEquals(View.VISIBLE, nickname.getVisibility());
        assertEquals("注册并登录", text(a, R.id.btnPrimary));
        assertEquals("已有账号？点此登录", text(a, R.id.tvToggle));
        assertEquals("创建新账号", text(a, R.id.tvSubtitle));

        // A second click restores every label, so the toggle flips between the modes and doesn't
        // only enter register mode.
        a.findViewById(R.id.tvToggle).performClick();
        assertEquals(View.GONE, nickname.getVisibility());
        assertEquals("登录", text(a, R.id.btnPrimary));
        assertEquals("没有账号？点此注册", text(a, R.id.tvToggle));
        assertEquals("登录开始冒险", text(a, R.id.tvSubtitle));
    }
}
