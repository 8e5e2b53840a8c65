/*
 * Describes one change to a mail folder (added, updated or removed) as a pinnable list entry of
 * the mail-folder target type. The add and update factories copy the name, client id and type from
 * a folder, while removal takes only an id. Interface methods with no folder equivalent return
 * null or zero.
 */
package com.valnonix.slim.im.core.models;

import com.valnonix.slim.common.models.Pinable;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.UnreadStatus;
import com.valnonix.slim.common.models.message.Message;
import com.valnonix.slim.mail.core.Folder;

public class FolderStatus implements Pinable {

	public static final int STATUS_ADD = 0;
	public static final int STATUS_REMOVE = 1;
	public static final int STATUS_UPDATE = 2;

	private final String name;
	private final int targetId;
	/**
	 * Public so receivers can branch on it; it holds one of the three STATUS constants above.
	 */
	public final int status;
	private final int type;

	public static FolderStatus addFolder(Folder folder) {
		return new FolderStatus(folder, STATUS_ADD);
	}

	public static FolderStatus updateFolder(Folder folder) {
		return new FolderStatus(folder, STATUS_UPDATE);
	}

	public static FolderStatus removeFolder(int folderId) {
		return new FolderStatus(folderId, STATUS_REMOVE);
	}

	private FolderStatus(Folder folder, int status) {
		this.name = folder.getName();
		// The target id is the folder's client-side id.
		this.targetId = folder.getClientId();
		this.status = status;
		this.type = folder.getType();
	}

	/**
	 * A removal keeps only the id, so name (and with it the sort key) is null and type is 0.
	 */
	private FolderStatus(int folderId, int status) {
		this.name = null;
		this.targetId = folderId;
		this.status = status;
		this.type = 0;
	}

	@Override
	public long getTargetId() {
		return targetId;
	}

	@Override
	public Message getLastMessage() {
		return null;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getSubject() {
		return null;
	}

	@Override
	public String getSortKey() {
		return name;
	}

	@Override
	public long getUpdatedTime() {
		return 0;
	}

	@Override
	public boolean isPinned() {
		// folder types 2 to 8 are pinned
		switch (type) {
			// Only these seven default folder types return true; any other type value falls to
			// false.
			case Folder.DefaultInbox:
			case Folder.DefaultDrafts:
			case Folder.DefaultDeletedItems:
			case Folder.DefaultSentItems:
			case Folder.DefaultOutbox:
			case Folder.DefaultJunk:
			case Folder.DefaultArchive:
				return true;
			default:
				return false;
		}
	}

	@Override
	public PinableTargetType getTargetType() {
		return PinableTargetType.MailFolder;
	}

	@Override
	public UnreadStatus getUnreadStatus() {
		return null;
	}

}
