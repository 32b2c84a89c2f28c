package com.bellato.codexcontrol;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands a downloaded update to the system installer as a content:// Uri: on this target the
 * platform refuses file:// Uris in intents (FileUriExposedException). Read-only, not exported;
 * the installer reads through the grant its intent carries.
 */
public final class UpdateFileProvider extends ContentProvider {
    static final String AUTHORITY = "com.bellato.codexcontrol.updates";

    static Uri uri(File file) { return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(file.getName())); }

    static File folder(Context context) { return new File(context.getCacheDir(), "updates"); }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(folder(getContext()), new File(uri.getLastPathSegment()).getName());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
