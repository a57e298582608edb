/*
 * Gives other apps read access to exported files by content URI. openFile takes the URI's last
 * path segment as a file name inside the cache's shared folder. It opens that file read-only only
 * when the file's canonical parent is the shared folder itself. Any other name, and any I/O error
 * while resolving paths, ends as FileNotFoundException, and the remaining provider calls answer
 * null or 0.
 */
package at.belmetro.kingsstudio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Serves the files that shareFile writes to getCacheDir()/shared, read-only, as content://PACKAGE.exports/NAME. */
public class ExportProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File root = new File(getContext().getCacheDir(), "shared");
        // getLastPathSegment decodes escapes, so a segment written as ..%2Foutside.txt arrives as
        // ../outside.txt; its canonical parent is then the cache folder, not shared, and the
        // request is refused.
        File file = new File(root, String.valueOf(uri.getLastPathSegment()));
        try {
            // Only a file directly inside the shared folder is served.
            if (root.getCanonicalFile().equals(file.getCanonicalFile().getParentFile()))
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            // Answered as a missing file below.
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
