/*
 * Helpers the other tests build on: they launch the activity the manifest's launcher intent names,
 * find views by their position under the content root, and pass URLs through the WebView's client.
 * They also drive the paused main looper, either by simulated time or by polling while worker
 * threads run. The start test walks that path once and prints what it sees.
 */
package at.belmetro.kingsstudio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's start here: Robolectric hosts MainActivity, launched from the manifest's launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Resolving the class from the launch intent means a wrong launcher entry in the manifest
        // fails every test that launches.
        Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(main, intent).setup().get();
    }

    static ViewGroup root(Activity activity) {
        // The activity's own root layout is the first child of android.R.id.content.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView web(Activity activity) {
        return (WebView) root(activity).getChildAt(0);
    }

    /** A WebView request of this URL, as the WebView hands it to its client. */
    static WebResourceRequest request(String url) {
        // Every method called on the proxy returns the parsed Uri, which is what getUrl is
        // expected to answer.
        return (WebResourceRequest) Proxy.newProxyInstance(Start.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    /** What the WebView's client answers for a request of this URL. */
    static byte[] answer(WebView web, String url) throws Exception {
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url)).getData().readAllBytes();
    }

    /** Runs the main looper until the condition holds, while worker threads go on. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds with a 25 ms sleep, about 10 s, before the final assertion fails the
        // test; the sleep gives background threads time between looper runs.
        for (int tries = 0; tries < 400 && !condition.getAsBoolean(); tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for the latest dialog to have this title and returns it. */
    static AlertDialog dialog(String title) throws InterruptedException {
        // Titles are CharSequences, so String.valueOf makes them comparable with equals.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void idle(long millis) {
        // idleFor advances the looper's simulated clock and runs every task that falls due in that
        // span, so delayed posts fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test public void start() throws Exception {
        Activity activity = launch();
        System.out.println("Intro showing: " + (root(activity).getChildCount() > 1));
        idle(5000);
        System.out.println("Intro closed: " + (root(activity).getChildCount() == 1));
        String url = shadowOf(web(activity)).getLastLoadedUrl();
        String page = new String(answer(web(activity), url), StandardCharsets.UTF_8);
        // (?s) lets the dot span line breaks so the title is found anywhere in the page; without a
        // title tag the replace leaves the page unchanged and all of it is printed.
        System.out.println("Page loaded: " + url + " titled \"" + page.replaceAll("(?s).*<title>(.*)</title>.*", "$1") + "\"");
    }
}
