/*
 * Serves as the application's single full-screen canvas and the hub through which the rest of the
 * program reaches the display, the keys, the loading state and the pooled widgets. Table nodes
 * become pooled widgets through createScreen, showScreen wraps each page in rootScreen, and each
 * repaint that runFrame requests draws either the message overlay, the loading animation or the
 * active screen. Key codes are mapped to action numbers and offered first to the popup, then to
 * the active screen, then to the overlay. Numbered action slots pair a Node cursor with a target
 * Widget, and resolveValue's action codes read and write them. Actions that arrive while cache
 * keys are pending are deferred until removePendingKey sees the last key arrive, and resetScreen
 * empties the pools, slots and queue that a page filled.
 */
package aldadex.wab.cache;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.game.Sprite;

import unnamed.CacheSession;
import unnamed.Client;
import unnamed.Codec;
import unnamed.Comparer;
import unnamed.Table;
import unnamed.DocumentSession;
import unnamed.Cache;
import unnamed.Node;
import unnamed.Dimensions;
import unnamed.Entry;
import unnamed.EventSink;
import unnamed.HashedBytes;
import unnamed.LocaleStrings;
import unnamed.MessageHandler;
import unnamed.PacketBuffer;
import unnamed.PacketEncoder;
import unnamed.Platform;
import unnamed.TileFactory;
import unnamed.Registry;
import unnamed.RequestBuffer;
import unnamed.ResourceManager;
import unnamed.CacheNode;
import aldadex.wab.me.FontRenderer;
import aldadex.wab.me.ListTile;
import aldadex.wab.me.VideoTile;
import unnamed.ScriptHandler;
import unnamed.SmsListener;
import unnamed.SyncManager;
import unnamed.Widget;
import unnamed.WrapperWidget;
import unnamed.Item;

/**
 * One instance implements all of these callback interfaces, and the constructor publishes it in
 * the static instance field so other components can call back into it.
 */
public class MainCanvas extends Canvas implements MessageHandler, SmsListener, Codec, ScriptHandler, EventSink, CommandListener, Comparer, Platform, TileFactory {
	public FontRenderer titleFont;
	/**
	 * Sent to the server by visitVariable under Client.KEY_CLIENT_VERSION with every request it
	 * fills.
	 */
	public static String clientVersion = "MusicRadio-Handset_Model-1.0.1";
	/**
	 * Painted over the whole canvas by paintScreen when there is no active screen, when the active
	 * screen is dirty, or when the menu is open while repainting is enabled.
	 */
	public static int backgroundColor = 0x000000;
	public static String loadingText = "Loading...";
	/**
	 * These final strings are looked up once, when the class is initialised, so later changes made
	 * through LocaleStrings do not reach them.
	 */
	public static final String dataUsedText = LocaleStrings.getString("lit_DATA_USED");
	public static final String additionalStreamingChargeText = LocaleStrings.getString("lit_ADDITIONAL_STREAMING_CHARGE");
	public static final String softwareUpdateText = LocaleStrings.getString("lit_SOFTWARE_UPDATE");
	public static final String newerVersionText = LocaleStrings.getString("lit_NEWER_VERSION");
	public static final String automaticUpdateText = LocaleStrings.getString("lit_AUTOMATIC_UPDATE");
	public static final String downloadingMediaText = LocaleStrings.getString("lit_DOWNLOADING_MEDIA");
	public static final String kvmPaintExceptionText = LocaleStrings.getString("lit_KVM_PAINT_EXCEPTION");
	public static final String telPrefix = LocaleStrings.getString("lit_TEL_PREFIX");
	public static final String progressBarText = LocaleStrings.getString("lit_PROGRESS_BAR_TEXT");
	public static final String progressBarProgressText = LocaleStrings.getString("lit_PROGRESS_BAR_PROGRESS_TEXT");
	public static final String progressBarLoadingText = LocaleStrings.getString("lit_PROGRESS_BAR_LOADING_TEXT");
	/**
	 * Passed to showErrorMessage by showLoadingFailure when a load times out after the connection
	 * has initialised.
	 */
	public static String loadingErrorText;
	/**
	 * Shown through emitChars by showLoadingFailure on a document-level URL timeout.
	 */
	public static char[] loadingTextChars;
	/**
	 * Shown by handleKeyEvent when any exception escapes the dispatch of a key.
	 */
	public static String errorText;
	/**
	 * Shown by runFrame when a poll returns -2 after the connection state had reached 2 and no
	 * exit is pending.
	 */
	public static String connectErrorText;
	public static final String playerInitializingText = LocaleStrings.getString("lit_PLAYER_INITIALIZING");
	/**
	 * Unlike the final strings above, the player texts can be replaced at run time; runFrame shows
	 * playerWeakSignalText in the text input slot.
	 */
	public static String playerStartingText = LocaleStrings.getString("lit_PLAYER_STARTING");
	public static String playerBufferingText = LocaleStrings.getString("lit_PLAYER_BUFFERING");
	public static String playerPlayingText = LocaleStrings.getString("lit_PLAYER_PLAYING");
	public static String playerWeakSignalText = LocaleStrings.getString("lit_PLAYER_WEAK_SIGNAL");
	public static String smsPermissionErrorText = LocaleStrings.getString("lit_SMS_PERMISSION_ERROR");
	/**
	 * Used only by drawLoadingFrame for the loading message under the animation.
	 */
	static final Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * Set from the microedition.platform system property in the constructor, which may give null
	 * where the property is not defined.
	 */
	public static String platform;
	/**
	 * Counts down once per frame cycle in runFrame and fires the connection timeout when it
	 * reaches exactly zero; it is volatile because key handling on the event thread resets it.
	 */
	public volatile int idleCounter;
	/**
	 * A null connection makes handleKeyEvent ignore keys, makes runFrame return -1 and makes
	 * showNotify end the MIDlet; hideMessage sets it to null for messages shown with dismissOnOk.
	 */
	public Client connection;
	/**
	 * Set by runFrame when the polled connection state changes and cleared at the end of every
	 * paint that reaches the active screen.
	 */
	public boolean screenDirty;
	public static MainCanvas instance;
	/**
	 * These four flags are written only through setFlagPair and setHeldFlagPair.
	 */
	public boolean keyStateA = false;
	public boolean keyStateB = false;
	public boolean keyStateC = false;
	public boolean keyStateD = false;
	/**
	 * Set once by endBlock; afterwards the message overlay hides the help label and ignores the
	 * help key, and runFrame no longer reports connection errors.
	 */
	public boolean exitPending;
	/**
	 * blinkMode and blinkPeriod are read by the hold counting in runFrame.
	 */
	public int blinkMode = 0;
	public int blinkPeriod = 1;
	protected CBaseMidlet midlet;
	/**
	 * Indexed by slot number; setAction grows it, and actionTargets with it, to twice the
	 * requested index whenever that index lies beyond the end.
	 */
	private Node[] actionSlots;
	/**
	 * Kept the same length as actionSlots, so the widget for slot i is always at actionTargets[i].
	 */
	private Widget[] actionTargets = new Widget[12];
	/**
	 * True from emitString until resetTo clears it, or until showLoadingFailure handles a document
	 * URL timeout.
	 */
	protected boolean loadingActive;
	/**
	 * While set, runFrame calls flush at the start of the next frame; emitString and resetTo clear
	 * it.
	 */
	protected boolean pendingLoad;
	CacheNode sessionListener;
	private Display display;
	public static Image scrollArrows;
	public static int scrollArrowsHeight;
	/**
	 * In milliseconds: emitString sets it to 90000 and close adds another 90000 on top.
	 */
	private long loadingTimeout;
	/**
	 * runFrame only tracks connection state and repaints while this canvas is the current
	 * displayable.
	 */
	protected Displayable currentDisplayable;
	public static Image waitSymbols;
	public static int waitSymbolsHeight;
	/**
	 * Set by setPendingScreen; the next paint that draws the active screen merges the pending
	 * screen's styles and clears the flag.
	 */
	private boolean pendingScreenChanged;
	private Widget pendingScreen;
	/**
	 * Reused by setProgress so each progress update avoids a new buffer.
	 */
	StringBuffer statusBuffer;
	public static Image latencyImage;
	public static int latencyHeight;
	/**
	 * Each page is wrapped in this widget by showScreen; updateMessageTimer casts the wrapped page
	 * to WidgetGroup.
	 */
	protected WrapperWidget rootScreen = new WrapperWidget();
	/**
	 * Counted in frame cycles, not frames, since idleCounter only drops on the first frame of each
	 * cycle.
	 */
	protected int defaultTimeout = 3600;
	/**
	 * Handed to connection.onTimeout when idleCounter reaches zero.
	 */
	private int connectTimeout = 120 * 4;
	protected Widget activeScreen = null;
	/**
	 * Receives keys the active screen does not handle; paintScreen nulls it on each paint that
	 * reaches the active screen.
	 */
	private Widget overlayScreen = null;
	/**
	 * Receives every mapped key before the active screen; a handled key stops there.
	 */
	private Widget popupScreen = null;
	/**
	 * Only the first pendingKeyCount entries are live; these are cache keys whose data has been
	 * requested but has not arrived.
	 */
	protected byte[][] pendingKeys = null;
	protected int pendingKeyCount;
	/**
	 * deferredActions and deferredTargets are parallel queues holding actions 410 and 504 that
	 * arrived while keys were pending.
	 */
	protected Node[] deferredActions = null;
	protected Widget[] deferredTargets = null;
	protected int deferredCount = 0;
	private boolean screenChanged = false;
	private long loadingStartTime;
	// Guards loadingActive and loadingStartTime between their writers (frame, task and player
	// threads, and the event thread) and paintScreen's check of the loading window.
	private final Object loadingLock = new Object();
	/**
	 * Filled lazily by takeValues from the bundled resource; it stays null if loading fails.
	 */
	private Object[] blowfishKeys = null;
	private boolean keysNeedLoad;
	/**
	 * The last connection state copied by runFrame; at 1 or below the loading frame is drawn
	 * instead of the page, and above 1 keys are accepted while not loading.
	 */
	protected int connectionState;
	/**
	 * Set by showScreen so the next paint seeks every colour interpolator to its end before
	 * drawing the new page.
	 */
	private boolean layoutDirty;
	/**
	 * When set, endBlock also flushes the loading state.
	 */
	public static boolean suspended;
	/**
	 * Sum of the values passed to pushInt; showErrorMessage divides it by 1000 once and shows the
	 * quotient followed by "kb".
	 */
	protected int dataUsedKb;
	/**
	 * Keeps the data usage summary in showErrorMessage to at most one showing.
	 */
	private boolean dataUsageShown;
	/**
	 * Read from the server by leaveNode and opened when the user picks the yes command on the
	 * update form.
	 */
	private String pendingUri;
	/**
	 * Static and rebuilt by each call to leaveNode; commandAction only reacts to commands from
	 * this form.
	 */
	private static Form confirmForm;
	private static final Command yesCommand = new Command(LocaleStrings.getString("lit_YES_COMMAND"), Command.OK, 1);

