package com.soltario.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the device's document storage: the provider behind the documents that the "create
 * document" picker hands out, content://com.android.externalstorage.documents/document/NAME. It
 * keeps each document as the real file target/documents/NAME, so a run can read it afterwards.
 */
public class Documents extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    public static final File FOLDER = new File("target/documents");

    public static Uri uri(String name) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("document").appendPath(name).build();
    }

    public static File file(Uri uri) {
        return new File(FOLDER, new File(uri.getLastPathSegment()).getName());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        FOLDER.mkdirs();
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
