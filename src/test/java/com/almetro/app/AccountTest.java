package com.almetro.app;

import static com.almetro.app.LoginActivityTest.awaitLoading;
import static com.almetro.app.LoginActivityTest.launch;
import static com.almetro.app.LoginActivityTest.submit;
import static com.almetro.app.LoginActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.Socket;
import java.security.Security;

/**
 * 账号流程：登录、注册、静默重新登录、网页桥与主页面，对接 stubs/AuthServer 替身服务器。
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The server process handle; silentReloginWithStoredCredentials restarts it, which drops every
     * registered user.
     */
    private static Process server;

    static {
        // A static initializer adds the provider before any activity or AuthManager is created; a
        // plain JVM has no AndroidKeyStore provider.
        Security.addProvider(new TestKeyStore());
    }

    /** 与 README 相同的方式启动替身服务器，等端口可连 */
    @BeforeClass
    public static void startServer() throws Exception {
        // Uses the running JVM's own java binary to launch the single source file; the script path
        // is relative, so the working directory must contain stubs.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/AuthServer.java").inheritIO().start();
        // Polls up to 300 times at 100 ms (about 30 s) and returns on the first successful
        // connect; the probe socket is closed at once.
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket("127.0.0.1", 18080)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("AuthServer did not start");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // waitFor blocks until the process has exited, so a following startServer can bind the
        // port again.
        server.destroy();
        server.waitFor();
    }

    private static String newUsername() {
        // nanoTime gives a distinct name on each call, such as u123456789.
        return "u" + System.nanoTime();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** 登录页随后打开的页面 */
    private static Intent startedBy(LoginActivity a) {
        // Null means this activity launched nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void loginWithRegisteredUser() throws Exception {
        String username = newUsername();
        AuthManager authManager = new AuthManager(app());
        assertTrue(authManager.register(username, "secret1", "小明"));
        // Registration leaves credentials stored. Logging out first makes the launch show the form
        // instead of logging in silently.
        authManager.logout();

        LoginActivity a = launch();
        submit(a, username, "secret1", "");
        assertEquals(MainActivity.class.getName(), startedBy(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
        // The stored username field is asserted to be the nickname given at registration, not the
        // login name.
        JSONObject auth = new JSONObject(authManager.getAuthJson());
        assertFalse(auth.getString("token").isEmpty());
        assertEquals("小明", auth.getString("username"));
        // 密码不以明文保存
        assertFalse(app().getSharedPreferences("math_legend_auth", 0).getAll().toString().contains("secret1"));

        // Clears the session again so the wrong-password attempt goes through the form; it must
        // leave the activity open with an error.
        authManager.logout();
        a = launch();
        submit(a, username, "wrong12", "");
        assertEquals("用户名或密码错误", text(a, R.id.tvError));
        assertNull(startedBy(a));
        assertFalse(a.isFinishing());
    }

    @Test
    public void registerThroughScreen() {
        String username = newUsername();
        LoginActivity a = launch();
        // Switches the form to register mode, where the nickname field is used.
        a.findViewById(R.id.tvToggle).performClick();
        submit(a, username, "secret1", "小红");
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), startedBy(a).getComponent().getClassName());

        // Drops the first session so the form is shown; registering the same name a second time is
        // refused and nothing is started.
        new AuthManager(app()).logout();
        a = launch();
        a.findViewById(R.id.tvToggle).performClick();
        submit(a, username, "secret1", "小红");
        assertEquals("注册失败，用户名可能已存在", text(a, R.id.tvError));
        assertNull(startedBy(a));
    }

    @Test
    public void silentReloginWithStoredCredentials() throws Exception {
        // Registration leaves credentials stored, so the launch below logs in with no input.
        assertTrue(new AuthManager(app()).register(newUsername(), "secret1", "小刚"));

        LoginActivity a = launch();
        awaitLoading(a);
        assertEquals(MainActivity.class.getName(), startedBy(a).getComponent().getClassName());

        // 服务器重启后用户丢失：保存的账号被拒绝，停留在登录页
        stopServer();
        startServer();
        a = launch();
        awaitLoading(a);
        assertNull(startedBy(a));
        assertFalse(a.isFinishing());
        // After the refused login, the spinner must be hidden and the button enabled so the user
        // can type.
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
        assertTrue(a.findViewById(R.id.btnPrimary).isEnabled());
    }

    @Test
    public void mainActivityLoadsPageAndHidesSplashWhenReady() {
        assertTrue(new AuthManager(app()).register(newUsername(), "secret1", "小丽"));
        LoginActivity login = launch();
        awaitLoading(login);

        // Built from the intent LoginActivity started, as after a real login.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, startedBy(login)).setup().get();
        WebView webView = main.findViewById(R.id.webView);
        assertEquals(main.getString(R.string.server_url), shadowOf(webView).getLastLoadedUrl());
        Object bridge = shadowOf(webView).getJavascriptInterface("AuthBridge");
        assertTrue(bridge instanceof AuthBridge);

        View splash = main.findViewById(R.id.splashOverlay);
        assertEquals(View.VISIBLE, splash.getVisibility());
        ((AuthBridge) bridge).onWebReady();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void pageBridgeKeepsProfileAndLogsOut() throws Exception {
        String username = newUsername();
        AuthManager authManager = new AuthManager(app());
        assertTrue(authManager.register(username, "secret1", "小华"));
        AuthBridge bridge = new AuthBridge(app());

        // Extra fields such as gender and role round-trip unchanged through saveAuth and loadAuth.
        String saved = "{\"token\":\"t\",\"gender\":\"female\",\"role\":\"teacher\"}";
        bridge.saveAuth(saved);
        assertEquals(saved, bridge.loadAuth());

        // A new login must replace the token but keep gender and role saved by the page.
        assertTrue(authManager.login(username, "secret1"));
        JSONObject auth = new JSONObject(bridge.loadAuth());
        assertEquals("female", auth.getString("gender"));
        assertEquals("teacher", auth.getString("role"));
        assertNotEquals("t", auth.getString("token"));

        bridge.clearAuth();
        // The page script turns this empty string into {} through its || fallback.
        assertEquals("", bridge.loadAuth());
        assertEquals("1.6", bridge.getAppVersion());

        // Must clear stored credentials and, once the looper runs, start LoginActivity from the
        // application in a new, cleared task.
        bridge.nativeLogout();
        assertFalse(authManager.hasCredentials());
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
    }
}
