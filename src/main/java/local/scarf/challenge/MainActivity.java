/*
 * Shows a bundled HTML page in a full-screen WebView and keeps the page told how much of the
 * screen's bottom edge the system bars cover. The insets listener works out a bottom height into
 * shelfBottom, pads only the other three sides, and pushes that height to the page as a CSS
 * variable. Pushes made before the page has loaded are skipped through pageReady, so
 * onPageFinished pushes the height again. The page can call back through the ScarfShelf bridge to
 * close the activity or open a share chooser.
 */
package local.scarf.challenge;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {
    private WebView shelfView;
    /**
     * Bottom cover height in pixels, written by the insets listener; it stays 0 until insets first
     * arrive.
     */
    private int shelfBottom;
    /**
     * Stays false until the page finishes loading, and while it is false pushShelfBottom does
     * nothing.
     */
    private boolean pageReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        shelfView = new WebView(this);
        WebSettings settings = shelfView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        shelfView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The flag must be set before the push, or this push would be skipped as well.
                pageReady = true;
                pushShelfBottom();
            }
        });
        shelfView.setBackgroundColor(0xff24344f);
        shelfView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                // Bottom takes the largest of several inset types, while left, top and right come
                // from the system bars alone.
                int bottom = largestBottom(insets);
                int left;
                int top;
                int right;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Insets barInsets = insets.getInsets(WindowInsets.Type.systemBars());
                    left = barInsets.left;
                    top = barInsets.top;
                    right = barInsets.right;
                } else {
                    left = insets.getSystemWindowInsetLeft();
                    top = insets.getSystemWindowInsetTop();
                    right = insets.getSystemWindowInsetRight();
                }
                // API 35 이상에서 하단 inset이 0이면 48dp를 기본값으로 쓴다.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && bottom < 1) {
                    // For example, at density 2.75 this gives 48 * 2.75 = 132 px.
                    bottom = Math.round(48 * getResources().getDisplayMetrics().density);
                }
                shelfBottom = bottom;
                // 하단 패딩은 0으로 두고, 하단 가림 높이는 --shelf-bottom 으로 웹에 넘긴다.
                view.setPadding(left, top, right, 0);
                pushShelfBottom();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    return WindowInsets.CONSUMED;
                }
                return insets.consumeSystemWindowInsets();
            }
        });

        setContentView(shelfView);
        // The bridge is added before loadUrl so the page has the ScarfShelf object from its first
        // load.
        shelfView.addJavascriptInterface(new ShelfBridge(), "ScarfShelf");
        // Posting delays the inset request until after setContentView has attached the view.
        shelfView.post(new Runnable() {
            @Override
            public void run() {
                shelfView.requestApplyInsets();
            }
        });
        shelfView.loadUrl("file:///android_asset/index.html");
    }

    // 하단 가림 높이(px): 시스템 바, 내비게이션 바, 필수 제스처 영역 중 가장 큰 값.
    private int largestBottom(WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int bottom = insets.getInsets(WindowInsets.Type.systemBars()).bottom;
            // Each max keeps the taller bottom, so system bars 0, navigation 63 and gestures 84
            // give 84.
            bottom = Math.max(bottom, insets.getInsets(WindowInsets.Type.navigationBars()).bottom);
            bottom = Math.max(bottom,
                    insets.getInsets(WindowInsets.Type.mandatorySystemGestures()).bottom);
            return bottom;
        }
        // Below API 30 only the system-window bottom inset is read.
        return insets.getSystemWindowInsetBottom();
    }

    private void pushShelfBottom() {
        if (shelfView == null || !pageReady) {
            return;
        }
        // Both properties are set on the root element, and each push overwrites the earlier
        // values; the null callback means the script's result is ignored.
        shelfView.evaluateJavascript(
                "document.documentElement.style.setProperty('--shelf-bottom','" + shelfBottom
                        + "px');document.documentElement.style.setProperty('--button-drop','1')", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shelfView != null) {
            // Asking for insets on every resume recomputes the bottom height and pushes it to the
            // page again.
            shelfView.requestApplyInsets();
        }
    }

    /**
     * Bridge methods are called off the UI thread, so each one hands its work to runOnUiThread.
     */
    private final class ShelfBridge {
        @JavascriptInterface
        public void leave() {
            // 웹 쪽 요청으로 Activity를 종료한다.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }

        @JavascriptInterface
        public void offer() {
            // 게임 주소를 공유 시트로 보낸다.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT,
                            "스카프래요! 무늬가 다른 스카프 여섯 장, 골라 보세요.\nhttps://game-page.example/");
                    try {
                        // The send intent is wrapped in a chooser; if no activity can take it, the
                        // exception is swallowed and nothing is shown.
                        startActivity(Intent.createChooser(share, "게임 주소"));
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
            });
        }
    }
}
