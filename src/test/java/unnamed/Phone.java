package unnamed;

import com.seven.client.Z7Socrates;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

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
}
