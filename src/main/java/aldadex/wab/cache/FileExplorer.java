/*
 * A singleton widget that lets the user pick a media file from the device file system or capture
 * one with a capture canvas, then returns the resulting path to the document session and the
 * requesting widget. In browse modes 1 to 4, open() prepares state and layoutAt() sizes the widget
 * and loads its style cells, then initLayout() builds the editors and schedules task 1. onIdle
 * runs each scheduled task; task 1 calls navigate, which rebuilds entryNames, entryCells and the
 * rowItems pool. moveCursor and scrollWindow slide a window of rowItems over entryCells, and the
 * capture modes 5 to 7 go through activate() and the listener callbacks.
 */
package aldadex.wab.cache;

import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Dimensions;
import unnamed.Entry;
import unnamed.Focusable;
import unnamed.FrameSet;
import unnamed.LoadListener;
import unnamed.LocaleStrings;
import unnamed.Node;
import unnamed.Options;
import unnamed.ResourceManager;
import unnamed.CacheNode;
import unnamed.SpriteFrame;
import unnamed.Table;
import unnamed.TaskScheduler;
import unnamed.DocumentSession;
import unnamed.Widget;
import aldadex.wab.me.CaptureCanvas;
import aldadex.wab.me.FontRenderer;
import aldadex.wab.me.VideoTile;

public class FileExplorer extends Widget implements Focusable, LoadListener {

	private TextEditor listView = null;

	/**
	 * Shown by onFailure when the capture source gives no message of its own.
	 */
	static final char[] mediaErrorText = LocaleStrings.getString("lit_FILEEXPLORER_MEDIA_ERROR").toCharArray();
	/**
	 * Path or message returned by the capture source after a snapshot is saved or a recording is
	 * stopped; it is registered with the session under tabIndex and labelChars.
	 */
	private String lastMessage = null;
	private boolean initialized = false;
	private Options mediaSource;
	/**
	 * Mode given to open or activate: 1 to 4 browse for image, audio, video or any file, and 5 to
	 * 7 capture with the camera, video or audio.
	 */
	private int viewMode =0;
	/**
	 * While true, handleEvent ignores every event; navigate sets it back to false when a listing
	 * finishes.
	 */
	private boolean busy = false;
	/**
	 * Half the plain font's line height, used as the vertical gap between the title, path, list
	 * and softkey areas in both initLayout and accept.
	 */
	private int halfLineHeight;
	public Node headerCell = new Node();
	public Node bodyCell = new Node();
	public Node footerCell = new Node();
	public FontRenderer plainFont;
	public FontRenderer italicFont;
	/**
	 * Fixed pool of row editors sized once by allocateRows; it shows a window of entryCells
	 * starting at topOffset.
	 */
	private TextEditor[] rowItems;
	/**
	 * Upper area of the widget, half the available height tall, showing previewCell.
	 */
	private TextEditor titleItem;

	/**
	 * Holds either an Image, with hash set to 4, or text, with hash set to 1, such as the
	 * no-preview message.
	 */
	private Node previewCell;

	/**
	 * One cell per list row: index 0 is the ".." row and index i holds entryNames[i - 1]. navigate
	 * keeps its length at least entryNames.length + 1.
	 */
	private Node[] entryCells;

	private static final char[] notSupportedText = LocaleStrings.getString("lit_FILEEXPLORER_NOT_SUPPORTED").toCharArray();

	/**
	 * Label of row 0: the breadcrumb text inside a folder, or the top-level text before the first
	 * listing.
	 */
	private Node dotDotCell = new Node();
	/**
	 * Displays the end of currentPath that fits in the available width.
	 */
	private Node pathCell = null;

	private TextEditor pathItem = null;
	private static final char[] rootSeparator = "/".toCharArray();
	private Node noMatchesCell = null;
	private static final char[] noMatchesText = LocaleStrings.getString("lit_FILEEXPLORER_NO_MATCHES").toCharArray();
	private Node deniedCell = null;
	private static final char[] deniedText = LocaleStrings.getString("lit_FILEEXPLORER_DENIED").toCharArray();
	private Node noFilesCell = null;
	private static final char[] noFilesText = LocaleStrings.getString("lit_FILEEXPLORER_NO_FILES").toCharArray();
	private static final String backToText = LocaleStrings.getString("lit_FILEEXPLORER_BACK_TO");
	private static final String emptyDirText = LocaleStrings.getString("lit_FILEEXPLORER_DIR_EMPTY");
	private static final char[] topLevelText = LocaleStrings.getString("lit_FILEEXPLORER_DIR_TOPLEVEL").toCharArray();
	/**
	 * Names from the current listing, with folders first and then the files that match
	 * activePatterns; navigate grows the array whenever a listing needs more slots.
	 */
	String[] entryNames = null;
	StringBuffer currentPath = new StringBuffer();
	/**
	 * Text for the ".." row, built by navigate from the folder that going up would open.
	 */
	StringBuffer breadcrumb = new StringBuffer();

	String[] videoPatterns = { "*.mp4", "*.3gp", "*.avi" };
	String[] audioPatterns = { "*.mp3", "*.amr", "*.wav", "*.midi", "*.aac", "*.m4a" };
	String[] imagePatterns = { "*.jpg", "*.jpeg", "*.png", "*.gif" };
	String[] allPatterns = { "*" };
	/**
	 * Set by setFileType and passed one pattern at a time to FileConnection.list as a filter.
	 */
	String[] activePatterns = null;
	int fileType = -1; // 1 image, 2 audio, 3 video, 4 any
	private Node softkeyCell = new Node(2, 13845288);
	private Node softkeyFrameCell = new Node();
	private Node doneKeyCell = null;
	private static final char[] doneKeyText = LocaleStrings.getString("lit_FILEEXPLORER_SOFTKEY_DONE").toCharArray();
	private TextEditor doneKeyItem = null;
	private Node backKeyCell = null;
	private static final char[] backKeyText = LocaleStrings.getString("lit_FILEEXPLORER_SOFTKEY_BACK").toCharArray();
	private TextEditor backKeyItem = null;
	/**
	 * Result of the first listing; when it is false, accept paints infoItem in place of the list
	 * rows.
	 */
	boolean hasFiles = false;
	/**
	 * Height taken by the title, path and softkey areas together with their gaps; allocateRows
	 * fits rows into whatever height remains.
	 */
	private int usedHeight;
	public Node dividerCell = new Node();
	public Node rowCell = new Node();
	public Node highlightCell = new Node(2, 10079487);
	public Node iconCell = new Node();
	public Node focusCell = new Node();
	public Node focusTextCell = new Node();
	public Node pressedCell = new Node();
	public Node pressedTextCell = new Node();
	public Node scrollUpCell = new Node();
	public Node scrollDownCell = new Node();
	public Node pageUpCell = new Node();
	public Node pageDownCell = new Node();
	/**
	 * True until initLayout builds the editors in a browse mode. setFileType only rebinds the
	 * softkey editors once this is false, because before that they do not exist yet.
	 */
	private boolean firstLayout = true;
	/**
	 * Number of rows filled by the last listing, capped at rowItems.length; it is used as the
	 * window size.
	 */
	private int visibleRows;
	/**
	 * Editor for a single message, such as "not supported" or "no files", that replaces the list.
	 */
	private TextEditor infoItem = null;
	/**
	 * Widget width minus the left and right borders; it is set in layoutAt and used as the layout
	 * width of every editor.
	 */
	public int availableWidth;
	public int availableHeight;
	private int innerWidth;
	private int innerHeight;

