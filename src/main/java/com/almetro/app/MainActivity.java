/*
 * Shows the game page in a WebView with JavaScript and DOM storage on, exposes an AuthBridge to
 * the page, and keeps the splash overlay over the page until the page calls the bridge's ready
 * callback.
 */
package com.almetro.app;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 主页面：WebView 加载游戏网页，网页通过 AuthBridge 与原生通信。
 * 网页调用 onWebReady 后隐藏启动遮罩。
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        WebView webView = findViewById(R.id.webView);
        View splashOverlay = findViewById(R.id.splashOverlay);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        AuthBridge bridge = new AuthBridge(this);
        bridge.setOnReadyCallback(() -> splashOverlay.setVisibility(View.GONE));
        // The page's script reaches the bridge under this name, e.g. window.AuthBridge.loadAuth().
        webView.addJavascriptInterface(bridge, "AuthBridge");

        webView.loadUrl(getString(R.string.server_url));
    }
}
