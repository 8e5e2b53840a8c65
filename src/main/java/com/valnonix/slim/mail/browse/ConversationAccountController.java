/*
 * Gives the Account that conversation views work against.
 */
package com.valnonix.slim.mail.browse;

import com.valnonix.slim.im.common.provider.Account;

public interface ConversationAccountController {

    public Account getAccount();

}
