/*
 * Hosts one of two message lists, chosen by which extra the launching intent carries. A
 * MessageViewConfig opens TeamMessageFragment under a title picked from the config's view type. A
 * Message opens ContextMessageFragment, which sets the title itself. The static viewMessages and
 * viewContextMessages build these intents, and each puts exactly one of the two keys.
 */
package com.valnonix.slim.im.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.message.Message;
import com.valnonix.slim.im.ui.fragments.ContextMessageFragment;
import com.valnonix.slim.im.ui.fragments.TeamMessageFragment;
import com.valnonix.slim.im.viewmodels.message.MessageViewConfig;

/**
 * Lists messages of one kind (files, stars, highlights, mentions) from the control pane, or the
 * messages around one message found by search.
 */
public class TeamMessageActivity extends AbstractActivity {
    /**
     * Intent keys written by the static starters below and read back in onCreate.
     */
    private static final String ARG_VIEW_CONFIG = "view_config";
    private static final String ARG_CONTEXT_MESSAGE = "context_message";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The config extra is checked first. An intent with neither extra gets no fragment at all.
        if (intent.hasExtra(ARG_VIEW_CONFIG)) {
            MessageViewConfig config = intent.getParcelableExtra(ARG_VIEW_CONFIG);
            int titleRes = getTitleRes(config.viewType);
            // getTitleRes returns 0 for view types with no header, and the activity then keeps its
            // default title.
            if (titleRes != 0) {
                setTitle(titleRes);
            }
            // savedInstanceState is null only on first creation. After recreation the fragment
            // manager restores the fragment itself, so adding it again would stack a second copy.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(getContentId(), TeamMessageFragment.newInstance(config))
                        .commit();
            }
        } else if (intent.hasExtra(ARG_CONTEXT_MESSAGE)) {
            // The fragment sets the conversation name as title once the conversation is loaded.
            setTitle(null);
            if (savedInstanceState == null) {
                Message message = intent.getParcelableExtra(ARG_CONTEXT_MESSAGE);
                getSupportFragmentManager().beginTransaction()
                        .add(getContentId(), ContextMessageFragment.newInstance(message))
                        .commit();
            }
        }
    }

    @Override
    protected int getCapability() {
        // Bitwise OR keeps every capability the base class enables and adds swiping.
        return super.getCapability() | CAPABILITY_SWIPE;
    }

    /**
     * Several view types share one header, e.g. StarCurrent and StarGlobal both map to the starred
     * header; unlisted types fall to 0.
     */
    private static int getTitleRes(MessageViewConfig.ViewType viewType) {
        switch (viewType) {
            case File:
                return R.string.section_header_file;
            case StarCurrent:
            case StarGlobal:
                return R.string.section_header_starred;
            case Highlight:
                return R.string.team_messages_title_highlights;
            case MentionCurrent:
            case MentionGlobal:
            case MentionGlobalOnly:
                return R.string.team_messages_title_mentions;
            default:
                return 0;
        }
    }

    public static void viewMessages(Activity activity, MessageViewConfig config) {
        Intent intent = new Intent(activity, TeamMessageActivity.class);
        intent.putExtra(ARG_VIEW_CONFIG, config);
        activity.startActivity(intent);
        // This must run right after startActivity to apply to this launch: the new screen slides
        // in from the right while the current one stays.
        activity.overridePendingTransition(R.anim.swipeback_slide_right_in, R.anim.fade_no_fade);
    }

    /**
     * Takes any Context and overrides no transition, so the default animation plays.
     */
    public static void viewContextMessages(Context context, Message message) {
        Intent intent = new Intent(context, TeamMessageActivity.class);
        intent.putExtra(ARG_CONTEXT_MESSAGE, message);
        context.startActivity(intent);
    }
}
