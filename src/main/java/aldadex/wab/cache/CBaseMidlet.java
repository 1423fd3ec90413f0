package aldadex.wab.cache;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.Cache;
import unnamed.CacheSession;
import unnamed.Client;
import unnamed.DatagramSession;
import unnamed.DocumentSession;
import unnamed.HashedBytes;
import unnamed.LocaleStrings;
import unnamed.MessageHandler;
import unnamed.Output;
import unnamed.PacketEncoder;
import unnamed.Registry;
import unnamed.Reporter;
import unnamed.RequestBuffer;
import unnamed.ResourceManager;
import unnamed.SyncManager;

public class CBaseMidlet extends MIDlet implements Runnable, CommandListener, Reporter {
	private ResourceItem account = new ResourceItem();
	private String[] recordTexts = new String[2];
	private int recordId;
	private int[] recordIds = null;
	private static final String nameRequiredMessage = LocaleStrings.getString("lit_NAME_REQUIRED");
	private static final String serverRequiredMessage = LocaleStrings.getString("lit_SERVER_REQUIRED");
	private static final byte[] emptyBytes = new byte[0];
	private final byte[] defaultBytes;
	protected MainCanvas display;
	protected Cache cache;
	protected Client controller;
	protected PacketEncoder transport;
	protected RequestBuffer surface;
	protected List favoritesList = null;
	protected Form detailsForm = null;
	protected Form spareForm = null;
	protected Form aboutForm;
	protected Form warningForm;
	public static final String ABOUT_TITLE = LocaleStrings.getString("lit_ABOUT_TITLE");
	public static final String ABOUT_TEXT = LocaleStrings.getString("lit_ABOUT_TEXT");
	public static final String VERSION_LABEL = LocaleStrings.getString("lit_VERSION_LABEL");
	protected Form helpTextForm;
	public static final String HELP_TEXT = LocaleStrings.getString("lit_HELP_TEXT");
	public static final String HELP_TITLE = LocaleStrings.getString("lit_HELP_TITLE");
	private static final String CONN_HELP = LocaleStrings.getString("lit_CONN_HELP");
	private static Form helpForm;
	private static Form versionForm;
	protected Form errorForm;
	protected StringItem statusItem;
	protected StringItem errorItem;
	protected TextField nameField;
	protected TextField userField;
	protected TextField passwordField;
	protected TextField uriField;
	protected TextField serverField;
	protected TextField portField;
	protected Command loginCommand = new Command(LocaleStrings.getString("lit_LOGIN_COMMAND"), Command.ITEM, 1);
	public static final Command quitCommand = new Command(LocaleStrings.getString("lit_QUIT_COMMAND"), Command.EXIT, 1);
	protected Command newCommand = new Command(LocaleStrings.getString("lit_NEW_COMMAND"), Command.SCREEN, 2);
	protected Command editCommand = new Command(LocaleStrings.getString("lit_EDIT_COMMAND"), Command.ITEM, 3);
	protected Command deleteCommand = new Command(LocaleStrings.getString("lit_DELETE_COMMAND"), Command.ITEM, 3);
	protected static Command saveCommand = new Command(LocaleStrings.getString("lit_SAVE_COMMAND"), Command.OK, 1);
	public static Command cancelCommand = new Command(LocaleStrings.getString("lit_CANCEL_COMMAND"), Command.CANCEL, 2);
	public static final Command helpCommand = new Command(LocaleStrings.getString("lit_HELP_COMMAND"), Command.SCREEN, 3);
	public static final Command aboutCommand = new Command(LocaleStrings.getString("lit_ABOUT_COMMAND"), Command.SCREEN, 4);
	protected Command clearCacheCommand = new Command(LocaleStrings.getString("lit_CLEAR_CACHE_COMMAND"), Command.SCREEN, 5);
	public static Command okCommand = new Command(LocaleStrings.getString("lit_OK_COMMAND"), Command.OK, 1);
	protected int state;
	protected volatile boolean retryPending;
	char[] pendingChars;
	boolean pendingSecure;
	ChoiceGroup warningChoice;
	private boolean fatalError;
	private byte[] recordBuffer;
	private int recordOffset = 0;
	private int recordCount;
	private int editIndex;
	private RecordStore favoritesStore = null;
	private RecordStore spareStore = null;
	private char[] importChars;
	private int importStart;
	private int importPos;

