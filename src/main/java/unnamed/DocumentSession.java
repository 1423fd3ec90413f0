/*
 * Turns widget action lists into requests on a shared request buffer, loads documents that arrive
 * as tables from the network or the cache, and keeps the state that back navigation needs.
 * runActions walks an action list, queues values and page keys, and sends them. It then fetches
 * any target page through handleBytes or submitBytes. handle routes incoming messages into
 * loadFromStream or loadDocument, which set mainkey, cacheKey, tree and reactions. pushHistory and
 * popHistory keep a ring of page keys and, for cached pages, a ring of frames that restoreFrame
 * replays. A resources table tracks pending uploads per instance until finishResource commits
 * them.
 */
package unnamed;

public class DocumentSession implements MessageHandler, Comparer {
    /**
     * Reused as the target table whenever handleBytes or handleKey dispatch cached bytes back
     * through Client.instance.
     */
    private Table plist = new Table(48);
    private PacketBuffer pbuff = new PacketBuffer(0);
    /**
     * Shared outgoing buffer: fields are queued with add and go out together on the next send.
     */
    private RequestBuffer sbuff;
    public ScriptHandler display;
    private EventSink aui;
    /**
     * Set by the constructor to the most recently created session; loadDocument reads documentId
     * through it.
     */
    public static DocumentSession instance;
    private Widget tree = null;
    public boolean openUrlTimeout = false;
    /**
     * Key of the document now shown, set by loadDocument; pushHistory records it before navigating
     * away.
     */
    public byte[] mainkey;
    private HashedBytes cacheKey;
    public int documentId;
    /**
     * Set only by the first loadDocument call; popHistory returns it once the history ring is
     * empty.
     */
    private byte[] initkey = null;
    /**
     * Decides whether pushHistory also records a frame for the page being left.
     */
    private boolean pageCached;
    public int redirectmode;
    public boolean goingBack;
    /**
     * Widget that triggered the current navigation; loadDocument hands it to resetScreen and then
     * clears it.
     */
    private Widget lasttree = null;
    private boolean treeChanged;
    /**
     * One write position shared by all slots, reset by each pushHistory, so appendFrame writes
     * after whatever was appended since the last push.
     */
    private int frameLength;
    public static int historySize = 20;
    private byte[][] history = new byte[DocumentSession.historySize][];
    private int historyStart;
    private int historyIndex;
    private int historyCount;
    public static int frameStackSize = 6;
    private Object[][] frameStack = new Object[DocumentSession.frameStackSize][];
    private int stackindex;
    private int stackpos;
    private int stackcount;
    /**
     * Action lists indexed by style slot for the current document; activateAction accepts indexes
     * 0 to 34.
     */
    Item[] reactions;
    /**
     * Each entry is an Object[4] of instance Integer, identifier chars, data chars and url String;
     * live entries are packed at the front, resourceCount of them, starting with room for 5.
     */
    private Object[] resources;
    private int resourceCount;
    /**
     * Passed to resetScreen on each load and then zeroed.
     */
    private int wait;

    public DocumentSession(RequestBuffer sbuff, ScriptHandler display, EventSink aui) {
        this.sbuff = sbuff;
        instance = this;
        this.display = display;
        this.aui = aui;
        this.resources = new Object[5];
        this.resourceCount = 0;
        Cache.instance.register(this);
    }

