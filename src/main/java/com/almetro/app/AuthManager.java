/*
 * Logs in and registers against the server named by R.string.server_url, and keeps the session in
 * the math_legend_auth preferences file that AuthBridge also uses. register posts the account and
 * then calls login. A login reply with code 200 and a token goes to saveLoginResult, which stores
 * the username, the Keystore-encrypted password, token, nickname, grade and semester, then
 * rebuilds the web-side auth_json. getPassword decrypts the stored password so LoginActivity can
 * log in again silently. Network calls block, so login and register must run off the main thread.
 */
package com.almetro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * 认证管理器：处理登录、注册逻辑，并保存登录凭据。
 */
public class AuthManager {

    /**
     * Same file name as AuthBridge uses; auth_json, native_gender and native_role are written by
     * both classes.
     */
    private static final String PREF_NAME = "math_legend_auth";
    private static final String KEY_USERNAME = "native_username";
    private static final String KEY_PASSWORD = "native_password";
    private static final String PASSWORD_KEY_ALIAS = "native_password_key";
    private static final String KEY_TOKEN = "native_token";
    private static final String KEY_NICKNAME = "native_nickname";
    private static final String KEY_GRADE = "native_grade";
    private static final String KEY_SEMESTER = "native_semester";

    private static final String KEY_ROLE = "native_role";
    private static final String KEY_GENDER = "native_gender";

    /** Web 端使用的认证 JSON 的 key */
    private static final String KEY_AUTH_JSON = "auth_json";

    private final Context context;
    private final String serverBaseUrl;

