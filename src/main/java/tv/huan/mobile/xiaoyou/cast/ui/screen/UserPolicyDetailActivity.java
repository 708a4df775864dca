/*
 * Shows a policy page from the "url" extra in a WebView created in code. Companion.launch puts the
 * URL into that extra and starts the activity. onCreate styles the status bar and wires the back
 * button; only when a URL is present does it build the WebView, add it to web_container and load
 * the page. The WebView client hides the loading view when a page finishes and keeps followed
 * links inside the same view. onDestroy detaches and destroys the view, then clears the field.
 */
package tv.huan.mobile.xiaoyou.cast.ui.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talterio.toolkit.utils.log.L;

import app.media2.StatusBarStyler;

import tv.huan.mobile.xiaoyou.cast.R;
import tv.huan.mobile.xiaoyou.cast.ui.common.BaseActivity;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class UserPolicyDetailActivity extends BaseActivity {
    public static final UserPolicyDetailCompanion Companion;
    public WebView webView;

    static {
        Companion = new UserPolicyDetailCompanion(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_user_policy_detail);
        StatusBarStyler.create().setLightStatusBar(false).setStatusBarColor(-1).build().apply(getWindow());
        findViewById(R.id.btn_back).setOnClickListener(view -> onCloseClicked(this, view));
        String policyUrl = getIntent().getStringExtra("url");
        // With no URL nothing is loaded and the loading view stays visible.
        if (policyUrl != null) {
            initWebView();
            ((ViewGroup) findViewById(R.id.web_container)).addView(webView);
            L.logD("view policy: " + policyUrl);
            WebView webView2 = webView;
            if (webView2 != null) {
                webView2.loadUrl(policyUrl);
            }
        }
    }

    public static final void onCloseClicked(UserPolicyDetailActivity userPolicyDetailActivity, View view) {
        userPolicyDetailActivity.finish();
    }

    public final void initWebView() {
        WebSettings it;
        webView = new WebView(this);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        WebView webView2 = webView;
        if (webView2 != null) {
            // Colour 0 is transparent, so the container shows through until the page paints.
            webView2.setBackgroundColor(0);
        }
        WebView webView3 = webView;
        if (!(webView3 == null || (it = webView3.getSettings()) == null)) {
            it.setJavaScriptEnabled(true);
            it.setDomStorageEnabled(true);
            // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
            it.setBuiltInZoomControls(true);
            it.setDisplayZoomControls(false);
            it.setSupportZoom(true);
            // Each open fetches the page from the network.
            it.setCacheMode(WebSettings.LOAD_NO_CACHE);
            it.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            // file URLs can be loaded, but a page loaded from a file cannot use script to read
            // other files or other origins.
            it.setAllowFileAccess(true);
            it.setAllowFileAccessFromFileURLs(false);
            it.setAllowUniversalAccessFromFileURLs(false);
        }
        WebView webView4 = webView;
        if (webView4 != null) {
            webView4.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Runs after every finished load, including links followed in this view;
                    // hiding an already hidden view again has no effect.
                    findViewById(R.id.loading_view).setVisibility(View.GONE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (!(url == null || view == null)) {
                        view.loadUrl(url);
                    }
                    // Returning true cancels the original navigation, and loadUrl restarts it
                    // inside this WebView, so followed links stay here instead of going to another
                    // app.
                    return true;
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WebView target = webView;
        if (target != null) {
            ViewParent parent = target.getParent();
            ViewGroup viewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
            if (viewGroup != null) {
                // The view is taken out of its parent before destroy, so the layout no longer
                // holds a destroyed WebView.
                viewGroup.removeView(target);
            }
            target.removeAllViews();
            target.destroy();
        }
        webView = null;
    }

    public static final class UserPolicyDetailCompanion {
        public UserPolicyDetailCompanion() {
        }

        public UserPolicyDetailCompanion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final void launch(Context context, String url) {
            Intent intent = new Intent(context, UserPolicyDetailActivity.class);
            // The key must match the "url" extra read in onCreate; a null url opens the screen
            // with nothing loaded.
            intent.putExtra("url", url);
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-Activity
            // context.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
