/*
 * Shows a username and password form that switches between login and registration, checks the
 * input and runs AuthManager calls on one background thread, posting the results back to the UI
 * thread. When stored credentials exist, it first tries a silent login with the decrypted
 * password; if that fails, the form stays visible. Every success goes through enterMain, which
 * clears the task so Back cannot return here.
 */
package com.almetro.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 原生登录/注册页面。
 * 登录成功后跳转到 MainActivity。
 */
public class LoginActivity extends AppCompatActivity {

    private EditText etUsername, etPassword, etNickname;
    private TextView tvError, tvToggle, tvSubtitle;
    private Button btnPrimary;
    private ProgressBar progressBar;
    /**
     * Controls whether onPrimaryClick checks and sends a nickname; toggleMode flips it together
     * with the visible labels.
     */
    private boolean isRegisterMode = false;
    /**
     * A single thread runs requests in order, so a silent relogin and a later button request never
     * overlap. It is shut down in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private AuthManager authManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        immersiveFullscreen();
        setContentView(R.layout.activity_login);

        authManager = new AuthManager(this);

        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        etNickname = findViewById(R.id.etNickname);
        tvError = findViewById(R.id.tvError);
        tvToggle = findViewById(R.id.tvToggle);
        tvSubtitle = findViewById(R.id.tvSubtitle);
        btnPrimary = findViewById(R.id.btnPrimary);
        progressBar = findViewById(R.id.progressBar);

        // 自动登录尝试
        if (authManager.hasCredentials()) {
            silentRelogin();
        }

        btnPrimary.setOnClickListener(v -> onPrimaryClick());
        tvToggle.setOnClickListener(v -> toggleMode());

        // 显示版本号
        TextView tv = findViewById(R.id.tvVersion);
        if (tv != null) {
            tv.setText("v" + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
        }
    }

    private void onPrimaryClick() {
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString();

        if (TextUtils.isEmpty(username)) { showError("请输入用户名"); return; }
        // The length is checked after trimming, so " ab " passes as ab. The password is not
        // trimmed, so spaces count toward its 6-character minimum.
        if (username.length() < 2 || username.length() > 20) { showError("用户名长度 2-20 位"); return; }
        if (password.length() < 6) { showError("密码至少 6 位"); return; }

        if (isRegisterMode) {
            String nickname = etNickname.getText().toString().trim();
            if (TextUtils.isEmpty(nickname)) { showError("请输入昵称"); return; }
            // String.length counts UTF-16 units, so a character outside the BMP uses two of the
            // six.
            if (nickname.length() > 6) { showError("昵称最多 6 个字"); return; }
            doRegister(username, password, nickname);
        } else {
            doLogin(username, password);
        }
    }

    private void doLogin(String username, String password) {
        showLoading(true);
        executor.execute(() -> {
            boolean ok = authManager.login(username, password);
            // Results touch views, so they go back through runOnUiThread. The same message appears
            // whether the server rejected the login or the network failed.
            runOnUiThread(() -> {
                showLoading(false);
                if (ok) {
                    enterMain();
                } else {
                    showError("用户名或密码错误");
                }
            });
        });
    }

    private void doRegister(String username, String password, String nickname) {
        showLoading(true);
        executor.execute(() -> {
            boolean ok = authManager.register(username, password, nickname);
            runOnUiThread(() -> {
                showLoading(false);
                if (ok) {
                    Toast.makeText(this, "注册成功", Toast.LENGTH_SHORT).show();
                    enterMain();
                } else {
                    // Any failure of register or of the login that follows it shows this message.
                    showError("注册失败，用户名可能已存在");
                }
            });
        });
    }

    private void silentRelogin() {
        String u = authManager.getUsername();
        // The password is decrypted on the UI thread before the task is queued. An empty result is
        // still sent, and a failed attempt shows no error, only the form.
        String p = authManager.getPassword();
        showLoading(true);
        executor.execute(() -> {
            boolean ok = authManager.login(u, p);
            runOnUiThread(() -> {
                showLoading(false);
                if (ok) enterMain();
            });
        });
    }

    private void toggleMode() {
        isRegisterMode = !isRegisterMode;
        if (isRegisterMode) {
            etNickname.setVisibility(View.VISIBLE);
            btnPrimary.setText("注册并登录");
            tvToggle.setText("已有账号？点此登录");
            tvSubtitle.setText("创建新账号");
        } else {
            etNickname.setVisibility(View.GONE);
            btnPrimary.setText("登录");
            tvToggle.setText("没有账号？点此注册");
            tvSubtitle.setText("登录开始冒险");
        }
        hideError();
    }

    private void enterMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK removes this activity and anything under it; finish() also ends
        // it directly.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        btnPrimary.setEnabled(!show);
        // The dimmed, disabled button blocks a second request while one is running.
        btnPrimary.setAlpha(show ? 0.6f : 1f);
    }

    private void showError(String msg) {
        tvError.setText(msg);
        tvError.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        tvError.setVisibility(View.GONE);
    }

    private void immersiveFullscreen() {
        // Lets the layout draw under the transparent status bar; it is set before setContentView.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown accepts no new tasks but lets a queued or running login finish.
        executor.shutdown();
    }
}