    /**
     * Walks the entries in order, and a later navigation entry overwrites the key set by an
     * earlier one. If any entry requested a send or forceSend is set, the page key, the whole item
     * and request type 3 go out first. Only then is the load or submit key fetched. The result is
     * true when a reply is expected.
     */
    public boolean runActions(Item reactions, Widget context) {
        boolean requested = false;
        int forceSend = 0;
        byte[] loadKey = null;
        byte[] submitKey = null;
        byte[] postData = null;
        for (int i = 0; i < reactions.count; ++i) {
            Node action = reactions.entries[i];
            switch (action.param) {
            // Marks a request without adding data, so the item still goes out with the page key.
            case 1: {
                requested = true;
                this.pushHistory();
                break;
            }
            case 2: {
                // The link node holds the target key; extra 1 marks the next loaded tree as
                // changed.
                Node link = (Node)action.value;
                loadKey = (byte[])link.value;
                this.lasttree = context;
                this.treeChanged = link.extra == 1;
                this.pushHistory();
                break;
            }
            case 401: {
                // goingBack makes loadDocument restore a saved frame when the load runs in
                // redirectmode 1.
                this.goingBack = true;
                loadKey = this.popHistory();
                break;
            }
            case 514: {
                Node submit = (Node)action.value;
                submitKey = (byte[])submit.value;
                this.treeChanged = submit.extra == 1;
                this.lasttree = context;
                this.pushHistory();
                break;
            }
            case 509: {
                // The key comes from the chars of a display slot, and each char keeps only its low
                // 8 bits. For example 'A' (65) becomes byte 65, while U+0141 (321) becomes 65 as
                // well.
                Node slotLink = (Node)action.value;
                int localeChannel = slotLink.hash;
                this.treeChanged = slotLink.extra == 1;
                char[] keyChars = (char[])this.display.getSlot(localeChannel).value;
                loadKey = new byte[keyChars.length];
                int ndx = keyChars.length;
                while (--ndx >= 0) {
                    loadKey[ndx] = (byte)keyChars[ndx];
                }
                this.lasttree = context;
                this.pushHistory();
                break;
            }
            case 302: {
                // forceSend forces the send even when replyWithValue returns false. Case 303 later
                // in the list cancels it.
                forceSend = 1;
                requested = this.replyWithValue(action);
                break;
            }
            case 303: {
                // This also clears any requested flag set by earlier entries, so nothing is sent
                // unless a later entry sets it again.
                forceSend = 0;
                requested = false;
                this.finishPending(action);
                break;
            }
            case 516: {
                // Entries of kind 516 are skipped and do not reach the default branch.
                break;
            }
            case 515: {
                // The pair holds two byte arrays: the submit key first and the post data second.
                Node pair = (Node)action.value;
                byte[][] keys = (byte[][])pair.value;
                submitKey = keys[0];
                postData = keys[1];
                this.treeChanged = pair.extra == 1;
                this.lasttree = context;
                this.pushHistory();
                break;
            }
            default: {
                // A null value skips the entry without marking a request; otherwise the action id
                // and the typed value are queued.
                Object val = this.display.resolveValue(action, context);
                if (val == null) break;
                this.sbuff.add(6, (short)35, new Integer(action.hash));
                this.sbuff.addTyped((short)34, val);
                requested = true;
            }
            }
        }
        if (requested || forceSend != 0) {
            // The page is identified by its cache key when it has one and by its main key
            // otherwise; commitPending uses the same choice.
            if (this.cacheKey != null) {
                this.sbuff.add(7, (short)255, this.cacheKey.data);
            } else {
                this.sbuff.add(1, (short)227, this.mainkey);
            }
            reactions.write(this.sbuff);
            this.sbuff.send(8, (short)3);
        }
        if (loadKey != null) {
            // handleBytes returns true only when the key missed the cache and a request was sent.
            requested = this.handleBytes(loadKey);
        }
        if (submitKey != null) {
            // When both a load key and a submit key are set, the submit result is returned.
            requested = this.submitBytes(submitKey, postData);
        }
        return requested;
    }

    /**
     * Queues the action id and a nested buffer holding the text under field 64 plus the display
     * state for instance extra. The return value comes from inner.hash, and runActions takes it as
     * its requested flag.
     */
    private boolean replyWithValue(Node action) {
        int inst = action.extra;
        Node inner = (Node)action.value;
        char[] text = (char[])inner.value;
        this.treeChanged = inner.extra == 1;
        boolean showLoading = inner.hash != 0;
        this.sbuff.add(6, (short)35, new Integer(action.hash));
        RequestBuffer reqBuffer = RequestBuffer.obtain();
        reqBuffer.add(1, (short)64, text);
        this.display.writeState(reqBuffer, inst);
        this.sbuff.add(10, (short)34, reqBuffer);
        return showLoading;
    }

    /**
     * Starts an upload through CacheSession for each resource of the instance that still has no
     * data (res[2] null), sending it to the url taken from the action.
     */
    private void finishPending(Node action) {
        Node valueNode = (Node)action.value;
        int inst = valueNode.hash;
        Object[] parts = (Object[])valueNode.value;
        char[] text = (char[])parts[0];
        char[] uploadUrl = (char[])parts[1];
        Node layoutNode = (Node)parts[2];
        this.treeChanged = layoutNode.extra == 1;
        boolean showLoading = layoutNode.hash != 0;
        for (int j = 0; j < this.resourceCount; ++j) {
            Object[] res = (Object[])this.resources[j];
            if (((Integer)res[0]).intValue() != inst || res[2] != null) continue;
            CacheSession.instance.postRequest((String)res[3], new String(uploadUrl), inst, (char[])res[1], action);
            this.display.emitString(null);
        }
    }

