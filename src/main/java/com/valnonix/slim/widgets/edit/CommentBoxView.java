/*
 * Shows a removable banner naming the file message that a new comment will attach to, with a
 * formatted author line and the file name. bindMessage records the target file's id and fills both
 * text views. bindEditor supplies the input field whose soft keyboard show raises and dismiss
 * lowers. The inflated cancel button routes through onClickEvent to dismiss. getAssociatedMsgId
 * reports the target, which is 0 when nothing is bound or after a dismiss.
 */
package com.valnonix.slim.widgets.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.message.FileMessage;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.models.ConversationMessageType;
import com.valnonix.slim.widgets.SlimTextRenderer;
import com.valnonix.slim.widgets.edit.entity.PatternType;
import com.valnonix.slim.widgets.renderers.MentionContext;
import com.valnonix.slim.widgets.renderers.MentionSpanRenderer;
import com.valnonix.slim.widgets.renderers.Renderers;
import com.valnonix.slim.widgets.renderers.ViewSpanRenderer;

import rx.android.view.OnClickEvent;
import rx.android.view.ViewObservable;

public class CommentBoxView extends RelativeLayout {

    /**
     * Static, so one renderer instance is shared by every box.
     */
    private static final ViewSpanRenderer<MentionContext> mentionRender = new MentionSpanRenderer();

    private final TextView authorView;

    private final TextView fileNameView;

    private EditText editor;

    /**
     * Id of the file message being commented on; 0 means none, and dismiss resets it to that.
     */
    private long associatedMsgId = 0;

    public CommentBoxView(Context context) {
        this(context, null);
    }

    public CommentBoxView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommentBoxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.comment_on_file, this, true);

        authorView = UiUtilities.getView(this, R.id.comment_author_tv);
        fileNameView = UiUtilities.getView(this, R.id.comment_file_name_tv);

        // The subscription lasts as long as the view, and clicks whose source view is null are
        // ignored by onClickEvent.
        ViewObservable
                .clicks(UiUtilities.getView(this, R.id.comment_action_cancel_ib))
                .subscribe(this::onClickEvent);
    }

    public long getAssociatedMsgId() {
        return associatedMsgId;
    }

    final void onClickEvent(OnClickEvent event) {
        if (event.view() != null) {
            dismiss();
        }
    }

    public void bindEditor(EditText editor) {
        this.editor = editor;
    }

    public void bindMessage(ConversationMessage msg) {
        // Only file and comment messages can be targets; null or any other type leaves the
        // previous target and texts unchanged.
        if (msg == null || (msg.type != ConversationMessageType.File && msg.type != ConversationMessageType.Comment)) {
            return;
        }

        FileMessage fileMessage = getTargetMessage(msg);
        if (fileMessage == null || fileMessage.sender == null) {
            return;
        }

        associatedMsgId = fileMessage.id;

        String namePlaceHolder = "yummy";
        // The title resource is formatted with the sender value narrowed to int and the fixed name
        // string, and the mention renderer then restyles the matching parts of that text.
        String briefInfo = getContext().getResources().getString(R.string.message_comment_title,
                fileMessage.sender.intValue(), namePlaceHolder);
        authorView.setText(briefInfo);

        SlimTextRenderer.applyRenderers(authorView, PatternType.Mention.getFilter(), mentionRender,
                Renderers.MENTION_TRANSFORMER);

        fileNameView.setText(fileMessage.metadata.fileName);
    }

    private FileMessage getTargetMessage(ConversationMessage msg) {
        // A comment targets the file it was posted on, so its parent message is used, while a file
        // message targets itself.
        return msg.type == ConversationMessageType.Comment
                ? msg.message.asComment().parentMessage.asFile()
                : msg.message.asFile();
    }

    public void show() {
        setVisibility(VISIBLE);

        if (null != editor) {
            // The keyboard is forced up and focus moved 200 ms later on the editor's queue; with
            // no editor bound, only visibility changes.
            editor.postDelayed(() -> {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(editor.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                editor.requestFocus();
            }, 200);
        }
    }

    public void dismiss() {
        if (getVisibility() == GONE) return;

        associatedMsgId = 0;

        if (null != editor) {
            // The box is hidden only inside this posted task, so dismiss hides it only when an
            // editor has been bound, though the target id is cleared either way.
            editor.post(() -> {
                editor.clearFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hiding is explicit, so the keyboard ends up lowered whatever its current state.
                imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
                setVisibility(GONE);
            });
        }
    }
}
