package aldadex.wab.me;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

import aldadex.wab.cache.MainCanvas;
import unnamed.LoadListener;
import unnamed.LocaleStrings;
import unnamed.Options;

public class CaptureCanvas extends Canvas implements Options, CommandListener {

    /**
     * Created lazily by getInstance and reused afterwards, so its fields carry over between uses.
     */
    static CaptureCanvas instance;

    /**
     * The commands are static finals, so commandAction can tell them apart by identity.
     */
    static final Command takePhotoCommand =
            new Command(LocaleStrings.getString("lit_CAPTURECANVAS_TAKE_PHOTO"), Command.SCREEN, 1);
    static final Command startRecordingCommand =
            new Command(LocaleStrings.getString("lit_CAPTURECANVAS_START_RECORDING"), Command.SCREEN, 1);
    static final Command stopRecordingCommand =
            new Command(LocaleStrings.getString("lit_CAPTURECANVAS_STOP_RECORDING"), Command.SCREEN, 1);
    static final Command cancelCommand =
            new Command(LocaleStrings.getString("lit_CAPTURECANVAS_CANCEL"), Command.CANCEL, 1);

    /**
     * Failure messages are char arrays handed to onFailure; failures caused by an exception or a
     * missing control pass null instead.
     */
    static final char[] noImageMsg =
            LocaleStrings.getString("lit_CAPTURECANVAS_NO_IMAGE_CAPTURE").toCharArray();
    static final char[] noAudioMsg =
            LocaleStrings.getString("lit_CAPTURECANVAS_NO_AUDIO_CAPTURE").toCharArray();
    static final char[] noVideoMsg =
            LocaleStrings.getString("lit_CAPTURECANVAS_NO_VIDEO_CAPTURE").toCharArray();

    private Player player;
    private VideoControl videoControl;
    private RecordControl recordControl;
    private FileConnection fileConnection;
    private OutputStream outputStream;
    private LoadListener listener;
    /**
     * Selects the listener method in commandAction, and tells startRecording whether it must start
     * the player itself.
     */
    boolean videoMode;
    boolean captured = false;

    /**
     * Replaces the listener and resets videoMode on each call; adding the cancel command again has
     * no effect because it is already present.
     */
    public static CaptureCanvas getInstance(LoadListener eventListener) {
        if (instance == null) {
            instance = new CaptureCanvas();
        }

        instance.listener = eventListener;

        instance.videoMode = false;

        instance.addCommand(cancelCommand);

        return instance;
    }

    public boolean openVideoCapture() {
        if (hasProperty("supports.video.capture")) { // dynamic lookup

            // videoMode is set before the player check, so even a refused call switches the canvas
            // to video mode.
            videoMode = true;

            // A player that is already open makes the call fail without any report to the
            // listener.
            if (player != null) {
                return false;
            }

            removeCommand(takePhotoCommand);
            removeCommand(stopRecordingCommand);
            addCommand(startRecordingCommand);
            setCommandListener(this);

            try {
                player = Manager.createPlayer("capture://video");
                player.realize();

                recordControl = (RecordControl) player.getControl("RecordControl");
                videoControl = (VideoControl) player.getControl("VideoControl");

                // reportError closes the half-built player, so a later open can start over.
                if (recordControl == null || videoControl == null) {
                    reportError(null, null);
                    return false;
                }

                // The preview is drawn straight onto this canvas and started at once, so it is
                // live before any recording begins.
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
                videoControl.setDisplayFullScreen(true);
                videoControl.setVisible(true);

                player.start();

                return true;
            } catch (Exception me) {
                reportError(me, null);
                return false;
            }
        } else {
            reportError(null, noVideoMsg);
            return false;
        }
    }