    public AuthManager(Context context) {
        this.context = context.getApplicationContext();
        // Read once and used as a plain prefix, so it must end with a slash for api/user/login to
        // be appended correctly.
        this.serverBaseUrl = context.getString(R.string.server_url);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // ========================
    // 数据查询
    // ========================

    public boolean hasCredentials() {
        String u = prefs().getString(KEY_USERNAME, "");
        String p = prefs().getString(KEY_PASSWORD, "");
        // Checks only that both values are non-empty, not that the stored password still decrypts,
        // so getPassword can still return an empty string.
        return u != null && !u.isEmpty() && p != null && !p.isEmpty();
    }

    public String getUsername() {
        return prefs().getString(KEY_USERNAME, "");
    }

    /** 解密保存的密码，失败返回空串 */
    public String getPassword() {
        try {
            // The stored format is base64(IV):base64(ciphertext) from encryptPassword. An empty or
            // malformed value, or a missing key, throws somewhere in this chain and yields the
            // empty string.
            String[] parts = prefs().getString(KEY_PASSWORD, "").split(":");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the GCM tag length in bits; a changed ciphertext or a different key fails the
            // tag check in doFinal.
            cipher.init(Cipher.DECRYPT_MODE, passwordKey(),
                    new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    public String getNickname() {
        return prefs().getString(KEY_NICKNAME, "");
    }

    // ========================
    // 登录
    // ========================

    public boolean login(String username, String password) {
        try {
            JSONObject reqBody = new JSONObject();
            reqBody.put("username", username);
            reqBody.put("password", password);

            String url = serverBaseUrl + "api/user/login";
            JSONObject result = postJson(url, reqBody);
            // Success needs a parsed body, code 200 inside that body (not the HTTP status) and a
            // token field. Anything else, including a network error, returns false.
            if (result != null && result.optInt("code", -1) == 200 && result.has("token")) {
                // Credentials are stored only after the server accepts them. If encryption throws
                // here, login still reports false.
                saveLoginResult(username, password, result);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // ========================
    // 注册
    // ========================

    public boolean register(String username, String password, String nickname) {
        try {
            JSONObject reqBody = new JSONObject();
            reqBody.put("username", username);
            reqBody.put("password", password);
            reqBody.put("nickname", nickname);

            String url = serverBaseUrl + "api/user/register";
            JSONObject result = postJson(url, reqBody);
            if (result != null && result.optInt("code", -1) == 200) {
                // Registration is followed by a fresh login so that the token and stored
                // credentials come from a login reply. A successful registration whose login fails
                // returns false.
                return login(username, password);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // ========================
    // 保存登录结果（原生字段 + auth_json）
    // ========================

    private void saveLoginResult(String username, String password, JSONObject data) throws Exception {
        String token = data.optString("token", "");
        // The nickname falls back to the reply's username and then to the typed username; semester
        // defaults to upper.
        String nickname = data.optString("nickname", data.optString("username", username));
        String grade = data.optString("gradeCode", "");
        String semester = data.optString("semester", "upper");

        SharedPreferences.Editor editor = prefs().edit();
        editor.putString(KEY_USERNAME, username);
        editor.putString(KEY_PASSWORD, encryptPassword(password));
        editor.putString(KEY_TOKEN, token);
        editor.putString(KEY_NICKNAME, nickname);
        // An empty gradeCode keeps any grade stored earlier instead of erasing it.
        if (!grade.isEmpty()) {
            editor.putString(KEY_GRADE, grade);
        }
        editor.putString(KEY_SEMESTER, semester);
        // apply writes to disk later, but the in-memory map is updated at once, so updateAuthJson
        // already sees these values.
        editor.apply();

        // 同时写 auth_json
        updateAuthJson();
    }

    /** 用密钥库中的密钥加密密码，存为 "IV:密文"（Base64） */
    private String encryptPassword(String password) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed. The cipher generates a fresh random IV for each encryption, and getIV
        // stores it next to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, passwordKey());
        byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /** 取 Android 密钥库中的密码密钥，没有则生成 */
    private SecretKey passwordKey() throws Exception {
        // load(null) must be called before the AndroidKeyStore can be queried. The key stays under
        // this alias across logins because logout clears only preferences.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(PASSWORD_KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(PASSWORD_KEY_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // GCM with no padding must match the AES/GCM/NoPadding transformation used to encrypt and
        // decrypt, or init fails.
        generator.init(new KeyGenParameterSpec.Builder(PASSWORD_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    /** 根据原生字段重新生成 SharedPreferences 中的 auth_json */
    public void updateAuthJson() {
        try {
            String gender = prefs().getString(KEY_GENDER, "");
            String role = prefs().getString(KEY_ROLE, "");
            // Fallback: read auth_json from SharedPreferences if native fields are empty
            String existingAuth = prefs().getString(KEY_AUTH_JSON, "");
            // Native gender and role come first, and auth_json fills only the ones still blank.
            // Example: with native_role r, an empty native_gender and auth_json {"gender":"f"},
            // the result is gender f and role r.
            if ((gender.isEmpty() || role.isEmpty()) && !existingAuth.isEmpty()) {
                try {
                    JSONObject existing = new JSONObject(existingAuth);
                    if (gender.isEmpty()) gender = existing.optString("gender", "");
                    if (role.isEmpty()) role = existing.optString("role", "");
                } catch (Exception ignored) {}
            }
            JSONObject auth = new JSONObject();
            auth.put("token", prefs().getString(KEY_TOKEN, ""));
            // The web-side username field carries the nickname and falls back to the account
            // username only when no nickname is stored.
            auth.put("username", prefs().getString(KEY_NICKNAME, prefs().getString(KEY_USERNAME, "")));
            auth.put("grade", prefs().getString(KEY_GRADE, ""));
            auth.put("semester", prefs().getString(KEY_SEMESTER, "upper"));
            auth.put("gender", gender);
            auth.put("role", role);
            // Any failure is swallowed, which leaves the previous auth_json unchanged.
            prefs().edit().putString(KEY_AUTH_JSON, auth.toString()).apply();
        } catch (Exception e) {
        }
    }

    public String getAuthJson() {
        return prefs().getString(KEY_AUTH_JSON, "");
    }

    // ========================
    // 登出
    // ========================

    public void logout() {
        // Clears every key in the shared file, including auth_json, gender and role written by
        // AuthBridge, so hasCredentials turns false.
        prefs().edit().clear().apply();
    }

    // ========================
    // 工具：POST JSON
    // ========================

    private JSONObject postJson(String urlStr, JSONObject body) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // Connect and read each get 10 s; a timeout throws and makes the method return null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);

            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(data);
            }

            int code = conn.getResponseCode();
            // Non-2xx replies are read from the error stream so that a JSON error body still
            // reaches the caller, which checks its code field. A null stream means there is no
            // body.
            InputStream is = (code >= 200 && code < 300)
                    ? conn.getInputStream() : conn.getErrorStream();
            if (is == null) return null;

            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators, which does not change the meaning of
                    // the JSON.
                    sb.append(line);
                }
            }

            if (sb.length() == 0) return null;
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including early null returns, so the connection is always
            // released.
            if (conn != null) conn.disconnect();
        }
    }
}
