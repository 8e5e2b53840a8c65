package com.valnonix.slim.widgets.cropper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.valnonix.slim.widgets.R;

/**
 * Builder that starts CropImageActivity for a source image. Picking and cropping both report to
 * the given fragment's onActivityResult, under REQUEST_PICK and REQUEST_CROP.
 */
public class Crop {
    public static final int REQUEST_CROP = 6709;
    public static final int REQUEST_PICK = 9162;

    static final String EXTRA_ERROR = "error";

    private final Intent cropIntent;

    public Crop(Uri source) {
        cropIntent = new Intent();
        // CropImageActivity reads the source from the intent data.
        cropIntent.setData(source);
    }

    /**
     * Passed on in the intent under MediaStore.EXTRA_OUTPUT. CropImageActivity currently writes
     * every crop to its own file and returns that one, so read the result with getOutput.
     */
    public Crop output(Uri output) {
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        return this;
    }

    /**
     * CropImageActivity only crops the overlay's square, so there is nothing to set.
     */
    public Crop asSquare() {
        return this;
    }

    public void start(Context context, Fragment fragment) {
        cropIntent.setClass(context, CropImageActivity.class);
        fragment.startActivityForResult(cropIntent, REQUEST_CROP);
    }

    public static void pickImage(Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        try {
            fragment.startActivityForResult(intent, REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(fragment.getActivity(), R.string.crop_pick_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The file Uri of the saved crop, from a RESULT_OK result.
     */
    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    /**
     * The failure carried by an error result, or null.
     */
    public static Throwable getError(Intent result) {
        return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
    }
}
