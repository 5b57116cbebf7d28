/*
 * Robolectric tests that launch MainActivity from the package's launcher intent and check the
 * full-screen WebView it shows and the bundled page it loads. They also check how window insets
 * become view padding plus a bottom offset that is pushed into the page as CSS variables, and what
 * the two bridge methods the page calls do. The helpers build synthetic insets, build the exact
 * script the activity is expected to evaluate, and invoke bridge methods by reflection the way the
 * page would.
 */
package local.scarf.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The asset URL the activity must load, also passed to onPageFinished to simulate the load
     * completing.
     */
    private static final String PAGE = "file:///android_asset/index.html";

    @Test
    public void launcherStartsFullScreenWebViewOnBundledPage() {
        Activity activity = start().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // A single child under the content frame shows the WebView is the whole layout.
        assertEquals(1, content.getChildCount());
        WebView web = (WebView) content.getChildAt(0);
        assertNull(activity.getActionBar());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(0xff24344f, shadowOf(web).getBackgroundColor());
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void bundledPageReadsShelfVariablesAndCallsBridge() throws Exception {
        try (InputStream in = start().get().getAssets().open("index.html")) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The page must read both CSS variables the activity sets and call both bridge
            // methods, so the script and bridge checked below have a real caller.
            for (String part : new String[] {"var(--shelf-bottom)", "var(--button-drop)",
                    "ScarfShelf.leave()", "ScarfShelf.offer()"}) {
                assertTrue(part, page.contains(part));
            }
        }
    }

    @Test
    public void largestBottomReachesPageOnceLoaded() {
        WebView web = webView(start().get());
        ShadowWebView shadow = shadowOf(web);
        // The system bars' sides and top become view padding while bottom padding stays 0. The
        // bottom goes to the page instead, as the larger of navigation 63 and gestures 84, which
        // is 84.
        assertTrue(web.dispatchApplyWindowInsets(insets(63, 84)).isConsumed());
        assertEquals(10, web.getPaddingLeft());
        assertEquals(40, web.getPaddingTop());
        assertEquals(20, web.getPaddingRight());
        assertEquals(0, web.getPaddingBottom());
        // 페이지가 다 뜨기 전에는 아무것도 넘기지 않는다.
        assertNull(shadow.getLastEvaluatedJavascript());
        // Simulates the load finishing, and the bottom value kept from the earlier insets is
        // pushed only now.
        shadow.getWebViewClient().onPageFinished(web, PAGE);
        assertEquals(push(84), shadow.getLastEvaluatedJavascript());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void zeroBottomOnSdk35Becomes48dp() {
        WebView web = webView(start().get());
        shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
        web.dispatchApplyWindowInsets(insets(0, 0));
        assertEquals(push(144), shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void resumeAsksForInsetsAgain() {
        ActivityController<MainActivity> controller = start();
        WebView web = webView(controller.get());
        shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
        web.dispatchApplyWindowInsets(insets(63, 84));
        // setup() leaves the activity resumed, so pause then resume replays the resume path, and
        // idling the main looper runs whatever it posted before the check.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The window's own insets have no bottom, so the push carries 48dp again.
        assertEquals(push(48), shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void leaveFinishesActivity() throws Exception {
        Activity activity = start().get();
        call(activity, "leave");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offerOpensChooserAroundGameAddress() throws Exception {
        Activity activity = start().get();
        call(activity, "offer");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("게임 주소", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // This typed overload of getParcelableExtra needs API 33 or later.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("스카프래요!"));
        assertTrue(text.endsWith("\nhttps://game-page.example/"));
    }

    @Test
    public void offerWithNothingToTakeItShowsNothing() throws Exception {
        Activity activity = start().get();
        // With checkActivities on, starting an intent that no activity resolves throws
        // ActivityNotFoundException. This test therefore passes only if offer neither throws nor
        // records a start when nothing can take the share.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        call(activity, "offer");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // Starts the app the way the launcher does, from the package's launcher intent.
    private static ActivityController<MainActivity> start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("local.scarf.challenge");
        // Fails early if the manifest's launcher entry names another class.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() drives the activity through create, start and resume and makes it visible, so
        // each test sees the finished view tree.
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    private static WebView webView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    // System bars 10, 40, 20 at the sides and top and 0 at the bottom, with the given bottoms.
    private static WindowInsets insets(int navigation, int gestures) {
        // Only the bottoms of the navigation bars and mandatory gestures vary, which lets tests
        // choose which one is larger.
        return new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(10, 40, 20, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, navigation))
                .setInsets(WindowInsets.Type.mandatorySystemGestures(), Insets.of(0, 0, 0, gestures))
                .build();
    }

    private static String push(int px) {
        // The activity's script is compared as an exact string, so any change to its spacing,
        // quoting or order breaks these asserts.
        return "document.documentElement.style.setProperty('--shelf-bottom','" + px
                + "px');document.documentElement.style.setProperty('--button-drop','1')";
    }

    // The page calls the object registered as ScarfShelf, and only its annotated methods.
    private static void call(Activity activity, String name) throws Exception {
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("ScarfShelf");
        // getMethod finds only public methods, and with no parameter types given it matches the
        // no-argument leave() and offer() the page calls.
        Method method = bridge.getClass().getMethod(name);
        assertNotNull(method.getAnnotation(JavascriptInterface.class));
        method.invoke(bridge);
    }
}
