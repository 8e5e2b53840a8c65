/*
 * A settings row that flips a group type between Private and Public on each click. It changes its
 * background and title to match and tells every added listener the old and the new type. It starts
 * at Private and toggles once in onFinishInflate, so after inflation it shows Public.
 */
package com.valnonix.slim.im.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.im.GroupType;
import com.google.common.collect.Lists;

import java.util.List;

public class GroupTypeSwitch extends AppSettingItem implements View.OnClickListener{
    private GroupType groupType = GroupType.Private;
    /**
     * Listeners are called in the order they were added; adding the same listener twice makes it
     * fire twice.
     */
    private final List<TypeChangeListener> listeners = Lists.newArrayListWithCapacity(1);

    public GroupTypeSwitch(Context context) {
        super(context);
    }

    public GroupTypeSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GroupTypeSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setOnClickListener(this);
        // This first toggle moves the starting Private to Public; only listeners already in the
        // list hear it.
        toggle();
    }

    public void addListener(TypeChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TypeChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onClick(View v) {
        toggle();
    }

    /**
     * Example: from Public, a click sets Private with the dark sky blue background and listeners
     * get (Public, Private); from Private the reverse happens, with the greenish teal background.
     */
    private void toggle() {
        if (groupType == GroupType.Public) {
            groupType = GroupType.Private;
            setBackgroundResource(R.color.dark_sky_blue);
            setTitle(R.string.conversation_create_switch_channel);
            for (TypeChangeListener listener : listeners) {
                listener.onTypeChanged(GroupType.Public, groupType);
            }
        } else {
            groupType = GroupType.Public;
            setBackgroundResource(R.color.greenish_teal);
            setTitle(R.string.conversation_create_switch_group);
            for (TypeChangeListener listener : listeners) {
                listener.onTypeChanged(GroupType.Private, groupType);
            }
        }
    }

    public interface TypeChangeListener {
        void onTypeChanged(GroupType origin, GroupType newType);
    }
}
