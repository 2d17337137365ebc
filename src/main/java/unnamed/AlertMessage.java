package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * A message shown to the user for timeout milliseconds.
 */
public final class AlertMessage extends Alert {
	public AlertMessage(String text, int timeout) {
		super(Strings.get("app.title"), text, null, AlertType.INFO);
		setTimeout(timeout);
	}
}