    public boolean openAudioCapture() {
        if (hasProperty("supports.audio.capture")) { // dynamic lookup

            videoMode = false;

            // The audio player is only realized here; startRecording starts it once the record
            // stream is set.
            if (player != null) {
                return false;
            }

            removeCommand(takePhotoCommand);
            removeCommand(stopRecordingCommand);

            addCommand(startRecordingCommand);
            setCommandListener(this);

            try {
                player = Manager.createPlayer("capture://audio");
                player.realize();

                recordControl = (RecordControl) player.getControl("RecordControl");

                if (recordControl == null) {
                    reportError(null, null);
                    return false;
                }

                return true;
            } catch (Exception me) {
                reportError(me, null);
                return false;
            }
        } else {
            reportError(null, noAudioMsg);
            return false;
        }
    }

    public boolean startAudioRecording() {
        videoMode = false;
        // The directory property is a file URL ending in a separator, so the file name is appended
        // directly; null falls back to a root in startRecording.
        return startRecording(
                System.getProperty("fileconn.dir.recordings"),
                "wave_tmp.amr");
    }

    public boolean startVideoRecording() {
        videoMode = true;
        return startRecording(System.getProperty("fileconn.dir.videos"), "wave_tmp.3gp");
    }

    /**
     * Builds the target URI by concatenation, replaces any old file so each recording starts
     * empty, then points the RecordControl at that stream. A failure in either try block releases
     * everything through reportError. On success the start command is swapped for stop, and the
     * canvas is made current through MainCanvas.
     */
    private boolean startRecording(String location, String fileName) {
        if (location == null) {
            location = getRootDirectory();
            if (location == null) {
                reportError(null, null);
                return false;
            }

        }
        try {
            String uriLocation = location + fileName;
            // Drops references from an earlier recording before the new file is opened.
            fileConnection = null;
            outputStream = null;
            fileConnection
                    = (FileConnection) Connector.open(uriLocation,
                            Connector.READ_WRITE);
            if (fileConnection.exists()) {
                fileConnection.delete();
            }
            fileConnection.create();
            outputStream = fileConnection.openOutputStream();
        } catch (Exception ex) {
            reportError(ex, null);
            return false;
        }

        try {
            recordControl.setRecordStream(outputStream);
            recordControl.startRecord();
            // A video player is already running from openVideoCapture; only the audio player still
            // needs starting.
            if (videoMode == false) {
                player.start();
            }
        } catch (Exception ex) {
            reportError(ex, null);
            return false;
        }

        removeCommand(startRecordingCommand);
        addCommand(stopRecordingCommand);

        MainCanvas.instance.setDisplayable(this);

        return true;
    }

    /**
     * Must follow a successful startRecording, because fileConnection is dereferenced without a
     * check. The URL is read first because releaseResources closes and nulls the connection.
     */
    public String stopRecording() {
        String uri = fileConnection.getURL();
        recordControl.stopRecord();
        try {
            // commit finishes writing the recorded data to the stream; if it fails, the resources
            // are released and null is returned.
            recordControl.commit();
        } catch (IOException ioe) {
            reportError(ioe, null);
            return null;
        }
        releaseResources();
        return uri;
    }

    public String finishRecording() {
        return stopRecording();
    }

    public boolean openCamera() {
        // Unlike the open*Capture methods, this one does not check for an existing player. A null
        // VideoControl makes the next call throw, and the catch reports it.
        if (hasProperty("video.snapshot.encodings")) {

            removeCommand(startRecordingCommand);
            removeCommand(stopRecordingCommand);
            addCommand(takePhotoCommand);
            setCommandListener(this);

            try {
                player = Manager.createPlayer("capture://video");
                player.realize();

                videoControl = (VideoControl) player.getControl("VideoControl");

                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
                videoControl.setDisplayFullScreen(true);
                videoControl.setVisible(true);

                player.start();

                return true;

            } catch (Exception me) {
                reportError(me, null);
                return false;
            }
        } else {
            reportError(null, noImageMsg);
            return false;
        }
    }

    // Releases all player resources.