	/**
	 * True when the system property that reports the FileConnection version is present.
	 */
	private boolean supportsFileConnection = false;
	private boolean enabled = true;
	/**
	 * Widget that asked for the file; it is refocused after its cell receives a result.
	 */
	Widget parentScreen;
	/**
	 * Widget handed back to the root screen by complete.
	 */
	Widget returnScreen;
	/**
	 * Cell that receives the result, as an Image with hash 4 or as an Entry with hash 5.
	 */
	Node pendingCell;
	/**
	 * True when the current folder had no entries; row 1 then shows the empty-folder text, and the
	 * up and down keys are ignored.
	 */
	private boolean dirEmpty = false;
	/**
	 * Number of rows in the current folder: 1 for "..", plus the folders, plus the files matching
	 * each pattern. moveCursor uses it as the total number of entries.
	 */
	private int itemCount = 0;

	public static FileExplorer instance;

	/**
	 * Size used when entryNames is grown; the first counting pass doubles it, for example from 5
	 * to 10.
	 */
	public int capacity = 5;

	private static final char[] noPermissionText = LocaleStrings
			.getString("lit_FILEEXPLORER_NO_PERMISSION")
			.toCharArray();

	private static final char[] fsErrorText = LocaleStrings
			.getString("lit_FILEEXPLORER_FSYSTEM_ERROR")
			.toCharArray();

	private static final char[] noPreviewText = LocaleStrings
			.getString("lit_FILEEXPLORER_NO_PREVIEW")
			.toCharArray();
	
	/**
	 * Number of row editors that allocateRows fits on screen. navigate declares a local variable
	 * with the same name, so this field only changes inside allocateRows.
	 */
	private int maxRows = 0;

	private FileExplorer() {
		// Both arrays start with 10 slots; navigate grows them when a folder holds more entries.
		entryCells = new Node[10];
		entryNames = new String[10];
		infoItem = new TextEditor();

		supportsFileConnection = hasProperty("microedition.io.file.FileConnection.version");

	}

	/**
	 * Creates the single instance on the first call, since the constructor is private.
	 */
	public static FileExplorer getInstance() {
		if (instance == null) {
			instance = new FileExplorer();
		}
		return instance;
	}

	/**
	 * Maps a mode to its file patterns and fileType. Any other value, including the capture modes
	 * 5 to 7, selects "*" and fileType 4, and in that branch the softkey editors are not rebound.
	 * Returns the fileType that was chosen.
	 */
	public int setFileType(int type) {
		if (type == 1) {
			activePatterns = imagePatterns;
			fileType = 1;
			if (!firstLayout) {
				doneKeyItem.setItem(doneKeyCell, 0);
				backKeyItem.setItem(backKeyCell, 0);
			}
		} else if (type == 2) {
			activePatterns = audioPatterns;
			fileType = 2;
			if (!firstLayout) {
				doneKeyItem.setItem(doneKeyCell, 0);
				backKeyItem.setItem(backKeyCell, 0);
			}
		} else if (type == 3) {
			activePatterns = videoPatterns;
			fileType = 3;
			if (!firstLayout) {
				doneKeyItem.setItem(doneKeyCell, 0);
				backKeyItem.setItem(backKeyCell, 0);
			}
		} else {
			activePatterns = allPatterns;
			fileType = 4;
		}
		return this.fileType;
	}

	/**
	 * Shows the browser for a mode. Setting selectedIndex to -1 makes the next task 1 restore
	 * previousIndex instead of listing again, so reopening in the same mode keeps the previous
	 * folder and cursor.
	 */
	public void open(Widget parent, Node cell, Widget returnTo, int pendingIndex, char[] pendingLabel, int mode) {
		previousIndex = selectedIndex;
		selectedIndex = -1;
		
		// A different mode starts over from the roots. firstLoad and the cleared paths make the
		// next task 1 list FileSystemRegistry roots with depth -1.
		if (viewMode != mode) {
			selectedIndex = 0;
			dirEmpty = false;
			firstLoad = true;
			breadcrumb.setLength(0);
			breadcrumb.append(topLevelText);
			currentPath.setLength(0);
			nameBuffer.setLength(0);
			folderDepth = -1;
			navigatingUp = false;
			
			itemCount = 0;
			
			// Drops any earlier preview and redraws the title when its editor already exists.
			if (previewCell != null) {
				previewCell.clear();
				if (titleItem != null)
					setTitleCell(previewCell);
			}
		}

		
		setContext(parent, cell, returnTo, pendingIndex, pendingLabel, mode);
		setFileType(mode);
		MainCanvas.instance.rootScreen.wrap(this);
	}

	/**
	 * Starts a capture: it shows the capture canvas and opens the device that matches viewMode.
	 * The results come back through the listener callbacks, which schedule tasks 2 to 6.
	 */
	public void activate(Widget parent, Node cell, Widget returnTo, int pendingIndex, char[] pendingLabel,
			int mode) {

		setContext(parent, cell, returnTo, pendingIndex, pendingLabel, mode);

		mediaSource = CaptureCanvas.getInstance(this);
		MainCanvas.instance.setDisplayable((CaptureCanvas) mediaSource);
		switch (viewMode) {
		case 5:
			mediaSource.openCamera();
			break;
		case 6:
			// An open video player of the requesting VideoTile is closed before video capture
			// begins.
			if (parentScreen instanceof VideoTile) {
				((VideoTile) parentScreen).closePlayer();
			}
			mediaSource.openVideoCapture();
			break;
		case 7:
			mediaSource.openAudioCapture();
			break;
		default:
			break;
		}

	}

	/**
	 * Records the mode and where the result goes. tabIndex and labelChars are inherited fields
	 * that later key registerResource.
	 */
	private void setContext(Widget parent, Node cell, Widget returnTo, int pendingIndex, char[] pendingLabel,
			int mode) {
		this.viewMode = mode;
		this.pendingCell = cell;
		this.parentScreen = parent;
		this.tabIndex = pendingIndex;
		this.labelChars = pendingLabel;
		this.returnScreen = returnTo;
	}

	/**
	 * Always hands returnScreen back to the root screen. Only when success is false is the message
	 * registered with the session; a non-null message is then also passed to the requester by file
	 * type: the current preview image for images, an Entry for video or audio.
	 */
	private void complete(boolean success, String message) {
		if (success) {
			MainCanvas.instance.rootScreen.wrap(returnScreen);
		} else {
			DocumentSession.instance.registerResource(tabIndex, labelChars, message);
			MainCanvas.instance.rootScreen.wrap(returnScreen);

			if (message != null) {
				if (fileType == 1) {
					if (fileType == 1) {
						if (previewCell != null) {
							if (previewCell.value instanceof Image)
								setPreviewImage((Image) previewCell.value);
						}
					}
				} else if (fileType == 3) {
					attachVideo(message);
				} else if (fileType == 2) {
					attachAudio(message);
				}
			}
		}
	}

	/**
	 * Returns true when System.getProperty finds a value for the key.
	 */
	public boolean hasProperty(String key) {
		if (System.getProperty(key) == null) {
			return false;
		}
		return true;
	}

