/*
 * Runs the update check end to end against the HTTPS server in stubs/ReleaseHost.java, started
 * once per class as a separate process that serves a temporary folder. Each test publishes a
 * latest.json there, launches the activity, opens the updates dialog through the page bridge and
 * starts the check, then reads the dialog that follows. The installed version is 2.01, as the
 * dialog title shows. Tests wait for UpdateChecker.checking to clear, so checks never overlap.
 */
package at.belmetro.kingsstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 10: the update check against the release host's stand-in, stubs/ReleaseHost.java. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String ERROR = "Der Update-Server ist derzeit nicht erreichbar oder liefert keine g\u00fcltigen Versionsdaten. Bitte sp\u00e4ter erneut versuchen. Die App bleibt offline nutzbar.";
    private static Path folder;
    private static Process host;

    @BeforeClass public static void startReleaseHost() throws Exception {
        folder = Files.createTempDirectory("release-host");
        // The JVM running the tests starts the server as a single-file source program, with its
        // output shown in the test log.
        host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/ReleaseHost.java", folder.toString())
                .inheritIO().start();
        for (int tries = 0; ; tries++) {
            try (Socket ignored = new Socket("127.0.0.1", 443)) {
                return;
            } catch (Exception notYet) {
                // Connects every 100 ms; after about 300 failed tries, or once the process has
                // exited, the last connection error is thrown and the class fails.
                if (tries > 300 || !host.isAlive()) throw notYet;
                Thread.sleep(100);
            }
        }
    }

    @AfterClass public static void stopReleaseHost() {
        host.destroy();
    }

    /** Publishes latest.json, opens the gateway from the page's bridge and starts the check. */
    private static Activity check(String latest) throws Exception {
        // latest.json is written before launching, so the check started below reads this content.
        Files.writeString(folder.resolve("latest.json"), latest);
        Activity activity = Start.launch();
        ((MainActivity.ExportBridge) shadowOf(Start.web(activity)).getJavascriptInterface("KingsAndroid")).updates();
        Start.dialog("App-Updates \u00b7 2.01").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return activity;
    }

    private static void awaitNotice(String text) throws Exception {
        Start.dialog("App-Updates");
        assertEquals(text, String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // Waiting for checking to clear keeps the next check from starting while this one still
        // runs.
        Start.await(() -> !UpdateChecker.checking.get());
    }

    @Test public void newerVersionLeadsToItsDownload() throws Exception {
        // versionCode 14 is above the installed 13, so an offer for 2.02 follows.
        Activity activity = check("{\"versionCode\":14,\"versionName\":\"2.02\",\"downloadUrl\":\"https://release-host.example/kings-2.02.apk\",\"notes\":\"New poster tools.\"}");
        AlertDialog offer = Start.dialog("KINGS FC Studio 2.02");
        assertTrue(String.valueOf(shadowOf(offer).getMessage()).startsWith("New poster tools.\n\n"));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.idle(0);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://release-host.example/kings-2.02.apk", download.getDataString());
        Start.await(() -> !UpdateChecker.checking.get());

        UpdateChecker.showGateway(activity);
        // The neutral button of the updates dialog starts a view of the release host's root page.
        Start.dialog("App-Updates \u00b7 2.01").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Start.idle(0);
        assertEquals("https://release-host.example/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test public void sameVersionIsCurrent() throws Exception {
        // versionCode 13 matches the installed build, so the notice reports the current version.
        check("{\"versionCode\":13,\"versionName\":\"2.01\",\"downloadUrl\":\"https://release-host.example/kings-2.01.apk\"}");
        awaitNotice("Du verwendest die aktuelle Version 2.01.");
    }

    @Test public void foreignDownloadOrMissingNameIsAnError() throws Exception {
        // A download URL on another host, and then a response without versionName, both end in the
        // same error notice.
        check("{\"versionCode\":14,\"versionName\":\"2.02\",\"downloadUrl\":\"https://mirror.example/kings-2.02.apk\"}");
        awaitNotice(ERROR);
        check("{\"versionCode\":14,\"downloadUrl\":\"https://release-host.example/kings-2.02.apk\"}");
        awaitNotice(ERROR);
    }
}
