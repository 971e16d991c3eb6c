/*
 * Holds the application settings as one JSON object in a single shared instance. The constructor
 * picks a writable location for the file. It loads the file if the file has content; otherwise it
 * writes defaults and flags the first setup. The object has four sections: genera, connecti,
 * consolei and queueo. The getters and setters read and change only that in-memory object, so
 * changes reach disk only when store() is called, and load() throws away any unsaved edits. Most
 * getters return a fixed fallback when their key is missing. Those reading acall, nsou, secupae,
 * secupa, mans and areq do not check for the key.
 */
package it.elleno.mtconsolle.controller.preferences;

import it.elleno.mtconsolle.Application;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import it.elleno.mtconsolle.controller.strings.Language;
import it.elleno.mtconsolle.controller.strings.Strings;
import it.elleno.mtconsolle.controller.util.SystemUtils;
import it.elleno.mtconsolle.controller.util.UIUtils;
import it.elleno.mtconsolle.res.Res;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class Preferences {

	/**
	 * Stored by ordinal under "model", so reordering these constants changes the meaning of files
	 * already written.
	 */
	public static enum SystemModel {

		MicroTouchStandard {
			@Override
			public String toString() {
				return "MicroTouch Standard";
			}
		},

		MicroTouchLite {
			@Override
			public String toString() {
				return "MicroTouch Lite";
			}
		},

		MicroTouchEntry {
			@Override
			public String toString() {
				return "MicroTouch Entry";
			}
		},

	}

	/**
	 * Stored by name() under "theme" and read back with valueOf, so renaming a constant makes
	 * existing files fail to load their theme.
	 */
	public static enum Theme {

		Bluejeans(new Color(0x3766), "Blue Jeans"), //
		Sky(new Color(0x67b7), "Sky"), //

		Plum(new Color(0xbf02b4), "Grape"), //
		Grape(new Color(0x5800bc), "Plum"), //

		Pharma(new Color(0x297a01), "Pharma Green"), //

		Noir(new Color(0x000000), "Noir"), //

		Wood(new Color(0x634717), "Wood"), //
		Ash(new Color(0x444444), "Ash"), //

		Water(new Color(0x47f63), "Water"), //

		Gold(new Color(0xa25f00), "Gold"), //
		Love(new Color(0xac0000), "Love"), //

		Paintbrush(new Color(0xac0000), "Paintbrush");

		private Color color;
		private String description;
		/**
		 * Loaded on first request and then reused for the life of the constant.
		 */
		private ImageIcon previewIcon;

		Theme(Color color, String description) {
			this.color = color;
			this.description = description;
		}

		public Color getColor() {
			return this.color;
		}

		public String getDescription() {
			return this.description;
		}

		public ImageIcon getPreviewIcon() {
			// The resource name comes from the constant name, so Sky looks for "th-Sky.jpg".
			if (this.previewIcon == null)
				this.previewIcon = Res.getInstance().getIcon("th-" + this.name() + ".jpg");
			return this.previewIcon;
		}

		@Override
		public String toString() {
			return this.description;
		}

	};

	private static Preferences instance = null;

	/**
	 * Created on the first call. Every later caller shares this instance and its in-memory JSON.
	 */
	public static Preferences getInstance() {
		if (instance == null)
			instance = new Preferences();
		return instance;
	}

	/**
	 * Chosen once by the constructor and used by both load() and store().
	 */
	private File prefsFile;
	private JSONObject preferences;
	/**
	 * True only when the constructor found no file, or an empty one, and wrote the defaults.
	 */
	private boolean firstSetup;

	private Preferences() {
		// Each later fallback location is tried only while this is still false, meaning the
		// previous folder could not be found or made.
		boolean folderCreated = false;
		// Resolved against the working directory, not the user's home.
		File fPath = new File("path.txt");
		if (fPath.exists()) {
			try {
				byte[] bytes = Files.readAllBytes(fPath.toPath());
				// trim() drops a trailing newline or spaces, so content "/opt/mtc\n" gives
				// "/opt/mtc/mtc.vsf".
				this.prefsFile = new File(new String(bytes).trim() + "/mtc.vsf");
			} catch (Exception e) {
				UIUtils.getInstance().promptMessage(null,
						"Impossible to create preferences file.\nPlease create a file named path.txt in the installation folder that contains a writable path and restart the application.", "Error",
						JOptionPane.ERROR_MESSAGE);
			}
		} else {
			this.prefsFile = new File(System.getProperty("user.home") + "/elleno/mtc.vsf");
			if (!this.prefsFile.getParentFile().exists()) {
				try {
					// File.mkdir makes only the last folder and returns false if a parent folder
					// is missing.
					folderCreated = this.prefsFile.getParentFile().mkdir();
				} catch (Exception e) {
					folderCreated = false;
				}
			} else
				folderCreated = true;
			if (!folderCreated) {
				this.prefsFile = new File(System.getProperty("user.dir") + "/elleno/mtc.vsf");
				if (!this.prefsFile.getParentFile().exists()) {
					try {
						folderCreated = this.prefsFile.getParentFile().mkdir();
					} catch (Exception e) {
						folderCreated = false;
					}
				} else
					folderCreated = true;
			}
			if (!folderCreated) {
				this.prefsFile = new File(System.getenv("APPDATA") + "/elleno/mtc.vsf");
				if (!this.prefsFile.getParentFile().exists()) {
					try {
						folderCreated = this.prefsFile.getParentFile().mkdir();
					} catch (Exception e) {
						folderCreated = false;
					}
				} else
					folderCreated = true;
			}
			if (!folderCreated) {
				// Last resort: an empty file in the working directory. The length check below
				// still treats it as having no preferences.
				this.prefsFile = new File("mtc.vsf");
				if (!this.prefsFile.exists()) {
					try {
						folderCreated = this.prefsFile.createNewFile();
					} catch (Exception e) {
						folderCreated = false;
					}
				} else
					folderCreated = true;
			}
		}

		// An empty file is handled like a missing one, so defaults are written and first setup is
		// flagged.
		if (this.prefsFile.exists() && this.prefsFile.length() > 0) {
			this.load();
			this.firstSetup = false;
		} else {
			// preferences file not found
			this.defaults();
			this.store();
			this.firstSetup = true;
		}
	}

	/**
	 * Parses the whole file as one UTF-8 JSON object. On any failure, such as a missing file or
	 * bad JSON, it falls back to defaults in memory only and writes nothing.
	 */
	public void load() {
		try {
			URI uri = this.prefsFile.toURI();
			InputStream is = uri.toURL().openStream();
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");
			try {
				JSONTokener tokener = new JSONTokener(isr);
				this.preferences = new JSONObject(tokener);
			} finally {
				isr.close();
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.defaults();// error reading preferences file
		}
	}

	public void store() {
		// written aside first, so that the stored settings stay if writing fails
		File tmpFile = new File(this.prefsFile.getPath() + ".tmp");
		// A leftover temp file is removed first. RandomAccessFile in "rw" mode does not truncate,
		// so a shorter new text would otherwise keep old trailing bytes.
		if (tmpFile.exists())
			tmpFile.delete();
		try {
			RandomAccessFile raf = new RandomAccessFile(tmpFile, "rw");
			try {
				raf.write(this.preferences.toString().getBytes("UTF-8"));
			} finally {
				raf.close();
			}
			// REPLACE_EXISTING is needed because the target normally exists already. Failures are
			// only printed, and the caller is not told.
			Files.move(tmpFile.toPath(), this.prefsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//
	// -- DEFAULT SETTINGS
	//

	private void defaults() {
		this.preferences = new JSONObject();

		JSONObject jsoGenerals = new JSONObject();
		// Password protection starts disabled with an empty stored password, which
		// getSecurePassword reports as null.
		jsoGenerals.put("secupae", false);
		jsoGenerals.put("secupa", "");
		this.preferences.put("genera", jsoGenerals);

		JSONObject jsoConnectionInfo = new JSONObject();
		jsoConnectionInfo.put("server", "127.0.0.1");
		// Ordinal 0, the first constant.
		jsoConnectionInfo.put("model", SystemModel.MicroTouchStandard.ordinal());
		jsoConnectionInfo.put("clip", 2370);
		jsoConnectionInfo.put("refresh", 5000);
		jsoConnectionInfo.put("timeout", 3000);
		this.preferences.put("connecti", jsoConnectionInfo);

		JSONObject jsoConsoleInfo = new JSONObject();
		jsoConsoleInfo.put("id", 1);
		// -1 matches the getter's fallback. The three hotkeys use 0, the getters' value for no
		// hotkey.
		jsoConsoleInfo.put("defs", -1);
		jsoConsoleInfo.put("chotk", 0);
		jsoConsoleInfo.put("rhotk", 0);
		jsoConsoleInfo.put("thotk", 0);
		jsoConsoleInfo.put("aot", true);
		// The starting language follows the operating system and falls back to EN.
		jsoConsoleInfo.put("lan", Application.getOSLanguage().toString());
		jsoConsoleInfo.put("name", Strings.getInstance().getString("defaults.name"));
		jsoConsoleInfo.put("theme", Theme.Sky.name());
		// Six hex digits in rrggbb order, here black.
		jsoConsoleInfo.put("cthc", "000000");
		this.preferences.put("consolei", jsoConsoleInfo);

		JSONObject jsoQueueOptions = new JSONObject();
		// Both lists start empty. Their getters read the arrays without a fallback, so these keys
		// must exist.
		jsoQueueOptions.put("mans", new JSONArray());
		jsoQueueOptions.put("acall", false);
		jsoQueueOptions.put("areq", new JSONArray());
		jsoQueueOptions.put("nsou", -1);
		this.preferences.put("queueo", jsoQueueOptions);
	}

	//
	// -- BEHAVIORS
	//

	public boolean isFirstSetup() {
		return this.firstSetup;
	}

	public String getServerIp() {
		// has() covers files that lack the key. A key that is present but holds the wrong type
		// still makes the org.json getter throw.
		if (this.preferences.getJSONObject("connecti").has("server"))
			return this.preferences.getJSONObject("connecti").getString("server");
		else
			return "192.168.0.25";
	}

	public void setServerIp(String ip) {
		this.preferences.getJSONObject("connecti").put("server", ip);
	}

	public int getPort() {
		if (this.preferences.getJSONObject("connecti").has("clip"))
			return this.preferences.getJSONObject("connecti").getInt("clip");
		else
			return 2370;
	}

	public void setPort(int port) {
		this.preferences.getJSONObject("connecti").put("clip", port);
	}

	public long getRefresh() {
		if (this.preferences.getJSONObject("connecti").has("refresh"))
			return this.preferences.getJSONObject("connecti").getLong("refresh");
		else
			return 5000L;
	}

	public void setRefresh(long millis) {
		this.preferences.getJSONObject("connecti").put("refresh", millis);
	}

	public long getTimeout() {
		if (this.preferences.getJSONObject("connecti").has("timeout"))
			return this.preferences.getJSONObject("connecti").getLong("timeout");
		else
			return 3000L;
	}

	public void setTimeout(long millis) {
		this.preferences.getJSONObject("connecti").put("timeout", millis);
	}

	public void setSystemModel(SystemModel model) {
		this.preferences.getJSONObject("connecti").put("model", model.ordinal());
	}

	public SystemModel getSystemModel() {
		if (this.preferences.getJSONObject("connecti").has("model"))
			return SystemModel.values()[this.preferences.getJSONObject("connecti").getInt("model")];
		else
			return SystemModel.MicroTouchEntry;
	}

	public int getId() {
		int id;
		if (this.preferences.getJSONObject("consolei").has("id"))
			id = this.preferences.getJSONObject("consolei").getInt("id");
		else
			id = 1;
		// A stored id of 25 without a license gives 1. An id of 20 or less is returned unchanged.
		if (id > 20 && !SystemUtils.hasSoftwareLicense()) // unlicensed software
			id = 1; // Console ID fixed to 1
		return id;
	}

	public void setId(int id) {
		this.preferences.getJSONObject("consolei").put("id", id);
	}

	public String getName() {
		if (this.preferences.getJSONObject("consolei").has("name"))
			return this.preferences.getJSONObject("consolei").getString("name");
		else
			return Strings.getInstance().getString("Default.name");
	}

	public void setName(String name) {
		this.preferences.getJSONObject("consolei").put("name", name);
	}

	public int getDefaultServiceId() {
		if (this.preferences.getJSONObject("consolei").has("defs"))
			return this.preferences.getJSONObject("consolei").getInt("defs");
		else
			return -1;
	}

	public void setDefaultServiceId(int id) {
		this.preferences.getJSONObject("consolei").put("defs", id);
	}

	public int getTransferHotkey() {
		if (this.preferences.getJSONObject("consolei").has("thotk"))
			return this.preferences.getJSONObject("consolei").getInt("thotk");
		else
			return 0; // NO HOTKEY ASSIGNED
	}

	public void setTransferHotkey(int transferHotkey) {
		this.preferences.getJSONObject("consolei").put("thotk", transferHotkey);
	}

	public int getCallHotkey() {
		if (this.preferences.getJSONObject("consolei").has("chotk"))
			return this.preferences.getJSONObject("consolei").getInt("chotk");
		else
			return 0; // NO HOTKEY ASSIGNED
	}

	public void setCallHotkey(int callHotkey) {
		this.preferences.getJSONObject("consolei").put("chotk", callHotkey);
	}

	public int getRecallHotkey() {
		if (this.preferences.getJSONObject("consolei").has("rhotk"))
			return this.preferences.getJSONObject("consolei").getInt("rhotk");
		else
			return 0; // NO HOTKEY ASSIGNED
	}

	public void setRecallHotkey(int recallHotkey) {
		this.preferences.getJSONObject("consolei").put("rhotk", recallHotkey);
	}

	public boolean isAlwaysOnTop() {
		if (this.preferences.getJSONObject("consolei").has("aot"))
			return this.preferences.getJSONObject("consolei").getBoolean("aot");
		else
			return false;
	}

	public void setAlwaysOnTop(boolean alwaysOnTop) {
		this.preferences.getJSONObject("consolei").put("aot", alwaysOnTop);
	}

	public Language getLanguage() {
		if (this.preferences.getJSONObject("consolei").has("lan"))
			return Language.valueOf(this.preferences.getJSONObject("consolei").getString("lan"));
		else
			return Language.EN;
	}

	public void setLanguage(Language language) {
		this.preferences.getJSONObject("consolei").put("lan", language.name());
	}

	public void setTheme(Theme theme) {
		this.preferences.getJSONObject("consolei").put("theme", theme.name());
	}

	public Theme getTheme() {
		if (this.preferences.getJSONObject("consolei").has("theme"))
			return Theme.valueOf(this.preferences.getJSONObject("consolei").getString("theme"));
		else
			return Theme.Sky;
	}

	public void setCustomThemeColor(Color customColor) {
		// Each channel becomes two lowercase hex digits, so Color(255,128,0) is stored as
		// "ff8000". Alpha is not kept.
		this.preferences.getJSONObject("consolei").put("cthc", String.format("%02x%02x%02x", customColor.getRed(), customColor.getGreen(), customColor.getBlue()));
	}

	public Color getCustomThemeColor() {
		if (this.preferences.getJSONObject("consolei").has("cthc"))
			return new Color(Integer.parseInt(this.preferences.getJSONObject("consolei").getString("cthc"), 16));
		else
			return Color.BLACK;
	}

	public void setLastConsolePositionOnScreen(int x, int y) {
		// Stored as one "x:y" string, for example "120:45".
		this.preferences.getJSONObject("consolei").put("lpos", x + ":" + y);
	}

	public Point getLastConsolePositionOnScreen() {
		if (this.preferences.getJSONObject("consolei").has("lpos")) {
			String spos = this.preferences.getJSONObject("consolei").getString("lpos");
			String[] sposf = spos.split(":");
			// "120:45" splits into Point(120,45). A negative x such as "-5:10" still splits
			// correctly, since only the colon separates the parts.
			return new Point(Integer.parseInt(sposf[0]), Integer.parseInt(sposf[1]));
		} else
			return new Point(0, 0);
	}

	public ArrayList<Integer> getManagedServices() {
		// The result is a new list, so changing it does not change the stored JSON until
		// setManagedServices is called.
		ArrayList<Integer> managedServices = new ArrayList<>();
		JSONArray arr = this.preferences.getJSONObject("queueo").getJSONArray("mans");
		for (int i = 0; i < arr.length(); i++)
			managedServices.add(arr.getInt(i));
		return managedServices;
	}

	public void setManagedServices(ArrayList<Integer> managedServices) {
		JSONArray array = new JSONArray();
		for (int i = 0; i < managedServices.size(); i++)
			array.put(managedServices.get(i));
		// Replaces the whole stored array rather than merging into it.
		this.preferences.getJSONObject("queueo").put("mans", array);
	}

	public boolean isAutoCallMode() {
		// The model is checked first, so an Entry system returns false without reading "acall".
		if (this.getSystemModel() == SystemModel.MicroTouchEntry)// autocall always FALSE for MicroTouchEntry systems
			return false;
		else
			return this.preferences.getJSONObject("queueo").getBoolean("acall");
	}

	public void setAutoCallMode(boolean autoCall) {
		this.preferences.getJSONObject("queueo").put("acall", autoCall);
	}

	public int getNotificationSound() {
		// No has() check: a file without "nsou" makes getInt throw JSONException.
		return this.preferences.getJSONObject("queueo").getInt("nsou");
	}

	public void setNotificationSound(int soundId) {
		this.preferences.getJSONObject("queueo").put("nsou", soundId);
	}

	/**
	 * Entries are "from:to" strings and the first match wins. With ["3:7","5:2"], service 5
	 * returns 2, and a service not listed returns -1.
	 */
	public int getAutomaticRequeue(int serviceId) {
		JSONArray arr = this.preferences.getJSONObject("queueo").getJSONArray("areq");
		String[] fields;
		int requeueServiceId = -1;
		for (int i = 0; i < arr.length() && requeueServiceId == -1; i++) {
			fields = arr.getString(i).split(":");
			// The match is by text, so an entry written as "05:2" does not match service 5.
			if (fields[0].compareTo(String.valueOf(serviceId)) == 0)
				requeueServiceId = Integer.parseInt(fields[1]);
		}
		return requeueServiceId;
	}

	/**
	 * Each entry must use the "from:to" form, or getAutomaticRequeue cannot parse it.
	 */
	public void setAutomaticRequeueList(ArrayList<String> automaticRequeueList) {
		JSONArray arr = new JSONArray();
		for (int i = 0; i < automaticRequeueList.size(); i++)
			arr.put(automaticRequeueList.get(i));
		this.preferences.getJSONObject("queueo").put("areq", arr);
	}

	public void setSecurePasswordEnabled(boolean enabled) {
		this.preferences.getJSONObject("genera").put("secupae", enabled);
	}

	public boolean isSecurePasswordEnabled() {
		return this.preferences.getJSONObject("genera").getBoolean("secupae");
	}

	public void setSecurePassword(String password) {
		// A null password leaves the stored value as it was.
		if (password != null) {
			String pwd;
			try {
				// Base64 of the bytes in the platform default charset, so "abc" is stored as
				// "YWJj".
				pwd = new String(Base64.getEncoder().encode(password.getBytes()));
			} catch (Exception e1) {
				pwd = password;
			}
			this.preferences.getJSONObject("genera").put("secupa", pwd);
		}
	}

	public String getSecurePassword() {
		// getString throws if "secupa" is missing. An empty value or bad Base64 gives null, and a
		// valid value is decoded back to the original text.
		String pwd = this.preferences.getJSONObject("genera").getString("secupa");
		if (pwd != null) {
			if (pwd.length() > 0) {
				try {
					pwd = new String(Base64.getDecoder().decode(pwd));
				} catch (Exception e) {
					pwd = null;
				}
			} else
				pwd = null;
		}
		return pwd;
	}

}