	public CBaseMidlet() {
		String defaultText = null;
		if(defaultText != null) {
			this.defaultBytes = defaultText.getBytes();
		} else {
			this.defaultBytes = null;
		}

	}

	public void connect(char[] chars, boolean secure) {
		boolean showWarning = true;
		String warningProperty = this.getAppProperty("x-display-connection-warning");
		if(warningProperty != null && warningProperty.equals("false")) {
			showWarning = false;
		}

		if(showWarning && Cache.instance.isReady()) {
			this.pendingChars = chars;
			this.pendingSecure = secure;
			if(warningForm == null) {
				warningForm = new Form(LocaleStrings.getString("lit_CONN_WARNING_TITLE"));
				warningForm.append(new StringItem((String)null, LocaleStrings.getString("lit_CONN_WARNING_BODY")));
				this.warningChoice = new ChoiceGroup((String)null, ChoiceGroup.MULTIPLE);
				this.warningChoice.append(LocaleStrings.getString("lit_CONN_WARNING_CHECKBOX_LABEL"), (Image)null);
				warningForm.append(this.warningChoice);
				warningForm.addCommand(quitCommand);
				warningForm.addCommand(okCommand);
				warningForm.setCommandListener(this);
			}
			this.display.setDisplayable(warningForm);
		} else {
			this.connectNow(chars, secure);
		}

	}

	protected void initUi() {
		this.display = new MainCanvas(this);
		this.display.setFullScreenMode(true);
		this.display.createOffscreenBuffer();
		this.controller = new Client();
		this.display.connection = this.controller;

		try {
			this.display.createRadarImages();
		} catch (Exception e) {
			;
		}

		this.display.emitString((String)null);
	}