    private void releaseResources() {
        if (player != null) {
            player.close();
            player = null;
        }
        videoControl = null;
        recordControl = null;
        // The stream is closed before its connection. Close failures are ignored so that the
        // remaining resources are still released.
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception ignore) {
            }
            outputStream = null;
        }
        if (fileConnection != null) {
            try {
                fileConnection.close();
            } catch (Exception ignore) {
            }
            fileConnection = null;
        }
    }

    /**
     * Needs openCamera first. A null encoding asks the control for the device default format. The
     * player is released afterwards, which ends the preview. On failure the result is null.
     */
    public byte[] takeSnapshot() {
        byte[] bytes = null;
        try {
            // Get the snapshot
            bytes = videoControl.getSnapshot(null);

            releaseResources();
        } catch (Exception ex) {
            reportError(ex, null);
        }
        return bytes;
    }

    public String saveSnapshot(byte[] bytes) {
        String uri = null;
        String parent = System.getProperty("fileconn.dir.photos");
        if (parent == null) {
            // Without a photos directory, the last listed file system root is used.
            parent = getRootDirectory();
            if (parent == null) {
                reportError(null, null);
                return null;
            }
        }

        // IO and security failures are reported and give null, as nothing was saved. The finally
        // block always releases the connection and stream.
        try {
            // With format "jpeg", this gives parent + "wave_tmp.jpeg", overwriting any earlier
            // file of that name.
            uri = parent + "wave_tmp." + getSnapshotFormat();
            fileConnection = (FileConnection) Connector.open(uri, Connector.READ_WRITE);

            if (fileConnection.exists()) {
                fileConnection.delete();
            }

            fileConnection.create();

            outputStream = fileConnection.openOutputStream();
            outputStream.write(bytes);
        } catch (IOException ioe) {
            reportError(ioe, null);
            return null;
        } catch (SecurityException se) {
            reportError(se, null);
            return null;
        } finally {
            releaseResources();
        }
        return uri;
    }

    private static String getRootDirectory() {
        String rootDir = null;
        Enumeration list = FileSystemRegistry.listRoots();
        if (list != null) {
            while (list.hasMoreElements()) {
                rootDir = (String) list.nextElement();
            }
            if (rootDir != null) {
                return "file:///" + rootDir;
            }
        }
        return null;
    }

    /**
     * Keys are ignored, so all interaction goes through the commands.
     */
    public void keyPressed(int keyCode) {
    }

    /**
     * Only a black background is drawn here; the video control draws the preview over it.
     */
    public void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    public void commandAction(Command command, Displayable d) {
        if (command == takePhotoCommand) {
            listener.onAdded(this);
        } else if (command == startRecordingCommand) {
            if (videoMode == true) {
                listener.onRemoved(this);
            } else {
                listener.onSelected(this);
            }
        } else if (command == stopRecordingCommand) {
            if (videoMode == true) {
                listener.onChanged(this);
            } else {
                listener.onCleared(this);
            }

        } else if (command == cancelCommand) {
            // Resources are freed before the listener hears of the cancel.
            releaseResources();
            listener.onComplete();
        }
    }

    /**
     * Requires a listener, which getInstance always sets.
     */
    private void reportError(Exception ex, char[] message) {
        releaseResources();
        listener.onFailure(ex, message);
    }

    private boolean hasProperty(String property) {
        // Only the presence of the property is tested, so any value, even "false", counts as
        // support.
        return System.getProperty(property) != null;
    }

    /**
     * The property must be set; openCamera checks it. "jpeg" is tested before "jpg", so
     * "encoding=jpeg" gives "jpeg".
     */
    public String getSnapshotFormat() {
        String format = System.getProperty("video.snapshot.encodings");

        if (format.indexOf("jpeg") != -1) {
            return "jpeg";
        }

        if (format.indexOf("jpg") != -1) {
            return "jpg";
        }

        // Fall back to png format
        return "png";
    }
}
