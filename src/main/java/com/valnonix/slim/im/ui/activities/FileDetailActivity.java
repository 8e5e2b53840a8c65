/*
 * Shows one file message of a conversation in a review fragment. viewFileDetail packs the
 * conversation context and message into a view intent, and onCreate, on first creation only, reads
 * both back and adds the fragment. When the action is not view or either extra is absent, nothing
 * is added. Swipe capability is added to the base activity's, and finishing hides the soft
 * keyboard.
 */
package com.valnonix.slim.im.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valnonix.slim.R;
import com.valnonix.slim.im.models.ConversationContext;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.ui.fragments.FileDetailReviewFragment;
import com.valnonix.slim.im.utils.ViewUtils;

public class FileDetailActivity extends AbstractActivity {
  private static final String ARG_CONVERSATION_CONTEXT = "conversation_context";
  private static final String ARG_FILE_MESSAGE = "file_message";
  public static final String ARG_FILE_PARCEL = "parcel_file";

  public FileDetailActivity() {
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (savedInstanceState == null) {
      enterDetailByIntent();
    }
  }

  @Override protected int getCapability() {
    return super.getCapability() | CAPABILITY_SWIPE;
  }

  private void enterDetailByIntent() {
    Intent intent = getIntent();
    // Only ACTION_VIEW intents carrying both the message and the context add the fragment; any
    // other action leaves the screen empty.
    switch (intent.getAction()) {
      case Intent.ACTION_VIEW:
        if (intent.hasExtra(ARG_FILE_MESSAGE) &&
            intent.hasExtra(ARG_CONVERSATION_CONTEXT)){
          ConversationMessage message = intent.getParcelableExtra(ARG_FILE_MESSAGE);
          ConversationContext conversationContext =
              intent.getParcelableExtra(ARG_CONVERSATION_CONTEXT);
          getSupportFragmentManager().beginTransaction().add(getContentId(),
              FileDetailReviewFragment.newInstance(conversationContext, message)).commit();
        }
        break;
      default:
        break;
    }
  }

  public static void viewFileDetail(
      Activity activity,
      ConversationContext conversationContext,
      ConversationMessage message) {
    Intent intent = new Intent(activity, FileDetailActivity.class);
    intent.setAction(Intent.ACTION_VIEW);
    intent.putExtra(FileDetailActivity.ARG_CONVERSATION_CONTEXT, conversationContext);
    intent.putExtra(FileDetailActivity.ARG_FILE_MESSAGE, message);
    activity.startActivity(intent);
    // Applied right after startActivity so this launch slides in from the bottom.
    activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_no_fade);
  }

  /**
   * The keyboard is hidden as this screen closes so it does not stay up after finish.
   */
  @Override
  public void finish() {
    super.finish();
    ViewUtils.hideKeyboard(this);
  }
}