    /**
     * Sends the final form for an instance: action id, text, display state, then the identifier
     * (field 61) and data (field 62) of each of its resources. The param goes under field 31 and
     * the page key follows, with request type 3.
     */
    private void commitPending(Node action) {
        Node valueNode = (Node)action.value;
        int inst = valueNode.hash;
        Object[] parts = (Object[])valueNode.value;
        char[] text = (char[])parts[0];
        Node layoutNode = (Node)parts[2];
        this.treeChanged = layoutNode.extra == 1;
        boolean showLoading = layoutNode.hash != 0;
        this.display.emitString(null);
        this.sbuff.add(6, (short)35, new Integer(action.hash));
        RequestBuffer reqBuffer = RequestBuffer.obtain();
        reqBuffer.add(1, (short)64, text);
        this.display.writeState(reqBuffer, inst);
        for (int j = 0; j < this.resourceCount; ++j) {
            Object[] res = (Object[])this.resources[j];
            if (((Integer)res[0]).intValue() != inst) continue;
            reqBuffer.add(1, (short)61, res[1]);
            reqBuffer.add(1, (short)62, res[2]);
        }
        // This runs only after the loop, because removeResource moves entries around in the array.
        this.removeResource(inst);
        this.sbuff.add(4, (short)31, new Integer(valueNode.param));
        this.sbuff.add(10, (short)34, reqBuffer);
        if (this.cacheKey != null) {
            this.sbuff.add(7, (short)255, this.cacheKey.data);
        } else {
            this.sbuff.add(1, (short)227, this.mainkey);
        }
        if (showLoading) {
            this.display.emitString(null);
        }
        this.sbuff.send(8, (short)3);
    }

    /**
     * Reads the page key (field 227) and an optional cache key (255) with its stamp (256). The raw
     * table bytes go to the cache when it accepts that stamp. The document then loads, and
     * pageCached is set afterwards because loadDocument resets it.
     */
    private void loadFromStream(Table plist) {
        boolean cached;
        byte[] pageKey = plist.readBytes(null, 1, (short)227, null);
        HashedBytes pageCacheKey = null;
        int stamp = 0;
        byte[] bytes = plist.readBytesByKey(null, (short)255, null);
        if (bytes != null) {
            pageCacheKey = new HashedBytes(bytes);
            stamp = plist.findValue((short)256);
        }
        if ((cached = Cache.instance.accepts(1, stamp))) {
            bytes = plist.getRawData();
            Cache.instance.put(pageKey, (short)1, pageCacheKey, stamp, bytes, 0, bytes.length, null, false);
        }
        // A field 15 of 1 discards the newest history entry before the page loads.
        if (plist.findValue((short)15) == 1) {
            this.popHistory();
        }
        this.loadDocument(plist, pageKey, pageCacheKey);
        this.pageCached = cached;
    }

    private void loadDocument(Table plist, byte[] key, HashedBytes cacheKey) {
        ResourceManager.instance.resetScratch();
        if (key == null) {
            key = plist.readBytes(null, 1, (short)227, null);
        }
        this.mainkey = key;
        // Only the first document is kept here, as the fallback for popHistory.
        if (this.initkey == null) {
            this.initkey = key;
        }
        int pos = 0;
        int kind = plist.findValue((short)8);
        this.pageCached = false;
        // pageCached is set here when no cache key was passed in. Loads from loadFromStream pass
        // their key and set pageCached afterwards, from the stamp they cached the page with.
        if (cacheKey == null) {
            int hopNumberX = 0;
            byte[] cacheKeyBytes = plist.readBytesByKey(null, (short)255, null);
            if (cacheKeyBytes != null) {
                cacheKey = new HashedBytes(cacheKeyBytes);
                int stamp = plist.findValue((short)256);
                this.pageCached = Cache.instance.accepts(1, stamp);
            }
        }
        this.cacheKey = cacheKey;
        // The document id selects both the reactions and, through instance, the tile loaded below.
        this.documentId = plist.findValue((short)207);
        // wait and lasttree serve only this load and are cleared at once, so the next load starts
        // from defaults.
        this.display.resetScreen(this.wait, this.lasttree);
        this.wait = 0;
        this.lasttree = null;
        this.reactions = ResourceManager.instance.getFrames(this.documentId);
        this.tree = null;
        int tileKey = plist.findValue((short)250);
        this.tree = ResourceManager.instance.loadTile(DocumentSession.instance.documentId, tileKey, plist);
        // Takes the flag set by the action that caused this load.
        this.tree.changed = this.treeChanged;
        Cache.instance.flush();
        CacheSession.instance.flushPending();
        // Frames are replayed only on back navigation with redirectmode 1, which handle type -1
        // sets for cached dispatches. goingBack is cleared afterwards in every case.
        if (this.goingBack && this.redirectmode == 1) {
            this.restoreFrame(this.tree);
        }
        this.goingBack = false;
        // Style 101 runs as an on-load action list with the new tree as context, and it may start
        // another navigation before the screen is shown.
        if (this.tree.getStyle(101) != null) {
            this.runActions(this.tree.getStyle(101), this.tree);
        }
        this.display.showScreen(this.tree);
    }

