/*
 * Load context that also names the mail folder to load.
 */
package com.valnonix.slim.im.core.models;

import com.valnonix.slim.common.models.im.ConversationLoadContext;

public class FolderContext extends ConversationLoadContext {
	public int folderId;
}