	private static final Command noCommand = new Command(LocaleStrings.getString("lit_NO_COMMAND"), Command.CANCEL, 1);
	/**
	 * nameChars and nameWidgets hold up to 50 name/widget pairs collected from the current page by
	 * showScreen; nameCount says how many are live.
	 */
	char[][] nameChars = new char[50][];
	Widget[] nameWidgets = new Widget[50];
	int nameCount;
	String loadingMessage;
	private int frameIndex;
	private int frameWidth;
	private int frameHeight;
	protected Image loadingImage;
	private int frameX;
	private int frameY;
	private int frameTotal;
	Image loadingBackground;
	/**
	 * When true, the next loading frame first draws the panel background and then clears the flag,
	 * so the background is drawn once per emitString.
	 */
	boolean loadingPainted;
	private boolean messageActive;
	/**
	 * Counts paints of the message overlay down from 20; a non-persistent message closes when it
	 * reaches zero, and the OK label and OK key work only once it is negative.
	 */
	private int messageTimer;
	private boolean persistent;
	private boolean dismissOnOk;
	private TextEditor messageView;
	private static final char[] okText = LocaleStrings.getString("lit_OK").toCharArray();
	private static final char[] helpText = LocaleStrings.getString("lit_HELP").toCharArray();
	protected Image offscreenImage;
	protected Graphics offscreenGraphics;
	/**
	 * Seven saved clip rectangles of x, y, width and height for pushClip and popClip.
	 */
	private int[][] clipStack = new int[7][4];
	private int clipDepth = 0;
	/**
	 * TextEditor objects are kept after clearItemPool and handed out again by obtainItem; the
	 * array grows by ITEM_GROW when every slot is in use.
	 */
	protected TextEditor[] itemPool = new TextEditor[120];
	private final int ITEM_GROW = 60;
	protected int itemPoolCount;
	/**
	 * One array per widget kind 0 to 9, grown by screenPoolEntry with the steps in
	 * screenPoolSizes.
	 */
	protected Widget[][] screenPool = new Widget[10][];
	// initial size and growth step for each of the ten pooled widget kinds
	protected final static int[] screenPoolSizes = { 20, 20, 2, 2, 1,
			1, 1, 1, 1, 1,
			2, 2, 1, 1,
			3, 3, 10, 20,
			1, 1 };
	/**
	 * Number of widgets of each kind handed out since that kind was last cleared; entries beyond
	 * it are idle objects kept for reuse.
	 */
	protected int[] screenPoolCount = new int[10];
	/**
	 * Shared scratch nodes for readCursor: index 0 takes the type, 1 integers, 2 chars or pixels,
	 * 3 tables and 4 the slot link.
	 */
	private static final Node[] emptyCursors = Node.createArray(5);
	/**
	 * Indexed by the action numbers handleKeyEvent produces, which run from 0 to 20.
	 */
	public boolean keyHeld[] = new boolean[22];
	/**
	 * Runs from 0 to framesPerCycle - 1; the connection is polled only when it is 0.
	 */
	private int frameCounter;
	/**
	 * Returned by getWidthCode; getDepth compares against them.
	 */
	private final int WIDTH_SMALL = 1000;
	private final int WIDTH_MEDIUM = 1001;
	private final int WIDTH_LARGE = 1002;
	private final int WIDTH_XLARGE = 1003;
	private final int HEIGHT_SMALL = 2000;
	private final int HEIGHT_MEDIUM = 2001;
	private final int HEIGHT_LARGE = 2002;
	private final int HEIGHT_XLARGE = 2003;

	/**
	 * MODE_ and CODE_ values are the results getDepth can return besides 0.
	 */
	private final int MODE_1 = 1;
	private final int MODE_2 = 2;
	private final int MODE_3 = 3;
	private final int MODE_4 = 4;
	private final int CODE_101 = 101;
	private final int CODE_102 = 102;
	private final int CODE_103 = 103;
	private final int CODE_202 = 202;
	private final int CODE_203 = 203;
	private final int CODE_208 = 208;
	private final int CODE_209 = 209;
	private final int CODE_210 = 210;
	private final int CODE_303 = 303;

	/**
	 * Returned by getOrientationCode.
	 */
	private final int ORIENT_PORTRAIT = 3000;
	private final int ORIENT_SQUARE = 3001;
	private final int ORIENT_LANDSCAPE = 3002;
	private final int FLAG_MASK = 0x4000;
	/**
	 * mergeStyles clears all 35 entries and then lets each widget on the path to the root merge
	 * its styles in.
	 */
	private Item[] commandSlots = new Item[35];
	public static int scrollStepSize = 1;
	public static int scrollDelayFrames = 4;
	/**
	 * -1 while no key is held; a press sets it to 0 and runFrame adds one per cycle.
	 */
	private volatile int holdFrames = -1;
	private volatile int lastHeldKey = 0;
	private volatile int lastHeldCode = 0;
	private boolean menuOpen = false;
	/**
	 * Static, so while it is set every key event on any instance is dropped before anything else
	 * happens.
	 */
	private static boolean inputLocked;
	/**
	 * Created on first use by getRadioListener; store offers media data to it before the video
	 * tiles.
	 */
	protected SoundPlayer radioListenerSlot = null;
	/**
	 * textInputSlot and textInputTarget are set by setTextTarget and updated by setTextInput with
	 * connection state text.
	 */
	protected TextEditor textInputSlot = null;
	protected Widget textInputTarget = null;
	/**
	 * Volatile because handleKeyEvent sets it on the event thread while runFrame reads it on the
	 * frame thread.
	 */
	private volatile boolean repaintEnabled = true;

	public MainCanvas(CBaseMidlet midlet) {
		super();
		actionSlots = new Node[12];
		screenChanged = false;

		platform = System.getProperty("microedition.platform");
		keysNeedLoad = true;
		this.midlet = midlet;
		// Display.getDisplay needs the MIDlet, so midlet has to be assigned first.
		this.display = Display.getDisplay(this.midlet);
		instance = this;
		SoundPlayer.isSupported("rtp://");
		// Creates the ten pool arrays that screenPoolEntry indexes; before this they are null.
		initScreenPool();
	}

	/**
	 * Handles only the update form from leaveNode: yes with a URI tries to open it, any other
	 * command dismisses the form and shows the data usage summary.
	 */
	public void commandAction(Command c, Displayable d) {
		if (d == confirmForm) {
			if (c == yesCommand && pendingUri != null) {
				try {
					// openUrl is called with true; if it returns false the form stays on screen.
					if (this.midlet.openUrl(pendingUri, true)) {
						this.showErrorMessage((String) null, false, true);
						this.setDisplayable(this);
					}
				} catch (Exception e) {
					// If opening fails, the URI is added to the form as a hyperlink under the
					// automatic-update text, and the form is shown again.
					confirmForm.append(new StringItem(
							automaticUpdateText + "\n\n",
							pendingUri, StringItem.HYPERLINK));
					this.setDisplayable(confirmForm);

				}
			} else {
				// Reached by the no command, or by yes when no URI was read; the connection is
				// stopped with forceFlush set.
				showErrorMessage((String) null, true, true);
				setDisplayable(this);
			}
		}

	}

	/**
	 * The style merge is deferred to paintScreen, which calls mergeStyles after the next paint of
	 * the active screen.
	 */
	public void setPendingScreen(Widget screen) {
		pendingScreen = screen;
		pendingScreenChanged = true;
	}

	/**
	 * Throws IOException when an image resource cannot be loaded; the animation uses three 38x38
	 * frames centred on the canvas.
	 */
	public void createRadarImages() throws IOException {

		setLoadingAnimation(38, 38, Image.createImage("/radar.png"),
				Image.createImage("/progress_panel.png"), 3, -1, -1);
		waitSymbols = Image.createImage("/wait_symbols.png");
		waitSymbolsHeight = waitSymbols.getHeight();
	}

	/**
	 * Loads the scroll arrow and latency images and keeps their heights in statics for the drawing
	 * code.
	 */
	public void setHandlers(MessageHandler handlers[]) throws IOException {
		scrollArrows = Image.createImage("/scroll_arrows.png");
		scrollArrowsHeight = scrollArrows.getHeight();

		latencyImage = Image.createImage("/latency_indicator.png");
		latencyHeight = latencyImage.getHeight();
	}

	/**
	 * Empty hook for subclasses; resolveValue passes action 405's char arrays here.
	 */
	protected void setNames(char[][] data) {
	}

	public Form createEmptyForm() {
		return new Form(null);
	}

	/**
	 * Exact resolutions are checked first, then the orientation together with the width and height
	 * buckets; combinations not listed give 0. A 176x208 portrait screen has width and height both
	 * MEDIUM and gives MODE_2, and a 320x240 landscape screen gives CODE_203.
	 */
	public int getDepth() {
		int w = 0;
		int h = 0;
		int orient = 0;
		int depth = 0;
		orient = getOrientationCode();
		w = getWidthCode();
		h = getHeightCode();
		// Because this test comes first, a 240x260 screen gives 208 even though it is also
		// portrait with width and height both LARGE, which would give MODE_3.
		if (super.getWidth() == 240 && super.getHeight() == 260) {
			depth = CODE_208;
		} else if (this.getWidth() == 240 && this.getHeight() == 260) {
			depth = CODE_103;
		} else if (this.getWidth() == 480 && this.getHeight() == 320) {
			depth = CODE_209;
		} else if (this.getWidth() == 360 && this.getHeight() == 480) {
			depth = CODE_210;
		} else if (orient == ORIENT_PORTRAIT && w == WIDTH_SMALL
				&& h == HEIGHT_SMALL) {
			depth = MODE_1;
		} else if (orient == ORIENT_PORTRAIT && w == WIDTH_MEDIUM
				&& h == HEIGHT_MEDIUM) {
			depth = MODE_2;
		} else if (orient == ORIENT_PORTRAIT && w == WIDTH_LARGE
				&& h == HEIGHT_LARGE) {
			depth = MODE_3;
		} else if (orient == ORIENT_PORTRAIT && w == WIDTH_XLARGE
				&& h == HEIGHT_XLARGE) {
			depth = MODE_4;
		} else if (orient == ORIENT_SQUARE && w == WIDTH_SMALL
				&& h == HEIGHT_SMALL) {
			depth = CODE_101;
		} else if (orient == ORIENT_SQUARE && w == WIDTH_MEDIUM
				&& h == HEIGHT_MEDIUM) {
			depth = CODE_102;
		} else if (orient == ORIENT_SQUARE && w == WIDTH_LARGE
				&& h == HEIGHT_LARGE) {
			depth = CODE_103;
		} else if (orient == ORIENT_LANDSCAPE && w == WIDTH_MEDIUM
				&& h == HEIGHT_SMALL) {
			depth = CODE_202;
		} else if (orient == ORIENT_LANDSCAPE && w == WIDTH_XLARGE
				&& h == HEIGHT_LARGE) {
			depth = CODE_203;
		}
		return depth;
	}

	/**
	 * Any two sizes compare in exactly one of the three ways, so one of the three ORIENT_ codes is
	 * always returned.
	 */
	public int getOrientationCode() {
		int w = super.getWidth();
		int h = this.getHeight();
		int orientationCode = 0;
		if (h == w) {
			orientationCode = ORIENT_SQUARE;
		} else if (h > w) {
			orientationCode = ORIENT_PORTRAIT;
		} else if (h < w) {
			orientationCode = ORIENT_LANDSCAPE;
		}
		return orientationCode;
	}

