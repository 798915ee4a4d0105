/*
 * Serves shared files as read-only content. getUri builds a content URI whose authority is the
 * package name plus ".share" and whose path is the file's absolute path. openFile maps the URI's
 * path straight back to that file. Query, insert, delete and update do nothing and return null or
 * 0.
 */
package sharing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Hands the shared image files to the receiving app, readable only through the granted content URIs. */
public class ShareFileProvider extends ContentProvider {
    public static Uri getUri(Context context, File file) {
        // This authority has to match the one the provider is declared under, or the receiving app
        // cannot resolve the URI.
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".share")
                .path(file.getAbsolutePath()).build();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored and the file is always opened read-only. A missing file
        // throws FileNotFoundException.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports a generic image type, whatever the file holds.
        return "image/*";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
