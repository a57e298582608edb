/*
 * Offers an update dialog and, on request, fetches a small JSON release manifest over HTTPS on a
 * background thread. It compares the manifest's versionCode with the installed package's
 * versionCode and shows either an update dialog linking to the download or a plain notice.
 * showGateway is the entry dialog, and its positive button calls check. The worker thread posts
 * every result and failure back to the UI thread, either through notice or directly. A shared
 * AtomicBoolean stops a second check from starting while one runs, and the worker's finally block
 * clears it.
 */
package at.belmetro.kingsstudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class UpdateChecker {
    static final String MANIFEST_URL = "https://release-host.example/latest.json";
    /**
     * The check that wins compareAndSet sets this to true, and the worker's finally block resets
     * it, so a second tap during a request returns without starting another thread.
     */
    static final AtomicBoolean checking = new AtomicBoolean();

    static void showGateway(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("App-Updates \u00b7 2.01")
                .setMessage("Neue Versionen manuell pr\u00fcfen oder die Downloadseite im Browser \u00f6ffnen. Projekte und Bibliothek bleiben beim Installieren \u00fcber die bestehende App erhalten.")
                .setNegativeButton("Schlie\u00dfen", null)
                .setNeutralButton("Downloadseite", (d, w) -> {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://release-host.example/")));
                    } catch (ActivityNotFoundException e) {
                        new AlertDialog.Builder(activity).setMessage("Kein Browser verf\u00fcgbar.")
                                .setPositiveButton("OK", null).show();
                    }
                })
                .setPositiveButton("Nach Updates suchen", (d, w) -> check(activity))
                .show();
    }

    /**
     * Posts to the UI thread because the worker thread calls this; the finishing/destroyed test
     * avoids showing a dialog on an Activity whose window is gone.
     */
    static void notice(final Activity activity, final String text) {
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed())
                new AlertDialog.Builder(activity).setTitle("App-Updates").setMessage(text)
                        .setPositiveButton("OK", null).show();
        });
    }

    static void check(Activity activity) {
        // compareAndSet tests and claims the flag in one atomic step, so of two quick taps only
        // one sees false and goes on.
        if (!checking.compareAndSet(false, true))
            return;
        Toast.makeText(activity, "Suche nach Updates \u2026", Toast.LENGTH_SHORT).show();
        if (MANIFEST_URL.isEmpty())
            return;
        new Thread(() -> {
            HttpsURLConnection connection = null;
            try {
                URL manifestUrl = new URL(MANIFEST_URL);
                // A return inside the try still runs the finally block, so the flag is cleared and
                // no dialog appears.
                if (!"https".equals(manifestUrl.getProtocol()))
                    return;
                connection = (HttpsURLConnection) manifestUrl.openConnection();
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(6000);
                // Redirects are not followed, so any 3xx answer fails the HTTP_OK test below and
                // ends in the error notice.
                connection.setInstanceFollowRedirects(false);
                if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
                    throw new IOException("HTTP");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] chunk = new byte[2048];
                    int n;
                    while ((n = in.read(chunk)) != -1) {
                        // The 32 KiB cap is checked before each write: with 31744 bytes buffered,
                        // a 2048-byte chunk gives 33792 > 32768 and aborts.
                        if (out.size() + n > 32 * 1024)
                            throw new IOException("Metadata too large");
                        out.write(chunk, 0, n);
                    }
                }
                JSONObject release = new JSONObject(out.toString("UTF-8"));
                // The version is read from the installed package; with 13 installed, a manifest
                // versionCode of 14 opens the update dialog, while 13 or lower gives the
                // up-to-date notice.
                long cur = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                if (release.getLong("versionCode") > cur) {
                    // getPort returns -1 when a URL has no explicit port, so a download URL
                    // written with :443 does not match a manifest URL without one and is rejected.
                    URL download = new URL(release.getString("downloadUrl"));
                    // Only accept downloads served over https from the manifest's own origin.
                    if (!"https".equals(download.getProtocol()) || !manifestUrl.getHost().equalsIgnoreCase(download.getHost())
                            || download.getUserInfo() != null || download.getPort() != manifestUrl.getPort())
                        throw new IOException("Invalid download origin");
                    String vn = release.getString("versionName");
                    String notes = release.optString("notes", "Eine neue Version ist verf\u00fcgbar.");
                    // These length limits bound what goes into the dialog; a breach falls through
                    // to the generic error notice.
                    if (vn.length() > 40 || notes.length() > 2000)
                        throw new IOException("Invalid metadata");
                    activity.runOnUiThread(() -> {
                        if (!activity.isFinishing() && !activity.isDestroyed())
                            new AlertDialog.Builder(activity)
                                    .setTitle("KINGS FC Studio " + vn)
                                    .setMessage(notes + "\n\nDie APK wird im Browser heruntergeladen. Danach die Datei \u00f6ffnen und als Update installieren. Die bestehende App nicht deinstallieren.")
                                    .setNegativeButton("Sp\u00e4ter", null)
                                    .setPositiveButton("Zum Download", (d, w) -> {
                                        try {
                                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(download.toString())));
                                        } catch (ActivityNotFoundException e) {
                                            new AlertDialog.Builder(activity).setMessage("Kein Browser verf\u00fcgbar.")
                                                    .setPositiveButton("OK", null).show();
                                        }
                                    }).show();
                    });
                } else {
                    notice(activity, "Du verwendest die aktuelle Version 2.01.");
                }
            } catch (Exception e) {
                // Every failure ends here with one message: network errors, a non-200 reply, an
                // oversize body, a missing versionCode, downloadUrl or versionName
                // (getLong/getString throw), or a bad origin.
                notice(activity, "Der Update-Server ist derzeit nicht erreichbar oder liefert keine g\u00fcltigen Versionsdaten. Bitte sp\u00e4ter erneut versuchen. Die App bleibt offline nutzbar.");
            } finally {
                if (connection != null)
                    connection.disconnect();
                // Cleared last, on every path through the try, so a later tap can start a new
                // check.
                checking.set(false);
            }
        }, "KingsReleaseCheck").start();
    }
}
