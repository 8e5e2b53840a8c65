/*
 * Loads the image named by the launching intent, shows it under a circular crop mask, and writes
 * the crop as a PNG in the cache directory. onCreate starts setupFromIntent as a job through
 * CropUtils.startBackgroundJob. That method picks a sample size so no side exceeds the GPU texture
 * cap, decodes the image, wraps it with its EXIF rotation and posts it to the layout through the
 * shared handler. Done runs startCrop, which crops, saves through saveOutput and finishes. Cancel
 * frees the bitmaps and returns RESULT_CANCELED.
 */
package com.valnonix.slim.widgets.cropper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.valnonix.slim.widgets.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CropImageActivity extends MonitoredActivity implements View.OnClickListener {
    public static final String TMP_PATH = "crop_temp.png";
    private static final String KEY_PATH = "path";
    private static final int SIZE_DEFAULT = 2048;
    private static final int SIZE_LIMIT = 4096;
    private CropImageLayout cropImageLayout = null;
    private RotateBitmap rotateBitmap;
    /**
     * Bound to the looper of the thread that creates the activity and passed to both jobs; the
     * load path posts its view update and error handling here, and saveOutput posts its cleanup
     * here.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.crop_image_layout);

        cropImageLayout = findViewById(R.id.clipImageLayout);

        startLoad();

        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_done).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_done) {
            startCrop();
        } else if (v.getId() == R.id.btn_cancel) {
            clearImageView();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Frees both the layout's rotated copy and the decoded source bitmap; used on cancel and after
     * every save attempt.
     */
    private void clearImageView() {
        cropImageLayout.clear();
        if (rotateBitmap != null){
            rotateBitmap.recycle();
        }
        System.gc();
    }

    /**
     * Any existing file at path is replaced. The quality argument has no effect for lossless PNG.
     * Success sets RESULT_OK with a file Uri under MediaStore.EXTRA_OUTPUT, and an IOException
     * sets the 404 error result instead. Either way the cleanup posted below recycles the bitmaps.
     */
    private void saveOutput(final Bitmap croppedImage, final String path) {
        FileOutputStream out = null;

        try {

            File compressFile = new File(path);
            if (compressFile.exists()) {
                compressFile.delete();
            }
            compressFile.createNewFile();

            out = new FileOutputStream(compressFile);
            croppedImage.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            setResultUri(path);
        }catch (IOException e){
            e.printStackTrace();
            setResultException(e);
        }finally {
            CropUtils.closeSilently(out);
        }

        handler.post(() -> {
            clearImageView();
            croppedImage.recycle();
        });
    }

    private void setResultUri(String filePath) {
        setResult(RESULT_OK,
            new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath))));
    }

    /**
     * Result code 404 with the error, which the caller shows.
     */
    private void setResultException(Throwable error) {
        setResult(404, new Intent().putExtra(Crop.EXTRA_ERROR, error));
    }

    /**
     * Reads only the header (inJustDecodeBounds) and doubles the sample size until both sides fit.
     * For example, 6000x4000 with a 4096 cap: 6000/1 is too large, 6000/2 = 3000 fits, so 2 is
     * returned. The header read consumes the stream, so callers decode from a second stream.
     */
    private int calculateBitmapSampleSize(InputStream is) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);
        int maxSize = getMaxImageSize();
        int sampleSize = 1;
        while (options.outHeight / sampleSize > maxSize || options.outWidth / sampleSize > maxSize) {
            sampleSize = sampleSize << 1;
        }
        return sampleSize;
    }

    private int calculateBitmapSampleSize(Uri bitmapUri) throws IOException {
        InputStream is = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            is = getContentResolver().openInputStream(bitmapUri);
            return calculateBitmapSampleSize(is);
        } finally {
            CropUtils.closeSilently(is);
        }
    }

    private int calculateBitmapSampleSize(File filePath) throws IOException {
        InputStream is = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            is = new FileInputStream(filePath);
            return calculateBitmapSampleSize(is);
        } finally {
            CropUtils.closeSilently(is);
        }
    }

    /**
     * A zero from the GL query falls back to 2048; any other limit is capped at 4096, so 8192
     * gives 4096 and 2048 stays 2048.
     */
    private int getMaxImageSize() {
        int textureLimit = getMaxTextureSize();
        return (textureLimit == 0) ? SIZE_DEFAULT : Math.min(textureLimit, SIZE_LIMIT);
    }

    private int getMaxTextureSize() {
        // The OpenGL texture size is the maximum size that can be drawn in an ImageView
        int[] maxSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        return maxSize[0];
    }

    /**
     * Uses the intent's data Uri when present, otherwise the "path" string extra. Each branch
     * opens one stream for the full decode here, while calculateBitmapSampleSize opens and closes
     * its own for the bounds pass.
     */
    final void setupFromIntent() {
        InputStream is = null;

        Intent intent = getIntent();
        Uri sourceUri = intent.getData();
        try {
            File imageFile;
            int sampleSize;
            if (sourceUri != null) {
                imageFile = CropUtils.getFromMediaUri(this, getContentResolver(), sourceUri);

                is = getContentResolver().openInputStream(sourceUri);
                sampleSize = calculateBitmapSampleSize(sourceUri);
            } else {
                String path = getIntent().getStringExtra(KEY_PATH);
                imageFile = new File(path);
                is =  new FileInputStream(imageFile);
                sampleSize = calculateBitmapSampleSize(imageFile);
            }

            // The rotation is read from the File in both branches, not from the decode stream.
            int exifRotation = CropUtils.getExifRotation(imageFile);
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inSampleSize = sampleSize;
            Bitmap decoded = BitmapFactory.decodeStream(is, null, option);
            // Turning a null decode into an IOException sends undecodable data down the same error
            // path as a read failure.
            if (decoded == null) {
                throw new IOException("Cannot decode image");
            }
            rotateBitmap = new RotateBitmap(decoded, exifRotation);

            handler.post(() -> cropImageLayout.setImageBitmap(rotateBitmap));
        } catch (IOException e) {
            Log.e("Cropper", "Error reading image: " + e.getMessage(), e);
            handler.post(() -> {
                setResultException(e);
                finish();
            });
        } catch (OutOfMemoryError e) {
            Log.e("Cropper", "OOM reading image: " + e.getMessage(), e);
            handler.post(() -> {
                setResultException(e);
                finish();
            });
        } finally {
            CropUtils.closeSilently(is);
        }
    }

    private void startLoad(){
        if (!isFinishing()) {
            CropUtils.startBackgroundJob(this, null, getResources().getString(R.string.crop_wait),
                this::setupFromIntent, handler);
        }
    }

    /**
     * finish() runs after saveOutput, so the result set there, success or 404, is the one the
     * caller receives.
     */
    private void startCrop(){
        if (!isFinishing()) {
            CropUtils.startBackgroundJob(this, null, getResources().getString(R.string.crop_saving), () -> {
                Bitmap bitmap = cropImageLayout.crop();
                // Every crop goes to the same fixed file in the app's own cache directory,
                // replacing the previous one.
                String path = new File(getCacheDir(), TMP_PATH).getPath();
                saveOutput(bitmap, path);
                finish();
            }, handler);
        }
    }
}
