/*
 * Shows the attachment list of a conversation. viewFiles starts this activity with the
 * conversation context as an extra; onCreate sets the title from the context's name and adds the
 * list fragment only when the target type is mail attachments, leaving the content empty for other
 * types. Swipe capability is added on top of the base activity's.
 */
package com.valnonix.slim.im.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.valnonix.slim.R;
import com.valnonix.slim.im.models.ConversationContext;
import com.valnonix.slim.im.ui.fragments.AttachmentListFragment;

public class FileActivity extends AbstractActivity {
  public static final String EXTRA_CONVERSATION_CONTEXT = "extra_conversation_context";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs only on first creation; after recreation the fragment manager restores the fragment
    // itself, so adding again would stack a second list.
    if (savedInstanceState == null &&
        getIntent().hasExtra(EXTRA_CONVERSATION_CONTEXT)) {
      ConversationContext conversationContext =
          getIntent().getParcelableExtra(EXTRA_CONVERSATION_CONTEXT);
      if (conversationContext != null) {
        setTitle(conversationContext.getName());
        switch (conversationContext.getTargetType()) {
          case MailAttachments:
            getSupportFragmentManager().beginTransaction()
                .add(getContentId(), AttachmentListFragment.newInstance())
                .commit();
            break;
          default:
            break;
        }
      }
    }
  }

  @Override protected int getCapability() {
    return super.getCapability() | CAPABILITY_SWIPE;
  }

  public static void viewFiles(Fragment fragment, ConversationContext conversationContext) {
    Intent intent = new Intent(fragment.getContext(), FileActivity.class);
    intent.setAction(Intent.ACTION_VIEW);
    intent.putExtra(EXTRA_CONVERSATION_CONTEXT, conversationContext);
    fragment.startActivity(intent);
    // Called right after startActivity so the slide transition applies to this launch.
    fragment.getActivity().overridePendingTransition(
        R.anim.swipeback_slide_right_in, R.anim.swipeback_slide_left_out);
  }

}
