/*
 * Wraps a mail's field table with typed accessors: the date is stored as Long milliseconds, flags
 * as Boolean, senders and attachments as lists of tables, and recipients as comma-separated
 * strings that are split on read.
 */
package unnamed;

import java.util.Date;

/**
 * A mail as a table of MailFields. Senders are kept as tables (1 type, 2 address, 3 name, 4
 * count) in a list, attachments as tables in a list.
 */
public final class MailMessage extends EntryData {
	public MailMessage() {
		super(new AccountTable());
	}

	public MailMessage(EntryData data) {
		super(data.fields.copy());
	}

	public int getInt(int field, int defaultValue) {
		return this.fields.getInt(field, defaultValue);
	}

	public void set(int field, Object value) {
		this.fields.put(field, value);
	}

	public boolean has(int field) {
		return this.fields.containsKey(field);
	}

	public int size() {
		return this.fields.size();
	}

	public Date getDate() {
		Object date = this.fields.get(MailFields.DATE);
		// A missing or non-Long date yields the epoch, so callers always get a Date.
		return new Date(date instanceof Long ? ((Long) date).longValue() : 0);
	}

	public void setDate(Date date) {
		set(MailFields.DATE, new Long(date.getTime()));
	}

	public void addSender(SenderInfo sender) {
		// The sender list is created on first use, so SENDERS stays unset until the first sender
		// is added.
		AccountList senders = (AccountList) this.fields.get(MailFields.SENDERS);
		if (senders == null) {
			senders = new AccountList();
			set(MailFields.SENDERS, senders);
		}
		AccountTable entry = new AccountTable();
		entry.put(1, new Integer(sender.type));
		entry.put(2, sender.address.toString());
		entry.put(3, sender.name);
		entry.put(4, new Integer(sender.count));
		senders.add(entry);
	}

	// the type of the first sender, 0 when there is none
	public int getSenderType() {
		AccountList senders = (AccountList) this.fields.get(MailFields.SENDERS);
		return senders == null || senders.size() == 0 ? 0 : ((AccountTable) senders.get(0)).getInt(1, 0);
	}

	/**
	 * Skips index commas from the start. Example: with "a, b,c" and index 1, the first comma is at
	 * 1, so start is 2; the next comma is at 4, which gives " b", trimmed to "b". Index 3 runs out
	 * of commas and returns null, as does any index on an empty list.
	 */
	public String getRecipient(int kind, int index) {
		String list = this.fields.getString(MailFields.RECIPIENTS + kind, "");
		int start = 0;
		for (int i = 0; i < index && start >= 0; i++) {
			start = list.indexOf(',', start);
			start = start < 0 ? -1 : start + 1;
		}
		if (start < 0 || start >= list.length()) return null;
		int end = list.indexOf(',', start);
		return list.substring(start, end < 0 ? list.length() : end).trim();
	}

	public String getSubject() {
		return this.fields.getString(MailFields.SUBJECT, "");
	}

	public AccountList getAttachments() {
		return (AccountList) this.fields.get(MailFields.ATTACHMENTS);
	}

	public boolean hasAttachments() {
		return getAttachments() != null && getAttachments().size() > 0;
	}

	public boolean isUnread() {
		return this.fields.getBoolean(MailFields.UNREAD, false);
	}

	public void setUnread(boolean unread) {
		set(MailFields.UNREAD, new Boolean(unread));
	}

	public void setDraft(boolean draft) {
		set(MailFields.DRAFT, new Boolean(draft));
	}

	// the other mail's fields replace these
	public void merge(MailMessage other) {
		// Fields found only in this mail stay; shared keys take the other mail's value.
		int[] keys = other.fields.keys();
		for (int i = 0; i < keys.length; i++) {
			set(keys[i], other.fields.get(keys[i]));
		}
	}

	/**
	 * Stamps the folder that the helper reports; MailHeader later reads it back through FOLDER_ID.
	 */
	public void apply(SyncHelper helper) {
		set(MailFields.FOLDER_ID, new Integer(helper.getFolderId()));
	}

	public ItemFlags getFlags() {
		return new ItemFlags(isUnread());
	}
}