	public void onIdle(int action, Object payload) {

		// Actions 3 and 5 only start a recording, so they skip the emitString(null) and flush pair
		// that surrounds the other actions.
		boolean deferClear = action == 3 || action == 5;
		if (!deferClear) {
			MainCanvas.instance.emitString(null);
		}
		switch (action) {
		case 1:
			// A value of -1 was set by open, so the saved cursor is restored and no listing
			// happens.
			if (selectedIndex == -1) {
				selectedIndex = previousIndex;
			} else {
				// The first load lists the roots: currentDir "/" sends navigate to
				// FileSystemRegistry, and currentPath gets the URL prefix that later names are
				// appended to.
				if (firstLoad) {
					currentDir = "/";
					currentPath.append("file://localhost/");
					hasFiles = navigate(selectedIndex, null);
					firstLoad = false;
				} else {
					navigate(selectedIndex, entryCells[selectedIndex].value);
				}
				// If no roots were found or the FileConnection API is missing, a single message is
				// laid out in infoItem in place of the list.
				if (!hasFiles || !this.supportsFileConnection) {
					if (!this.supportsFileConnection) {
						noFilesCell = new Node(1, notSupportedText);
					} else {
						noFilesCell = new Node(1, noFilesText);
					}
					infoItem.setItem(noFilesCell, 0);
					infoItem.setRenderer(rowCell, dividerCell, plainFont);
					infoItem.layout(availableWidth, pathItem.getHeight(), 1, 4608, 0, 0, 0, 0, -1, -1, -1);
				}
			}
			break;
		case 2:
			// Task 2 follows a snapshot: the bytes are decoded, scaled to at most 128 pixels tall,
			// set into pendingCell, and then saved, and the saved path is registered.
			byte[] payloadBytes = mediaSource.takeSnapshot();
			if (payloadBytes != null) {
				if (previewCell == null) {
					previewCell = new Node();
				}
				Image image = Image.createImage(payloadBytes, 0, payloadBytes.length);
				image = scaleImage(image, 128);
				Object oldRef = null;
				setPreviewImage(image);
				// Switches the display from the capture canvas back to the main canvas before the
				// save step.
				MainCanvas.instance.setDisplayable(MainCanvas.instance);

				lastMessage = mediaSource.saveSnapshot(payloadBytes);
				DocumentSession.instance.registerResource(tabIndex, labelChars, lastMessage);
			}
			break;
		case 3:
			mediaSource.startVideoRecording();
			break;
		case 4:
			// Task 4 ends a video recording: the returned path is registered and attached to the
			// requesting VideoTile as an Entry.
			lastMessage = mediaSource.stopRecording();
			DocumentSession.instance.registerResource(tabIndex, labelChars, lastMessage);
			MainCanvas.instance.flush();
			MainCanvas.instance.setDisplayable(MainCanvas.instance);
			attachVideo(lastMessage);
			break;
		case 5:
			mediaSource.startAudioRecording();
			break;
		case 6:
			// getTitle is the canvas's own title (Displayable), so the audio clip is stopped
			// through stopRecording, as the video clip is.
			lastMessage = mediaSource.stopRecording();
			DocumentSession.instance.registerResource(tabIndex, labelChars, lastMessage);
			MainCanvas.instance.flush();
			MainCanvas.instance.setDisplayable(MainCanvas.instance);
			attachAudio(lastMessage);
			break;
		case 7:
			if (this.fileType >= 1 && this.fileType <= 4) {
				if (!dirEmpty) {
					char[] selected = (char[]) entryCells[selectedIndex].value;
					// anything but a directory entry is opened before completing
					if (selected == null || selected.length == 0 || selected[selected.length - 1] != '/') {
						selectedName = (char[]) entryCells[1].value;
						navigate(selectedIndex, entryCells[selectedIndex].value);
					}
				} else if (dirEmpty && selectedIndex == 0) {
					dirEmpty = false;
					selectedName = (char[]) entryCells[1].value;
					navigate(selectedIndex, entryCells[selectedIndex].value);
				}
			}
			complete(false, currentPath.toString());
			break;
		default:
			break;
		}

		if (!deferClear) {
			MainCanvas.instance.flush();
		}
	}

	/**
	 * Puts the image into the requester's cell with hash 4 and refocuses the requester so that it
	 * redraws; it does nothing when there is no pending cell.
	 */
	private void setPreviewImage(Image image) {
		if (pendingCell != null) {
			pendingCell.hash = 4;
			pendingCell.value = image;
			if (parentScreen != null) {
				parentScreen.refocus();
			}
		}
	}

	/**
	 * Only acts when the requester is a VideoTile. It reuses an Entry already in its mediaNode or
	 * creates a new one, then stores the path with format 5 and node hash 5.
	 */
	private void attachVideo(String message) {
		if (this.parentScreen instanceof VideoTile) {
			VideoTile videoTile = (VideoTile) this.parentScreen;
			Entry entry;
			if (videoTile.mediaNode != null && (videoTile.mediaNode.value instanceof Entry)) {
				entry = (Entry) videoTile.mediaNode.value;
			} else {
				entry = new Entry();
			}
			if (videoTile.mediaNode == null) {
				videoTile.mediaNode = new Node();
			}
			entry.name = message;
			entry.format = 5;
			videoTile.mediaNode.hash = 5;
			videoTile.mediaNode.value = entry;
			videoTile.refocus();
		}
	}

	/**
	 * Same result as attachVideo, but written into pendingCell: an Entry named by the path, with
	 * format 5 and hash 5.
	 */
	private void attachAudio(String message) {
		if (pendingCell != null) {
			Entry entry = pendingCell.value instanceof Entry ? (Entry) pendingCell.value : new Entry();
			entry.name = message;
			entry.format = 5;
			pendingCell.hash = 5;
			pendingCell.value = entry;
			parentScreen.refocus();
		}
	}

	/**
	 * On the first call it builds the title and softkey editors. In a browse mode it also builds
	 * the path editor, the message cells and the row pool, adding each area's height to
	 * usedHeight. Every call ends by scheduling task 1.
	 */
	private void initLayout(int mode) {
		if (firstLayout) {
			titleItem = new TextEditor();
			previewCell = new Node(0, null);
			titleItem.setRenderer(scrollUpCell, scrollDownCell, plainFont);
			setTitleCell(previewCell);
			doneKeyItem = new TextEditor();
			doneKeyCell = new Node(1, doneKeyText);
			doneKeyItem.setItem(doneKeyCell, 0);
			doneKeyItem.setRenderer(softkeyCell, dividerCell, plainFont);
			doneKeyItem.layout(availableWidth, doneKeyItem.getHeight(), 1, 8704, 0, 0, 0, 0, -1, -1, -1);
			backKeyItem = new TextEditor();
			backKeyCell = new Node(1, backKeyText);
			backKeyItem.setItem(backKeyCell, 0);
			backKeyItem.setRenderer(softkeyCell, dividerCell, plainFont);
			backKeyItem.layout(findFittingStart(backKeyText, plainFont), backKeyItem.getHeight(), 1, 10240, 0, 0, 0, 0,
					-1, -1, -1);
		}
		if (mode >= 1 && mode <= 4 && firstLayout) {
			// These three additions mirror the steps accept takes down the screen. For example,
			// with availableHeight 300, a line height of 16 (gap 8), and path and softkey heights
			// of 20, usedHeight grows by 158, then 28, then 28, for 214 in total.
			usedHeight += (availableHeight >> 1) + halfLineHeight;
			pathItem = new TextEditor();
			pathCell = new Node(1, rootSeparator);
			pathItem.setItem(pathCell, 0);
			pathItem.setRenderer(rowCell, dividerCell, plainFont);
			pathItem.layout(availableWidth, pathItem.getHeight(), 1, 4608, 0, 0, 0, 0, -1, -1, -1);
			usedHeight += pathItem.getHeight() + halfLineHeight;
			usedHeight += (doneKeyItem.getHeight()) + halfLineHeight;
			noMatchesCell = new Node(1, noMatchesText);
			deniedCell = new Node(1, deniedText);
			noFilesCell = new Node(1, noFilesText);
			
			// Must follow the usedHeight sums and the creation of pathItem, because allocateRows
			// measures rows with pathItem's height.
			allocateRows();
			breadcrumb = new StringBuffer();
			dotDotCell = new Node(1, "..".toCharArray());
			firstLayout = false;
		}
		TaskScheduler.schedule(this, 1, null, 0, false);
	}

