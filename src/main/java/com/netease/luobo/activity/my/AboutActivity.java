/*
 * Shows a fixed about page in a WebView with JavaScript enabled, plus a back button and a network
 * error view. The retry button on the error view reloads the page, and each finished page load
 * hides the error view.
 */
package com.netease.luobo.activity.my;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.netease.luobo.R;
import com.netease.luobo.activity.BaseActivity;
import com.netease.luobo.view.NetworkErrorView;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backButton;
    private NetworkErrorView errorView;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        initViews();
        loadPage();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        errorView = (NetworkErrorView) findViewById(R.id.network_error_layout);
        webView = (WebView) findViewById(R.id.webview);
        backButton.setOnClickListener(this);

        errorView.setOnRetryClickListener(new NetworkErrorView.OnRetryClickListener() {
            @Override
            public void onRetryClick() {
                // Reloads the page the WebView last loaded and does not call loadPage again.
                webView.reload();
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after any finished load, retries included, so a successful reload takes the
                // error view off the screen and resets it.
                errorView.setVisibility(View.GONE);
                errorView.reset();
            }
        });
    }

    private void loadPage(){
        webView.loadUrl("http://about.example/special/about.html");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
        }
    }

    /**
     * Takes an Activity, not a plain Context, and starts the screen with no extras.
     */
    public static void start(Activity ctx){
        Intent intent = new Intent(ctx, AboutActivity.class);
        ctx.startActivity(intent);
    }
}
