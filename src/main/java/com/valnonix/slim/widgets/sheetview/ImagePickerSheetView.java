/*
 * Builds a bottom-sheet grid whose first cells are the optional camera and picker tiles, followed
 * by up to maxItems MediaStore images, newest first. Builder collects the options, and create
 * passes them to the private constructor. The constructor loads the tile list once, inflates the
 * layout and wires a TileAdapter and a click listener onto the grid. onMeasure derives the square
 * tile edge from the width into the shared tileSize, which the adapter reads when it binds cells,
 * handing image cells to the ImageProvider. Clicks index the same tile list the adapter shows, so
 * grid position and list index always match.
 */
package com.valnonix.slim.widgets.sheetview;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnonix.slim.widgets.R;
import com.google.common.collect.Lists;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

/**
 * Bottom sheet content that offers a camera tile, a picker tile and the most recent images of the
 * device in a grid. Tapping a tile hands it to the {@link OnTileSelectedListener}. Built with
 * {@link Builder}; the images are read from MediaStore when it is created.
 */
public class ImagePickerSheetView extends FrameLayout {
    private static final Logger logger = LoggerFactory.getLogger(ImagePickerSheetView.class);

    /**
     * Column count used both by the grid and by the tile-size formula in onMeasure, so changing it
     * keeps the two in step.
     */
    private static final int NUM_COLUMNS = 3;

    /**
     * Fixed at construction and never refreshed; its order defines the grid positions for both the
     * adapter and the click listener.
     */
    private final List<ImagePickerTile> tiles;
    private final ImageProvider imageProvider;
    private final int spacing;
    /**
     * Zero until the first onMeasure. getView only forces the thumbnail height once it is
     * positive, but it passes the value to ImageProvider as is, so cells bound early receive 0.
     */
    private int tileSize;

    private ImagePickerSheetView(final Builder builder) {
        super(builder.context);

        this.imageProvider = builder.imageProvider;
        // Loading here runs the MediaStore query on the calling thread during create, before the
        // view is measured or attached.
        this.tiles = loadTiles(builder);
        // The same spacing sets the grid gaps and is subtracted in the tileSize formula, so the
        // squares exactly fill the width.
        this.spacing = getResources().getDimensionPixelSize(R.dimen.bottomsheet_image_tile_spacing);

        // attachToRoot is true, so the layout becomes a child of this FrameLayout, and the
        // findViewById calls below search it.
        LayoutInflater.from(builder.context).inflate(R.layout.grid_sheet_view, this, true);

        TextView titleView = (TextView) findViewById(R.id.title);
        // Without setTitle the title stays null, and the title view is removed from layout instead
        // of being left empty.
        if (builder.title != null) {
            titleView.setText(builder.title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        GridView grid = (GridView) findViewById(R.id.grid);
        grid.setNumColumns(NUM_COLUMNS);
        grid.setHorizontalSpacing(spacing);
        grid.setVerticalSpacing(spacing);
        grid.setAdapter(new TileAdapter());
        // The lambda keeps the builder, so the listener is read at tap time; one set on the
        // builder after create still takes effect, and a null listener makes taps do nothing.
        grid.setOnItemClickListener((parent, view, position, id) -> {
            if (builder.onTileSelectedListener != null) {
                builder.onTileSelectedListener.onTileSelected(tiles.get(position));
            }
        });
    }

    /**
     * Worked example: a 1080 px width with 8 px spacing gives (1080 - 2 * 8) / 3 = 354 px tiles;
     * integer division drops the leftover pixels.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Tiles are square: NUM_COLUMNS of them with spacing between fill the width. This is known
        // before the grid measures, and so builds, its cells.
        tileSize = (MeasureSpec.getSize(widthMeasureSpec) - spacing * (NUM_COLUMNS - 1)) / NUM_COLUMNS;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Camera then picker tiles go first, so the first image sits at position 0, 1 or 2 depending
     * on the two flags; images follow in cursor order.
     */
    private static List<ImagePickerTile> loadTiles(Builder builder) {
        List<ImagePickerTile> tiles = Lists.newArrayList();
        if (builder.showCameraOption) {
            tiles.add(new ImagePickerTile(ImagePickerTile.CAMERA, null, null));
        }
        if (builder.showPickerOption) {
            tiles.add(new ImagePickerTile(ImagePickerTile.PICKER, null, null));
        }

        // The column order here fixes the cursor indices 0 to 3 read in the loop below.
        final String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.SIZE
        };
        Cursor cursor = null;
        try {
            // No selection, so every external image is returned, sorted by DATE_ADDED descending.
            // A null cursor fails the loop condition and adds no images.
            cursor = builder.context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            // Newest first, at most maxItems of them.
            int count = 0;
            // count is checked before moveToNext, so the cursor is not advanced past the last row
            // taken. With 40 images and maxItems 25 the loop stops after 25; a maxItems of 0 or
            // less gives no image tiles.
            while (cursor != null && count < builder.maxItems && cursor.moveToNext()) {
                // Each image's content URI is the collection URI with its _ID appended.
                Uri imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        cursor.getLong(0));
                ImagePickerTile.Metadata metadata = new ImagePickerTile.Metadata(
                        cursor.getString(1), cursor.getString(2), cursor.getLong(3));
                tiles.add(new ImagePickerTile(ImagePickerTile.IMAGE, imageUri, metadata));
                count++;
            }
        } catch (SecurityException e) {
            // Without storage access only the camera and picker tiles are offered.
            logger.warn("cannot read images", e);
        } finally {
            // The cursor is closed on the normal path and on the SecurityException path; any other
            // exception still leaves the constructor, after the close.
            if (cursor != null) {
                cursor.close();
            }
        }
        return tiles;
    }