	/**
	 * Buckets: under 176 is SMALL, 176 to 239 MEDIUM, exactly 240 LARGE and above 240 XLARGE; a
	 * width of 239 is MEDIUM.
	 */
	public int getWidthCode() {
		int widthCode = 0;
		int gw = super.getWidth();
		if (gw < 176) {
			widthCode = WIDTH_SMALL;
		} else if (gw >= 176 && gw < 240) {
			widthCode = WIDTH_MEDIUM;
		} else if (gw == 240) {
			widthCode = WIDTH_LARGE;
		} else if (gw > 240) {
			widthCode = WIDTH_XLARGE;
		}
		return widthCode;
	}

	/**
	 * Buckets: up to 160 is SMALL, 161 to 220 MEDIUM, 221 to 320 LARGE and above 320 XLARGE; a
	 * height of 220 is MEDIUM.
	 */
	public int getHeightCode() {
		int gh = super.getHeight();
		int heightCode = 0;
		if (gh <= 160) {
			heightCode = HEIGHT_SMALL;
		} else if (gh > 160 && gh <= 220) {
			heightCode = HEIGHT_MEDIUM;
		} else if (gh > 220 && gh <= 320) {
			heightCode = HEIGHT_LARGE;
		} else if (gh > 320) {
			heightCode = HEIGHT_XLARGE;
		}
		return heightCode;
	}

	/**
	 * Registers a node and its widget under a slot number. A negative index throws; an index past
	 * the end doubles it, so index 12 on the initial 12 slots grows both arrays to 24.
	 */
	public void setAction(int index, Node value, Widget target) {
		if (index >= this.actionSlots.length) {
			Node[] nActionSlots = new Node[index * 2];
			System.arraycopy(this.actionSlots, 0, nActionSlots, 0, this.actionSlots.length);
			this.actionSlots = nActionSlots;
			Widget[] nActionTargets = new Widget[index * 2];
			System.arraycopy(this.actionTargets, 0, nActionTargets, 0, this.actionTargets.length);
			this.actionTargets = nActionTargets;
		}
		this.actionSlots[index] = value;
		this.actionTargets[index] = target;
	}

	/**
	 * Copies value into the existing slot node, so widgets that hold that node see the new value.
	 * It then refocuses the target so it picks the value up and flushes pending cache requests.
	 * Unlike resolveAction there is no bounds check.
	 */
	public void applyAction(int index, Node value) {
		Node cursor = this.actionSlots[index];
		if (cursor == null) {
			return;
		}
		cursor.copyFrom(value);
		cursor.extra = index;
		Widget widget = this.actionTargets[index];
		if (widget != null) {
			widget.refocus();
		}
		CacheSession.instance.flushPending();
	}

	public Node getSlot(int index) {
		return this.actionSlots[index];
	}

	/**
	 * Bounds-checked form of applyAction: it updates the slot but leaves refocusing and flushing
	 * to the caller, and returns null for a missing slot.
	 */
	public Widget resolveAction(int index, Node value) {
		if (index < 0 || index >= this.actionSlots.length) {
			return null;
		}
		Node cursor = this.actionSlots[index];
		if (cursor == null) {
			return null;
		}
		cursor.copyFrom(value);
		cursor.extra = index;
		return this.actionTargets[index];
	}

	/**
	 * Only Entry values are played, through the player created on demand; any other slot value
	 * does nothing.
	 */
	private void runDeferredAction(int index) {
		Node cursor = this.actionSlots[index];
		if (cursor != null) {
			if (cursor.value instanceof Entry) {
				getRadioListener().play((Entry) cursor.value);
			}
		}
	}

	/**
	 * Nothing happens when the source slot is empty.
	 */
	private void queueAction(int targetIndex, int sourceIndex) {
		Node source = this.actionSlots[sourceIndex];
		if (source != null) {
			Node target = this.actionSlots[targetIndex];
			if (target == null) {
				target = new Node();
			}
			target.copyFrom(source);
			Widget widget = this.actionTargets[targetIndex];
			if (widget != null) {
				widget.refocus();
			}
			CacheSession.instance.flushPending();
		}
	}

	/**
	 * Slot values are char arrays turned into bytes with the platform default encoding; an index
	 * of -1 means no slot, and a missing target value stores a null value under the key.
	 */
	private void queueBytesAction(int valueIndex, int targetIndex, Widget widget) {
		Node valCursor = valueIndex != -1 ? this.actionSlots[valueIndex] : null;
		if (valCursor == null)
			return;
		byte[] key = new String(
				(char[]) valCursor.value).getBytes();
		if (key == null)
			return;
		byte[] value = null;
		Node targetCursor = targetIndex != -1 ? this.actionSlots[targetIndex] : null;
		if (targetCursor != null && targetCursor.value != null) {
			value = new String((char[]) targetCursor.value).getBytes();
		}
		SyncManager.instance.putEntry(key, value, widget);
	}

	/**
	 * Nulls every slot and target but keeps the arrays at the length they have grown to.
	 */
	public void clearActions() {
		int i = actionSlots.length - 1;
		for (; i >= 0; i--) {
			actionSlots[i] = null;
			actionTargets[i] = null;
		}
	}

	public void setRootScreen(Widget wg) {
		this.activeScreen = wg;
		wg.requestFocus();
	}

	/**
	 * Makes rootScreen, with whatever page it wraps, the active screen and gives it focus.
	 */
	public void showRootScreen(Widget wg) {
		this.activeScreen = this.rootScreen;
		this.rootScreen.requestFocus();
	}

	public void exitApp() {
		this.midlet.abortConnect();

	}

	/**
	 * Keys the active screen leaves unhandled reach this screen until paintScreen clears it.
	 */
	public void setOverlayScreen(Widget wg) {
		this.overlayScreen = wg;
	}

	/**
	 * The widget becomes the popup, which sees each mapped key before the active screen.
	 */
	public void exitNode(Widget wg) {
		this.popupScreen = wg;
	}

	/**
	 * Tears a page down: the text target is detached and the root screen is drawn into the
	 * offscreen buffer while its pooled widgets are still live. Only then are slots, items,
	 * widgets, colour interpolators, deferred actions and the cache session cleared.
	 */
	public void resetScreen(int flags, Widget w) {
		setTextTarget(null, null);
		this.rootScreen.accept(this.offscreenGraphics, 0, 0, true);
		this.popupScreen = null;
		clearActions();
		clearItemPool();
		clearScreenPool();
		ColorInterpolator.resetPool();
		int i = 0;
		for (; i < this.deferredCount; i++) {
			this.deferredActions[i] = null;
			this.deferredTargets[i] = null;
		}
		this.deferredCount = 0;
		Cache.instance.clearSession();
	}

	/**
	 * Wraps and activates the page and marks the layout dirty so the next paint seeks
	 * interpolators to their end. While keys are pending the loading screen stays up, and
	 * removePendingKey flushes once the last key arrives.
	 */
	public void showScreen(Widget wg) {
		this.rootScreen.wrap(wg);
		this.rootScreen.activate();
		this.activeScreen = this.rootScreen;
		this.layoutDirty = true;
		if (pendingKeyCount == 0)
			flush();
		// A changed page is handed the offscreen image through onData.
		if (this.rootScreen.wrapped.changed) {
			this.rootScreen.onData(this.offscreenImage);
		}
		this.screenChanged = true;
		// The old names are cleared before collecting, and the registry is updated when either
		// count is non-zero, so a page without names still replaces the entries of one that had
		// them.
		int oldNameCount = this.nameCount;
		for (int i = 0; i < this.nameCount; i++) {
			this.nameChars[i] = null;
			this.nameWidgets[i] = null;
		}
		this.nameCount = this.rootScreen.collectNames(this.nameChars, this.nameWidgets, 0);
		if ((oldNameCount > 0) || (this.nameCount > 0)) {
			Registry.instance.update(this.nameChars, this.nameWidgets, this.nameCount,
					DocumentSession.instance.documentId);
		}
	}

	/**
	 * Reads the family from key 3, the profile from key 4 and the type from key 40, from key 41
	 * for family 3, or from the subtable at key 4 for family 0. With no node the hint's width,
	 * height and depth supply family, type and profile. Family 1 with type 3, for example, gives
	 * pool kind 2, a MenuPanel; pairs not listed give null.
	 */
	public Widget createScreen(Table node, Dimensions hint) {
		Widget wg = null;
		int family = 0;
		int type = 0;

		int profile = 0;
		if (node != null) {
			family = node.findValue((short) 3);
			if (family == 0) {
				Table typeNode = (Table) node.getObject(4, 2, null);
				type = typeNode.findValue((short) 40);
			} else if (family == 3) {
				type = node.findValue((short) 41);
			} else {
				type = node.findValue((short) 40);
			}
			profile = node.findValue((short) 4);
		} else {
			family = hint.getWidth();
			type = hint.getHeight();
			profile = hint.getDepth();
		}
		if (profile >= 0) {
			// A profile of zero or more is offered to the subclass hook first; the pools are used
			// only when the hook gives null.
			wg = createScreenHook(profile);
		}
		if (wg == null) {
			switch (family) {
			case 0:
				switch (type) {
				case 0:
					wg = screenPoolEntry(0);
					break;
				case 4:
					wg = screenPoolEntry(3);
					break;
				case 5:
					wg = screenPoolEntry(4);
					break;
				case 8:
					wg = screenPoolEntry(8);
					break;
				case 9:
					wg = screenPoolEntry(9);
					break;
				}

				break;
			case 1:
				switch (type) {
				case 1:
					wg = screenPoolEntry(1);
					break;
				case 2:
					wg = screenPoolEntry(5);
					break;
				case 3:
					wg = screenPoolEntry(2);
					break;
				case 6:
					wg = screenPoolEntry(7);
					break;
				case 7:
					wg = screenPoolEntry(6);
				}

			}
		}
		return wg;
	}

	/**
	 * Returns null in this class, so createScreen falls back to the pooled widgets.
	 */
	protected Widget createScreenHook(int profile) {
		return null;
	}

	public Object createFont(int kind, Table source) {
		return new FontRenderer(kind, source);
	}

	public Object createFrameSequence(int[] frames, int[] timings, int frameCount, boolean loop) {
		return new FrameSequence(frames, timings, frameCount, loop);
	}

	public Object createGradient(int[] data, int[] offsets, boolean paused) {
		return new Gradient(data, offsets, paused);
	}

	/**
	 * cursor.param indexes data. A FrameSequence is replaced by its interpolator, and nodes with
	 * hash 3 are followed as references through their param. If data[2] is a reference with param
	 * 5 and data[5] is an Integer, the cursor ends holding that Integer. The walk stops when a
	 * reference leads back to the starting index.
	 */
	public void loadValue(Node cursor, Object[] data) {
		int index = cursor.param;
		cursor.value = data[index];

		if (cursor.value instanceof FrameSequence) {
			cursor.value = ((FrameSequence) cursor.value).getInterpolator();
			return;
		}
		while ((cursor.value instanceof Node)
				&& (((Node) cursor.value).hash == 3)) {
			int indexNext = ((Node) cursor.value).param;
			if (index == indexNext) {
				return;
			}
			cursor.value = data[indexNext];
		}
	}

