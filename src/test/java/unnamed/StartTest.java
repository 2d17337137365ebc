package unnamed;

import static org.junit.Assert.*;

import com.seven.client.Z7Socrates;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class StartTest {
	@Test
	public void firstStartThenLogin() throws Exception {
		Z7Socrates app = Phone.fresh();
		assertNotNull(app.accounts);
		Thread.sleep(300);
		System.out.println("screen " + Z7Socrates.getCurrentScreen());
		ReloginTask login = (ReloginTask) Z7Socrates.getCurrentScreen();
		((TextField) login.get(0)).setString("alice");
		((TextField) login.get(2)).setString("example.org");
		login.commandAction(new Command("OK", Command.OK, 1), login);
		Account a = app.accounts.getActiveAccount();
		System.out.println("acc " + a + " folders " + a.getStorage().folders.size());
		for (int i = 0; i < a.getStorage().folders.size(); i++) System.out.println(a.getStorage().getFolder(i).getName() + " " + a.getStorage().getFolder(i).folderId);
		Thread.sleep(300);
		System.out.println("screen " + Z7Socrates.getCurrentScreen() + " link " + app.getConnection().isOpen());
		Z7Socrates app2 = Phone.start();
		System.out.println("again " + app2.accounts.getAllAccounts().size() + " " + (app2 != app));
	}
}
