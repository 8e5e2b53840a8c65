/*
 * Maps a view type to the matching message view model subclass. Conversation and Comments have no
 * case, so null is returned for them.
 */
package com.valnonix.slim.im.viewmodels.message;

import com.valnonix.slim.im.core.Conversation;
import com.valnonix.slim.im.core.TeamSession;

public class MessageViewModels {


    public static MessageViewModel createViewModel(MessageViewConfig.ViewType viewType,
                                                   TeamSession teamSession,
                                                   Conversation conversation) {
        // The new model keeps its default Conversation config, so callers must call configure
        // before retrieving messages, or a MentionViewModel emits nothing.
        MessageViewModel viewModel = null;
        switch (viewType) {
            case File:
                viewModel = new FileViewModel(teamSession, conversation);
                break;
            case MentionCurrent:
            case MentionGlobal:
            case MentionGlobalOnly:
                viewModel = new MentionViewModel(teamSession, conversation);
                break;
            case Highlight:
                viewModel = new HighlightViewModel(teamSession, conversation);
                break;
            case StarCurrent:
            case StarGlobal:
                viewModel = new FavoriteViewModel(teamSession, conversation);
                break;
        }

        return viewModel;
    }
}