	/**
	 * Runs the action whose code is in cursor.param; the type that cursor.value must have depends
	 * on that code, and unknown codes do nothing.
	 */
	public Object resolveValue(Node cursor, Widget widget) {
		Object result = null;
		byte[][] smsData = null;
		switch (cursor.param) {
		case 102:
			// Action 102 carries a destination and a text as two byte arrays and sends them as an
			// SMS, with this class as listener.
			smsData = (byte[][]) cursor.value;
			String dest = new String(smsData[0]);
			String text = new String(smsData[1]);
			SmsSender.sendText("sms://" + dest, text, this);
			break;
		case 104:
			try {
				StringBuffer callUrl = new StringBuffer(telPrefix);
				callUrl.append((char[]) cursor.value);
				// When openUrl returns true the MIDlet is destroyed and the VM exits; any
				// exception is swallowed and the app stays where it was.
				if (this.midlet.openUrl(callUrl.toString(), false)) {
					this.midlet.notifyDestroyed();
					System.exit(0);
				}
			} catch (Exception ex) {
			}
			break;
		case 105:
			// Action 105 holds two slot indices, for phone number and message; either being
			// negative skips the send.
			int[] slotIndices = (int[]) cursor.value;
			if ((slotIndices[0] >= 0) && (slotIndices[1] >= 0)) {
				Node phoneCursor = this.actionSlots[slotIndices[0]];
				Node messageCursor = this.actionSlots[slotIndices[1]];
				Widget phoneWidget = this.actionTargets[slotIndices[0]];
				String phoneNumber;
				// Text typed into the phone widget is preferred over the slot's stored value.
				if ((phoneWidget.text != null) && (phoneWidget.text.length > 0)) {
					phoneNumber = new String(phoneWidget.text);
				} else {
					phoneNumber = new String((char[]) phoneCursor.value);
				}
				String messageText = new String(
						(char[]) messageCursor.value);
				SmsSender.sendText("sms://" + phoneNumber, messageText, this);
			}
			break;
		case 201:
			String url = new String((char[]) cursor.value);
			try {
				if (this.midlet.openUrl(url, false)) {
					this.midlet.notifyDestroyed();
					System.exit(0);
				}
			} catch (Exception ex) {
			}
			break;

		case 310:

		{
			// Actions 310, 312 and 314 each carry a request node: hash, the slot index in param
			// and a char array in value. They activate the file explorer on that slot with modes
			// 5, 6 and 7.
			Node request = (Node) cursor.value;
			int requestHash = request.hash;
			int cursorIndex = request.param;
			Widget actionTarget = this.actionTargets[cursorIndex];
			char[] value = ((char[]) request.value);

			FileExplorer.getInstance().activate(actionTarget,
					this.actionSlots[cursorIndex], this.rootScreen.wrapped, requestHash, value,
					5);
			break;
		}
		case 311:
		case 313:
		case 315: {
			Node request = (Node) cursor.value;
			int requestHash = request.hash;
			int cursorIndex = request.param;
			Widget actionTarget = this.actionTargets[cursorIndex];
			char[] dataText = ((char[]) request.value);
			// Actions 311, 313 and 315 open the file explorer in modes 1, 3 and 2.
			int mode = 1;
			if (cursor.param == 313) {
				mode = 3;
			} else if (cursor.param == 315) {
				mode = 2;
			}
			FileExplorer.getInstance().open(actionTarget,
					this.actionSlots[cursorIndex], this.rootScreen.wrapped, requestHash,
					dataText, mode);

			break;

		}
		case 312:

		{
			Node request = (Node) cursor.value;
			int requestHash = request.hash;
			int cursorIndex = request.param;
			Widget actionTarget = this.actionTargets[cursorIndex];
			char[] label = ((char[]) request.value);
			FileExplorer.getInstance().activate(actionTarget,
					this.actionSlots[cursorIndex], this.rootScreen.wrapped,
					requestHash, label, 6);

			break;
		}
		case 314: {
			Node request = (Node) cursor.value;
			int requestHash = request.hash;
			int cursorIndex = request.param;
			Widget actionTarget = this.actionTargets[cursorIndex];
			char[] dataText = ((char[]) request.value);
			FileExplorer.getInstance().activate(actionTarget,
					this.actionSlots[cursorIndex], this.rootScreen.wrapped,
					requestHash, dataText, 7);

			break;

		}

		case 402:
			exitApp();
			break;
		case 403:
			// Action 403 writes its node value into the slot named by cursor.extra.
			applyAction(cursor.extra, (Node) cursor.value);
			break;
		case 404:
			addPendingKeys(cursor);
			break;
		case 405:
			setNames((char[][]) cursor.value);
			break;
		case 406:
			toggleFullScreenTiles();
			break;
		case 407:
			enableTimeout();
			break;

		case 409:
			// Action 409 plays raw bytes as an Entry of type 4 and format 3; a null value is
			// ignored.
			if (cursor.value == null) {
				break;
			}
			Entry e = new Entry();
			e.data = (byte[]) cursor.value;
			e.type = 4;
			e.format = 3;
			getRadioListener().play(e);
			break;
		case 410:
		case 504:
			// While cache keys are pending, 410 and 504 are queued with their widget; the queue
			// starts at 10 and grows by 2, and removePendingKey runs it once the keys arrive.
			if (this.pendingKeyCount > 0) {
				if (this.deferredActions == null) {
					this.deferredActions = new Node[10];
					this.deferredTargets = new Widget[10];
				}
				if (this.deferredCount == this.deferredActions.length) {
					this.deferredActions = Node.resizeArray(this.deferredActions, this.deferredActions.length + 2);

					Widget[] newTargets = new Widget[this.deferredTargets.length + 2];
					System.arraycopy(this.deferredTargets, 0, newTargets, 0, this.deferredTargets.length);
					this.deferredTargets = newTargets;
				}
				this.deferredActions[this.deferredCount] = cursor;
				this.deferredTargets[this.deferredCount] = widget;
				this.deferredCount += 1;
			} else {
				switch (cursor.param) {
				case 504:
					// Action 504 holds a value slot and a target slot whose char arrays become key
					// and value; 410 carries the key and value bytes directly.
					int[] actions = (int[]) cursor.value;
					queueBytesAction(actions[0], actions[1], widget);
					break;
				case 410:
					byte[][] keyValue = (byte[][]) cursor.value;
					SyncManager.instance.putEntry(keyValue[0], keyValue[1], widget);
				}
			}
			break;
		case 411:
			SyncManager.instance.touchEntry((byte[]) cursor.value, cursor.extra);
			break;
		case 503:
			runDeferredAction(cursor.extra);
			break;
		case 502:
			int[] indices = (int[]) cursor.value;
			// Action 502 copies the slot in indices[1] into the slot in indices[0].
			queueAction(indices[0], indices[1]);
			break;
		case 505:
			StringBuffer callUrl = new StringBuffer("sms://");
			callUrl.append((char[]) cursor.value);
			// Action 505 sends the MIDlet's summary by SMS to the number in the cursor value.
			SmsSender.sendText(callUrl.toString(), this.midlet.getSummary(), this);
			break;
		case 508:
			SyncManager.instance.removeEntry((byte[]) cursor.value);
			break;

		case 600:

		{
			// Action 600 opens the contact screen on the slot named by cursor.extra.
			int actionTargetIndex = cursor.extra;
			Widget contactWidget = this.actionTargets[actionTargetIndex];
			Node actionSlot = this.actionSlots[actionTargetIndex];
			PimContactScreen.getInstance().open(contactWidget,
					actionSlot, this.rootScreen.wrapped);
			break;
		}
		case 602:

		{
			String[] contactsData = (String[]) cursor.value;
			int slotIndex = cursor.extra;
			byte[] thumbnail = null;
			// Action 602 fills a missing picture at index 12 from the cached data of the Entry in
			// the slot named by cursor.extra, when there is one.
			if ((contactsData[12] == null) && (slotIndex >= 0)) {
				Node pictureSlot = this.actionSlots[slotIndex];
				if ((pictureSlot.value instanceof Entry)) {
					Entry picEntry = (Entry) pictureSlot.value;
					if (picEntry.data != null) {
						thumbnail = (byte[]) Cache.instance.load(picEntry.data);
					}
				}
			}

			PimContactScreen.getInstance().openWith(this.rootScreen.wrapped, contactsData,
					thumbnail);
			break;
		}
		case 603:

		{
			Node request = (Node) cursor.value;
			int requestHash = request.hash;
			int cursorIndex = request.param;
			Widget actionTarget = this.actionTargets[cursorIndex];
			char[] label = ((char[]) request.value);
			PimContactScreen.getInstance().prepareExport(this.midlet.getUser(),
					actionTarget, this.actionSlots[cursorIndex], requestHash,
					label);
			break;

		}
		default:
		}
		return result;
	}

	/**
	 * Adds each key that is neither cached nor already pending and registers it with the cache
	 * session. Duplicates inside the same batch are caught too, because pendingKeyCount grows as
	 * keys are added. With two keys pending and a batch of three holding one cached key and one
	 * duplicate, one key is added and the count becomes 3.
	 */
	private void addPendingKeys(Node cursor) {
		byte[][] pendingKeysData = (byte[][]) cursor.value;

		if (this.pendingKeys == null) {
			// The array is sized to exactly what is needed; it grows only when the live keys plus
			// the batch would not fit.
			this.pendingKeys = new byte[pendingKeysData.length][];
		} else if (this.pendingKeys.length < this.pendingKeyCount + pendingKeysData.length) {
			byte[][] newPendingKeys = new byte[this.pendingKeyCount + pendingKeysData.length][];
			System.arraycopy(this.pendingKeys, 0, newPendingKeys, 0, this.pendingKeyCount);
			this.pendingKeys = newPendingKeys;
		}
		int added = 0;
		int i = 0;
		for (; i < pendingKeysData.length; i++) {
			boolean isDuplicate = false;
			if (!Cache.instance.contains(pendingKeysData[i])) {
				int j = this.pendingKeyCount - 1;
				for (; j >= 0; j--) {
					if (HashedBytes.equalBytes(this.pendingKeys[j],
							pendingKeysData[i])) {
						isDuplicate = true;
						break;
					}
				}
				if (!isDuplicate) {
					CacheSession.instance.addPending(pendingKeysData[i]);
					added++;
					this.pendingKeys[(this.pendingKeyCount++)] = pendingKeysData[i];
				}
			}
		}
		// Any added key brings up the default loading screen and sends the new requests.
		if (added > 0) {
			emitString((String) null);
			CacheSession.instance.flushPending();
		}
	}

	/**
	 * Toggles full screen on every pooled video tile and toggles the menu state. Any key press
	 * while the menu is open comes back here.
	 */
	private void toggleFullScreenTiles() {
		for (int i = screenPoolCount[4] - 1; i >= 0; i--) {
			VideoTile tile = (VideoTile) screenPool[4][i];
			tile.toggleFullScreen();
		}
		menuOpen = !menuOpen;
		// The screen was cleared while the tiles were full screen: the page is drawn anew.
		if (!menuOpen && activeScreen != null) {
			activeScreen.markDirty();
		}
	}