    // Records the current key in the history ring and, when caching is on, opens a new frame.
    private void pushHistory() {
        // history is a ring of historySize (20) keys, and historyIndex is the next write slot. Once
        // 20 are held, historyCount stays at 20 and the 21st push overwrites slot 0, dropping the
        // oldest key.
        if (this.historyCount == DocumentSession.historySize) {
            ++this.historyStart;
            if (this.historyStart >= DocumentSession.historySize) {
                this.historyStart = 0;
            }
        } else {
            ++this.historyCount;
        }
        // mainkey still names the page being left. For example, with historyIndex 19 the key goes
        // into slot 19 and the index wraps to 0.
        this.history[this.historyIndex] = this.mainkey;
        ++this.historyIndex;
        if (this.historyIndex >= DocumentSession.historySize) {
            this.historyIndex = 0;
        }
        // Frames are kept only when the current document was marked by the cache in loadDocument.
        // frameStack is a ring of frameStackSize (6) frames, and stackpos is the next slot.
        if (this.pageCached) {
            if (this.stackcount == DocumentSession.frameStackSize) {
                ++this.stackindex;
                if (this.stackindex >= DocumentSession.frameStackSize) {
                    this.stackindex = 0;
                }
            } else {
                ++this.stackcount;
            }
            // Frame arrays are created once with 20 slots and then reused. Resetting frameLength
            // makes slot 0 of every frame the cache key, which compare and restoreFrame test.
            if (this.frameStack[this.stackpos] == null) {
                this.frameStack[this.stackpos] = new Object[20];
            }
            this.frameLength = 0;
            this.appendFrame(this.stackpos, this.cacheKey);
            // The tree receives the slot index before stackpos advances, so it refers to the frame
            // just opened.
            this.tree.onIndex(this.stackpos);
            ++this.stackpos;
            if (this.stackpos >= DocumentSession.frameStackSize) {
                this.stackpos = 0;
            }
        }
    }

    /**
     * Appends at frameLength and doubles a full frame, 20 then 40 then 80, copying the existing
     * entries over first.
     */
    public void appendFrame(int slot, Object value) {
        Object[] frame = this.frameStack[slot];
        if (this.frameLength >= frame.length) {
            Object[] bigger = new Object[frame.length * 2];
            this.frameStack[slot] = bigger;
            System.arraycopy(frame, 0, this.frameStack[slot], 0, frame.length);
            frame = this.frameStack[slot];
        }
        frame[this.frameLength++] = value;
    }

    // Steps back one entry in the history ring; returns the first key when it is empty.
    private byte[] popHistory() {
        if (this.historyCount == 0) {
            return this.initkey;
        }
        --this.historyCount;
        --this.historyIndex;
        if (this.historyIndex < 0) {
            this.historyIndex = historySize - 1;
        }
        return this.history[this.historyIndex];
    }

    /**
     * Consumes the newest frame even when it was cleared. The tree is filled from index 1 only
     * when slot 0 still holds a cache key.
     */
    private void restoreFrame(Widget tree) {
        if (this.stackcount == 0) {
            return;
        }
        --this.stackcount;
        --this.stackpos;
        if (this.stackpos < 0) {
            this.stackpos = frameStackSize - 1;
        }
        Object[] frame = this.frameStack[this.stackpos];
        if (frame[0] != null) {
            tree.fillArray(frame, 1);
        }
    }

    /**
     * Nulls every entry but keeps the array, so pushHistory can reuse it.
     */
    private void clearFrame(int slot) {
        Object[] frame = this.frameStack[slot];
        if (frame != null) {
            int ndx = frame.length;
            while (--ndx >= 0) {
                frame[ndx] = null;
            }
        }
    }

