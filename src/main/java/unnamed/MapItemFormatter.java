package unnamed;

/**
 * Text of a map item or a mail for the log.
 */
public final class MapItemFormatter {
	public static String format(Object item) {
		if (item instanceof SyncMapItem) {
			SyncMapItem map = (SyncMapItem) item;
			return "syncId=" + map.getSyncId() + " folder=" + map.getFolderId() + " native=" + map.getNativeId();
		}
		if (item instanceof MailMessage) {
			return "subject=" + ((MailMessage) item).getSubject();
		}
		return String.valueOf(item);
	}
}
