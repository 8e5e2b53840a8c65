/*
 * Collects the name and type for a new group. onFinishInflate reads the name limit from resources
 * before it installs the UnicodeLengthFilter on the name field and starts the remaining-length
 * counter, since both depend on it. changeGroupType stores the type and swaps the field's icon and
 * tips text. validateInput rejects a trimmed name whose weighted length is zero or above the limit
 * and sets an error on the field. getDescription always returns an empty string.
 */
package com.valnonix.slim.im.views;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.common.models.im.GroupType;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.utils.ViewUtils;

import rx.android.view.ViewActions;
import rx.android.widget.WidgetObservable;

/**
 * Presents UI for create group.
 */
public class GroupCreateView extends LinearLayout implements View.OnClickListener {
  /**
   * Stays 0 until onFinishInflate loads the resource limit.
   */
  private int nameMaxCount = 0;

  private EditText nameView;
  private TextView tipsView;
  private TextView remainCountView;

  /**
   * Defaults to Public, but the matching icon and tips only appear once changeGroupType is called.
   */
  private GroupType groupType = GroupType.Public;

  public GroupCreateView(Context context) {
    super(context);
  }

  public GroupCreateView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public GroupCreateView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    nameView = UiUtilities.getView(this, R.id.name_et);
    tipsView = UiUtilities.getView(this, R.id.tips_tv);
    remainCountView = UiUtilities.getView(this, R.id.remain_count_tv);

    // Has to be read before initInputFilter and subscribeToUI, which both use it.
    nameMaxCount = getResources().getInteger(R.integer.group_name_max_length);

    initInputFilter();
    subscribeToUI();
  }

  @Override
  public void onClick(View v) {
  }

  private void initInputFilter() {
    UnicodeLengthFilter[] nameEditFilter = {new UnicodeLengthFilter(nameMaxCount)};
    nameView.setFilters(nameEditFilter);
  }

  public String getGroupName() {
    // Surrounding whitespace is trimmed, the same way validateInput measures the name.
    return nameView.getText().toString().trim();
  }

  public GroupType getGroupType() {
    return groupType;
  }

  public String getDescription() {
    return "";
  }

  private void subscribeToUI() {
    // Passing true emits the current text at once, so the counter is filled before any typing.
    // With a limit of 20 and a weighted length of 3 it shows "17".
    WidgetObservable.text(nameView, true)
        .map(textViewTextChangeEvent
            -> String.valueOf(nameMaxCount - ViewUtils.getWeightedLength(textViewTextChangeEvent.text().toString())))
        .subscribe(ViewActions.setText(remainCountView));
  }

  public void bindModel(GroupProfile group) {
    nameView.setText(group.name);
  }

  public void changeGroupType(GroupType type) {
    groupType = type;

    // Group icon and tips are the default; a Public type switches to the topic icon and the
    // channel tips.
    @StringRes int tipsStrRes = R.string.conversation_create_tips_group;
    @DrawableRes int drawableRes = R.drawable.ic_conv_type_group;

    if (type == GroupType.Public) {
      drawableRes = R.drawable.ic_conv_type_topic;
      tipsStrRes = R.string.conversation_create_tips_channel;
    }

    // Puts the icon at the left of the name field, with no drawables on the other sides.
    nameView.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
    tipsView.setText(tipsStrRes);
  }

  public boolean validateInput() {
    boolean validatePass = true;

    // A name of only whitespace trims to empty and fails here.
    if (ViewUtils.getWeightedLength(nameView.getText().toString().trim()) <= 0) {
      validatePass = false;
      nameView.setError(getContext().getResources().getString(R.string.conversation_field_cannot_be_empty, "name"));
    } else if (ViewUtils.getWeightedLength(nameView.getText().toString().trim()) > nameMaxCount) {
      validatePass = false;
      nameView.setError(getContext().getResources().getString(R.string.conversation_field_too_long, "name", nameMaxCount));
    }

    return validatePass;
  }

  public void hideKeyboard() {
    ViewUtils.hideKeyboard(getContext(), nameView);
  }
}
