/*
 * Robolectric tests of the launched activity: the intro overlay above the WebView and how it is
 * dismissed, the single page the WebView is allowed to show, and the confirmation asked on back.
 * Each test launches through Start and reads views by position, with the WebView as child 0 of the
 * root and the intro as child 1.
 */
package at.belmetro.kingsstudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1, 2 and 11: launch with intro, the bundled page, close. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test public void introCoversThePageUntilItsDurationEnds() throws Exception {
        Activity activity = Start.launch();
        ViewGroup root = Start.root(activity);
        assertEquals(2, root.getChildCount());
        // While the intro covers it, the page and all its descendants are kept out of
        // accessibility; AUTO comes back once the intro is removed.
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, Start.web(activity).getImportantForAccessibility());
        // The intro is still up at 4.5 s of simulated time and gone by 4.9 s, so its duration lies
        // between the two.
        Start.idle(4500);
        assertEquals(2, root.getChildCount());
        Start.idle(400);
        assertEquals(1, root.getChildCount());
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO, Start.web(activity).getImportantForAccessibility());
    }

    @Test public void aTapClosesTheIntroOnceAndARecreatedActivityShowsNone() throws Exception {
        Activity activity = Start.launch();
        ViewGroup root = Start.root(activity);
        View intro = root.getChildAt(1);
        intro.performClick();
        // A second tap on the same intro must neither fail nor remove anything else; the root
        // still ends with one child.
        intro.performClick();
        Start.idle(300);
        assertEquals(1, root.getChildCount());
        Start.idle(5000);
        assertEquals(1, root.getChildCount());
        // Passing a saved-state Bundle to setup makes the activity look recreated, and then no
        // intro is added at all.
        assertEquals(1, Start.root(Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get()).getChildCount());
    }

    @Test public void homeIsTheBundledPageAndNothingElseLoads() throws Exception {
        WebView web = Start.web(Start.launch());
        String home = shadowOf(web).getLastLoadedUrl();
        assertEquals("https://app.kings.local/index.html", home);
        assertArrayEquals(Files.readAllBytes(Path.of("src/main/assets/index.html")), Start.answer(web, home));
        // A request for any other URL gets an empty body, and true from shouldOverrideUrlLoading
        // keeps the WebView from navigating to another site.
        assertEquals(0, Start.answer(web, "https://cdn.example.org/lib.js").length);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Start.request("https://example.org/")));
    }

    @Test public void backAsksBeforeClosing() throws Exception {
        Activity activity = Start.launch();
        activity.onBackPressed();
        AlertDialog ask = Start.dialog("Close Studio?");
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Start.idle(0);
        assertFalse(ask.isShowing() || activity.isFinishing());
        activity.onBackPressed();
        Start.dialog("Close Studio?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.await(activity::isFinishing);
    }
}
