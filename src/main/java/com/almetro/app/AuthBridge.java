/*
 * Exposes native methods to page JavaScript and shares the math_legend_auth preferences file with
 * AuthManager. saveAuth stores the page's auth JSON and copies its gender and role into
 * native_gender and native_role, which AuthManager.updateAuthJson reads back; loadAuth and
 * clearAuth read and remove that JSON. nativeLogout wipes the file through AuthManager and
 * restarts at LoginActivity, and onWebReady passes a page-loaded signal to the callback given to
 * setOnReadyCallback. Bridge methods run on a WebView background thread, so UI work is posted to
 * the main looper.
 */
package com.almetro.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/**
 * JavaScript 与 Android 原生的通信桥
 */
public class AuthBridge {

    /**
     * Must equal AuthManager's file name, since both classes read and write the same keys.
     */
    private static final String PREF_NAME = "math_legend_auth";
    private static final String KEY_AUTH = "auth_json";

    private final Context context;
    /**
     * Null until setOnReadyCallback is called; onWebReady does nothing while it is null.
     */
    private Runnable onReadyCallback;

    public AuthBridge(Context context) {
        this.context = context.getApplicationContext();
    }

    /** 注册页面就绪回调 */
    public void setOnReadyCallback(Runnable callback) {
        this.onReadyCallback = callback;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** JS: saveAuth(jsonString) */
    @JavascriptInterface
    public void saveAuth(String authJson) {
        // Null is stored as the empty string, so loadAuth returns the same empty string as when
        // nothing was saved.
        prefs().edit().putString(KEY_AUTH, authJson != null ? authJson : "").apply();
        // 同时把 gender / role 写入原生字段
        if (authJson != null && !authJson.isEmpty()) {
            // Bad JSON is ignored after the raw string has been saved, and a blank gender or role
            // keeps the earlier native value.
            try {
                JSONObject obj = new JSONObject(authJson);
                String gender = obj.optString("gender", "");
                String role = obj.optString("role", "");
                SharedPreferences.Editor editor = prefs().edit();
                if (!gender.isEmpty()) editor.putString("native_gender", gender);
                if (!role.isEmpty()) editor.putString("native_role", role);
                editor.apply();
            } catch (Exception e) { /* ignore */ }
        }
    }

    /** JS: loadAuth() → 返回 JSON 字符串 */
    @JavascriptInterface
    public String loadAuth() {
        return prefs().getString(KEY_AUTH, "");
    }

    /** JS: clearAuth() */
    @JavascriptInterface
    public void clearAuth() {
        // Only the JSON is removed; the native token, credentials, gender and role stay.
        prefs().edit().remove(KEY_AUTH).apply();
    }

    /** JS: nativeLogout()  退出登录并返回登录页 */
    @JavascriptInterface
    public void nativeLogout() {
        // 清除原生侧所有认证缓存
        new AuthManager(context).logout();

        // Posted to the main thread. NEW_TASK is needed when starting from the application
        // context, and CLEAR_TASK drops the existing stack.
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        });
    }

    /** JS: onWebReady()  通知原生页面加载完毕 */
    @JavascriptInterface
    public void onWebReady() {
        if (onReadyCallback != null) {
            new Handler(Looper.getMainLooper()).post(onReadyCallback);
        }
    }

    /** JS: getAppVersion() → 返回版本号 */
    @JavascriptInterface
    public String getAppVersion() {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Any lookup failure gives the page the literal unknown instead of an exception.
            return "unknown";
        }
    }

    /** JS: isAndroid() → true */
    @JavascriptInterface
    public boolean isAndroid() {
        return true;
    }
}
