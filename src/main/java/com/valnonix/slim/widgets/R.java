package com.valnonix.slim.widgets;

public final class R {
	public static final class anim {
		public static final int progress_indeterminate_animation = 0x7f050026;
	}
	public static final class attr {
		public static final int borderDrawable = 0x7f01003f;
		public static final int butteryProgressBarStyle = 0x7f010000;
		
		public static final int cropImageStyle = 0x7f010001;
		public static final int desaturateOnPress = 0x7f010040;
		public static final int dismissBackColor = 0x7f010039;
		public static final int highlightColor = 0x7f010083;
		public static final int horizontalPadding = 0x7f010088;
		public static final int maskDrawable = 0x7f01003e;
		public static final int offsetY = 0x7f01003b;
		public static final int progressBarColor = 0x7f010050;
		public static final int progressBarHeight = 0x7f010051;
		public static final int progressDetentWidth = 0x7f010052;
		public static final int shadowDrawable = 0x7f01008f;
		public static final int shadowVisible = 0x7f010090;
		public static final int shapeBorderWidth = 0x7f010087;
		public static final int showBackColor = 0x7f01003a;
		public static final int showCircle = 0x7f010085;
		public static final int showGuideLine = 0x7f010084;
		public static final int showRectangle = 0x7f010086;
		public static final int textColor = 0x7f010037;
		public static final int textSize = 0x7f010038;
	}
	public static final class color {
		public static final int crop_button_bar = 0x7f0d0049;
		public static final int crop_button_text = 0x7f0d004a;
		public static final int crop_selector_focused = 0x7f0d004b;
		public static final int crop_selector_pressed = 0x7f0d004c;
		public static final int divider_gray = 0x7f0d0064;
		public static final int text_gray = 0x7f0d00e0;
	}
	public static final class dimen {
		public static final int bottomsheet_default_sheet_width = 0x7f0a0018;
		public static final int bottomsheet_image_tile_spacing = 0x7f0a0060;
		public static final int crop_bar_height = 0x7f0a0089;
	}
	public static final class drawable {
		public static final int background_progress = 0x7f020047;
		public static final int bottomsheet_camera = 0x7f02004a;
		public static final int bottomsheet_collections = 0x7f02004b;
		public static final int crop_divider = 0x7f020069;
		public static final int crop_ic_cancel = 0x7f02006a;
		public static final int crop_ic_done = 0x7f02006b;
		public static final int crop_selectable_background = 0x7f02006c;
		public static final int crop_texture = 0x7f02006d;
		public static final int crop_tile = 0x7f02006e;
	}
	public static final class id {
		public static final int clipImageLayout = 0x7f100191;
		public static final int thumb = 0x7f10023a;
		public static final int shape_bacground = 0x7f100246;
		public static final int label = 0x7f100239;
		public static final int grid = 0x7f1001dc;
		public static final int list = 0x7f1001ef;
		public static final int icon = 0x7f10005e;
		public static final int title = 0x7f10005f;
		public static final int crop_image = 0x7f100190;
		public static final int done_cancel_bar = 0x7f10018f;
		public static final int btn_done = 0x7f100193;
		public static final int btn_cancel = 0x7f100192;
	}
	public static final class layout {
		public static final int crop_image_layout = 0x7f040080;
		public static final int crop_activity_crop = 0x7f04007f;
		public static final int crop_layout_done_cancel = 0x7f040081;
		public static final int sheet_list_item = 0x7f0400fc;
		public static final int sheet_list_item_separator = 0x7f0400fd;
		public static final int list_sheet_view = 0x7f0400c7;
		public static final int sheet_grid_item = 0x7f0400fa;
		public static final int sheet_list_item_subheader = 0x7f0400fe;
		public static final int grid_sheet_view = 0x7f0400b9;
		public static final int sheet_image_grid_item = 0x7f0400fb;
	}
	public static final class string {
		public static final int crop_cancel = 0x7f0800dc;
		public static final int crop_done = 0x7f0800dd;
		public static final int crop_pick_error = 0x7f0800de;
		public static final int crop_saving = 0x7f0800df;
		public static final int crop_wait = 0x7f0800e0;
	}
	public static final class style {
		public static final int Crop = 0x7f0b0111;
		public static final int Crop_ActionButton = 0x7f0b0112;
		public static final int Crop_ActionButtonText = 0x7f0b0113;
		public static final int Crop_ActionButtonText_Cancel = 0x7f0b0114;
		public static final int Crop_ActionButtonText_Done = 0x7f0b0115;
		public static final int Crop_DoneCancelBar = 0x7f0b0116;
	}
	public static final class styleable {
		public static final int[] BadgeView = {
			0x7f010037, 0x7f010038, 0x7f010039,
			0x7f01003a, 0x7f01003b
		};
		/**
		 * <p>This symbol is the offset where the {@link com.valnonix.slim.R.attr#dismissBackColor}
		 * attribute's value can be found in the {@link #BadgeView} array.
		 * 
		 * 
		 * @attr name com.valnonix.slim:dismissBackColor
		 */
		public static final int BadgeView_dismissBackColor = 2;
		/**
		 * <p>This symbol is the offset where the {@link com.valnonix.slim.R.attr#offsetY}
		 * attribute's value can be found in the {@link #BadgeView} array.
		 * 
		 * 
		 * @attr name com.valnonix.slim:offsetY
		 */
		public static final int BadgeView_offsetY = 4;
		/**
		 * <p>This symbol is the offset where the {@link com.valnonix.slim.R.attr#showBackColor}
		 * attribute's value can be found in the {@link #BadgeView} array.
		 * 
		 * 
		 * @attr name com.valnonix.slim:showBackColor
		 */
		public static final int BadgeView_showBackColor = 3;
		/**
		 * <p>This symbol is the offset where the {@link com.valnonix.slim.R.attr#textColor}
		 * attribute's value can be found in the {@link #BadgeView} array.
		 * 
		 * 
		 * @attr name com.valnonix.slim:textColor
		 */
		public static final int BadgeView_textColor = 0;
		/**
		 * <p>This symbol is the offset where the {@link com.valnonix.slim.R.attr#textSize}
		 * attribute's value can be found in the {@link #BadgeView} array.
		 * 
		 * 
		 * @attr name com.valnonix.slim:textSize
		 */
		public static final int BadgeView_textSize = 1;
		public static final int[] BezelImageView = {
			0x7f01003e, 0x7f01003f, 0x7f010040
		};
		/**
		 * <p>This symbol is the offset where the {@link com.valnonix.slim.R.attr#borderDrawable}
		 * attribute's value can be found in the {@link #BezelImageView} array.
		 * 
		 * 
		 * @attr name com.valnonix.slim:borderDrawable
		 */
		public static final int BezelImageView_borderDrawable = 1;
		/**
		 * <p>This symbol is the offset where the {@link com.valnonix.slim.R.attr#desaturateOnPress}
		 * attribute's value can be found in the {@link #BezelImageView} array.
		 * 
		 * 
		 * @attr name com.valnonix.slim:desaturateOnPress
		 */
		public static final int BezelImageView_desaturateOnPress = 2;
		/**
		 * <p>This symbol is the offset where the {@link com.valnonix.slim.R.attr#maskDrawable}
		 * attribute's value can be found in the {@link #BezelImageView} array.
		 * 
		 * 
		 * @attr name com.valnonix.slim:maskDrawable
		 */
		public static final int BezelImageView_maskDrawable = 0;
		public static final int[] ButteryProgressBar = {
			0x7f010050, 0x7f010051, 0x7f010052
		};
		/**
		 * <p>This symbol is the offset where the {@link com.valnonix.slim.R.attr#progressBarColor}
		 * attribute's value can be found in the {@link #ButteryProgressBar} array.
		 * 
		 * 
		 * @attr name com.valnonix.slim:progressBarColor
		 */
		public static final int ButteryProgressBar_progressBarColor = 0;
		/**
		 * <p>This symbol is the offset where the {@link com.valnonix.slim.R.attr#progressBarHeight}
		 * attribute's value can be found in the {@link #ButteryProgressBar} array.
		 * 
		 * 
		 * @attr name com.valnonix.slim:progressBarHeight
		 */
		public static final int ButteryProgressBar_progressBarHeight = 1;
		/**
		 * <p>This symbol is the offset where the {@link com.valnonix.slim.R.attr#progressDetentWidth}
		 * attribute's value can be found in the {@link #ButteryProgressBar} array.
		 * 
		 * 
		 * @attr name com.valnonix.slim:progressDetentWidth
		 */
		public static final int ButteryProgressBar_progressDetentWidth = 2;
		public static final int[] CropImageView = {
			0x7f010083, 0x7f010084, 0x7f010085,
			0x7f010086, 0x7f010087, 0x7f010088
		};
		/**
		 * <p>This symbol is the offset where the {@link com.valnonix.slim.R.attr#highlightColor}
		 * attribute's value can be found in the {@link #CropImageView} array.
		 * 
		 * 
		 * @attr name com.valnonix.slim:highlightColor
		 */
		public static final int CropImageView_highlightColor = 0;
		/**
		 * <p>This symbol is the offset where the {@link com.valnonix.slim.R.attr#horizontalPadding}
		 * attribute's value can be found in the {@link #CropImageView} array.
		 * 
		 * 
		 * @attr name com.valnonix.slim:horizontalPadding
		 */
		public static final int CropImageView_horizontalPadding = 5;
		/**
		 * <p>This symbol is the offset where the {@link com.valnonix.slim.R.attr#shapeBorderWidth}
		 * attribute's value can be found in the {@link #CropImageView} array.
		 * 
		 * 
		 * @attr name com.valnonix.slim:shapeBorderWidth
		 */
		public static final int CropImageView_shapeBorderWidth = 4;
		/**
		 * <p>This symbol is the offset where the {@link com.valnonix.slim.R.attr#showCircle}
		 * attribute's value can be found in the {@link #CropImageView} array.
		 * 
		 * 
		 * @attr name com.valnonix.slim:showCircle
		 */
		public static final int CropImageView_showCircle = 2;
		/**
		 * <p>This symbol is the offset where the {@link com.valnonix.slim.R.attr#showGuideLine}
		 * attribute's value can be found in the {@link #CropImageView} array.
		 * 
		 * 
		 * @attr name com.valnonix.slim:showGuideLine
		 */
		public static final int CropImageView_showGuideLine = 1;
		/**
		 * <p>This symbol is the offset where the {@link com.valnonix.slim.R.attr#showRectangle}
		 * attribute's value can be found in the {@link #CropImageView} array.
		 * 
		 * 
		 * @attr name com.valnonix.slim:showRectangle
		 */
		public static final int CropImageView_showRectangle = 3;
		public static final int[] DrawShadowFrameLayout = {
			0x7f01008f, 0x7f010090
		};
		/**
		 * <p>This symbol is the offset where the {@link com.valnonix.slim.R.attr#shadowDrawable}
		 * attribute's value can be found in the {@link #DrawShadowFrameLayout} array.
		 * 
		 * 
		 * @attr name com.valnonix.slim:shadowDrawable
		 */
		public static final int DrawShadowFrameLayout_shadowDrawable = 0;
		/**
		 * <p>This symbol is the offset where the {@link com.valnonix.slim.R.attr#shadowVisible}
		 * attribute's value can be found in the {@link #DrawShadowFrameLayout} array.
		 * 
		 * 
		 * @attr name com.valnonix.slim:shadowVisible
		 */
		public static final int DrawShadowFrameLayout_shadowVisible = 1;
	};
}
