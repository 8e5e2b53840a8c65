/*
 * Loads thumbnails of file messages into ImageViews with Glide. A custom model loader turns each
 * ConversationMessage into a data fetcher: non-file messages get none, and file messages use their
 * own thumbnail URI or, when that is absent, a server thumbnail URL built from the account server
 * and file uuid. That URI is routed by scheme to an asset, local content or HTTP fetcher. The
 * loadImage overloads all end in one method that adds a fade-in animation, an optional
 * placeholder, and either center-crop or a pass-through transformation.
 */
package com.valnonix.slim.im.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.StreamAssetPathFetcher;
import com.bumptech.glide.load.data.StreamLocalUriFetcher;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestListener;
import com.valnonix.slim.R;
import com.valnonix.slim.SlimApp;
import com.valnonix.slim.common.models.message.FileMessage;
import com.valnonix.slim.im.core.file.Resources;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.models.ConversationMessageType;

import java.io.InputStream;

public class ThumbnailLoader {

    /**
     * Glide request bound to ThumbnailUrlLoader, created once per instance and reused for every
     * load.
     */
    private final RequestManager.ImageModelRequest<ConversationMessage> fileThumbnailRequest;
    private final CenterCrop centerCrop;
    //Empty transformation; do not modify the bitmap after it is loaded in.
    private final BitmapTransformation bitmapTransformation;
    /**
     * -1 means no default placeholder; only the two-argument constructor sets another value.
     */
    private int placeHolderResId = -1;
    public ThumbnailLoader(Context context) {
        final ThumbnailUrlLoader imageLoader = new ThumbnailUrlLoader(context);
        fileThumbnailRequest = Glide.with(context).using(imageLoader);

        //Transformation to crop the image to center.
        centerCrop = new CenterCrop(Glide.get(context).getBitmapPool());
        bitmapTransformation = new BitmapTransformation(context) {
            @Override
            protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
                return toTransform;
            }

            @Override
            public String getId() {
                // Glide uses this id in its cache key, so it must stay stable and differ from the
                // ids of other transformations.
                return "NONE.com.bumptech.glide.load.BitmapTransformation";
            }
        };
    }

    public ThumbnailLoader(Context context, int placeHolderResId) {
        this(context);
        this.placeHolderResId = placeHolderResId;
    }

    public void loadImage(ConversationMessage message, ImageView imageView, RequestListener<ConversationMessage, Bitmap> listener) {
        loadImage(message, imageView, listener, null, false);
    }

    //Pass a drawable to be used as the placeholder image for the current load.
    public void loadImage(ConversationMessage message, ImageView imageView, RequestListener<ConversationMessage, Bitmap> listener, Drawable drawable) {
        loadImage(message, imageView, listener, drawable, false);
    }

    public void loadImage(ConversationMessage message, ImageView imageView, RequestListener<ConversationMessage, Bitmap> listener, Drawable drawable, boolean needCropCenter) {
        // An explicit drawable takes priority over the constructor's placeholder resource; with
        // neither, no placeholder is set.
        final BitmapRequestBuilder<ConversationMessage, Bitmap> requestBuilder =
            beginImageLoad(message, listener, needCropCenter).animate(R.anim.image_fade_in);
        if (drawable != null) {
            requestBuilder.placeholder(drawable);
        } else {
            if (placeHolderResId != -1) {
                requestBuilder.placeholder(placeHolderResId);
            }
        }
        requestBuilder.into(imageView);
    }

    public BitmapRequestBuilder<ConversationMessage, Bitmap> beginImageLoad(
        ConversationMessage message, RequestListener<ConversationMessage, Bitmap> listener, boolean needCropCenter) {
        // Returns an unstarted builder; nothing loads until into is called on it.
        return fileThumbnailRequest.load(message)
            .asBitmap()
            .listener(listener)
            .transform(needCropCenter ? centerCrop : bitmapTransformation);
    }

    public void loadImage(ConversationMessage message, ImageView imageView) {
        loadImage(message, imageView, false);
    }

    public void loadImage(ConversationMessage message, ImageView imageView, boolean needCropCenter) {
        // Passes a null listener and a null drawable, so the placeholder resource is used if one
        // was set.
        loadImage(message, imageView, null, null, needCropCenter);
    }

    /**
     * Glide calls getResourceFetcher for each load with the target width and height, which only
     * the HTTP loader receives.
     */
    private static class ThumbnailUrlLoader implements StreamModelLoader<ConversationMessage> {

        private final Context context;
        private final ModelLoader<GlideUrl, InputStream> urlLoader;

        ThumbnailUrlLoader(Context context) {
            this.context = context;
            // Delegates to whichever loader Glide has registered for GlideUrl, so HTTP thumbnails
            // follow that loader's behavior.
            urlLoader = Glide.buildStreamModelLoader(GlideUrl.class, context);
        }

        @Override
        public final DataFetcher<InputStream> getResourceFetcher(ConversationMessage message, int width, int height) {
            final Uri thumbnailUri;
            DataFetcher<InputStream> fetcher = null;
            if (message.type != ConversationMessageType.File) {
                return null;
            }
            final FileMessage fileMessage = message.message.asFile();
            if (fileMessage.thumbnailUri == null) {
                // The server URL is rebuilt on every call from the current account server
                // preference, so a changed server affects later loads.
                final String account = SlimApp.get(context).preferences().getAccountServer();
                final String thumbnailRequestUrl =
                    Resources.getFileThumbnailUrl(account, fileMessage.metadata.uuid);
                thumbnailUri = Uri.parse(thumbnailRequestUrl);
            } else {
                thumbnailUri = fileMessage.thumbnailUri;
            }
            final String scheme = thumbnailUri.getScheme();
            // The scheme selects the fetcher; an unknown scheme, or none (getScheme is null for a
            // relative URI), leaves fetcher null.
            if (isLocalUri(scheme)) {
                if (isAssetUri(thumbnailUri)) {
                    String assetPath = toAssetPath(thumbnailUri);
                    fetcher = getAssetPathFetcher(context, assetPath);
                } else {
                    //Other local file: path (or media store uri).
                    fetcher = getLocalUriFetcher(context, thumbnailUri);
                }
            } else if (isHttpUri(scheme)) {
                final GlideUrl glideUrl = new GlideUrl(thumbnailUri.toString());
                fetcher = urlLoader.getResourceFetcher(glideUrl, width, height);
            }

            return fetcher;
        }

        protected DataFetcher<InputStream> getLocalUriFetcher(Context context, Uri uri) {
            return new StreamLocalUriFetcher(context, uri);
        }

        protected DataFetcher<InputStream> getAssetPathFetcher(Context context, String filePath) {
            // Opens through the application context's AssetManager; filePath is relative to the
            // assets root, e.g. thumbs/a.png.
            return new StreamAssetPathFetcher(context.getApplicationContext().getAssets(), filePath);
        }

        private static boolean isHttpUri(String scheme) {
            return "http".equals(scheme) || "https".equals(scheme);
        }

        private static boolean isLocalUri(String scheme) {
            // android.resource URIs go to StreamLocalUriFetcher along with file and content URIs.
            return "file".equals(scheme) || "content".equals(scheme) || "android.resource".equals(scheme);
        }

        private static boolean isAssetUri(Uri uri) {
            return "file".equals(uri.getScheme())
                && !uri.getPathSegments().isEmpty()
                && "android_asset".equals(uri.getPathSegments().get(0));
        }

        private static final String ASSET_PATH_SEGMENT = "android_asset";
        private static final String ASSET_PREFIX = "file:///" + ASSET_PATH_SEGMENT + "/";
        private static final int ASSET_PREFIX_LENGTH = ASSET_PREFIX.length();

        private static String toAssetPath(Uri uri) {
            return uri.toString().substring(ASSET_PREFIX_LENGTH);
        }

    }
}
