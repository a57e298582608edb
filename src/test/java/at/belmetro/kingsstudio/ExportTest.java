/*
 * Drives the JavaScript bridge that the activity registers as KingsAndroid, the way the page calls
 * it: begin or beginExport opens an export, append adds base64 chunks, finish saves and cancel
 * drops it. Each route is checked by where the bytes end up: the media store, a document picked
 * through ACTION_CREATE_DOCUMENT, or the share sheet through the exports provider. Results reach
 * the page as a script that sets the status element's text, which awaitStatus watches. Further
 * tests cover the size and name rules, the WebView's file chooser and the language switch.
 */
package at.belmetro.kingsstudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 4 to 9: the file chooser and the bridge window.KingsAndroid as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    /**
     * The same bytes are sent in every export and compared with what each destination received.
     */
    private static final byte[] BYTES = "\u0089PNG kings poster".getBytes();
    private Activity activity;
    private WebView web;
    private MainActivity.ExportBridge bridge;

    @Before public void launch() throws Exception {
        activity = Start.launch();
        web = Start.web(activity);
        bridge = (MainActivity.ExportBridge) shadowOf(web).getJavascriptInterface("KingsAndroid");
    }

    private void send(String name, String mime, boolean share) {
        // The share flag picks beginExport with true; otherwise begin is used. The whole payload
        // goes as one base64 chunk without line breaks.
        assertTrue(share ? bridge.beginExport(name, mime, true) : bridge.begin(name, mime));
        assertTrue(bridge.append(Base64.encodeToString(BYTES, Base64.NO_WRAP)));
        bridge.finish();
    }

    private void awaitStatus(String text) throws InterruptedException {
        // Status changes are visible only as the last script the WebView evaluated, so the exact
        // assignment text is compared, polling until it appears.
        Start.await(() -> ("document.getElementById('status').textContent=\"" + text + "\"")
                .equals(shadowOf(web).getLastEvaluatedJavascript()));
    }

    @Test public void imageExportLandsInTheGallery() throws Exception {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The test expects the gallery insert to come back as row 1 of the external images table,
        // so the written bytes are captured there.
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
        send("poster.png", "image/png", false);
        awaitStatus("Saved to gallery.");
        assertArrayEquals(BYTES, saved.toByteArray());
        ContentValues entry = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/KINGS FC Studio", entry.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("image/png", entry.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // After writing, the entry is updated with IS_PENDING set to 0, which makes it visible in
        // the gallery.
        assertEquals(0, (int) shadowOf(activity.getContentResolver()).getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    }

    @Test public void belowApi29TheGalleryAsksForStorageFirst() {
        // SDK_INT is static and shared by all tests in the JVM, so it is put back to 35 in finally
        // even when the assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            send("poster.jpg", "image/jpeg", false);
            Start.idle(0);
            // Below API 29 an image export first asks for a storage permission, with request code
            // 12.
            assertEquals(12, shadowOf(activity).getLastRequestedPermission().requestCode);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test public void fileExportGoesToTheChosenDocument() throws Exception {
        send("project.json", "application/json", false);
        Start.idle(0);
        ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals("project.json", create.intent.getStringExtra(Intent.EXTRA_TITLE));
        File chosen = File.createTempFile("chosen", ".json");
        // The chosen document starts with 200 zero bytes, more than the export holds, so equal
        // contents afterwards show the old data was truncated rather than partly overwritten.
        Files.write(chosen.toPath(), new byte[200]);
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        awaitStatus("Datei gespeichert.");
        assertArrayEquals(BYTES, Files.readAllBytes(chosen.toPath()));

        send("poster.svg", "image/svg+xml", false);
        Start.idle(0);
        // A canceled result reports the abort even though a document Uri is attached.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, new Intent().setData(Uri.fromFile(chosen)));
        awaitStatus("Speichern abgebrochen.");
    }

    @Test public void shareSheetGetsAUriThatReadsBackTheExport() throws Exception {
        send("poster.png", "image/png", true);
        awaitStatus("Share sheet opened.");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The send intent must grant read access, since the receiving app reads the content URI
        // through the provider.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertTrue(shared.toString().startsWith("content://at.belmetro.kingsstudio.exports/"));
        try (InputStream in = activity.getContentResolver().openInputStream(shared)) {
            assertArrayEquals(BYTES, in.readAllBytes());
        }
        // This file sits in the cache directory itself, one level above the shared folder, so the
        // escaped ../ below must not reach it.
        Files.write(new File(activity.getCacheDir(), "outside.txt").toPath(), BYTES);
        assertThrows(FileNotFoundException.class, () -> activity.getContentResolver()
                .openInputStream(Uri.parse("content://at.belmetro.kingsstudio.exports/..%2Foutside.txt")));
    }

    @Test public void exportRules() {
        // Names with a path separator and HTML content are refused, and while one export is open a
        // second begin is refused.
        assertFalse(bridge.begin("../poster.png", "image/png"));
        assertFalse(bridge.begin("poster.html", "text/html"));
        assertTrue(bridge.begin("poster.pdf", "application/pdf"));
        assertFalse(bridge.begin("other.pdf", "application/pdf"));
        String chunk = "A".repeat(400000);
        // 400000 base64 characters decode to 300000 bytes and are accepted; four more make 300003
        // bytes and the chunk is refused, yet the export stays open for the loop below.
        assertFalse(bridge.append(chunk + "AAAA"));
        int accepted = 0;
        while (bridge.append(chunk)) accepted++;
        // 223 chunks of 300000 bytes fit in 64 MiB; the 224th ends the export.
        assertEquals(223, accepted);
        // Overrunning the total ended the export, so appends are refused and begin succeeds again.
        assertFalse(bridge.append("AAAA"));
        assertTrue(bridge.begin("poster.pdf", "application/pdf"));
        bridge.cancel();
        assertFalse(bridge.append("AAAA"));
    }

    /**
     * Minimal chooser parameters: open mode, a single accept type, no capture.
     */
    private static WebChromeClient.FileChooserParams accepting(String type) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{type}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    @Test public void fileChooserNarrowsImagesAndHandsBackTheChoice() throws Exception {
        AtomicReference<Uri[]> chosen = new AtomicReference<>(new Uri[0]);
        ValueCallback<Uri[]> page = chosen::set;
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        chrome.onShowFileChooser(web, page, accepting("image/*"));
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10, open.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        assertArrayEquals(new String[]{"image/jpeg", "image/png", "image/webp"}, open.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Uri photo = Uri.parse("content://media/picked/7");
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, chosen.get());

        chrome.onShowFileChooser(web, page, accepting(".json"));
        open = shadowOf(activity).getNextStartedActivityForResult();
        // .json is an extension, not a MIME type, so the picker is opened for any type with no
        // type list.
        assertEquals("*/*", open.intent.getType());
        assertNull(open.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
        // A canceled pick hands null to the page callback, replacing the empty array it held
        // before.
        assertNull(chosen.get());

        // From here startActivity fails when no activity can handle the intent, as on a device
        // without a document picker; the page gets null and a status message.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        chosen.set(new Uri[0]);
        chrome.onShowFileChooser(web, page, accepting("image/png"));
        assertNull(chosen.get());
        awaitStatus("Keine Dateiauswahl verfügbar.");
    }

    @Test public void languagePicksTheMessagesAndUnknownCodesKeepTheLast() throws Exception {
        bridge.language("de");
        activity.onBackPressed();
        Start.dialog("Studio schließen?");
        // pcm switches the messages; fr is unknown and leaves them as they were, so the next
        // dialog's message is in pcm.
        bridge.language("pcm");
        bridge.language("fr");
        activity.onBackPressed();
        Start.idle(0);
        assertEquals("Changes wey you never save go lost. Save project first.",
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }
}