	/**
	 * Row 0 is always ".." and row i shows entryNames[i - 1]. folderDepth is -1 before the first
	 * listing, 0 at the roots, and grows by one per folder entered. Choosing ".." at depth 0
	 * returns false without reloading.
	 */
	public boolean navigate(int whichItem, Object obj) {
		// ".." at the roots does nothing once the first listing has been made.
		if ((whichItem == 0) && (folderDepth == 0) && (!firstLoad)) {
			return false;
		}
		int entryCount = 0;
		// Descending: the breadcrumb is restarted, and whichItem is shifted from a row number to
		// an entryNames index.
		if ((whichItem != 0)) {
			// descend into the selected entry
			breadcrumb.delete(0, breadcrumb.length());
			breadcrumb.append("back to ");
			whichItem--;
		} else if (whichItem == 0 && !"/".equals(currentDir) && folderDepth == 1) {
			breadcrumb.delete(0, breadcrumb.length());
			breadcrumb.append(topLevelText);
			currentPath.delete(
					findSeparatorIndex(2, '/', currentPath.toString().toCharArray()),
					currentPath.length());
			navigatingUp = true;
			folderDepth--;
		} else if (whichItem == 0 && !"/".equals(currentDir) && folderDepth != -1) {

			breadcrumb.delete(0, breadcrumb.length());
			breadcrumb.append(backToText);
			breadcrumb.append(' ');
			breadcrumb.append(
					currentPath.toString().substring(
							findSeparatorIndex(4, '/', currentPath.toString().toCharArray()),
							findSeparatorIndex(3, '/', currentPath.toString().toCharArray())));

			currentPath.delete(findSeparatorIndex(2, '/', currentPath.toString().toCharArray()),
					currentPath.length());
			navigatingUp = true;

			folderDepth--;

		}

		try {
			// The connection of the last listing, or of the file chosen then, is closed first.
			if (currentConnection != null)
				currentConnection.close();
			// currentDir is "/" only before the first listing, so that listing shows the file
			// system roots.
			if ("/".equals(currentDir)) {
				entries = FileSystemRegistry.listRoots();
			} else {
				if (navigatingUp) {
					if (folderDepth == 0)
						entries = FileSystemRegistry.listRoots();
					else {
						currentConnection = (FileConnection) Connector.open(currentPath.toString());
						entries = currentConnection.list("*", false);
					}
				} else {
					// When descending, the breadcrumb gets '/' at depth 0, or otherwise the part
					// of the path after its second-to-last '/', such as "Music/" for
					// ".../E:/Music/". trimToParent drops a file name left there by an earlier
					// image pick before the new name is appended.
					if (folderDepth == 0) {
						breadcrumb.append('/');
					} else {
						breadcrumb.append(currentPath.toString().substring(
								findSeparatorIndex(2, '/', currentPath.toString().toCharArray()),
								currentPath.length()));
					}
					trimToParent();
					currentPath.append(entryNames[whichItem]);
					String targetPath = currentPath.toString();
					FileConnection conn = (FileConnection) Connector.open(targetPath);

					if (!conn.isDirectory()) {
						// Kept so that the next listing closes it, also after an error below.
						currentConnection = conn;
						// In image mode, a file other than .jpg, .jpeg or .png in the listed cases
						// returns false without a preview.
						if (this.fileType == 1) {
							if (!targetPath.endsWith(".jpg") && !targetPath.endsWith(".jpeg")
									&& !targetPath.endsWith(".JPG") && !targetPath.endsWith(".JPEG")
									&& !targetPath.endsWith(".png") && !targetPath.endsWith(".PNG"))
								return false;
							imagePathLength = currentPath.length();
							InputStream is = conn.openInputStream();
							Image image = null;
							// The embedded JPEG read by readJpeg is tried first. A full decode is
							// attempted only when, after a collection, free memory exceeds the
							// file size plus 150 KB; a 400 KB file, for example, needs 563200
							// bytes.
							image = readJpeg(is);
							is.close();
							if (image != null) {
								image = scaleImage(image, availableHeight >> 1);
								previewCell.hash = 4;
								previewCell.value = image;
								setTitleCell(previewCell);
							}
							if (image == null) {
								System.gc();
								long freeMemory = Runtime.getRuntime().freeMemory();
								int requiredMemory = ((int) conn.fileSize()) + (150 * 1024);
								if (requiredMemory > freeMemory) {
									previewCell.hash = 1;
									previewCell.value = noPreviewText;
									titleItem.setRenderer(pageUpCell, pageDownCell, plainFont);
									setTitleCell(previewCell);
								} else {
									InputStream is2 = conn.openInputStream();
									image = Image.createImage(is2);
									is2.close();
									image = scaleImage(image, availableHeight >> 1);
									Object oldRef = null;
									previewCell.hash = 4;
									previewCell.value = image;
									setTitleCell(previewCell);
								}
							}
							// The listing stays as it is; only the preview changes.
							conn.close();
							return false;
						} else {
							// In the other modes, picking a file ends the browser at once with the
							// file's path.
							conn.close();
							complete(false, currentPath.toString());
							return false;
						}
					}
					currentConnection = conn;
					entries = currentConnection.list("*", false);
				}
			}
			// The first pass only counts. itemCount starts at 1 for "..", and nameBuffer is not
			// reset here, so each check reads the last character of the newest name appended.
			itemCount = 1;
			int countFolders = 0;
			while (entries.hasMoreElements()) {
				nameBuffer.append((String) entries.nextElement());
				if (nameBuffer.charAt(nameBuffer.length() - 1) == '/') {
					entryCount++;
					countFolders++;
				}
			}
			itemCount += countFolders;
			// The roots are not filtered by pattern.
			if ("/".equals(currentDir) || (navigatingUp && folderDepth == 0)) {

			} else {
				// Counts the matches for each pattern. When the count reaches the array length,
				// capacity doubles and entryNames is copied into a larger array.
				for (int p = 0; p < activePatterns.length; p++) {
					entries = currentConnection.list(activePatterns[p], false);
					while (entries.hasMoreElements()) {
						entries.nextElement();
						itemCount++;
						entryCount++;
					}
					if (entryCount >= entryNames.length) {
						capacity += capacity;
						String[] temp = new String[capacity];
						System.arraycopy(entryNames, 0, temp, 0, entryNames.length);
						entryNames = null;
						entryNames = temp;
						temp = null;
					}
				}
			}

			// The second pass reopens the listing to fill entryNames. folderDepth rises from -1 to
			// 0 on the first roots listing and by one on each descent.
			if ("/".equals(currentDir)) {
				entries = FileSystemRegistry.listRoots();
				folderDepth++;
			} else {

				if (navigatingUp) {
					if (folderDepth == 0)
						entries = FileSystemRegistry.listRoots();
					else {
						currentConnection.close();
						currentConnection = (FileConnection) Connector.open(currentPath.toString());
						entries = currentConnection.list("*", false);
					}
				} else {
					folderDepth++;
					currentConnection.close();
					currentConnection = (FileConnection) Connector.open(currentPath.toString());
					entries = currentConnection.list();

					// Cells from the previous folder are cleared so that stale names are not shown
					// past the new entries.
					for (int c = 1; c < entryCells.length; c++) {
						entryCells[c] = null;
					}
				}

			}

			// Folders go first. Whenever an index reaches the array length, the array grows to
			// entryCount + 5 slots.
			entryCount = 0;
			while (entries.hasMoreElements()) {
				nameBuffer.setLength(0);
				nameBuffer.append((String) entries.nextElement());
				if (nameBuffer.charAt(nameBuffer.length() - 1) == '/') {

					if (entryCount >= entryNames.length) {
						capacity = entryCount + 5;

						String[] temp = new String[capacity];
						System.arraycopy(entryNames, 0, temp, 0, entryNames.length);
						entryNames = null;
						entryNames = temp;
						temp = null;
					}

					entryNames[entryCount] = nameBuffer.toString();
					entryCount++;
				}
			}
			// Files that match each pattern are added after the folders, but never at the roots.
			if ((folderDepth > 0) && (!"/".equals(currentDir))) {
				for (int p = 0; p < activePatterns.length; p++) {
					entries = currentConnection.list(activePatterns[p], false);
					while (entries.hasMoreElements()) {
						if (entryCount >= entryNames.length) {

							capacity = entryCount + 5;

							String[] temp = new String[capacity];
							System.arraycopy(entryNames, 0, temp, 0, entryNames.length);
							entryNames = null;
							entryNames = temp;
							temp = null;

						}

						entryNames[entryCount] = (String) entries.nextElement();
						entryCount++;
					}
				}
			}
			// An empty folder gets a single placeholder name in slot 0, and every other name, row
			// and cell is cleared.
			if (entryCount == 0) {
				entryNames[entryCount] = emptyDirText;
				dirEmpty = true;
				for (int b = 1; b < entryNames.length; b++) {
					entryNames[b] = null;
				}
				for (int b = 1; b < rowItems.length; b++) {
					rowItems[b].reset();
				}
				for (int b = 1; b < entryCells.length; b++) {
					entryCells[b] = null;
				}
			}
		} catch (SecurityException e) {
			complete(true, null);
			MainCanvas.instance.emitChars(noPermissionText, false, false);
		} catch (Exception ioe) {
			complete(true, null);
			MainCanvas.instance.emitChars(fsErrorText, false, false);
		}
		// Shows the end of currentPath that fits, without its last character, which is the
		// trailing '/' of a folder path.
		int start = findFittingStart(currentPath.toString().toCharArray(), plainFont);
		char[] pathStringShort = new char[currentPath.length() - start - 1];
		currentPath.getChars(start, currentPath.length() - 1, pathStringShort, 0);
		pathCell.value = pathStringShort;
		pathItem.setItem(pathCell, 0);
		pathItem.setRenderer(rowCell, dividerCell, plainFont);
		pathItem.layout(availableWidth, pathItem.getHeight(), 1, 4608, 0, 0, 0, 0, -1, -1, -1);

		dotDotCell.value = !"/".equals(currentDir) ? (breadcrumb.toString().toCharArray()) : topLevelText;
		int numItems = 0;
		// Rows are the entries plus "..". An empty folder has an entryCount of 0, so it gets 2
		// rows: ".." and the placeholder.
		if (dirEmpty) {
			numItems = entryCount + 2;
		} else {
			numItems = entryCount + 1;
		}
		// After any listing, currentDir holds the first listed name rather than "/", so the
		// root-only branches above stop applying.
		currentDir = entryNames[0];
		for (int i = 0; i < numItems; i++) {
			if (i == 0) {
				if (entryCells[i] != null) {
					entryCells[i].hash = 1;
					entryCells[i].value = (char[]) dotDotCell.value;

				} else {
					entryCells[i] = new Node(1, (char[]) dotDotCell.value);
				}
			} else {
				if (entryCells[i] != null) {
					entryCells[i].hash = 1;
					entryCells[i].value = entryNames[i - 1].toCharArray();
				} else {
					if (entryNames[i - 1] != null)
						entryCells[i] = new Node(1, entryNames[i - 1].toCharArray());
				}
			}
			// Keeps entryCells one slot larger than entryNames, so that row i can hold
			// entryNames[i - 1].
			if (entryCells.length < entryNames.length + 1) {
				Node[] temp = new Node[entryNames.length + 1];
				System.arraycopy(entryCells, 0, temp, 0, entryCells.length);
				entryCells = null;
				entryCells = temp;
				temp = null;
			}
		}
		// Local variable: the number of rows to fill, capped at the size of the row pool.
		int maxRows = numItems;
		if (maxRows > rowItems.length) {
			maxRows = rowItems.length;
		}

		for (int i = 0; i < maxRows; i++) {
			if (i == 0) {
				rowItems[i].setItem(dotDotCell, 0);
				rowItems[i].setRenderer(focusCell, focusTextCell, plainFont);
			} else {
				rowItems[i].setItem(entryCells[i], 0);
				rowItems[i].setRenderer(pressedTextCell, pressedCell, plainFont);
			}
			rowItems[i].layout(availableWidth, plainFont.getLineHeight(), 1, 4608, 0, 0, 0, 0, -1, -1, -1);
			rowItems[i].arrange();
		}
		// Rows beyond the listing are emptied but keep their layout.
		for (int i = numItems; i < rowItems.length; i++) {
			rowItems[i].reset();
			rowItems[i].setRenderer(pressedTextCell, pressedCell, plainFont);
			rowItems[i].layout(availableWidth, rowItems[i].getHeight(), 1, 4608, 0, 0, 0, 0, -1, -1, -1);
		}

		visibleRows = maxRows;

		busy = false;
		navigatingUp = false;
		resetScroll();
		return true;
	}