    /**
     * Reads the outer tiles and tileSize fields directly, so it only makes sense for the sheet
     * that created it.
     */
    private class TileAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return tiles.size();
        }

        @Override
        public ImagePickerTile getItem(int position) {
            return tiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, which holds because the tile list never changes
            // after construction.
            return position;
        }

        /**
         * Image cells are only reused for images, so an image still loading into a cell never
         * lands on a camera or picker cell.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Returned types must lie in 0 and 1, below the count of 2 above; images get 0, camera
            // and picker get 1.
            return getItem(position).isImageTile() ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view comes from the same view type, but it still carries its earlier
            // scale type and image until they are set below.
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sheet_image_grid_item, parent, false);
            }
            ImageView thumb = (ImageView) view.findViewById(R.id.thumb);
            // Before the first measure tileSize is 0, and the layout's own height is kept.
            if (tileSize > 0) {
                thumb.getLayoutParams().height = tileSize;
            }

            ImagePickerTile tile = getItem(position);
            if (tile.isImageTile()) {
                // CENTER_CROP fills the whole square with the photo, cutting off whatever
                // overflows.
                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Without an ImageProvider, nothing loads an image into image cells here.
                if (imageProvider != null) {
                    imageProvider.onProvideImage(thumb, tile.getImageUri(), tileSize);
                }
            } else {
                // CENTER_INSIDE keeps the icon whole, scaling it down only if it is larger than
                // the cell.
                thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // Any non-image tile that is not the camera gets the collections icon, which
                // covers the picker tile.
                thumb.setImageResource(tile.isCameraTile() ? R.drawable.bottomsheet_camera : R.drawable.bottomsheet_collections);
            }
            return view;
        }
    }

    /**
     * Loads the image at imageUri into imageView. size is the tile's edge in pixels, 0 before the
     * sheet is laid out.
     */
    public interface ImageProvider {
        void onProvideImage(ImageView imageView, Uri imageUri, int size);
    }

    public interface OnTileSelectedListener {
        void onTileSelected(ImagePickerTile selectedTile);
    }

    /**
     * One grid cell: the camera option, the picker option, or an image with its metadata.
     */
    public static class ImagePickerTile {
        /**
         * Type codes compared by the is*Tile checks; they are package-private, so only this
         * package can construct tiles.
         */
        static final int IMAGE = 1;
        static final int CAMERA = 2;
        static final int PICKER = 3;

        private final int tileType;
        private final Uri imageUri;
        private final Metadata metadata;

        ImagePickerTile(int tileType, Uri imageUri, Metadata metadata) {
            this.tileType = tileType;
            this.imageUri = imageUri;
            this.metadata = metadata;
        }

        public boolean isImageTile() {
            return tileType == IMAGE;
        }

        public boolean isCameraTile() {
            return tileType == CAMERA;
        }

        public boolean isPickerTile() {
            return tileType == PICKER;
        }

        /**
         * Null for the camera and picker tiles, like {@link #getMetadata()}.
         */
        public Uri getImageUri() {
            return imageUri;
        }

        public Metadata getMetadata() {
            return metadata;
        }

        /**
         * What MediaStore reports for an image: display name, MIME type and size in bytes.
         */
        public static class Metadata {
            public final String name;
            public final String mimeType;
            public final long size;

            Metadata(String name, String mimeType, long size) {
                this.name = name;
                this.mimeType = mimeType;
                this.size = size;
            }
        }
    }

    public static class Builder {
        private final Context context;
        /**
         * Caps only the image tiles; the camera and picker tiles are not counted against it.
         */
        private int maxItems = 25;
        private boolean showCameraOption = true;
        private boolean showPickerOption = true;
        private String title;
        private ImageProvider imageProvider;
        private OnTileSelectedListener onTileSelectedListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMaxItems(int maxItems) {
            this.maxItems = maxItems;
            return this;
        }

        public Builder setShowCameraOption(boolean showCameraOption) {
            this.showCameraOption = showCameraOption;
            return this;
        }

        public Builder setShowPickerOption(boolean showPickerOption) {
            this.showPickerOption = showPickerOption;
            return this;
        }

        /**
         * Resolved to a String at once, using the builder's context.
         */
        public Builder setTitle(@StringRes int titleRes) {
            this.title = context.getString(titleRes);
            return this;
        }

        public Builder setImageProvider(ImageProvider imageProvider) {
            this.imageProvider = imageProvider;
            return this;
        }

        public Builder setOnTileSelectedListener(OnTileSelectedListener onTileSelectedListener) {
            this.onTileSelectedListener = onTileSelectedListener;
            return this;
        }

        /**
         * Each call queries MediaStore again and builds a new view from the builder's current
         * values; views created from one builder share its listener.
         */
        public ImagePickerSheetView create() {
            return new ImagePickerSheetView(this);
        }
    }
}