    /**
     * 8 is also the first argument of every send and sendAsync in this class.
     */
    public byte getKind() {
        return 8;
    }

    /**
     * Message types: 2 loads by cache key when the table has one without a page key, and otherwise
     * falls through to 5. 5 and -1 load a document, 10 reports an error, 11 optionally opens a new
     * page, 8 loads by cache key, and 12 runs an action list read from field 30.
     */
    public Object handle(Table plist, byte kind, short type) {
        switch (type) {
        case 2: {
            this.openUrlTimeout = true;
            if (plist.countKey(2, 255) > 0 && plist.countKey(1, 227) == 0) {
                this.handleKey(new HashedBytes(plist.readBytesByKey(null, (short)255, null)));
                break;
            }
        }
        case 5: {
            this.redirectmode = 0;
            this.loadFromStream(plist);
            break;
        }
        case -1: {
            this.redirectmode = 1;
            this.loadDocument(plist, null, null);
            break;
        }
        case 10: {
            if (this.tree != null) {
                // This discards the newest history entry; the 112 action list, if any, handles the
                // error, and otherwise the message is shown over the current tree.
                this.popHistory();
                if (!this.activateAction(112)) {
                    this.display.emitChars(Client.localeMessage.toCharArray(), false, false);
                    this.display.showScreen(this.tree);
                }
            } else {
                this.aui.showErrorMessage(Client.localeMessage, false, true);
            }
            break;
        }
        case 11: {
            // A field 63 of 1 means a new page: the current key is recorded first and then the
            // page loads. Any other value only flushes the display.
            if (plist.findValue((short)63) == 1) {
                this.redirectmode = 0;
                this.pushHistory();
                this.loadFromStream(plist);
                break;
            }
            this.display.flush();
            break;
        }
        case 8: {
            byte[] cacheKeyBytes = plist.readBytesByKey(null, (short)255, null);
            if (cacheKeyBytes == null) break;
            this.handleKey(new HashedBytes(cacheKeyBytes));
            break;
        }
        case 12: {
            Table ctable = (Table)plist.getObject(4, 30, null);
            Item item = new Item();
            item.read(ctable, null);
            this.runActions(item, null);
        }
        }
        return null;
    }

    /**
     * Queues the lookup chars, a constant one and the display depth, and sends them asynchronously
     * as request 1. The method returns 0 in every case.
     */
    public int getPriority(Client client) {
        this.sbuff.add(1, (short)2, Client.lookupChars);
        this.sbuff.add(9, (short)11, RequestBuffer.ONE);
        this.sbuff.add(3, (short)66, new Integer(this.display.getDepth()));
        this.sbuff.sendAsync(8, (short)1);
        return 0;
    }

    /**
     * Sends key (field 2) and optional post data (field 227) as request 13 only on a cache miss
     * and returns true. A cache hit does nothing further and returns false.
     */
    public boolean submitBytes(byte[] key, byte[] postData) {
        if (this.tree != null) {
            this.tree.onPostLayout();
        }
        if (Cache.instance.lookup(key, false) == null) {
            this.sbuff.add(1, (short)2, key);
            if (postData != null) {
                this.sbuff.add(1, (short)227, postData);
            }
            this.sbuff.send(8, (short)13);
            return true;
        }
        return false;
    }

    /**
     * On a cache miss this requests the page (type 4) and returns true. A cached byte[] sends a
     * type 7 notice and dispatches the bytes as type -1, which runs loadDocument. Any other cached
     * object is ignored; both hit cases return false.
     */
    public boolean handleBytes(byte[] key) {
        if (this.tree != null) {
            this.tree.onPostLayout();
        }
        Object o = Cache.instance.lookup(key, false);
        if (o == null) {
            this.sbuff.add(1, (short)227, key);
            this.sbuff.send(8, (short)4);
            return true;
        }
        if (o instanceof byte[]) {
            this.sbuff.add(1, (short)227, key);
            this.sbuff.send(8, (short)7);
            Client.instance.dispatch(this.pbuff, (byte[])o, this.plist, (short)-1);
        }
        return false;
    }