	/**
	 * Lays out the given cell in the title editor at half the available height and focuses it so
	 * it redraws.
	 */
	private void setTitleCell(Node cell) {
		titleItem.setItem(cell, 0);
		titleItem.layout(availableWidth, availableHeight >> 1,
				1,
				9216, 0, 0, 0, 0, -1, -1, -1);
		titleItem.arrange();
		titleItem.onFocus();
	}

	/**
	 * Removes a trailing file name so the path ends in its folder; for example, ".../Pics/a.jpg"
	 * becomes ".../Pics/". A path that already ends in '/' is left as it is.
	 */
	private void trimToParent() {
		if (currentPath != null && currentPath.length() > 1 && currentPath.charAt(currentPath.length() - 1) != '/') {
			for (int j = currentPath.length() - 1; j >= 0; j--) {
				if (currentPath.charAt(j) == '/') {
					currentPath.delete(j + 1, currentPath.length());
					break;
				}
			}
		}
	}

	/**
	 * Scans from the end and returns the index just after the n-th separator, or -1 when there are
	 * fewer than n. navigate uses it to cut or slice currentPath.
	 */
	private int findSeparatorIndex(int occurrenceCount, char separator, char[] input) {
		for (int i = input.length - 1; i >= 0; i--) {
			if (input[i] == separator) {
				occurrenceCount--;
				if (occurrenceCount == 0) {
					return i + 1;
				}
			}
		}
		return -1;
	}

	/**
	 * Puts the window back at the top after a listing: the cursor is on row 0 in the focus style
	 * and the remaining visible rows are in the plain style. totalEntries is set from the maxRows
	 * field.
	 */
	private void resetScroll() {
		pendingScroll = false;
		scrollForward = false;
		scrollWrap = false;
		topOffset = 0;
		windowSize = visibleRows;
		totalEntries = maxRows;
		cursorInWindow = 0;
		atTop = true;
		shiftedView = false;
		selectedIndex = 0;
		rowItems[0].setRenderer(focusCell, focusTextCell, plainFont);
		rowItems[0].layout(availableWidth, plainFont.getLineHeight(),
				1,
				4608, 0, 0, 0, 0, -1, -1, -1);
		rowItems[0].arrange();

		for (int i = selectedIndex + 1; i < visibleRows; i++) {
			rowItems[i].setRenderer(rowCell, dividerCell, plainFont);
			rowItems[i].layout(availableWidth, plainFont.getLineHeight(),
					1,
					4608, 0, 0, 0, 0, -1, -1, -1);
			rowItems[i].arrange();
		}
		requestFocus();
	}