	private boolean initServices() {
		MainCanvas.loadingErrorText = LocaleStrings.getString("lit_TIMED_OUT_POST_AUTHENTICATION");
		MainCanvas.loadingTextChars = LocaleStrings.getString("lit_REQUEST_TIMEOUT").toCharArray();
		MainCanvas.errorText = LocaleStrings.getString("lit_EVENT_ERROR");
		MainCanvas.connectErrorText = LocaleStrings.getString("lit_STALL_DURING_LOGIN");
		Client.connectionFailed = LocaleStrings.getString("lit_MESSAGE_READ_PROBLEM");
		Client.timeout = LocaleStrings.getString("lit_UI_INACTIVITY");
		Client.reconnecting = LocaleStrings.getString("lit_NET_LOSS_DURING_HIDE");
		Client.retrying = LocaleStrings.getString("lit_PATCH_UNKNOWN_VERSION");
		Client.unsupportedMessage = LocaleStrings.getString("lit_WRONG_ACCOUNT_DEF");
		Client.notSupportedMessage = LocaleStrings.getString("lit_ACCOUNT_INVALID");
		Client.sessionExpired = LocaleStrings.getString("lit_INCOMPATIBLE_SERVER");
		Client.localeMessage = LocaleStrings.getString("lit_BACKEND_OFFLINE");
		Client.errorMessage = LocaleStrings.getString("lit_PATCH_CORRUPT");
		Client.errorTitle = LocaleStrings.getString("lit_ERROR_TITLE");
		PacketEncoder.errorText = LocaleStrings.getString("lit_NO_SOCKET");
		PacketEncoder.reasonRemoteClosed = LocaleStrings.getString("lit_LOGGED_OFF");
		PacketEncoder.statusConnecting = LocaleStrings.getString("lit_CONNECTING");
		Object noStore = null;
		this.cache = new RecordPageCache("MainCache", noStore);
		this.display.createFont();
		MessageHandler[] handlers = new MessageHandler[18];
		this.surface = RequestBuffer.init(this.transport, 80, 4, 24);
		this.controller.init(this.transport, this.surface, this.defaultBytes);
		this.cache.surface = this.surface;
		Cache.instance.register(this.display);
		handlers[1] = this.display;
		this.controller.setHandlers(handlers, this.display);
		DocumentSession documentSession = new DocumentSession(this.surface, this.display, this.display);
		handlers[documentSession.getKind()] = documentSession;
		ResourceManager resourceManager = new ResourceManager(this.display);
		handlers[resourceManager.getKind()] = resourceManager;
		handlers[this.cache.getKind()] = this.cache;
		Object unusedStore = null;
		CacheSession cacheSession = new CacheSession(this.surface, this.display, this.display, noStore, this);
		handlers[cacheSession.getKind()] = cacheSession;
		SyncManager syncManager = new SyncManager(this.surface, this.display, this.display);
		handlers[syncManager.getKind()] = syncManager;
		Registry registry = new Registry(this.surface, this.display);
		handlers[registry.getKind()] = registry;
		this.controller.addHandler(documentSession);

		try {
			this.display.setHandlers(handlers);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void startApp() {
		if(this.state == 0) {
			this.state = 1;
			if(this.transport == null) {
				this.initUi();
				this.transport = new DatagramSession(64, 64, true);
				(new Thread(this)).start();
			} else if(this.controller.retry()) {
				this.state = 2;
				this.display.enableTimeout();
			} else {
				this.showError((String)null, false);
			}

		}
	}

	public void pauseApp() {
		if(this.state == 2) {
			this.display.disableTimeout();
			this.controller.onTimeout(500);
			this.state = 0;
		}

	}

	public void destroyApp(boolean unconditional) {
	}

	public void run() {
		try {
			if(!this.initServices()) {
				this.showError(LocaleStrings.getString("lit_CREATE_FAIL"), false);
			} else {
				this.state = 2;
				this.showMainList();
				int delay = 0;

				// A delay of -1 from the frame loop ends the application
				while(delay != -1) {
					if(this.retryPending) {
						try {
							Thread.sleep(10000L);
						} catch (Exception e) {
							;
						}

						this.display.showErrorMessage((String)null, false, false);
					}

					if(this.state == 2) {
						delay = this.display.runFrame();
					} else {
						delay = 500;
					}

					if(delay > 20) {
						try {
							Thread.sleep(delay);
						} catch (Exception e) {
							;
						}
					} else {
						Thread.yield();
					}
				}
			}
		} catch (Exception e) {
			this.display.showErrorMessage(LocaleStrings.getString("lit_HEARTBEAT_ERROR"), true, true);
		}

		try {
			Thread.sleep(1000L);
		} catch (Exception e) {
			;
		}

		this.notifyDestroyed();
	}

	protected void showMainList() {
		this.loadFavorites();
		this.openFavorite(0);
	}

	protected void connectNow(char[] chars, boolean secure) {
		this.checkReady();
		byte[] userBytes = this.account.user.getBytes();
		byte[] password = this.account.password;
		char[] serverChars = this.account.server.toCharArray();
		char[] portChars = this.account.port.toCharArray();
		Client.lookupChars = chars;
		this.controller.start(userBytes, password, serverChars, portChars, secure);
	}

	public void storeCredentials(char[] userChars, byte[] password) {
		this.account.user = new String(userChars);
		this.account.password = password;

		try {
			saveExisting(this.favoritesStore, this.recordId, this.recordTexts[0], this.account.server, this.account.port, this.account.iconName, this.account.user, this.account.password, this.recordTexts[1], emptyBytes);
		} catch (RecordStoreException e) {
			;
		}

	}

	public String getSummary() {
		StringBuffer summary = new StringBuffer();
		summary.append(this.recordTexts[1]);
		summary.append(',');
		summary.append(this.account.user);
		return summary.toString();
	}

	public String getUser() {
		return this.account.user;
	}

	private Image loadImage(String imageName) {
		Image image = null;

		try {
			image = Image.createImage(new StringBuffer().append("/").append(imageName).toString());
		} catch (Exception e) {
			;
		}

		return image;
	}

	private void openFavorite(int index) {
		try {
			this.readRecord(index);
			String name = this.recordTexts[0];
			String uri = this.recordTexts[1];
			String error = validateFields(name, this.account.server, this.account.port, uri);
			if(error != null) {
				this.showDetails(index, error);
			} else {
				this.recordId = this.recordIds[index];
				boolean secure = this.account.user.startsWith("_$");
				this.connect(uri.toCharArray(), secure);
			}
		} catch (RecordStoreException e) {
			// No such favorite (none saved yet at the first start): the list is shown instead.
			this.refreshFavorites();
		}

	}

	private void readRecord(int recordIndex) throws RecordStoreException {
		this.favoritesStore.getRecord(this.recordIds[recordIndex], this.recordBuffer, 0);
		this.recordOffset = 0;
		this.recordTexts[0] = this.readString();
		this.account.server = this.readString();
		this.account.port = this.readString();
		int length = this.account.port.length();

		// Keep only the leading digits of the port
		for(int i = 0; i < length; ++i) {
			if(!Character.isDigit(this.account.port.charAt(i))) {
				this.account.port = this.account.port.substring(0, i);
				break;
			}
		}

		this.account.iconName = this.readString();
		this.account.user = this.readString();
		this.account.password = this.readBytes();
		this.recordTexts[1] = this.readString();
	}

	public void connectSelected() {
		if(this.recordCount == 0) {
			this.showDetails(-1, (String)null);
			return;
		}

		this.openFavorite(this.favoritesList.getSelectedIndex());
	}

	public void commandAction(Command command, Displayable displayable) {
		if(displayable == this.warningForm) {
			if(this.warningChoice != null && this.warningChoice.isSelected(0)) {
				Cache.instance.setEnabled(false);
			}

			if(command == quitCommand) {
				this.notifyDestroyed();
			} else {
				this.connectNow(this.pendingChars, this.pendingSecure);
			}
		} else if(displayable == this.favoritesList) {
			if(command == this.loginCommand) {
				this.connectSelected();
			} else if(command == quitCommand) {
				this.notifyDestroyed();
			} else if(command == aboutCommand) {
				this.showAbout();
			} else if(command == helpCommand) {
				this.showHelpText();
			} else if(command == this.editCommand) {
				this.showDetails(this.favoritesList.getSelectedIndex(), (String)null);
			} else if(command == this.newCommand) {
				this.showDetails(-1, (String)null);
			} else if(command == this.deleteCommand) {
				try {
					int selectedIndex = this.favoritesList.getSelectedIndex();
					if(selectedIndex >= 0) {
						this.favoritesStore.deleteRecord(this.recordIds[selectedIndex]);
					}
				} catch (RecordStoreException e) {
					;
				}

				this.refreshFavorites();
			} else if(command == this.clearCacheCommand) {
				Cache.instance.cacheKey = new HashedBytes(new byte[0]);
				Cache.instance.clear();
			}
		} else if(displayable == this.detailsForm) {
			if(command == cancelCommand) {
				this.refreshFavorites();
			} else if(command == saveCommand) {
				String name = this.nameField.getString().trim();
				String server = this.serverField.getString().trim();
				String port = this.portField.getString().trim();
				String iconName = this.account.iconName;
				String user = this.userField.getString().trim();
				byte[] password = this.passwordField.getString().trim().getBytes();
				String uri = this.uriField.getString().trim();
				String error = validateFields(name, server, port, uri);
				if(error != null) {
					this.statusItem.setText(error);
					return;
				}

				try {
					if(this.editIndex >= 0) {
						saveExisting(this.favoritesStore, this.recordIds[this.editIndex], name, server, port, iconName, user, password, uri, emptyBytes);
					} else {
						this.account.user = user;
						this.account.server = server;
						this.account.port = port;
						this.account.password = password;
						saveNew(this.favoritesStore, name, this.account, uri);
					}
				} catch (RecordStoreException e) {
					this.statusItem.setText(LocaleStrings.getString("lit_OPERATION_FAILED"));
					return;
				}

				this.refreshFavorites();
			}
		} else if(displayable == this.errorForm) {
			if(command == okCommand) {
				if(this.fatalError) {
					this.notifyDestroyed();
				} else {
					this.refreshFavorites();
				}
			}
		} else if(displayable == helpForm) {
			if(command == aboutCommand) {
				this.showVersion();
			} else if(command == quitCommand) {
				MainCanvas.instance.hideMessage();
				this.display.setDisplayable(this.display);
			}
		} else if(displayable == versionForm) {
			if(command == helpCommand) {
				this.showHelp();
			} else if(command == quitCommand) {
				MainCanvas.instance.hideMessage();
				this.display.setDisplayable(this.display);
			}
		} else if(displayable == this.aboutForm) {
			if(command == okCommand) {
				this.refreshFavorites();
			}
		} else if(displayable == this.helpTextForm && command == okCommand) {
			this.refreshFavorites();
		}

	}

	protected void showError(String message, boolean fatal) {
		if(this.errorForm == null) {
			this.errorForm = this.display.createEmptyForm();
			this.errorForm.setTitle(LocaleStrings.getString("lit_ERROR_TITLE"));
			this.errorItem = new StringItem((String)null, (String)null);
			this.errorForm.append(this.errorItem);
			this.errorForm.addCommand(okCommand);
			this.errorForm.setCommandListener(this);
		}

		this.fatalError = fatal;
		this.errorItem.setText(message);
		this.display.setDisplayable(this.errorForm);
	}

	protected void showAbout() {
		if(this.aboutForm == null) {
			this.aboutForm = this.display.createEmptyForm();
			this.aboutForm.setTitle(ABOUT_TITLE);
			this.aboutForm.append(ABOUT_TEXT);
			this.aboutForm.append(new StringItem(VERSION_LABEL, "1.0.1 (GB Motorola_Onyx)"));
			this.aboutForm.addCommand(okCommand);
			this.aboutForm.setCommandListener(this);
		}

		this.display.setDisplayable(this.aboutForm);
	}

	protected void showHelpText() {
		if(this.helpTextForm == null) {
			this.helpTextForm = this.display.createEmptyForm();
			this.helpTextForm.setTitle(HELP_TITLE);
			this.helpTextForm.append(HELP_TEXT);
			this.helpTextForm.addCommand(okCommand);
			this.helpTextForm.setCommandListener(this);
		}

		this.display.setDisplayable(this.helpTextForm);
	}

	protected void showHelp() {
		if(helpForm == null) {
			helpForm = new Form(HELP_TITLE);
			helpForm.append(CONN_HELP);
			helpForm.addCommand(aboutCommand);
			helpForm.addCommand(quitCommand);
			helpForm.setCommandListener(this);
		}

		this.display.setDisplayable(helpForm);
	}

	protected void showVersion() {
		if(versionForm == null) {
			versionForm = new Form(ABOUT_TITLE);
			versionForm.append(ABOUT_TEXT);
			versionForm.append(new StringItem(VERSION_LABEL, "1.0.1 (GB Motorola_Onyx)"));
			versionForm.addCommand(helpCommand);
			versionForm.addCommand(quitCommand);
			versionForm.setCommandListener(this);
		}

		this.display.setDisplayable(versionForm);
	}

	protected void showDetails(int index, String message) {
		if(this.detailsForm == null) {
			this.detailsForm = this.display.createEmptyForm();
			this.detailsForm.setTitle(LocaleStrings.getString("lit_DETAILS_TITLE"));
			this.nameField = new TextField(LocaleStrings.getString("lit_NAME_LABEL"), (String)null, 64, TextField.ANY);
			this.uriField = new TextField(LocaleStrings.getString("lit_URI_LABEL"), (String)null, 256, TextField.ANY);
			this.statusItem = new StringItem((String)null, (String)null);
			this.serverField = new TextField(LocaleStrings.getString("lit_SERVER_LABEL"), (String)null, 32, TextField.ANY);
			this.portField = new TextField(LocaleStrings.getString("lit_PORT_LABEL"), (String)null, 6, TextField.NUMERIC);
			this.userField = new TextField(LocaleStrings.getString("lit_USER_LABEL"), (String)null, 64, TextField.ANY);
			this.passwordField = new TextField(LocaleStrings.getString("lit_PASSWORD_LABEL"), (String)null, 32, TextField.PASSWORD);
			this.detailsForm.append(this.nameField);
			this.detailsForm.append(this.uriField);
			this.detailsForm.append(this.statusItem);
			this.detailsForm.append(this.serverField);
			this.detailsForm.append(this.portField);
			this.detailsForm.append(this.userField);
			this.detailsForm.append(this.passwordField);
			this.detailsForm.addCommand(saveCommand);
			this.detailsForm.addCommand(cancelCommand);
			this.detailsForm.setCommandListener(this);
		}

		if(index >= 0) {
			try {
				this.readRecord(index);
				this.nameField.setString(this.recordTexts[0]);
				this.serverField.setString(this.account.server);
				this.portField.setString(this.account.port);
				this.userField.setString(this.account.user);
				this.passwordField.setString(new String(this.account.password));
				this.uriField.setString(this.recordTexts[1]);
			} catch (RecordStoreException e) {
				;
			}
		} else {
			this.nameField.setString("");
			this.serverField.setString("");
			this.portField.setString("");
			this.userField.setString("");
			this.passwordField.setString("");
			this.uriField.setString("wave:/WaveApplication/www.appvendor.example/");
		}

		this.statusItem.setText(message);
		this.editIndex = index;
		this.display.setDisplayable(this.detailsForm);
	}

	private String validateFields(String name, String server, String port, String uri) {
		if(name.length() == 0) {
			return nameRequiredMessage;
		} else {
			return server.length() != 0 && port.length() != 0?null:serverRequiredMessage;
		}
	}

	private void saveNew(RecordStore store, String name, ResourceItem item, String uri) throws RecordStoreException {
		this.recordOffset = 0;
		this.writeString(name);
		this.writeString(item.server);
		this.writeString(item.port);
		if(item.iconName == null) {
			this.writeString("icon.png");
		} else {
			this.writeString(item.iconName);
		}

		this.writeString(item.user);
		this.writeBytes(item.password);
		this.writeString(uri);
		this.writeBytes(emptyBytes);
		store.addRecord(this.recordBuffer, 0, this.recordOffset);
	}

	private void saveExisting(RecordStore store, int id, String name, String server, String port, String iconName, String user, byte[] password, String uri, byte[] extra) throws RecordStoreException {
		this.recordOffset = 0;
		this.writeString(name);
		this.writeString(server);
		this.writeString(port);
		this.writeString(iconName);
		this.writeString(user);
		this.writeBytes(password);
		this.writeString(uri);
		if(extra != null) {
			this.writeBytes(extra);
		}

		store.setRecord(id, this.recordBuffer, 0, this.recordOffset);
	}

	// Fields in the record buffer are stored with a two-byte length prefix
	protected String readString() {
		int length = PacketEncoder.getShort(this.recordBuffer, this.recordOffset);
		this.recordOffset += 2;
		String text = new String(this.recordBuffer, this.recordOffset, length);
		this.recordOffset += length;
		return text;
	}

	protected byte[] readBytes() {
		int length = PacketEncoder.getShort(this.recordBuffer, this.recordOffset);
		this.recordOffset += 2;
		byte[] data = new byte[length];
		System.arraycopy(this.recordBuffer, this.recordOffset, data, 0, length);
		this.recordOffset += length;
		return data;
	}

	protected void writeString(String text) {
		this.writeBytes(text.getBytes());
	}

	protected void writeBytes(byte[] data) {
		PacketEncoder.putShort(this.recordBuffer, this.recordOffset, data.length);
		this.recordOffset += 2;
		System.arraycopy(data, 0, this.recordBuffer, this.recordOffset, data.length);
		this.recordOffset += data.length;
	}

	private void loadFavorites() {
		if(this.favoritesList == null) {
			this.favoritesList = new List(LocaleStrings.getString("lit_FAVORITES_TITLE"), List.IMPLICIT);
			this.favoritesList.addCommand(this.loginCommand);
			this.favoritesList.addCommand(this.editCommand);
			this.favoritesList.addCommand(this.newCommand);
			this.favoritesList.addCommand(this.deleteCommand);
			this.favoritesList.addCommand(quitCommand);
			this.favoritesList.addCommand(aboutCommand);
			this.favoritesList.addCommand(helpCommand);
			this.favoritesList.addCommand(this.clearCacheCommand);
			this.favoritesList.setSelectCommand(this.loginCommand);
			this.favoritesList.setCommandListener(this);
		}

		if(this.favoritesStore == null) {
			this.recordBuffer = new byte[500];

			try {
				try {
					this.favoritesStore = RecordStore.openRecordStore("Favourites", false);
				} catch (RecordStoreNotFoundException e) {
					// First run: create the store and seed it from the Favorites property
					this.favoritesStore = RecordStore.openRecordStore("Favourites", true);
					String favoritesProperty = this.getAppProperty("Favorites");
					if(favoritesProperty != null) {
						this.importChars = favoritesProperty.toCharArray();

						String name;
						while((name = this.nextImportField()) != null) {
							this.account.server = this.nextImportField();
							this.account.port = this.nextImportField();
							this.account.iconName = this.nextImportField();
							this.account.user = this.nextImportField();
							this.account.password = this.nextImportField().getBytes();
							this.saveNew(this.favoritesStore, name, this.account, this.nextImportField());
						}
					}
				}
			} catch (RecordStoreException e) {
				;
			}
		}

		RecordEnumeration enumeration = null;

		try {
			int numRecords = this.favoritesStore.getNumRecords();
			if(this.recordIds == null || this.recordIds.length < numRecords) {
				this.recordIds = new int[numRecords + 2];
			}

			this.recordCount = 0;
			this.favoritesList.deleteAll();
			enumeration = this.favoritesStore.enumerateRecords(null, null, false);

			while(enumeration.hasNextElement()) {
				int nextId = enumeration.nextRecordId();
				this.favoritesStore.getRecord(nextId, this.recordBuffer, 0);
				this.recordOffset = 0;
				String name = this.readString();
				this.readString();
				this.readString();
				this.account.iconName = this.readString();
				if(this.account.iconName.equals("")) {
					this.favoritesList.append(name, this.loadImage("icon.png"));
				} else {
					this.favoritesList.append(name, this.loadImage(this.account.iconName));
				}

				this.account.iconName = "";
				this.recordIds[this.recordCount++] = nextId;
			}
		} catch (RecordStoreException e) {
			;
		} finally {
			if(enumeration != null) {
				enumeration.destroy();
			}

		}

	}

	public void refreshFavorites() {
		this.loadFavorites();
		this.display.resetTo(this.favoritesList);
	}

	// Returns the next comma-separated field of the imported favorites, or null at the end
	private String nextImportField() {
		while(this.importPos < this.importChars.length && this.importChars[this.importPos++] != 44) {
			;
		}

		if(this.importPos == this.importChars.length) {
			++this.importPos;
		}

		if(this.importStart == this.importPos) {
			return null;
		} else {
			String field = new String(this.importChars, this.importStart, this.importPos - this.importStart - 1);
			this.importStart = this.importPos;
			return field;
		}
	}

	public void abortConnect() {
		MainCanvas.instance.showErrorMessage((String)null, true, true);
	}

	private boolean checkReady() {
		return true;
	}

	public boolean openUrl(String url, boolean unused) throws ConnectionNotFoundException {
		boolean handled = false;
		return this.platformRequest(url);
	}

	public void report(Output output, String url, String fileName, Object context) {
		(new ReportTask(output, url, fileName, context)).start();
	}
}