	/**
	 * Clears the shared style array, then lets the widget and each parent in turn up to the root
	 * merge into it. An overlay, when set, must be a MenuPanel and gets the result. The widget
	 * must not be null, since the loop runs at least once.
	 */
	public void mergeStyles(Widget widget) {
		int i = 34;
		for (; i >= 0; i--) {
			this.commandSlots[i] = null;
		}
		Item[] styles = this.commandSlots;

		Widget current = widget;
		do {
			current.mergeStyles(styles);
			current = current.parent;
		} while (current != null);
		if (this.overlayScreen != null) {
			((MenuPanel) this.overlayScreen).applyStates(styles);
		}
	}

	/**
	 * Sized to the canvas at the time of the call; sizeChanged builds a new one.
	 */
	public void createOffscreenBuffer() {
		this.offscreenImage = Image.createImage(this.getWidth(), this.getHeight());
		this.offscreenGraphics = this.offscreenImage.getGraphics();
	}

	public void hideNotify() {
	}

	/**
	 * Marking the screen dirty forces a full redraw after the canvas returns. A null connection,
	 * as hideMessage leaves after a dismissable message, ends the MIDlet.
	 */
	public void showNotify() {
		if (this.activeScreen != null) {
			this.activeScreen.markDirty();
		}
		if (this.connection == null) {
			this.midlet.notifyDestroyed();
		}
	}

	/**
	 * Rebuilds the offscreen buffer and lays the root out again at the new full size.
	 */
	protected void sizeChanged(int width, int height) {
		createOffscreenBuffer();
		this.rootScreen.layoutAt(2, this.getWidth(),
				this.getHeight(), this.getWidth(), this.getHeight(), -1,
				-1, true);
	}

	protected void keyReleased(int keyCode) {
		handleKeyEvent(keyCode, false);
	}

	protected void keyPressed(int keyCode) {
		handleKeyEvent(keyCode, true);
	}

	/**
	 * Key codes become action numbers: soft keys first, then keypad digits, then game actions;
	 * unmapped keys are dropped. Any key press while the menu is open only closes it. The popup
	 * sees a mapped key first, then the message overlay, and finally the active screen followed by
	 * the overlay. Any exception shows errorText.
	 */
	public void handleKeyEvent(int keyCode, boolean pressed) {
		if (inputLocked)
			return;
		if ((pressed) && (this.menuOpen)) {
			toggleFullScreenTiles();
			return;
		}
		if (connection == null)
			return;
		// Any key turns repainting back on and restarts the idle countdown.
		instance.setRepaintEnabled(true);
		try {
			resetTimeout();
			// while loading, keys are ignored once the connection is up
			if ((this.connectionState > 1 && !this.loadingActive)
					|| (this.connection == null || !this.connection.initialized)) {
				int action = -1;
				switch (keyCode) {
				case -22:
					action = 2;
					break;
				case -21:
					action = 1;
					break;
				case -8:
					action = 20;
				}
				if (action == -1) {
					action = mapKeypadKey(keyCode);
				}
				if (action == -1) {
					try {
						// getGameAction throws IllegalArgumentException for codes that are not
						// keys; the action then stays -1 and the key is dropped.
						switch (this.getGameAction(keyCode)) {
						case Canvas.FIRE:
							action = 0;
							break;
						case Canvas.RIGHT:
							action = 5;
							break;

						case Canvas.UP:
							action = 6;
							break;
						case Canvas.DOWN:
							action = 7;
							break;
						case Canvas.LEFT:
							action = 4;
						}
					} catch (IllegalArgumentException e) {
					}
				}
				if (action == -1)
					return;
				if (this.popupScreen != null) {
					boolean handled = false;
					if (pressed) {
						handled = this.popupScreen.handleEvent(action, keyCode);
					} else {
						handled = this.popupScreen.handleOther(action, keyCode);
					}
					if (handled) {
						// A popup that closed while handling the key reports the change through
						// itself.
						if (!this.popupScreen.isActive()) {

							this.popupScreen.propagateChange(this.popupScreen);
						}
						return;
					}
				}
				// While a message is showing, presses go no further: action 1 opens help unless an
				// exit is pending, and action 2 dismisses only once the timer is negative.
				// Releases continue below.
				if ((pressed) && (this.messageActive)) {
					if ((!this.exitPending) && (action == 1)) {
						this.midlet.showHelp();
						return;
					}
					if ((this.messageTimer < 0) && (action == 2)) {
						hideMessage();
					}
					return;
				}
				// A press starts hold counting for that action. A release stops the counting only
				// when it is the last held action, so releasing another key leaves it running.
				if (pressed) {
					this.keyHeld[action] = true;
					this.lastHeldKey = action;
					this.lastHeldCode = keyCode;
					this.holdFrames = 0;
				} else {
					this.keyHeld[action] = false;
					if (action == this.lastHeldKey) {
						this.holdFrames = -1;
					}
				}
				if (this.activeScreen != null) {
					boolean handled = false;
					if (pressed) {
						handled = this.activeScreen.handleEvent(action, keyCode);
					} else {
						handled = this.activeScreen.handleOther(action, keyCode);
					}
					if (!handled && this.overlayScreen != null) {
						if (pressed) {
							this.overlayScreen.handleEvent(action, keyCode);
						} else {
							this.overlayScreen.handleOther(action, keyCode);
						}
					}
				}
			}
		} catch (Exception e) {
			showErrorMessage(errorText, true, true);
		}
	}

	/**
	 * Keypad digits 0 to 9 map to actions 8 to 17, star to 18 and pound to 19; KEY_NUM5 gives 13,
	 * and any other code gives -1.
	 */
	private int mapKeypadKey(int keyCode) {
		int action;
		switch (keyCode) {
		case Canvas.KEY_POUND:
			action = 19;
			break;
		case Canvas.KEY_NUM1:
			action = 9;
			break;
		case Canvas.KEY_NUM0:
			action = 8;
			break;
		case Canvas.KEY_NUM3:
			action = 11;
			break;
		case Canvas.KEY_NUM2:
			action = 10;
			break;
		case Canvas.KEY_NUM6:
			action = 14;
			break;
		case Canvas.KEY_NUM7:
			action = 15;
			break;
		case Canvas.KEY_NUM4:
			action = 12;
			break;
		case Canvas.KEY_NUM5:
			action = 13;
			break;
		case Canvas.KEY_NUM8:
			action = 16;
			break;
		case Canvas.KEY_NUM9:
			action = 17;
			break;
		case Canvas.KEY_STAR:
			action = 18;
			break;
		default:
			action = -1;
		}
		return action;
	}

	/**
	 * keyStateA always takes the value; keyStateD takes it only when updateD is true.
	 */
	public void setFlagPair(boolean value, boolean updateD) {
		if (updateD) {
			this.keyStateD = value;
		}
		this.keyStateA = value;
	}

	/**
	 * keyStateB always takes the value; keyStateC takes it only when updateC is true.
	 */
	public void setHeldFlagPair(boolean value, boolean updateC) {
		if (updateC) {
			this.keyStateC = value;
		}
		this.keyStateB = value;
	}

	protected void paint(Graphics g) {
		paintScreen(g);
	}

	protected void paintScreen(Graphics g) {
		if ((this.activeScreen == null)
				|| (this.activeScreen.dirtyFlag)
				|| ((this.menuOpen) && (this.repaintEnabled))) {
			g.setColor(backgroundColor);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
		}
		// The message overlay replaces everything else, including the loading check.
		if (this.messageActive) {
			drawConfirmScreen(g);
			return;
		}
		boolean keepWaiting = false;
		boolean loading;
		boolean timedOut;
		// Both values are read under the lock so they come from the same emitString or resetTo.
		synchronized (this.loadingLock) {
			loading = this.loadingActive;
			timedOut = System.currentTimeMillis() - this.loadingStartTime > this.loadingTimeout;
		}
		if (loading) {
			if (timedOut) {

				showLoadingFailure();
				return;
			}
			// While loading, the page is drawn first and the animation over it; drawLoading
			// returns true here, so the full paint below is skipped.
			if (this.activeScreen != null) {
				this.activeScreen.accept(g, 0, 0, true);
				this.loadingPainted = true;
			}
			keepWaiting = drawLoading(g);
		} else if (this.connectionState <= 1) {
			keepWaiting = true;
			drawLoadingFrame(g);
		}
		if (keepWaiting)
			return;
		// An overlay only receives keys until the next full paint unless it is set again.
		this.overlayScreen = null;

		if (this.activeScreen != null) {
			this.activeScreen.onRemoved();
			updateMessageTimer();
			if (this.layoutDirty) {
				ColorInterpolator.seekAllEnd();
				this.layoutDirty = false;
			}
			this.activeScreen.accept(g, 0, 0, false);
			if (this.pendingScreenChanged) {
				mergeStyles(this.pendingScreen);
				this.pendingScreenChanged = false;
			}
		}
		this.screenDirty = false;
	}

	/**
	 * Lays the active screen out again at full canvas size when its level is positive. When the
	 * active screen is not the root, the root's wrapped WidgetGroup resource is pushed for the
	 * layout and popped afterwards.
	 */
	private void updateMessageTimer() {
		if (this.activeScreen.level > 0) {
			if (this.activeScreen != this.rootScreen) {
				ResourceManager.instance.pushNode(
						((WidgetGroup) this.rootScreen.wrapped).resourceRef);
			}
			this.activeScreen.layoutAt(2, this.getWidth(),
					this.getHeight(), this.getWidth(), this.getHeight(),
					-1, -1, false);
			if (this.activeScreen != this.rootScreen) {
				ResourceManager.instance.popNode(
						((WidgetGroup) this.rootScreen.wrapped).resourceRef);
			}
		}
	}

	/**
	 * Full-screen mode is reapplied whenever the canvas was the current displayable before the
	 * switch.
	 */
	public void setDisplayable(Displayable disp) {
		if (this.currentDisplayable == this) {
			this.setFullScreenMode(true);
		}
		this.currentDisplayable = disp;
		this.display.setCurrent(disp);
	}

	public void pushInt(int value) {
		this.dataUsedKb += value;
	}

	public void sendCredentials(char[] user, byte[] pass) {
		this.midlet.storeCredentials(user, pass);
	}

	/**
	 * Clears the cache and shows the data usage summary at most once, then stops any connection.
	 * With a usage count of 2500000 and message "Error", it shows "Error", then the data-used text
	 * with 2500kb, then the streaming charge text.
	 */
	public void showErrorMessage(String message, boolean forceFlush, boolean allowUsage) {
		Cache.instance.clear();
		// The cache is enabled again when no summary is wanted or there is no message.
		if (!allowUsage || message == null) {
			Cache.instance.setEnabled(true);
		}
		if ((!this.dataUsageShown) && (allowUsage)) {
			this.dataUsageShown = true;
			this.dataUsedKb /= 1000;
			StringBuffer usageMessage;
			if (message != null) {
				usageMessage = new StringBuffer(message);
				usageMessage.append('\n');
			} else {
				usageMessage = new StringBuffer();
			}
			usageMessage.append(dataUsedText + " ");
			usageMessage.append(this.dataUsedKb);
			usageMessage.append("kb");
			usageMessage.append("\n" + additionalStreamingChargeText);
			char[] usageChars = usageMessage.toString().toCharArray();
			// The summary is not persistent and, with dismissOnOk set, hiding it drops the
			// connection.
			emitChars(usageChars, false, true);
		}
		if (this.connection != null) {
			// The connection is flushed on stop only when forceFlush is asked for and it has
			// initialised.
			if ((forceFlush) && (this.connection.initialized)) {
				this.connection.stop(forceFlush);
			} else {
				this.connection.stop(false);
			}
		}
	}