	public boolean isReady() {
		return true;
	}

	/**
	 * Works out the sizes inside the borders and margins, creates the fonts, and copies each style
	 * cell from the frame sets of the session listener. Every cell that is a colour cursor sets
	 * locked. It then runs initLayout and always returns false.
	 */
	public boolean layoutAt(int originX, int width, int height, int originY, int gridX, int gridY, int gridColumns,
			boolean marginSymmetric) {
		super.maxWidth = width;
		this.maxHeight = height;
		this.availableWidth = width - this.borderLeft - this.borderRight;
		this.availableHeight = height - this.borderTop - this.borderBottom;

		this.innerWidth = this.availableWidth - super.marginLeft - super.marginRight;
		this.innerHeight = this.availableHeight - super.marginTop - super.marginBottom;

		super.locked = false;

		this.plainFont = new FontRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, 2, 0);
		this.italicFont = new FontRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL), 0, 2, 0);
		this.halfLineHeight = plainFont.getLineHeight() >> 1;
		this.handle = MainCanvas.instance.getSessionListener();
		// The node pushed here must be popped after the last style cell is read, which happens
		// just before initLayout.
		CacheNode compStack = ResourceManager.instance.pushNode(this.handle);
		FrameSet aRes = (FrameSet) compStack.get(this.handle.indexA);
		FrameSet bRes = (FrameSet) compStack.get(this.handle.indexB);
		FrameSet eRes = (FrameSet) compStack.get(this.handle.indexE);
		FrameSet dRes = (FrameSet) compStack.get(this.handle.indexD);
		FrameSet fRes = (FrameSet) compStack.get(this.handle.indexF);

		SpriteFrame rowRes = aRes.frames[0];
		SpriteFrame titleRes = eRes.frames[0];
		SpriteFrame highlightRes = eRes.frames[1];
		SpriteFrame footerRes = fRes.frames[0];
		SpriteFrame elementRes = dRes.frames[0];
		SpriteFrame headerRes = bRes.frames[0];

		this.rowCell.copyFrom(rowRes.firstSpan);
		compStack.applyResult(this.rowCell);
		super.locked |= MainCanvas.isColorCursor(this.rowCell);

		this.dividerCell.copyFrom(rowRes.secondSpan);
		compStack.applyResult(this.dividerCell);
		super.locked |= MainCanvas.isColorCursor(this.dividerCell);

		this.focusCell.copyFrom(highlightRes.firstSpan);
		compStack.applyResult(this.focusCell);
		super.locked |= MainCanvas.isColorCursor(this.focusCell);

		this.focusTextCell.copyFrom(highlightRes.secondSpan);
		compStack.applyResult(this.focusTextCell);
		super.locked |= MainCanvas.isColorCursor(this.focusTextCell);

		this.pressedCell.copyFrom(titleRes.secondSpan);
		compStack.applyResult(this.pressedCell);
		super.locked |= MainCanvas.isColorCursor(this.pressedCell);

		this.pressedTextCell.copyFrom(titleRes.firstSpan);
		compStack.applyResult(this.pressedTextCell);
		super.locked |= MainCanvas.isColorCursor(this.pressedTextCell);

		this.softkeyCell.copyFrom(footerRes.firstSpan);
		compStack.applyResult(this.softkeyCell);
		super.locked |= MainCanvas.isColorCursor(this.softkeyCell);

		this.softkeyFrameCell.copyFrom(footerRes.secondSpan);
		compStack.applyResult(this.softkeyFrameCell);
		super.locked |= MainCanvas.isColorCursor(this.softkeyFrameCell);

		this.scrollUpCell.copyFrom(headerRes.secondSpan);
		compStack.applyResult(this.scrollUpCell);
		super.locked |= MainCanvas.isColorCursor(this.scrollUpCell);

		this.scrollDownCell.copyFrom(headerRes.firstSpan);
		compStack.applyResult(this.scrollDownCell);
		super.locked |= MainCanvas.isColorCursor(this.scrollDownCell);

		this.iconCell.copyFrom(rowRes.firstSpan);
		compStack.applyResult(this.iconCell);
		super.locked |= MainCanvas.isColorCursor(this.iconCell);

		this.pageUpCell.copyFrom(elementRes.firstSpan);
		compStack.applyResult(this.pageUpCell);
		super.locked |= MainCanvas.isColorCursor(this.pageUpCell);

		this.pageDownCell.copyFrom(elementRes.secondSpan);
		compStack.applyResult(this.pageDownCell);
		super.locked |= MainCanvas.isColorCursor(this.pageDownCell);
		ResourceManager.instance.popNode(this.handle);

		initLayout(this.viewMode);

		return false;
	}

	/**
	 * Adds rows while one more row, measured with pathItem's height, still fits in innerHeight
	 * minus usedHeight. For example, 290 - 214 = 76 with 20-pixel rows allows 3 rows, since 4 rows
	 * would need 80.
	 */
	private void allocateRows() {
		while ((pathItem.getHeight() * (maxRows + 1)) < (innerHeight - usedHeight)) {
			maxRows++;
			visibleRows++;
		}
		rowItems = new TextEditor[maxRows];
		for (int i = 0; i < rowItems.length; i++) {
			rowItems[i] = new TextEditor();
		}
	}

	/**
	 * Walks backwards, adding up character widths, and returns the first index whose character
	 * would push the total past availableWidth. If everything from index 1 upward fits, it returns
	 * 0, because index 0 is never measured.
	 */
	private int findFittingStart(char[] chars, FontRenderer font) {
		int width = 0;
		int restMargin = 0;
		int i = chars.length - 1;
		while (i > 0) {
			if (width + font.charWidth(chars[i]) > availableWidth) {
				return i;
			}
			width += font.charWidth(chars[i]);
			i--;
		}
		return i;
	}

	public boolean accept(Object context, int originX, int originY, boolean forceRedraw) {
		Graphics g = (Graphics) context;
		MainCanvas.instance.fillCursorRect(g, this.iconCell, originX, originY, super.maxWidth, this.maxHeight);
		int x = originX + borderLeft;
		int y = originY + (borderTop + halfLineHeight);
		// Browse modes paint from top to bottom in the same steps as usedHeight: the title, a gap,
		// the path, a gap, and then either the rows or infoItem.
		if (this.fileType >= 1 && this.fileType <= 4) {
			titleItem.paint(context, x, y, super.dirtyFlag);
			y += (availableHeight >> 1) + halfLineHeight;

			pathItem.paint(context, x, y, super.dirtyFlag);
			y += (pathItem.getHeight() + halfLineHeight);
			if (this.supportsFileConnection && this.hasFiles) {
				for (int j = 0; j < rowItems.length; j++) {
					rowItems[j].paint(context, x, y, super.dirtyFlag);
					y += rowItems[j].getHeight();
				}
			} else {
				infoItem.paint(context, x, y, super.dirtyFlag);
			}
		}
		if (this.fileType >= 5 && this.fileType <= 7) {
			titleItem.paint(context, x, y, super.dirtyFlag);
			y += titleItem.getHeight();
			if (listView != null) {
				listView.paint(context, x, y, super.dirtyFlag);
			}
		}
		// The softkeys are drawn on the bottom line, Done on the left and Back flush against the
		// right edge.
		doneKeyItem.paint(context, x, availableHeight - doneKeyItem.getHeight(), super.dirtyFlag);
		backKeyItem.paint(context, availableWidth - backKeyItem.getWidth(), availableHeight - doneKeyItem.getHeight(),
				super.dirtyFlag);
		return true;
	}

	public Dimensions readAttributes(int originX, Table generic) {
		super.readAttributes(originX, generic);
		new Node();
		return null;
	}

	/**
	 * Event 1 (Done) schedules task 7, event 2 (Back) leaves with no result, events 7 and 6 move
	 * the cursor down and up, and event 0 opens the highlighted entry through task 1. Any other
	 * event is ignored.
	 */
	public boolean handleEvent(int eventType, int keyCode) {
		if (!busy) {
			if (applyStyleAt(eventType)) {
				return true;
			}
			switch (eventType) {
			case 0:
				break;
			case 1:
				if (this.fileType >= 1 && this.fileType <= 4) {
					TaskScheduler.schedule(this, 7, null, 0, false);
				}
				return false;
			case 2:
				if (this.fileType >= 1 && this.fileType <= 4) {
					complete(true, null);
				}
				return false;
			// Outside the browse modes, event 7 falls through to case 6 and then breaks; the
			// browse-only block that follows does nothing there.
			case 7:
				if (this.fileType >= 1 && this.fileType <= 4) {
					if (!dirEmpty) {
						selectedIndex++;
						moveCursor(selectedIndex, 0);
						requestFocus();
					}
					return false;
				}
				// falls through
			case 6:
				if (this.fileType >= 1 && this.fileType <= 4) {
					if (!dirEmpty) {
						selectedIndex--;
						moveCursor(selectedIndex, 1);
						requestFocus();
					}
					return false;
				}
				break;
			default:
				return false;
			}
			// open the highlighted entry
			if (this.fileType >= 1 && this.fileType <= 4) {
				if (!dirEmpty) {
					selectedName = (char[]) entryCells[1].value;

					TaskScheduler.schedule(this, 1, null, 0, false);
				} else if (dirEmpty && selectedIndex == 0) {
					dirEmpty = false;
					selectedName = (char[]) entryCells[1].value;

					TaskScheduler.schedule(this, 1, null, 0, false);
				}
			}
		}
		return false;
	}

	/**
	 * Moves the highlight within a window of rows. topOffset is the index of the first entry shown
	 * and cursorInWindow is the highlighted row. Down past the last entry wraps to the top; up
	 * before the first entry wraps to the bottom.
	 */
	private void moveCursor(int itemNo, int dir) {
		totalEntries = itemCount;
		windowSize = visibleRows;
		if (dir == 0) { // moving down
			if (itemNo >= totalEntries) { // past the last entry: wrap to the first
				selectedIndex = 0;
				topOffset = 0;
				cursorInWindow = 0;
				atTop = true;
				pendingScroll = false;
				scrollWindow(selectedIndex, false);
				rowItems[selectedIndex].setRenderer(focusCell, focusTextCell, plainFont);
				rowItems[selectedIndex].layout(availableWidth, plainFont.getLineHeight(),
						1,
						4608, 0, 0, 0, 0, -1, -1, -1);
				rowItems[selectedIndex].arrange();
				rowItems[windowSize - 1].setRenderer(pressedTextCell, pressedCell, plainFont);
				rowItems[windowSize - 1].layout(availableWidth, plainFont.getLineHeight(),
						1,
						4608, 0, 0, 0, 0, -1, -1, -1);
				rowItems[windowSize - 1].arrange();
				return;
			}
			// Scrolls once the item falls below the window. With a window of 4 and topOffset 0,
			// item 4 gives 4 > 3, so the window shows entries 1 to 4 and topOffset becomes 1.
			if (itemNo - topOffset > windowSize - 1) {
				pendingScroll = true;
				scrollWindow(itemNo, true);
				topOffset++;
			}
			if (!pendingScroll) {
				cursorInWindow++;
				rowItems[itemNo - topOffset].setRenderer(focusCell, focusTextCell, plainFont);
				rowItems[itemNo - topOffset].layout(availableWidth, plainFont.getLineHeight(),
						1,
						4608, 0, 0, 0, 0, -1, -1, -1);
				rowItems[itemNo - topOffset].arrange();
				if ((itemNo != 0)) {
					itemNo -= 1;
				} else {
					itemNo = windowSize - 1;
				}
				rowItems[itemNo - topOffset].setRenderer(pressedTextCell, pressedCell, plainFont);
				rowItems[itemNo - topOffset].layout(availableWidth, plainFont.getLineHeight(),
						1,
						4608, 0, 0, 0, 0, -1, -1, -1);
				rowItems[itemNo - topOffset].arrange();
			}
		} else {
			if (dir == 1) { // moving up
				// Wrapping up shows the last windowSize entries. With 9 entries and a window of 4,
				// topOffset becomes 5, the selection is 8 and the cursor sits on row 3.
				if (itemNo < 0) { // before the first entry: wrap to the last
					rowItems[0].setRenderer(pressedTextCell, pressedCell, plainFont);
					rowItems[0].layout(availableWidth, plainFont.getLineHeight(),
							1,
							4608, 0, 0, 0, 0, -1, -1, -1);
					rowItems[0].arrange();
					rowItems[windowSize - 1].setRenderer(focusCell, focusTextCell, plainFont);
					rowItems[windowSize - 1].layout(availableWidth, plainFont.getLineHeight(),
							1,
							4608, 0, 0, 0, 0, -1, -1, -1);
					rowItems[windowSize - 1].arrange();
					int wStart = totalEntries - windowSize;
					selectedIndex = totalEntries - 1;
					topOffset = wStart; // first entry shown in the window
					cursorInWindow = windowSize - 1; // cursor sits on the last row
					atTop = false;
					scrollWrap = false;
					scrollForward = true;
					scrollWindow(wStart, false);
					return;
				}
				if (pendingScroll && itemNo < totalEntries) {
					pendingScroll = false;
				}
				if (((topOffset > 0) && atTop) || (cursorInWindow != 0)) {
					scrollForward = true;
				} else if (itemNo - topOffset < windowSize - 1) {
					scrollForward = false;
				}
				if (scrollForward) {
					if ((topOffset > 0) && atTop) {
						cursorInWindow = windowSize - 2;
						scrollWrap = true;
						atTop = false;
					} else {
						cursorInWindow--;
					}
					rowItems[cursorInWindow].setRenderer(focusCell, focusTextCell, plainFont);
					rowItems[cursorInWindow].layout(availableWidth, plainFont.getLineHeight(),
							1,
							4608, 0, 0, 0, 0, -1, -1, -1);
					rowItems[cursorInWindow].arrange();
					cursorInWindow++;
					rowItems[cursorInWindow].setRenderer(pressedTextCell, pressedCell, plainFont);
					rowItems[cursorInWindow].layout(availableWidth, plainFont.getLineHeight(),
							1,
							4608, 0, 0, 0, 0, -1, -1, -1);
					rowItems[cursorInWindow].arrange();
					cursorInWindow--;
					if (cursorInWindow == 0) {
						scrollWrap = false;
					}
				}
				if ((cursorInWindow == 0) && scrollWrap) {
					scrollWindow(cursorInWindow, false);
					scrollForward = false;
				} else if (!scrollForward) {
					if (topOffset == 0) {
						rowItems[itemNo].setRenderer(focusCell, focusTextCell, plainFont);
						rowItems[itemNo].layout(availableWidth, plainFont.getLineHeight(),
								1,
								4608, 0, 0, 0, 0, -1, -1, -1);
						rowItems[itemNo].arrange();
						itemNo += 1;
						rowItems[itemNo].setRenderer(pressedTextCell, pressedCell, plainFont);
						rowItems[itemNo].layout(availableWidth, plainFont.getLineHeight(),
								1,
								4608, 0, 0, 0, 0, -1, -1, -1);
						rowItems[itemNo].arrange();
						itemNo -= 1;
					} else {
						topOffset--;
						scrollWindow(topOffset, false);
					}
				}
			}
		}
	}

	/**
	 * When scrolling down, the window ends at the given index, so windowStart = index - windowSize
	 * + 1. Otherwise the window starts at the given index, or, when shiftedView is set, only that
	 * row's style is reset.
	 */
	private void scrollWindow(int selectedIndex, boolean scrollDown) {
		if (scrollDown) {
			windowStart = selectedIndex - windowSize + 1;
			slotIndex = 0;
			for (int r = windowStart; r < (windowSize + windowStart); r++) {
				rowItems[slotIndex].setItem(entryCells[r], 0);
				slotIndex++;
			}
		} else if (!scrollDown) {
			if (shiftedView) {
				rowItems[selectedIndex].setRenderer(rowCell, dividerCell, plainFont);
				rowItems[selectedIndex].layout(availableWidth, plainFont.getLineHeight(),
						1,
						4608, 0, 0, 0, 0, -1, -1, -1);
				rowItems[selectedIndex].arrange();
			} else {
				windowStart = selectedIndex;
				slotIndex = 0;
				for (int r = windowStart; r < (windowSize + windowStart); r++) {
					rowItems[slotIndex].setItem(entryCells[r], 0);
					slotIndex++;
				}
			}
		}
	}

	private int previousIndex;

	/**
	 * Index of the highlighted entry in entryCells; it is 0 for the ".." row.
	 */
	private int selectedIndex;
	private boolean pendingScroll = false;

	private boolean scrollForward = false;

	private boolean scrollWrap = false;
	private boolean atTop = true;
	private boolean shiftedView = false;
	private int topOffset = 0;
	private int windowSize = visibleRows;
	private int totalEntries = maxRows;
	private int cursorInWindow = 0; // highlighted row within the visible window
	int windowStart = 0;
	int slotIndex = 0;

	/**
	 * Images shorter than the target height come back unchanged. Otherwise the width keeps the
	 * aspect ratio; for example, 640x480 scaled to 128 gives 128 * 640 / 480 = 170 wide. Each
	 * target pixel is copied from its nearest source pixel through a 1x1 clip and an offset
	 * drawImage.
	 */
	private final Image scaleImage(Image image, int height) {
		int originalWidth = image.getWidth();
		int originalHeight = image.getHeight();

		if (originalHeight < height) {
			return image;
		}
		int sampleWidth = -1;
		int sampleHeight = height;
		if (sampleWidth == -1) {
			sampleWidth = sampleHeight * originalWidth / originalHeight;
		}
		Image scaledImage = Image.createImage(sampleWidth, sampleHeight);
		Graphics scaledGraphics = scaledImage.getGraphics();

		for (int y = 0; y < sampleHeight; y++) {
			for (int x = 0; x < sampleWidth; x++) {
				scaledGraphics.setClip(x, y, 1, 1);
				int dX = x * originalWidth / sampleWidth;
				int dY = y * originalHeight / sampleHeight;
				scaledGraphics.drawImage(image, x - dX, y - dY, Graphics.LEFT | Graphics.TOP);
			}
		}
		return scaledImage;
	}

	/**
	 * True for the bytes FF D8, the JPEG start-of-image marker.
	 */
	private static boolean isJpegHeader(byte b1, byte b2) {
		return (((b1 & 0xFF) == 255) && ((b2 & 0xFF) == 216));
	}

	/**
	 * Reads only a JPEG stream. After the leading FF D8 has been consumed, it skips ahead to the
	 * next FF D8 and copies bytes through the following FF D9 into a 50000-byte buffer, then
	 * decodes that copy. It gives up after 10240 non-FF bytes, and any exception or a non-JPEG
	 * start returns null.
	 */
	private static Image readJpeg(InputStream is) {
		byte[] buffer = new byte[50000];

		byte[] oneByte = {
				0
		};
		byte lastByte = 0;
		boolean bHeaderJpg = false;
		int j = 0;
		int iteration = 0;
		try {
			is.read(oneByte);
			lastByte = oneByte[0];
			is.read(oneByte);
			bHeaderJpg = isJpegHeader(lastByte, oneByte[0]);
			if (bHeaderJpg) {
				lastByte = 0x00;
				// skip to the embedded FF D8 image, then copy through FF D9
				while (true) {
					if (lastByte != (byte) 0xFF) {
						is.read(oneByte);
						lastByte = oneByte[0];
						iteration++;
						if (iteration > 10240) {
							return null;
						}
					} else {
						is.read(oneByte);
						lastByte = oneByte[0];
						if ((lastByte & 0xFF) == 216) {
							buffer[j++] = (byte) 255;
							buffer[j++] = lastByte;

							byte next = 0;
							while (true) {
								if (next != (byte) 0xFF) {
									is.read(oneByte);
									next = oneByte[0];
									buffer[j++] = next;
									continue;
								}
								is.read(oneByte);
								next = oneByte[0];
								buffer[j++] = next;
								if ((next & 0xFF) == 217) {
									buffer[j++] = (byte) 255;
									// The extra 255 written after D9 is left out by the j - 1
									// length.
									Image image = Image.createImage(buffer, 0, j - 1);
									buffer = null;

									return image;
								}
							}
						}
					}
				}
			} else {
				is.close();
			}
		} catch (Exception ioe) {
		}
		return null;
	}

	/**
	 * Each media callback records its source and defers the work to onIdle under task ids 2
	 * to 6.
	 */
	public void onAdded(Options source) {
		mediaSource = source;
		TaskScheduler.schedule(this, 2, null, 0, false);
	}

	/**
	 * Task 3 starts video recording.
	 */
	public void onRemoved(Options source) {
		mediaSource = source;
		TaskScheduler.schedule(this, 3, null, 0, false);
	}

	/**
	 * Task 4 stops video recording and attaches the clip.
	 */
	public void onChanged(Options source) {
		mediaSource = source;
		TaskScheduler.schedule(this, 4, null, 0, false);
	}

	/**
	 * Task 5 starts audio recording.
	 */
	public void onSelected(Options source) {
		mediaSource = source;
		TaskScheduler.schedule(this, 5, null, 0, false);
	}

	/**
	 * Task 6 stops audio recording and attaches the clip.
	 */
	public void onCleared(Options source) {
		mediaSource = source;
		TaskScheduler.schedule(this, 6, null, 0, false);
	}

	/**
	 * Returns to the main canvas and shows the source's message, or the generic media error when
	 * there is none.
	 */
	public void onFailure(Exception mse, char[] messageChars) {
		MainCanvas.instance.setDisplayable(MainCanvas.instance);
		if (messageChars != null) {
			MainCanvas.instance.emitChars(messageChars, true, false);
		} else {
			MainCanvas.instance.emitChars(mediaErrorText, true, false);
		}
	}

	public void onComplete() {
		MainCanvas.instance.setDisplayable(MainCanvas.instance);
	}

	private char[] selectedName = null;
	int imagePathLength = 0;

	/**
	 * Connection of the last listing, or of the file last opened; navigate closes it before
	 * starting a new listing.
	 */
	FileConnection currentConnection;

	/**
	 * Enumeration shared by the counting and filling passes of navigate.
	 */
	Enumeration entries;
	StringBuffer nameBuffer = new StringBuffer();
	/**
	 * "/" before the first listing; afterwards it holds the first listed name.
	 */
	String currentDir;
	/**
	 * Set by the ".." branches of navigate so that the parent folder is listed, and cleared when
	 * the listing finishes.
	 */
	boolean navigatingUp = false;
	int folderDepth = -1;
	/**
	 * True until task 1 makes the first listing; open sets it again when the mode changes.
	 */
	private boolean firstLoad = true;

}
