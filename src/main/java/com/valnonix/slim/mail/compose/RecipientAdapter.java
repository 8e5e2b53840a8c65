package com.valnonix.slim.mail.compose;

import android.content.Context;

import com.valnonix.slim.ex.chips.BaseRecipientAdapter;
import com.valnonix.slim.im.common.provider.Account;

/**
 * Adapter for RecipientEditTextView (TO/CC/BCC) that has list of recipients in
 * use auto-populated.
 */
public class RecipientAdapter extends BaseRecipientAdapter {

    /**
     * A constructor for normal usage.
     *
     * @param context   Context
     * @param account   The account of this adapter; currently unused.
     */
    public RecipientAdapter(Context context, Account account) {
        // Only the context reaches the base adapter; the account argument is dropped here.
        super(context);
    }
}
