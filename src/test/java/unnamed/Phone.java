package unnamed;

import com.seven.client.Z7Socrates;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import relay.Relay;

/**
 * The phone for the tests: MicroEmulator without a window, as its Headless start sets it up,
 * with memory record stores and a file system in a temporary folder. start() launches the MIDlet
 * as the emulator does; the stores outlive it until wipe().
 */
final class Phone {
	static final File files = new File(System.getProperty("java.io.tmpdir"), "phone-files");
	private static Common emulator;
	// bytes the record stores report free
	static int free = Integer.MAX_VALUE;
	static Relay relay;

	private static void boot() throws Exception {
		if (emulator == null) {
			System.setProperty("java.awt.headless", "true");
			files.mkdirs();
			EmulatorContext context = new EmulatorContext() {
				private final DisplayComponent display = new NoUiDisplayComponent();
				private final InputMethod input = new J2SEInputMethod();
				private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				private final FontManager fonts = new J2SEFontManager();

				public DisplayComponent getDisplayComponent() { return this.display; }
				public InputMethod getDeviceInputMethod() { return this.input; }
				public DeviceDisplay getDeviceDisplay() { return this.deviceDisplay; }
				public FontManager getDeviceFontManager() { return this.fonts; }
				public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
				public boolean platformRequest(String url) { return false; }
			};
			emulator = new Common(context);
			emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--appclassloader", "system",
					Z7Socrates.class.getName())), new DeviceEntry("Default device",
					null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			emulator.setRecordStoreManager(new MemoryRecordStoreManager() {
				public int getSizeAvailable(org.microemu.util.RecordStoreImpl store) {
					return Math.min(free, super.getSizeAvailable(store));
				}
			});
			Map params = new HashMap();
			params.put("fsRoot", files.getAbsolutePath());
			emulator.registerImplementation("org.microemu.cldc.file.FileSystem", params, true);
		}
		if (relay == null) {
			relay = new Relay(0);
			relay.start();
			System.setProperty("relay", "127.0.0.1:" + relay.getPort());
		}
	}

	// the app started again on the same phone
	static synchronized Z7Socrates start() throws Exception {
		boot();
		Z7Socrates app = Z7Socrates.getInstance();
		if (app != null && app.accounts != null) {
			app.exit();
		}
		emulator.initMIDlet(true);
		return Z7Socrates.getInstance();
	}

	// the app started on a new phone: no stores
	static synchronized Z7Socrates fresh() throws Exception {
		boot();
		Z7Socrates app = Z7Socrates.getInstance();
		if (app != null && app.accounts != null) {
			app.exit();
		}
		((MemoryRecordStoreManager) emulator.getRecordStoreManager()).deleteStores();
		emulator.initMIDlet(true);
		return Z7Socrates.getInstance();
	}

	// fills in the login screen as the user would and confirms it
	static Account login(String user, String service, String host) throws InterruptedException {
		Z7Socrates app = Z7Socrates.getInstance();
		ReloginTask login = new ReloginTask(app, null);
		((TextField) login.get(0)).setString(user);
		((TextField) login.get(1)).setString(service);
		((TextField) login.get(2)).setString(host);
		int before = app.accounts.accounts.size();
		login.commandAction(new Command("OK", Command.OK, 1), login);
		// the connect that the login hands to the Dispatcher is done (the link's opening sends what
		// waits in the Outbox) before the test goes on
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		Dispatcher.getInstance().submit((Runnable) done::countDown);
		await(() -> done.getCount() == 0);
		return app.accounts.accounts.size() > before ? app.accounts.activeAccount : null;
	}

	static MailMessage mail(String subject, int folderId, long date, boolean unread) {
		MailMessage md = new MailMessage();
		md.set(MailFields.SUBJECT, subject);
		md.set(MailFields.FOLDER_ID, new Integer(folderId));
		md.setDate(new java.util.Date(date));
		md.setUnread(unread);
		return md;
	}

	// stores mail as the sync engine does; returns its id
	static ItemId add(AccountDataCache storage, MailMessage md) {
		ItemIdentifier[] items = new ItemIdentifier[1];
		Status status = storage.addItem(new ContainerId(md.getInt(MailFields.FOLDER_ID, 1)), md, items, new ItemFlags[1]);
		return Status.succeeded(status) ? (ItemId) items[0] : null;
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		if (!condition.getAsBoolean()) {
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
				System.out.println(t.getKey() + " " + t.getKey().getState() + " " + Arrays.toString(t.getValue()).replace(", ", "\n  "));
			}
			throw new AssertionError("timed out");
		}
	}
}
