/*
 * Helpers for files in chat: they map a MIME type or file name to an icon, tell which image types
 * can be viewed, and build or start intents to pick a file, pick a gallery image or capture a
 * photo. createPickIntent and createCameraIntent return null when no installed activity can handle
 * the intent. pickFile and takePhoto start their activity for result on the given fragment, which
 * receives the result under requestCode.
 */
package com.valnonix.slim.im.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.valnonix.slim.R;
import com.google.common.base.Strings;

import java.io.File;

public class MediaUtils {
    public static String getFileExtension(String uri) {
        String extension = "";
        // Returns everything after the last dot, or empty for null, empty or dot-less input;
        // "a/b.tar.gz" gives "gz", and "dir.v2/file" gives "v2/file" because the dot sits in a
        // directory name.
        if (!Strings.isNullOrEmpty(uri)) {
            int dotIndex = uri.lastIndexOf(".");
            if (dotIndex != -1) {
                extension = uri.substring(dotIndex + 1);
            }
        }

        return extension;
    }

    @DrawableRes
    public static int getMimeDrawable(String mimeType, String fileName) {
        // Branches are tested in order and either the MIME type or the extension may match, so the
        // first hit wins: x.pdf with mimeType application/zip gets the archive icon. mimeType must
        // not be null.
        String fileExtension = MediaUtils.getFileExtension(fileName);
        if (mimeType.equalsIgnoreCase("application/zip") || fileExtension.equalsIgnoreCase("zip")) {
            return R.drawable.ic_mime_archive;
        } else if (mimeType.equalsIgnoreCase("application/pdf") || fileExtension.equalsIgnoreCase("pdf")) {
            return R.drawable.ic_mime_pdf;
        } else if (mimeType.equalsIgnoreCase("application/msword") || fileExtension.equalsIgnoreCase("doc") || fileExtension.equalsIgnoreCase("docx")) {
            // Only the older Office MIME types are listed; docx, pptx and xlsx are recognized by
            // their extension alone.
            return R.drawable.ic_mime_word;
        } else if (mimeType.equalsIgnoreCase("application/vnd.ms-powerpoint") || fileExtension.equalsIgnoreCase("ppt") || fileExtension.equalsIgnoreCase("pptx")) {
            return R.drawable.ic_mime_ppt;
        } else if (mimeType.equalsIgnoreCase("application/vnd.ms-excel") || fileExtension.equalsIgnoreCase("xls") || fileExtension.equalsIgnoreCase("xlsx")) {
            return R.drawable.ic_mime_xls;
        } else if (mimeType.equalsIgnoreCase("text/plain") || fileExtension.equalsIgnoreCase("log") || fileExtension.equalsIgnoreCase("txt")) {
            return R.drawable.ic_mime_text;
        } else if (mimeType.equalsIgnoreCase("application/vnd.android.package-archive") || fileExtension.equalsIgnoreCase("apk")) {
            return R.drawable.ic_mime_apk;
        } else if (mimeType.equalsIgnoreCase("image/png") || fileExtension.equalsIgnoreCase("png")) {
            return R.drawable.ic_mime_png;
        } else if (mimeType.equalsIgnoreCase("image/jpeg") || fileExtension.equalsIgnoreCase("jpg") || fileExtension.equalsIgnoreCase("jpeg")) {
            return R.drawable.ic_mime_jpg;
        } else if (mimeType.equalsIgnoreCase("image/gif") || fileExtension.equalsIgnoreCase("gif")) {
            return R.drawable.ic_mime_gif;
        } else if (mimeType.equalsIgnoreCase("image/bmp") || fileExtension.equalsIgnoreCase("bmp")) {
            return R.drawable.ic_mime_bmp;
        } else {
            return R.drawable.ic_mime_unknown;
        }
    }

    public static boolean isMimeViewable(String mimeType) {
        // image/jpg is accepted alongside image/jpeg; any other type, such as image/webp, returns
        // false.
        return mimeType.equalsIgnoreCase("image/bmp")
            || mimeType.equalsIgnoreCase("image/jpeg")
            || mimeType.equalsIgnoreCase("image/jpg")
            || mimeType.equalsIgnoreCase("image/png")
            || mimeType.equalsIgnoreCase("image/gif");
    }

    private static final String MIME_TYPE_PHOTO = "*/*";

    public static void pickFile(Fragment fragment, int requestCode) {
        pickFile(fragment, MIME_TYPE_PHOTO, requestCode);
    }

    @Nullable
    public static Intent createPickIntent(Context context) {
        final Intent picImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // resolveActivity returns null when nothing handles the intent; returning null lets
        // callers skip the option instead of hitting ActivityNotFoundException on start.
        if (picImageIntent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        } else {
            return picImageIntent;
        }
    }

    @Nullable
    public static Intent createCameraIntent(Context context) {
        final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        } else {
            return takePictureIntent;
        }
    }

    public static void pickFile(Fragment fragment, String mimeType, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // FLAG_ACTIVITY_NEW_DOCUMENT exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }

        intent.putExtra("exit_after_record", true);
        intent.setType(mimeType);

        // The fragment must be attached, since getActivity() supplies the resources for the
        // chooser title.
        fragment.startActivityForResult(
            Intent.createChooser(intent, fragment.getActivity().getResources().getText(R.string.select_file_type)),
            requestCode);

    }

    public static final String PHOTO_TEMP_NAME = "tmp";

    public static void takePhoto(Fragment fragment, int requestCode) {
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture goes to a fixed file named tmp at the external storage root, so each new
        // photo overwrites the previous one.
        Uri uri = Uri.fromFile(new File(
            Environment.getExternalStorageDirectory(), PHOTO_TEMP_NAME));
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        fragment.startActivityForResult(takePhotoIntent, requestCode);
    }
}
