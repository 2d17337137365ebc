/*
 * Shows a form with user, service and host fields, whose OK command either registers a new account
 * or refreshes an existing one. A new account is filled in, added to the account cache, checked
 * for duplicates, stored, subscribed to the main listener and made active. An existing account
 * leaves its relogin state and is updated. Both paths then refresh the listener, show it and
 * connect.
 */
package unnamed;

import com.seven.client.Z7Socrates;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The login screen. With no account it makes a new one; for an account that must log in again it
 * takes the user's details once more. The mail service checks no password here: the relay
 * stand-in has no sign-in service.
 */
public final class ReloginTask extends Form implements CommandListener {
	private final Z7Socrates app;
	private final Account account;
	private final TextField user;
	private final TextField service;
	private final TextField host;
	private final Command ok = new Command(Strings.get("command.ok"), Command.OK, 1);

	public ReloginTask(Z7Socrates app, Account account) {
		super(Strings.get("login.title"));
		this.app = app;
		this.account = account;
		this.user = new TextField(Strings.get("login.user"), account == null ? "" : account.userName, 64, TextField.ANY);
		this.service = new TextField(Strings.get("login.service"), account == null ? "mail" : account.serviceName, 32, TextField.ANY);
		this.host = new TextField(Strings.get("login.host"), account == null ? "" : account.serverHost, 64, TextField.ANY);
		append(this.user);
		append(this.service);
		append(this.host);
		addCommand(this.ok);
		setCommandListener(this);
		// The flag stays set until confirm succeeds for this account.
		if (account != null) {
			account.relogging = true;
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.OK) {
			confirm();
		}
	}

	private void confirm() {
		SystemDataCache cache = Z7Socrates.getBusinessSoup().getAccountStore();
		Account acc = this.account;
		if (acc == null) {
			// A temporary account takes the next record id of the account store.
			acc = new Account();
			// Taking getNextRecordId makes the id match the record id that addRecord assigns
			// below, as long as no record is added in between.
			acc.id = cache.stores[0].getNextRecordId();
		}
		acc.userName = this.user.getString();
		acc.serviceName = this.service.getString();
		acc.serverHost = this.host.getString();
		acc.name = acc.userName + "@" + acc.serverHost;
		acc.address = new Address(acc.name);
		if (this.account == null) {
			// The account is put in the cache before the duplicate check, so both failure paths
			// below hand it to cycleTempAccount before returning.
			cache.accounts.put(acc.id, acc);
			if (cache.isDuplicateAccount(acc)) {
				cache.cycleTempAccount(acc);
				Z7Socrates.showAlert(new AlertMessage(Strings.get("login.duplicate"), 2048), this);
				return;
			}
			try {
				byte[] data = Serializer.serialize(acc);
				cache.stores[0].addRecord(data, 0, data.length);
			} catch (Exception e) {
				Logger.getInstance().error("Cannot save account", e);
				cache.cycleTempAccount(acc);
				return;
			}
			acc.getStorage().addSyncListener(this.app.accountListener);
			cache.activeAccount = acc;
		} else {
			acc.relogging = false;
			acc.setError((byte) 0);
			acc.setStatus((byte) 1);
			cache.updateAccount(acc);
		}
		this.app.accountListener.accountsChanged();
		Z7Socrates.showScreen(this.app.accountListener);
		// connect runs last, after the listener is on screen with the account in place.
		this.app.connect();
	}
}
