/*
 * Plays a media entry through an MMAPI player inside a widget, painting a frame background and
 * centring the native video overlay on MainCanvas. readDetails takes an Entry from mediaNode and
 * flags it. The next accept then passes either a header or a data request to CacheSession,
 * depending on the entry format. storeMedia accepts a link only when its key matches the entry's
 * data bytes, then opens and starts it. refocus plays format 5 entries by name directly. layoutAt
 * sizes the tile and derives the scaled display size that initDisplay applies. Player status text
 * is pushed to MainCanvas by playerUpdate.
 */
package aldadex.wab.me;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

import aldadex.wab.cache.MainCanvas;
import unnamed.CacheSession;
import unnamed.Dimensions;
import unnamed.Entry;
import unnamed.HashedBytes;
import unnamed.Node;
import unnamed.ResourceManager;
import unnamed.Table;
import unnamed.Widget;

public class VideoTile extends Widget implements PlayerListener {

    private Player player;
    public boolean started;
    public Node frameNode = new Node();
    public Node mediaNode = new Node();
    private Entry entry;
    private byte[] headerBytes = null;
    private VideoControl videoControl = null;
    /**
     * Cleared by layoutAt and set once accept has centred the display, so the overlay moves only
     * after a new layout.
     */
    private boolean positioned = false;
    private boolean fullScreen = false;
    int sourceWidth;
    int sourceHeight;
    /**
     * Set when a request for the entry is pending; accept sends it once and clears it.
     */
    private boolean needsSend = false;
    /**
     * Holds the loop argument from the previous storeMedia call.
     */
    private boolean loopFlag;

    public boolean accept(Object arg, int x, int y, boolean dirty) {
        boolean modified = false;
        
        // Repaint stays disabled until onPostLayout turns it back on.
        MainCanvas.instance.setRepaintEnabled(false);
        
        dirtyFlag |= dirty || locked;

        if (dirtyFlag) {
            Graphics g = (Graphics) arg;
            MainCanvas.instance.pushClip(g, x, y, maxWidth, maxHeight);
            MainCanvas.instance.fillCursorRect(g, frameNode, x, y, maxWidth, maxHeight);
            MainCanvas.instance.popClip(g);
            modified = true;
        }

        // Centres the overlay only after playback has started; for example, a width of 240 with a
        // display width of 176 gives an offset of 32.
        if (videoControl != null && positioned == false && started) {
            int offsetx = (maxWidth - videoControl.getDisplayWidth()) / 2;
            int offsety = (maxHeight - videoControl.getDisplayHeight()) / 2;
            videoControl.setDisplayLocation(x + offsetx, y + offsety);
            positioned = true;
        }

        dirtyFlag = false;

        // Format 3 sends headerBytes, which stays null until storeMedia stores one. Any other
        // format sends nothing, yet the flag is still cleared.
        if (needsSend && entry != null) {
            switch (entry.format) {
                case 3:
                    CacheSession.instance.sendHeader(entry.data, headerBytes);
                    break;
                case 4:
                    CacheSession.instance.sendData(entry.data, 0);
                    break;
            }
            needsSend = false;
        }

        return modified;
    }

    public void readDetails(Table table) {
        MainCanvas.instance.readCursor(table, mediaNode, this, null);

        // A node of any other kind leaves the previous entry and the flag untouched.
        if (mediaNode.hash != 5) {
            return;
        }

        entry = (Entry) mediaNode.value;

        needsSend = true;
    }

    /**
     * Assumes mediaNode already holds an Entry; entry is dereferenced without a check.
     */
    public void refocus() {
        entry = (Entry) mediaNode.value;
        if (entry.format == 5) {
            if (entry.name != null) {
                open(entry.name);
                startPlayer();
            }
        } else {
            needsSend = true;
        }
    }

    public Dimensions readAttributes(int offset, Table attrs) {

        Node node = new Node();
        // Parameters go into a scratch node, and the visual ones into frameNode. The method
        // returns null, so no Dimensions object is produced.
        Table general = (Table) attrs.getObject(4, 2, null);

        // READ General
        ResourceManager.readParams(null, (short) 11, general, node);

        // READ Visuals
        ResourceManager.readParams(frameNode, (short) 12, general, node);

        return null;
    }

    public boolean isReady() {
        return false;
    }

    public boolean layoutAt(int offset, int outerWidth, int outerHeight,
            int maxW, int maxH, int minW, int minH, boolean deferred) {

        // Zero now, may be set due to toggling of border attributes
        locked = false;

        ResourceManager.instance.pushNode(handle).applyResult(frameNode);

        // VideoTiles are always leaf statefuls as they don't have children
        locked |= MainCanvas.isColorCursor(frameNode);

        ResourceManager.instance.popNode(handle);

        // An entry's own size takes priority over the outer size.
        if (entry != null) {
            maxWidth = entry.width;
            maxHeight = entry.height;
            sourceWidth = maxWidth;
            sourceHeight = maxHeight;
        } else {
            maxWidth = outerWidth;
            maxHeight = outerHeight;
        }

        // Minimum is checked before maximum, so a raised width is never capped: minW 100 with maxW
        // 80 turns 50 into 100.
        if (minW != -1 && maxWidth < minW) {
            maxWidth = minW;
        } else if (maxW != -1 && maxWidth > maxW) {
            maxWidth = maxW;
        }

        if (minH != -1 && maxHeight < minH) {
            maxHeight = minH;
        } else if (maxH != -1 && maxHeight > maxH) {
            maxHeight = maxH;
        }

        level = 0;

        if (entry == null) {
            sourceWidth = maxWidth;
            sourceHeight = maxHeight;
        } else {
            // Fixed-point fit with a scale of 1000. A 320x240 source in 160x160 gives scW 500, and
            // neither product exceeds 160000, so the size becomes 160x120. A 240x320 source gives
            // scW 666, and 666*320 exceeds 160000, so the height is 160 and the width is
            // 500*240/1000 = 120.
            if (sourceWidth > maxWidth || sourceHeight > maxHeight) {

                int maxVideoScale = 1000;
                int vsW = maxWidth * maxVideoScale;
                int vsH = maxHeight * maxVideoScale;
                int scW = vsW / sourceWidth;
                int scH = vsH / sourceHeight;

                if (scW * sourceWidth > vsW
                        || scW * sourceHeight > vsH) {
                    sourceHeight = maxHeight;
                    sourceWidth = scH * sourceWidth / maxVideoScale;
                } else {
                    sourceHeight = scW * sourceHeight / maxVideoScale;
                    sourceWidth = maxWidth;
                }
            }
        }

        markDirty();

        positioned = false;

        return false;
    }

