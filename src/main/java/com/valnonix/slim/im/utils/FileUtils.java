/*
 * Describes content URIs as ParcelFile objects and registers saved images in the MediaStore. Each
 * file gets an open read descriptor, and its type, name and size come either from picker metadata
 * or from content resolver queries. When the combined query throws SQLiteException, each column is
 * queried on its own. Any size still unknown is read from a separately opened descriptor's stat
 * size.
 */
package com.valnonix.slim.im.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import com.valnonix.slim.common.models.file.ParcelFile;
import com.valnonix.slim.widgets.sheetview.ImagePickerSheetView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileUtils {
    /**
     * Reads an optional column, meaning that either it doesn't exist in the
     * table or it's null or whatever. Make it optional in something more
     * central eventually (ContentResolverUtils?)
     */
    private static Cursor getOptionalColumn(ContentResolver contentResolver, Uri fileUri,
                                            String columnName) {
        // Null when the query throws SQLiteException; callers must null-check and close the
        // returned cursor.
        Cursor cursor = null;
        try {
            // Kind of gross, down in the weeds, but at least it's "optional"!
            cursor = contentResolver.query(fileUri,
                    new String[] { columnName },
                    null,
                    null,
                    null);
        } catch (SQLiteException sqle) {
            // Ignore
        }
        return cursor;
    }

    /**
     * Takes name, type and size straight from the picker metadata without querying. The content
     * URI doubles as the thumbnail URI, and opening the descriptor throws FileNotFoundException if
     * the URI cannot be read.
     */
    public static ParcelFile generateFileWithMeta(Context context, Uri fileUri,
                                                  ImagePickerSheetView.ImagePickerTile.Metadata metadata) throws FileNotFoundException {
        ContentResolver contentResolver = context.getContentResolver();
        ParcelFileDescriptor fileDescriptor = contentResolver.openFileDescriptor(fileUri, "r");
        ParcelFile file = new ParcelFile(fileDescriptor);
        file.contentType = metadata.mimeType;
        file.size = metadata.size;
        file.contentUri = fileUri;
        file.name = metadata.name;
        file.thumbnailUri = fileUri;

        return file;
    }

    /**
     * Inserts a row whose DATA column points at the file path. The MIME type is "image/" plus
     * imgType, so "jpeg" gives "image/jpeg". Both timestamps are the current time in milliseconds.
     */
    public static Uri addImageToGallery(ContentResolver cr, String imgType, File newFile) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, newFile.getName());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, newFile.getName());
        values.put(MediaStore.Images.Media.DESCRIPTION, "Slim Android");
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/" + imgType);
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.DATA, newFile.toString());
        return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    public static ParcelFile generateFileFromUri(Context context, Uri fileUri) throws FileNotFoundException {
        ContentResolver contentResolver = context.getContentResolver();
        String msgType = contentResolver.getType(fileUri);
        // An empty path fails before any descriptor is opened; a null content type becomes "".
        if (TextUtils.isEmpty(fileUri.getPath())) {
            throw new IllegalArgumentException("Failed to create file message");
        }

        if (msgType == null) {
            msgType = "";
        }

        ParcelFileDescriptor fileDescriptor = contentResolver.openFileDescriptor(fileUri, "r");
        ParcelFile file = new ParcelFile(fileDescriptor);
        file.contentType = msgType;
        // 0 marks the size as unknown until the queries below or the stat fallback fill it.
        file.size = 0;
        file.contentUri = fileUri;
        file.thumbnailUri = fileUri;

        Cursor cursor = null;
        try {
            // One query for both columns; only the first row is read.
            cursor = contentResolver.query(fileUri,
                    new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        file.name = cursor.getString(0);
                        file.size = cursor.getInt(1);
                    }
                } finally {
                    cursor.close();
                    cursor = null;
                }
            }
        } catch (SQLiteException sqle) {
            try {
                cursor = getOptionalColumn(contentResolver, fileUri, OpenableColumns.DISPLAY_NAME);
                if (cursor != null && cursor.moveToNext()) {
                    file.name = cursor.getString(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            // A missing or unreadable size column falls back to the descriptor's stat size.
            try {
                cursor = getOptionalColumn(contentResolver, fileUri, OpenableColumns.SIZE);
                if (cursor != null && cursor.moveToNext()) {
                    file.size = cursor.getInt(0);
                } else {
                    file.size = getSizeFromFile(fileUri, contentResolver);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        } catch (SecurityException e) {
            // We have lost permission to the resource
            if (fileDescriptor != null) {
                try {
                    fileDescriptor.close();
                } catch (IOException ioe) {
                    Log.e("File", "Error closing file descriptor.");
                }
            }
            throw new IllegalArgumentException("Security Exception from attachment uri", e);
        }

        if (file.name == null) {
            // With no display name, the last URI segment is used, so a URI ending in images/42
            // gives "42".
            file.name = fileUri.getLastPathSegment();
        }

        // Covers a provider that reported 0, or a query that returned no row.
        if (file.size == 0) {
            file.size = getSizeFromFile(fileUri, contentResolver);
        }

        return file;
    }

    /**
     * Opens a second read descriptor just to read its stat size, cast to int. A failed open leaves
     * -1, and that, like any negative stat size, is clamped to 0.
     */
    private static int getSizeFromFile(Uri fileUri, ContentResolver contentResolver) {
        int size = -1;
        ParcelFileDescriptor file = null;
        try {
            file = contentResolver.openFileDescriptor(fileUri, "r");
            size = (int) file.getStatSize();
        } catch (FileNotFoundException e) {
            Log.e("File", "Error opening file to obtain size.");
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    Log.e("File", "Error closing file opened to obtain size.");
                }
            }
        }
        return Math.max(size, 0);
    }
}