    /**
     * Like handleBytes but keyed by cache key: a miss sends request 9, and a hit dispatches first
     * and then sends the type 7 notice.
     */
    public boolean handleKey(HashedBytes key) {
        if (this.tree != null) {
            this.tree.onPostLayout();
        }
        Object o = Cache.instance.lookup(key, false);
        if (o == null) {
            this.sbuff.add(7, (short)255, key.data);
            this.sbuff.send(8, (short)9);
            return true;
        }
        Client.instance.dispatch(this.pbuff, (byte[])o, this.plist, (short)-1);
        this.sbuff.add(7, (short)255, key.data);
        this.sbuff.send(8, (short)7);
        return false;
    }

    @Override
    public void compare(HashedBytes key, HashedBytes data) {
        if (this.cacheKey != null && this.cacheKey.equals(key)) {
            this.aui.emitString(null);
            this.handleBytes(this.mainkey);
        }
        int pos = this.frameStack.length - 1;
        while (pos >= 0) {
            Object[] frame = this.frameStack[pos];
            if (frame != null && key.equals(frame[0])) {
                this.clearFrame(pos);
            }
            --pos;
        }
    }

    public boolean activateAction(int offset) {
        if (this.reactions != null) {
            // Returns true whenever an action list exists for the slot, even if running it sent
            // nothing; a display emit follows only when a reply is expected.
            int index = Widget.styleSlot(offset);
            if (index < 0 || index >= 35) {
                return false;
            }
            Item item = this.reactions[index];
            if (item != null) {
                if (this.runActions(item, null)) {
                    this.display.emitString(null);
                }
                return true;
            }
        }
        return false;
    }

    public void showUploadFailure(String msg) {
        // The text shown is fixed and does not include msg.
        this.display.emitChars("Upload failed".toCharArray(), false, false);
    }

    /**
     * Stores the data and returns while any resource of the instance still lacks data. For
     * example, with two files for instance 7, the first call returns early and the second commits.
     */
    public void finishResource(int inst, char[] identifier, char[] url, Node action) {
        this.setResourceData(inst, identifier, url);
        for (int j = 0; j < this.resourceCount; ++j) {
            Object[] res = (Object[])this.resources[j];
            if (((Integer)res[0]).intValue() != inst || res[2] != null) continue;
            return;
        }
        this.commitPending(action);
    }

    public void registerResource(int inst, char[] identifier, String fileUrl) {
        // Resource entries hold the instance Integer, the identifier, the data (null while
        // pending) and the url. A second registration of the same pair only replaces the url.
        Object[] res = this.findResource(inst, identifier);
        if (res != null) {
            res[3] = fileUrl;
            return;
        }
        // Capacity grows by 5 each time: 5, then 10, then 15.
        if (this.resourceCount >= this.resources.length) {
            Object[] newResources = new Object[this.resourceCount + 5];
            System.arraycopy(this.resources, 0, newResources, 0, this.resources.length);
            this.resources = newResources;
        }
        if (this.resources[this.resourceCount] == null) {
            this.resources[this.resourceCount] = new Object[4];
        }
        res = (Object[])this.resources[this.resourceCount];
        res[0] = new Integer(inst);
        res[1] = identifier;
        res[2] = null;
        res[3] = fileUrl;
        ++this.resourceCount;
    }

    /**
     * The pair must already be registered: otherwise findResource returns null and the write
     * throws NullPointerException.
     */
    void setResourceData(int inst, char[] identifier, char[] url) {
        Object[] res = this.findResource(inst, identifier);
        res[2] = url;
    }

    /**
     * Linear search matching the instance number and the identifier's char content.
     */
    Object[] findResource(int inst, char[] identifier) {
        for (int i = 0; i < this.resourceCount; ++i) {
            if (this.resources[i] == null) continue;
            Object[] res = (Object[])this.resources[i];
            if (((Integer)res[0]).intValue() != inst) continue;
            if (!HashedBytes.equalChars(identifier, (char[])res[1])) continue;
            return res;
        }
        return null;
    }

    /**
     * Swap-with-last removal; i is stepped back so the moved entry is checked too. For example,
     * [A(7), B(3), C(7)] with inst 7: C moves into slot 0 and matches, then B moves in and stays,
     * leaving [B].
     */
    public void removeResource(int inst) {
        for (int i = 0; i < this.resourceCount; ++i) {
            if (this.resources[i] == null || ((Integer)((Object[])this.resources[i])[0]).intValue() != inst) continue;
            this.resources[i] = this.resources[this.resourceCount - 1];
            this.resources[this.resourceCount - 1] = null;
            --this.resourceCount;
            --i;
        }
    }
}