    /**
     * Drops the control and closes the player, so playback after a layout needs a new open.
     */
    public void onPostLayout() {
        MainCanvas.instance.setRepaintEnabled(true);
        videoControl = null;
        closePlayer();
    }

    public void clearState() {
        if (player != null) {
            player.close();
            player = null;
        }
        MainCanvas.instance.setTextInput(null);
        mediaNode.clear();
        entry = null;
        started = false;
        fullScreen = false;
        headerBytes = null;
        needsSend = false;
    }

    /**
     * Each focus query flips full-screen mode, and the answer is always true.
     */
    public boolean canFocus() {
        toggleFullScreen();
        return true;
    }

    public boolean open(String url) {

        // A player that is not already closed is stopped and closed before it is replaced.
        if (player != null && player.getState() != Player.CLOSED) {
            closePlayer();
        }
        player = null;
        try {
            player = Manager.createPlayer(url);
            // started is set as soon as the player exists, before start is called.
            started = true;
        } catch (Exception me) {
            return false;
        }
        return initDisplay();
    }

    public void startPlayer() {
        try {
            // Failures are ignored, so started keeps its earlier value.
            player.start();
            started = true;
        } catch (Exception me) {
        }
    }

    public void stopPlayer() {
        try {
            if (player != null) {
                player.stop();
                // The control is looked up again to hide the overlay; started ends false even if
                // this throws.
                VideoControl videoControl = (VideoControl) player.getControl("VideoControl");
                videoControl.setVisible(false);
            }
        } catch (Exception me) {
        }
        started = false;
    }

    public void closePlayer() {
        stopPlayer();
        if (player == null) {
            return;
        }
        try {
            // The reference is kept after closing; open checks for the CLOSED state before
            // replacing it.
            player.close();
        } catch (Exception me) {
        }
    }

    public void toggleFullScreen() {
        if (videoControl != null) {
            try {
                // The flag is flipped before the call, so a MediaException leaves it flipped
                // anyway.
                fullScreen = !fullScreen;
                videoControl.setDisplayFullScreen(fullScreen);
            } catch (MediaException me) {
            }
            this.requestFocus();
        }
    }

    /**
     * Realizes and prefetches the player while showing status text. It fails with false when there
     * is no VideoControl. The display size comes from sourceWidth and sourceHeight of the last
     * layout, and a failure to set it is ignored, which keeps the default size.
     */
    private boolean initDisplay() {
        videoControl = null;
        try {
            player.addPlayerListener(this);
            MainCanvas.instance.setTextInput(MainCanvas.playerInitializingText);
            player.realize();
            MainCanvas.instance.setTextInput(MainCanvas.playerStartingText);
            player.prefetch();
            videoControl = (VideoControl) player.getControl("VideoControl");
            if (videoControl == null) {
                return false;
            }
            videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, MainCanvas.instance);
            try {
                videoControl.setDisplaySize(sourceWidth, sourceHeight);
            } catch (Throwable t) {
            }
            markDirty();
            videoControl.setVisible(true);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public boolean storeMedia(byte[] key, String link, byte[] header, boolean loop) {
        // Requires an entry; links for any other key are refused.
        if (!HashedBytes.equalBytes(key, entry.data)) {
            return false;
        }

        headerBytes = header;

        boolean restart = true;

        // Playback restarts unless both this call and the previous one asked to loop: loop true
        // twice restarts only on the first call.
        if (loopFlag && loop) {
            restart = false;
        }

        if (restart) {
            open(link);
            startPlayer();
        }

        loopFlag = loop;

        return true;
    }

    public void playerUpdate(Player p, String event, Object eventData) {
        if (event == PlayerListener.END_OF_MEDIA) {
            MainCanvas.instance.setTextInput(null);
            // Closing the player here later delivers the CLOSED event, which clears the text,
            // flushes the canvas and runs gc.
            closePlayer();
        } else if (event == PlayerListener.CLOSED) {
            MainCanvas.instance.setTextInput(null);
            MainCanvas.instance.flush();
            System.gc();
        } else if (event == PlayerListener.BUFFERING_STARTED) {
            MainCanvas.instance.setTextInput(MainCanvas.playerBufferingText);
        } else if (event == PlayerListener.BUFFERING_STOPPED) {
            MainCanvas.instance.setTextInput(MainCanvas.playerPlayingText);
        } else if (event == PlayerListener.STARTED) {
            MainCanvas.instance.setTextInput(MainCanvas.playerPlayingText);
        } else if (event == PlayerListener.SIZE_CHANGED) {
            // Do nothing
        } else {
            MainCanvas.instance.setTextInput(null);
        }
        MainCanvas.instance.repaint();
    }
}
