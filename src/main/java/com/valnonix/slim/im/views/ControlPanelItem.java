/*
 * Inflates control_pane_item into a frame and shows a single TextView with optional left and right
 * icons taken from XML styled attributes; the setText overloads replace that text.
 */
package com.valnonix.slim.im.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.commonui.utils.UiUtilities;

public class ControlPanelItem extends FrameLayout {

	private final TextView textView;

	public ControlPanelItem(Context context) {
		this(context, null);
	}

	public ControlPanelItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ControlPanelItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(R.layout.control_pane_item, this,
				true);
		textView = UiUtilities.getView(this, R.id.item_text_tv);
		// Reads attributes by index: a text resource, applied only when it is nonzero, and a
		// boolean that defaults to true. When the boolean is true the submenu indicator drawable
		// goes on the right; otherwise the right icon is another attribute's drawable. The left
		// icon is always taken from the attributes. The TypedArray is recycled once the drawables
		// are set.
		TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.ControlPanelItem, defStyle, 0);
		int resId = attributes.getResourceId(0, 0);
		if (resId != 0) {
			textView.setText(resId);
		}
		boolean showSubmenu = attributes.getBoolean(3, true);
		Drawable subMenu = showSubmenu ? getResources().getDrawable(
				R.drawable.ic_sub_menu_indicator) : null;
		Drawable rightIcon = !showSubmenu ? attributes.getDrawable(6) : subMenu;
		Drawable leftIcon = attributes.getDrawable(2);
		textView.setCompoundDrawablesWithIntrinsicBounds(leftIcon,
				null, rightIcon, null);

		attributes.recycle();
	}

	public void setText(int resId) {
		textView.setText(getResources().getString(resId));
	}
	
	public void setText(int resId, Object... args) {
		textView.setText(getResources().getString(resId, args));
	}

	public void setText(CharSequence text) {
		textView.setText(text);
	}
}