	/**
	 * Shows the default loading screen before the garbage collection runs.
	 */
	public void clearAndCollect(Table data) {
		emitString((String) null);
		System.gc();
	}

	/**
	 * Only the first call resets the transport and marks the exit as pending; a suspended canvas
	 * is flushed on every call.
	 */
	public void endBlock() {
		if (!this.exitPending) {
			this.connection.transport.reset();
			this.exitPending = true;
			System.gc();
		}
		if (suspended) {
			flush();
		}
	}

	public void begin() {
	}

	public void reset() {
	}

	/**
	 * Adds the cache session id under key 258, the cache key under 255 when it is present and
	 * non-empty, and the client version.
	 */
	public void visitVariable(RequestBuffer request) {
		request.add(7, (short) 258, Cache.instance
				.getSessionId());
		if ((Cache.instance.cacheKey != null && Cache.instance.cacheKey.data.length != 0)) {
			request.add(7, (short) 255, Cache.instance.cacheKey.data);
		}

		request.add(1, Client.KEY_CLIENT_VERSION, clientVersion);
	}

	public void flush() {
		// resetTo zeroes the start only after it has cleared the flag, so a paint in between never
		// sees a load that started at time 0.
		if (this.activeScreen != null) {
			// A dirty active screen gets its background cleared on the next paint.
			this.activeScreen.markDirty();
		}
		resetTo(this);
	}

	/**
	 * Leaves the loading state, drops the loading message and shows the given displayable.
	 */
	public void resetTo(Displayable disp) {
		this.pendingLoad = false;
		synchronized (this.loadingLock) {
			this.loadingActive = false;
			this.loadingStartTime = 0L;
		}
		this.loadingMessage = null;
		setDisplayable(disp);
	}

	/**
	 * Restarts the loading clock and extends the timeout; right after emitString the load may now
	 * last 180000 ms from this call.
	 */
	public void close() {
		this.loadingStartTime = System.currentTimeMillis();
		this.loadingTimeout += 90000L;

	}

	/**
	 * A progress of 40 shows the progress text followed by " 40%" through the loading screen.
	 */
	public void setProgress(int progress) {
		if (this.statusBuffer == null) {
			this.statusBuffer = new StringBuffer();
		} else {
			this.statusBuffer.setLength(0);
		}
		this.statusBuffer.append(progressBarProgressText);

		this.statusBuffer.append(' ');
		this.statusBuffer.append(progress);
		this.statusBuffer.append('%');
		emitString(this.statusBuffer.toString());
	}

	/**
	 * Enters the loading state with a fresh clock and a 90000 ms timeout. A null message uses the
	 * default loading text, and the panel background is drawn on the next frame.
	 */
	public void emitString(String message) {
		this.pendingLoad = false;
		synchronized (this.loadingLock) {
			this.loadingStartTime = System.currentTimeMillis();
			this.loadingTimeout = 90000L;
			this.loadingActive = true;
		}
		if (message != null) {
			this.loadingMessage = message;
		} else {
			this.loadingMessage = progressBarLoadingText;
		}
		this.loadingPainted = true;
		setDisplayable(this);
	}

	protected void showLoadingFailure() {
		// Actions waiting for data are dropped, since the load will not complete.
		for (int i = 0; i < this.deferredCount; i++) {
			this.deferredActions[i] = null;
			this.deferredTargets[i] = null;
		}
		this.deferredCount = 0;
		// A document-level URL timeout shows the loading text unless flag 111 is set. Otherwise
		// the message depends on whether the connection had initialised: a connection that never
		// came up leads back to the accounts.
		if (DocumentSession.instance.openUrlTimeout) {
			// Leaving the loading state stops the next paint from reporting the same timeout
			// again.
			this.loadingActive = false;
			if (!DocumentSession.instance.activateAction(111)) {
				emitChars(loadingTextChars, false, true);
			}
		} else if (this.connection.initialized) {
			showErrorMessage(loadingErrorText, true, true);
		} else {
			// A connection that never came up is stopped without flushing.
			this.connection.stop(false);
			this.midlet.showError(PacketEncoder.errorText, false);
		}
	}

	public int runFrame() {
		if (this.connection == null) {
			return -1;
		}

		// Returns the milliseconds left until the next frame is due, measured from a target of
		// cycleMillis / framesPerCycle ms after entry. It is negative when the frame overran (but never
		// -1), and -1 once the connection has been dropped.
		long targetTime = System.currentTimeMillis() + PacketEncoder.cycleMillis / PacketEncoder.framesPerCycle;
		// A pending load is flushed at the start of the frame, before the connection is polled.
		if (this.pendingLoad) {
			flush();
		}

		// The connection is only polled on the first frame of each cycle of framesPerCycle frames.
		// idleCounter therefore counts cycles, not frames.
		if (this.frameCounter == 0) {
			this.idleCounter -= 1;
			// The timeout fires only when the counter hits exactly zero; it then keeps falling,
			// and a negative count makes resetTimeout ask the connection to retry.
			if (this.idleCounter == 0) {
				this.connection.onTimeout(this.connectTimeout);
			}

			int polledState = this.connection.poll();
			// Reaching a connected state of 2 or more marks the page dirty, so it is fully drawn
			// in place of the loading frame.
			if (connectionState < 2 && polledState >= 2 && activeScreen != null)
				activeScreen.markDirty();

			boolean error = polledState == -2;
			if (error && this.connectionState >= 2 && !this.exitPending) {
				showErrorMessage(connectErrorText, false, true);
			}

			// State changes are recorded only while this canvas is current, so connectionState
			// keeps the last state seen here.
			if (this.currentDisplayable == this) {
				if (connectionState != polledState) {
					// The text depends on the state being left: coming out of 4, -5 or -2 shows
					// the weak-signal text, and any other change sets a blank.
					if ((connectionState != 4) && (connectionState != -5) && (connectionState != -2)) {
						setTextInput((String) null);
					} else {
						setTextInput(playerWeakSignalText);
					}

					connectionState = polledState;
					this.screenDirty = true;
				}

				// holdFrames advances once per cycle while a key is held.
				if (this.holdFrames >= 0) {
					this.holdFrames += 1;
					if ((this.holdFrames > this.blinkPeriod) && (this.blinkMode != 0)) {
						if ((this.holdFrames - this.blinkPeriod) % this.blinkMode == 0) {
						}
					}
				}

			}
		}
		this.frameCounter += 1;
		// frameCounter cycles 0 .. framesPerCycle-1, so the poll block above runs once per cycle.
		this.frameCounter %= PacketEncoder.framesPerCycle;

		// serviceRepaints blocks until the paint has run, so the frame is drawn before the
		// interpolators advance below.
		if ((this.currentDisplayable == this) && (this.repaintEnabled)) {
			this.repaint();
			this.serviceRepaints();
		}

		// Colour interpolators step once per frame, after painting.
		ColorInterpolator.updateAll();
		int delay = (int) (targetTime - System.currentTimeMillis());
		// An overrun of exactly 1 ms must not read as a dropped connection.
		if (delay == -1) {
			delay = -2;
		}

		return delay;
	}

	public void setRepaintEnabled(boolean flag) {
		this.repaintEnabled = flag;
		this.setFullScreenMode(true);
	}

	/**
	 * The counter drops by one per cycle, so from Integer.MAX_VALUE it would take over two billion
	 * cycles to reach zero.
	 */
	public void disableTimeout() {
		idleCounter = Integer.MAX_VALUE;
	}

	public void enableTimeout() {
		idleCounter = defaultTimeout;
	}

	/**
	 * A negative counter means the timeout has already fired; the connection is asked to retry
	 * before the countdown restarts.
	 */
	public void resetTimeout() {
		if (this.idleCounter < 0 && this.connection != null) {
			this.connection.retry();
		}
		idleCounter = defaultTimeout;
	}

	public Object handle(Table buffer, byte type, short code) {
		return null;
	}

	public byte getKind() {
		return 1;
	}

	public int getPriority(Client transport) {

		return 0;
	}

	public boolean tryMatch(Table reader, short tag) {
		return true;
	}

	/**
	 * Stops the connection and reads the packet at key 4. When its pending count equals
	 * Client.protocolVersion, that many chars are read as the update URI and the update form is
	 * shown; otherwise the client error message is shown.
	 */
	public void leaveNode(Table data) {
		this.connection.stop(false);
		PacketBuffer packetBuffer = (PacketBuffer) data.getObject(2, 4, null);
		if (packetBuffer.pending == Client.protocolVersion) {

			pendingUri = new String(packetBuffer.readChars(packetBuffer.pending));
			confirmForm = new Form(softwareUpdateText);
			confirmForm.append(new StringItem(newerVersionText
					+ "\n\n" + "", null));
			confirmForm.addCommand(yesCommand);
			confirmForm.addCommand(noCommand);
			confirmForm.setCommandListener(this);
			this.setDisplayable(confirmForm);

		} else {
			showErrorMessage(Client.errorMessage, true, true);
		}
	}

	/**
	 * Loads the arrays on first use; a failed load leaves them null, so a later call tries again.
	 */
	public Object[] takeValues() {

		if (this.keysNeedLoad && this.blowfishKeys == null) {

			loadBlowfishKeys();

		}
		return this.blowfishKeys;
	}

	/**
	 * An IOException, including a resource shorter than the 1042 ints expected, shows the failure
	 * message through showErrorMessage.
	 */
	private void loadBlowfishKeys() {

		try {

			InputStream is = getClass().getResourceAsStream("/blowfish.dat");
			DataInputStream dataInputStream = new DataInputStream(is);
			readBlowfishKeys(dataInputStream);
			dataInputStream.close();
		} catch (IOException e) {
			showErrorMessage(
					"Initialisation failure, please contact customer support.",
					false, true);
		}

	}

	/**
	 * Reads big-endian ints into five arrays of 18, 256, 256, 256 and 256 entries, 4168 bytes in
	 * all. The field is assigned only after every array is filled, so a failed read leaves it
	 * unchanged.
	 */
	private void readBlowfishKeys(DataInputStream dataInputStream)
			throws IOException {

		int[] arraySizes = { 18, 256, 256, 256, 256 };

		Object[] result = new Object[arraySizes.length];

		for (int i = 0; i < arraySizes.length; i++) {

			int elementCount = arraySizes[i];

			int[] array = new int[elementCount];

			for (int j = 0; j < elementCount; j++) {

				int element = dataInputStream.readInt();

				array[j] = element;

			}

			result[i] = array;

		}

		this.blowfishKeys = result;

	}

	/**
	 * titleFont draws the message overlay and its OK and help labels, so it has to exist before
	 * the first message is painted.
	 */
	public void createFont() {

		this.titleFont = new FontRenderer(Font.getFont(
				Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 1, 2, 2);

	}

	/**
	 * Frames are laid side by side in the image, frame n starting at n * width. An x or y of -1
	 * centres the frame: on a 240-pixel-wide canvas a 38-pixel frame gets x = 120 - 19 = 101.
	 */
	protected void setLoadingAnimation(int width, int height, Image frames, Image background, int frameCount, int x,
			int y) {
		this.frameWidth = width;
		this.frameHeight = height;
		this.loadingImage = frames;
		this.loadingBackground = background;
		if (x == -1) {
			this.frameX = this.getWidth() / 2 - this.frameWidth / 2;
		} else {
			this.frameX = x;
		}
		if (y == -1) {
			this.frameY = this.getHeight() / 2 - this.frameHeight / 2;
		} else {
			this.frameY = y;
		}
		this.frameTotal = frameCount;
	}

	/**
	 * Returns true so paintScreen draws only the loading state; subclasses can override it.
	 */
	protected boolean drawLoading(Graphics g) {
		drawLoadingFrame(g);
		return true;
	}

	protected void drawLoadingFrame(Graphics g) {
		// The background is drawn centred 14 pixels below the canvas centre, once after each
		// emitString, and only when there is a message.
		if ((this.loadingPainted) && (this.loadingBackground != null) &&
				(this.loadingMessage != null)) {
			g.drawImage(this.loadingBackground, this.getWidth() / 2,
					this.getHeight() / 2 + 14, 3);
			this.loadingPainted = false;
		}
		// frameTotal must be positive, so setLoadingAnimation has to run before any loading frame
		// is drawn. With frameTotal 3, six draws show frames 0,1,2 untransformed, then 0,1,2 with
		// Sprite.TRANS_ROT270, and then the cycle restarts.
		int frame = this.frameIndex++ % this.frameTotal;
		// after the first pass through the frames the animation is drawn rotated
		int transform = this.frameIndex > this.frameTotal ? Sprite.TRANS_ROT270 : Sprite.TRANS_NONE;

		g.drawRegion(this.loadingImage, frame * this.frameWidth, 0,
				this.frameWidth, this.frameHeight, transform, this.frameX,
				this.frameY, 20);
		if (this.frameIndex > this.frameTotal + 2) {
			this.frameIndex = 0;
		}
		// The wait symbols are drawn over the animation's centre while the connection state is 1
		// or below.
		if (connectionState <= 1)
			g.drawImage(waitSymbols, frameX + frameWidth / 2,
					frameY + frameHeight / 2, 3);
		if (this.loadingMessage != null) {
			g.setColor(0xFFFFFF);
			g.setFont(textFont);
		}
		if (this.loadingMessage != null) {
			// The message is centred horizontally, 30 pixels below the animation's centre.
			g.drawString(this.loadingMessage, this.frameX + this.frameWidth / 2, this.frameY + this.frameHeight / 2
					+ 30, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Shows chars as a full-canvas message over everything else. persistent keeps it until the OK
	 * key is used, and entry makes hiding it drop the connection. The view and its renderer are
	 * built once and reused, and the timer starts at 20 paints.
	 */
	public void emitChars(char[] chars, boolean persistent, boolean entry) {

		this.dismissOnOk = entry;
		this.persistent = persistent;
		if (this.messageView == null) {
			this.messageView = new TextEditor();

			this.messageView.setRenderer(new Node(2, 0),
					new Node(2, 0xFFFFFF), this.titleFont);

		}
		this.messageView.itemType = 1;
		this.messageView.text = chars;
		this.messageView.layout(this.getWidth(), this.getHeight(), 1, 0x2402, 10, 10, 0,
				0, -1, -1, -1);
		this.messageView.arrange();

		this.messageTimer = 20;
		this.messageActive = true;

	}

	/**
	 * A non-persistent message is painted 21 times, with the timer at 20 down to 0, and closes on
	 * the 21st. The OK label and OK key need a negative timer, so only persistent messages offer
	 * them.
	 */
	private void drawConfirmScreen(Graphics g) {
		fillCursorRect(g,
				this.messageView.backgroundStyle, 0, 0, this.getWidth(), this.getHeight());
		this.messageView.paint(g, 0, 0, true);
		if (this.messageTimer < 0) {
			int okX = this.titleFont.textWidth(okText, 0, okText.length);
			this.titleFont.drawChars(g, okText, 0, okText.length,
					this.getWidth() - okX - 8,
					this.getHeight() - this.titleFont.getLineHeight() - 2, false);
		}
		if (!this.exitPending) {
			this.titleFont.drawChars(g, helpText, 0, helpText.length, 8,
					this.getHeight() - this.titleFont.getLineHeight() - 2, false);
		}
		if ((!this.persistent) && (this.messageTimer <= 0)) {
			hideMessage();
		}
		this.messageTimer -= 1;
	}

	/**
	 * Returns focus to the page. Dropping the connection for dismissable messages stops key
	 * handling, makes runFrame return -1 and ends the MIDlet in showNotify.
	 */
	public void hideMessage() {
		this.messageActive = false;
		if (this.activeScreen != null) {
			this.activeScreen.requestFocus();
		}
		if (this.dismissOnOk) {
			this.connection = null;
		}
	}

	/**
	 * Saves the current clip and intersects it with the rectangle. Pushes beyond seven levels are
	 * not recorded, so nesting must stay within seven and each push needs one popClip.
	 */
	public void pushClip(Graphics gfx, int x, int y, int w, int h) {
		if (this.clipDepth < 7) {
			int[] slot = this.clipStack[this.clipDepth];
			slot[0] = gfx.getClipX();
			slot[1] = gfx.getClipY();
			slot[2] = gfx.getClipWidth();
			slot[3] = gfx.getClipHeight();
			this.clipDepth += 1;
			gfx.clipRect(x, y, w, h);
		}
	}

	public void popClip(Graphics gfx) {
		if (this.clipDepth > 0) {
			this.clipDepth -= 1;
			int[] slot = this.clipStack[this.clipDepth];
			gfx.setClip(slot[0], slot[1], slot[2], slot[3]);
		}
	}

	/**
	 * The visible part is clamped to the total and the offset to zero or more, and the thumb is
	 * sized and placed in 10-bit fixed point. With total 100, visible 25, height 80 and offset 30,
	 * scale is 4096, the thumb is 20 high and sits 23 pixels down. When nothing is hidden the
	 * thumb fills the track.
	 */
	public void drawScrollBar(Graphics gfx, int x, int y, int width, int height, boolean horizontal, int offset,
			int total, int visible, int bgFill, int color, boolean inset) {
		if (visible > total) {
			visible = total;
		}
		if (offset < 0) {
			offset = 0;
		}
		if (offset + visible > total) {
			visible = total - offset;
		}
		int rx = x;
		int ry = y;
		int rwidth = width;
		int rheight = height;
		if ((visible != 0) && (visible < total)) {
			// fixed-point (10 bit) ratio of total to visible size
			long scale = (total << 10) / visible;
			if (horizontal) {
				rwidth = (int) ((width << 10) / scale);
				rheight = height;
				rx = x + ((offset << 10) / (total - visible)
						* (width - rwidth) >> 10);
				ry = y;
			} else {
				long thumb = (height << 10) / scale;
				rwidth = width;
				rheight = (int) thumb;
				rx = x;
				ry = y + ((offset << 10) / (total - visible)
						* (height - rheight) >> 10);
			}
		}

		// inset shrinks the thumb by one pixel on every side.
		if (inset) {
			rwidth -= 2;
			rx++;
			rheight -= 2;
			ry++;
		}
		// The whole track is filled with color first and the thumb with bgFill over it.
		gfx.setColor(color);
		gfx.fillRect(x, y, width, height);
		gfx.setColor(bgFill);
		gfx.fillRect(rx, ry, rwidth, rheight);
	}

	/**
	 * Image.createImage throws IllegalArgumentException for data it cannot decode; readCursor
	 * catches this.
	 */
	public static Image decodeImage(byte[] data, int offset, int size) {
		Image image = null;

		image = Image.createImage(data, offset, size);
		return image;
	}

	public static boolean isColorCursor(Node cursor) {
		if ((cursor.hash == 3) && ((cursor.value instanceof ColorInterpolator))) {
			return true;
		}
		return false;
	}

	/**
	 * Returns an interpolator held by a hash-3 cursor to its pool; other cursors and null are
	 * ignored.
	 */
	public static void releaseColor(Node cursor) {
		if (cursor == null) {
			return;
		}
		if ((cursor.hash == 3) && ((cursor.value instanceof ColorInterpolator))) {
			ColorInterpolator.release((ColorInterpolator) cursor.value);
		}
	}

	/**
	 * Hash 3 takes an interpolator's current colour or an Integer, and hash 2 uses param as the
	 * RGB value; anything else gets the fixed fallback colour 0xCC00FF.
	 */
	public void applyColor(Graphics g, Node cursor) {
		switch (cursor.hash) {
		case 3:
			if ((cursor.value instanceof ColorInterpolator)) {
				g.setColor(((ColorInterpolator) cursor.value).getColor());
			} else if ((cursor.value instanceof Integer)) {
				g.setColor(((Integer) cursor.value).intValue());
			} else {
				g.setColor(0xCC00FF);
			}
			break;
		case 2:
			g.setColor(cursor.param);
			break;
		case 0:
		case 1:
		default:
			g.setColor(0xCC00FF);
		}
	}

	/**
	 * Like applyColor, but it also fills the rectangle; a Gradient draws itself, and hashes 0, 1
	 * and unknown values draw nothing.
	 */
	public void fillCursorRect(Graphics g, Node cursor, int x, int y, int width, int height) {
		if (cursor == null)
			return;
		switch (cursor.hash) {
		case 3:
			Object cursorValue = cursor.value;
			if ((cursorValue instanceof Integer)) {
				g.setColor(((Integer) cursor.value).intValue());
				g.fillRect(x, y, width, height);
			} else if ((cursorValue instanceof ColorInterpolator)) {
				g.setColor(((ColorInterpolator) cursor.value).getColor());
				g.fillRect(x, y, width, height);
			} else if ((cursorValue instanceof Gradient)) {
				((Gradient) cursorValue).draw(g, x, y, width, height);
			}
			break;
		case 2:
			g.setColor(cursor.param);
			g.fillRect(x, y, width, height);
			break;
		case 0:
		case 1:
		}
	}

	/**
	 * Tiles the image from the top-left corner, clipped to the rectangle. A 100x50 area with a
	 * 32x32 image gets four columns and two rows, 8 draws, with the edge tiles cut by the clip.
	 */
	public void tileImage(Graphics g, Image img, int x, int y, int width, int height) {

		pushClip(g, x, y, width, height);
		int iw = img.getWidth();
		int ih = img.getHeight();
		int gridX = x;
		while (gridX < x + width) {
			for (int gridY = y; gridY < y + height; gridY += ih) {
				g.drawImage(img, gridX, gridY, 20);
			}
			gridX += iw;
		}
		popClip(g);
	}

	public void setSessionListener(CacheNode listener) {
		this.sessionListener = listener;
	}

	public CacheNode getSessionListener() {
		return this.sessionListener;
	}

	/**
	 * Hands out the next pooled editor for owner, creating it the first time that slot is used. A
	 * full pool grows by 60, from 120 to 180 on the first growth.
	 */
	public TextEditor obtainItem(Widget owner) {
		if (this.itemPoolCount == this.itemPool.length) {

			TextEditor[] oldPool = this.itemPool;
			this.itemPool = new TextEditor[this.itemPool.length + this.ITEM_GROW];

			System.arraycopy(oldPool, 0, this.itemPool, 0, oldPool.length);
			oldPool = null;
		}
		TextEditor item = this.itemPool[this.itemPoolCount];
		if (item == null) {
			item = new TextEditor();
			this.itemPool[this.itemPoolCount] = item;
		}
		this.itemPoolCount += 1;
		item.host = owner;
		return item;
	}

	/**
	 * Releases every editor handed out since the last clear but keeps the objects for obtainItem
	 * to reuse.
	 */
	public void clearItemPool() {
		for (int i = this.itemPoolCount - 1; i >= 0; i--) {
			if (this.itemPool[i] != null) {
				this.itemPool[i].release();
			}
		}
		this.itemPoolCount = 0;
	}

	/**
	 * Kind k starts with screenPoolSizes[2k] slots: 20 for kind 0, 10 for kind 8 and 1 or 2 for
	 * most others.
	 */
	private void initScreenPool() {
		for (int i = 0; i < 10; i++) {
			this.screenPool[i] = new Widget[screenPoolSizes[(i * 2)]];
		}
	}

	/**
	 * Returns the next widget of the given kind, creating it on first use of that slot. A full
	 * pool grows by screenPoolSizes[2k+1], so kind 8 grows from 10 to 30 on its 11th request.
	 */
	public Widget screenPoolEntry(int kind) {
		Widget[] pool = this.screenPool[kind];
		if (this.screenPoolCount[kind] == pool.length) {
			Widget[] oldPool = pool;
			pool = new Widget[pool.length + screenPoolSizes[(kind * 2 + 1)]];
			System.arraycopy(oldPool, 0, pool, 0, oldPool.length);
			oldPool = null;
			this.screenPool[kind] = null;
			this.screenPool[kind] = pool;
		}
		Widget wg = pool[this.screenPoolCount[kind]];
		if (wg == null) {
			switch (kind) {
			case 0:
				wg = new ListTile();
				break;
			case 1:
				wg = new WidgetGroup();
				break;
			case 2:
				wg = new MenuPanel();
				break;
			case 3:
				wg = new ScrollPanel();
				break;
			case 4:
				wg = new VideoTile();
				break;
			case 5:
				wg = new ScrollableGroup();
				break;
			case 6:
				wg = new TableGrid();
				break;
			case 7:
				wg = new ExpandableItem();
				break;
			case 8:
				wg = new ToggleItem();
				break;
			case 9:
				wg = new ScrollPane();
			}

			pool[this.screenPoolCount[kind]] = wg;
		}
		this.screenPoolCount[kind] += 1;
		return wg;
	}

	public void clearScreenPool() {
		for (int i = 9; i >= 0; i--) {
			clearScreenKind(i);
		}
	}

	/**
	 * Clears each handed-out widget's state and resets the count; the objects stay for reuse.
	 */
	public void clearScreenKind(int kind) {
		Widget[] pool = this.screenPool[kind];
		for (int i = this.screenPoolCount[kind] - 1; i >= 0; i--) {
			if (pool[i] != null) {
				pool[i].clearState();
			}
		}
		this.screenPoolCount[kind] = 0;
	}

	/**
	 * Reads up to as many cursors as the payload has type entries, but no more than descriptors
	 * holds, reusing existing nodes after clearing them. Returns how many were read, and shares
	 * one cleared scratch set across the whole batch.
	 */
	public int readCursors(Table payload, Node[] descriptors, Widget grid) {
		Node[] cursors = emptyCursors;
		Node.clearAll(cursors);
		int i = 0;
		int limit = descriptors.length;
		int count = payload.countKey(0, 253);
		while ((i < count) && (i < limit)) {
			int index = i;
			i++;
			Node cursor = descriptors[index];
			if (cursor == null) {
				cursor = new Node();
				descriptors[index] = cursor;
			} else {
				cursor.clear();
			}
			readCursor(payload, cursor, grid, cursors);
		}
		return i;
	}

	/**
	 * The type comes from key 253 and decides what is read from key 254: 1 gives chars, 4 an
	 * image, 5 an Entry, and 2 and 8 an integer in param. A link at key 25 names a slot; with a
	 * grid, the cursor is registered there with the grid as its target, and without a link extra
	 * is -1.
	 */
	public Node readCursor(Table payload, Node cursor, Widget grid, Node[] scratch) {
		if (cursor == null) {
			cursor = new Node();
		}
		Node[] tmpCursors = scratch;
		if (tmpCursors == null) {
			tmpCursors = emptyCursors;
			Node.clearAll(tmpCursors);
		}
		Node metaCursor = tmpCursors[0];

		payload.getObject(0, 253, metaCursor);
		int cursorType = metaCursor.param;
		cursor.hash = cursorType;
		switch (cursorType) {
		case 1:
			cursor.value = (char[]) payload.getObject(1, 254, tmpCursors[2]);
			break;
		case 4:
			PacketBuffer packedPixels = (PacketBuffer) payload
					.getObject(2, 254, tmpCursors[2]);
			int offset = packedPixels.position;
			byte[] pixelData = packedPixels.data;
			int size = packedPixels.pending;
			// A decoding failure is swallowed, so the cursor is kept without an image.
			try {
				cursor.value = decodeImage(pixelData, offset, size);
			} catch (Exception e) {
			}
			break;
		case 5:
			cursor.value = new Entry((Table) payload.getObject(4, 254, tmpCursors[3]));
			break;
		case 8:
			payload.getObject(0, 254, tmpCursors[1]);
			cursor.param = tmpCursors[1].param;
			break;
		case 2:
			payload.getObject(0, 254, tmpCursors[1]);
			cursor.param = tmpCursors[1].param;
			break;
		}

		Node linksCursor = (Node) payload.getObject(0, 25, tmpCursors[4]);
		cursor.extra = ((linksCursor != null) ? linksCursor.param : -1);
		if ((cursor.extra >= 0) && (grid != null)) {
			setAction(cursor.extra, cursor, grid);
		}
		return cursor;
	}

	/**
	 * For each handed-out widget with the given tab index and a non-empty name, adds the name
	 * under key 61 and the value under key 62. The value is taken from a RequestBuffer in userData
	 * or else from the widget's text; kinds are visited from 9 down to 0, newest widget first.
	 */
	public void writeState(RequestBuffer request, int state) {
		int i = 9;
		for (; i >= 0; i--) {
			int j = this.screenPoolCount[i] - 1;
			for (; j >= 0; j--) {
				Widget wg = this.screenPool[i][j];
				if ((wg.tabIndex == state) && (wg.name != null)
						&& (wg.name.length > 0)) {
					request.add(1, (short) 61, wg.name);
					if (wg.userData != null) {
						if ((wg.userData instanceof RequestBuffer)) {
							request.add(10, (short) 62, wg.userData);
						}
					} else {
						char[] value = wg.getText();
						if (value != null) {
							request.add(1, (short) 62, value);
						}
					}
				}
			}
		}
	}

	public char[] mergeChars(char[] existing, char[] incoming) {
		return incoming;
	}

	/**
	 * The key leaves the pending list first, which may run deferred actions and flush. The data
	 * then goes to every handed-out editor showing an image with that key; each result is passed
	 * to the next matching editor, and the last one is returned.
	 */
	public Object decode(byte[] key, byte[] data, int offset, int size) {
		removePendingKey(key);
		Object result = null;
		int i = this.itemPoolCount - 1;
		while (i >= 0) {
			TextEditor item = this.itemPool[i];
			if ((item.imageSource != null)
					&& (HashedBytes.equalBytes(key, item.imageSource.data))) {
				result = item.onDataLoaded(data, offset, size, result);
			}
			i--;
		}
		return result;
	}

	/**
	 * Removes the newest matching entry and shifts the later ones down. When none are left, the
	 * deferred actions run in queue order and the loading state is flushed; otherwise the loading
	 * screen is refreshed.
	 */
	private void removePendingKey(byte[] key) {
		for (int i = this.pendingKeyCount - 1; i >= 0; i--) {
			if (HashedBytes.equalBytes(this.pendingKeys[i], key)) {
				int j = i;
				while (j < this.pendingKeyCount - 1) {
					this.pendingKeys[j] = this.pendingKeys[(j + 1)];

					j++;
				}
				this.pendingKeyCount -= 1;
				this.pendingKeys[this.pendingKeyCount] = null;
				if (this.pendingKeyCount == 0) {
					// all pending data has arrived: run the actions that were waiting for it
					i = 0;
					while (i < this.deferredCount) {
						// pendingKeyCount is already zero, so resolveValue runs 410 and 504
						// directly instead of queueing them again.
						resolveValue(
								this.deferredActions[i], this.deferredTargets[i]);

						this.deferredActions[i] = null;
						this.deferredTargets[i] = null;
						i++;
					}
					this.deferredCount = 0;
					flush();
				} else {
					emitString((String) null);
				}
				break;
			}
		}
	}

	/**
	 * Media data goes first to the player, if one exists, and then to the video tiles, newest
	 * first, until one accepts it.
	 */
	public void store(byte[] key, String targetField, byte[] data, boolean append) {
		if ((this.radioListenerSlot != null) && (this.radioListenerSlot.playIfMatches(key, targetField, data))) {
			return;
		}
		int i = this.screenPoolCount[4] - 1;
		while (i >= 0) {
			VideoTile tile = (VideoTile) this.screenPool[4][i];
			if (tile.storeMedia(key, targetField, data, append)) {
				break;
			}
			i--;
		}
	}

	public void clear(byte[] data) {
		// Passes the data to the player that getRadioListener creates.
		this.radioListenerSlot.setMediaData(data);

	}

	public void setTextTarget(TextEditor editor, Widget target) {
		this.textInputSlot = editor;
		this.textInputTarget = target;
	}

	/**
	 * A null or empty text becomes a single space; the editor's item is rebuilt, the target
	 * refocused and the canvas repainted.
	 */
	public void setTextInput(String text) {
		if ((this.textInputSlot == null) || (this.textInputSlot.item == null)) {
			return;
		}
		if ((text == null) || (text.length() == 0)) {
			text = " ";
		}
		this.textInputSlot.item.value = text.toCharArray();
		this.textInputSlot.setItem(this.textInputSlot.item, 0);
		if (this.textInputTarget != null) {
			this.textInputTarget.requestFocus();
		}
		this.repaint();
	}

	public SoundPlayer getRadioListener() {
		if (this.radioListenerSlot == null) {
			this.radioListenerSlot = new SoundPlayer();
		}
		return this.radioListenerSlot;
	}

	/**
	 * When any handed-out editor shows an image with probe's data, that data is requested again
	 * through the cache session, once.
	 */
	public void compare(HashedBytes key, HashedBytes probe) {
		for (int i = this.itemPoolCount - 1; i >= 0; i--) {
			TextEditor item = this.itemPool[i];
			if ((item.imageSource != null)
					&& (HashedBytes.equalBytes(item.imageSource.data,
							probe.data))) {
				CacheSession.instance.addPending(probe.data);
				return;
			}
		}
	}

	/**
	 * A code of zero shows nothing; code 42 shows the error title, the code label, a colon and 42,
	 * together with the data usage summary.
	 */
	public void showErrorCode(Object errorSource, int errorCode) {
		if (errorCode != 0) {
			StringBuffer message = new StringBuffer(
					Client.errorTitle);

			message.append(" ");
			message.append(LocaleStrings.getString("lit_CODE"));
			message.append(':');
			message.append(errorCode);
			showErrorMessage(message.toString(), false, true);
		}
	}
}
