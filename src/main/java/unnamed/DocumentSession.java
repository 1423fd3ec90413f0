package unnamed;

public class DocumentSession implements MessageHandler, Comparer {
    private Table plist = new Table(48);
    private PacketBuffer pbuff = new PacketBuffer(0);
    private RequestBuffer sbuff;
    public ScriptHandler display;
    private EventSink aui;
    public static DocumentSession instance;
    private Widget tree = null;
    public boolean openUrlTimeout = false;
    public byte[] mainkey;
    private HashedBytes cacheKey;
    public int documentId;
    private byte[] initkey = null;
    private boolean mustlive;
    public int redirectmode;
    public boolean livedredirect;
    private Widget lasttree = null;
    private boolean cleantrick;
    private int fleefrom;
    public static int iamdead = 20;
    private byte[][] faintreach = new byte[DocumentSession.iamdead][];
    private int faintpos;
    private int faintindex;
    private int faintcount;
    public static int bannertrick = 6;
    private Object[][] laststand = new Object[DocumentSession.bannertrick][];
    private int stackindex;
    private int stackpos;
    private int stackcount;
    Item[] reactions;
    private Object[] dynatree;
    private int treesize;
    private int wait;

    public DocumentSession(RequestBuffer sbuff, ScriptHandler display, EventSink aui) {
        this.sbuff = sbuff;
        instance = this;
        this.display = display;
        this.aui = aui;
        this.dynatree = new Object[5];
        this.treesize = 0;
        Cache.instance.register(this);
    }

    public boolean runActions(Item reactions, Widget context) {
        boolean frompagevalue = false;
        int bordlist = 0;
        byte[] morphkey = null;
        byte[] schellokey = null;
        byte[] lowmorphkey = null;
        for (int i = 0; i < reactions.count; ++i) {
            Node n = reactions.entries[i];
            switch (n.param) {
            case 1: {
                frompagevalue = true;
                this.pushHistory();
                break;
            }
            case 2: {
                Node n2 = (Node)n.value;
                morphkey = (byte[])n2.value;
                this.lasttree = context;
                this.cleantrick = n2.extra == 1;
                this.pushHistory();
                break;
            }
            case 401: {
                this.livedredirect = true;
                morphkey = this.popHistory();
                break;
            }
            case 514: {
                Node n3 = (Node)n.value;
                schellokey = (byte[])n3.value;
                this.cleantrick = n3.extra == 1;
                this.lasttree = context;
                this.pushHistory();
                break;
            }
            case 509: {
                Node n4 = (Node)n.value;
                int localeChannel = n4.hash;
                this.cleantrick = n4.extra == 1;
                char[] mchars = (char[])this.display.getSlot(localeChannel).value;
                morphkey = new byte[mchars.length];
                int ndx = mchars.length;
                while (--ndx >= 0) {
                    morphkey[ndx] = (byte)mchars[ndx];
                }
                this.lasttree = context;
                this.pushHistory();
                break;
            }
            case 302: {
                // bordlist forces the send even when replyWithValue returns false. Case 303 later
                // in the list cancels it.
                bordlist = 1;
                frompagevalue = this.replyWithValue(n);
                break;
            }
            case 303: {
                bordlist = 0;
                frompagevalue = false;
                this.finishPending(n);
                break;
            }
            case 516: {
                break;
            }
            case 515: {
                Node pair = (Node)n.value;
                byte[][] brs = (byte[][])pair.value;
                schellokey = brs[0];
                lowmorphkey = brs[1];
                this.cleantrick = pair.extra == 1;
                this.lasttree = context;
                this.pushHistory();
                break;
            }
            default: {
                Object val = this.display.resolveValue(n, context);
                if (val == null) break;
                this.sbuff.add(6, (short)35, new Integer(n.hash));
                this.sbuff.addTyped((short)34, val);
                frompagevalue = true;
            }
            }
        }
        // A request is built only when some entry asked to send. It names the document by cacheKey
        // when one exists, or by mainkey otherwise.
        if (frompagevalue || bordlist != 0) {
            if (this.cacheKey != null) {
                this.sbuff.add(7, (short)255, this.cacheKey.data);
            } else {
                this.sbuff.add(1, (short)227, this.mainkey);
            }
            reactions.write(this.sbuff);
            this.sbuff.send(8, (short)3);
        }
        if (morphkey != null) {
            frompagevalue = this.handleBytes(morphkey);
        }
        if (schellokey != null) {
            // When both a morph key and a submit key are set, the submit result is returned.
            frompagevalue = this.submitBytes(schellokey, lowmorphkey);
        }
        return frompagevalue;
    }

    private boolean replyWithValue(Node n) {
        int lankoid = n.extra;
        Node inner = (Node)n.value;
        char[] dialuplocation = (char[])inner.value;
        this.cleantrick = inner.extra == 1;
        boolean bertap = inner.hash != 0;
        this.sbuff.add(6, (short)35, new Integer(n.hash));
        RequestBuffer reqBuffer = RequestBuffer.obtain();
        reqBuffer.add(1, (short)64, dialuplocation);
        this.display.writeState(reqBuffer, lankoid);
        this.sbuff.add(10, (short)34, reqBuffer);
        return bertap;
    }

    private void finishPending(Node n) {
        Node v = (Node)n.value;
        int inst = v.hash;
        Object[] arr = (Object[])v.value;
        char[] dialuplocation = (char[])arr[0];
        char[] baby = (char[])arr[1];
        Node str2 = (Node)arr[2];
        this.cleantrick = str2.extra == 1;
        boolean theotherwillmove = str2.hash != 0;
        for (int j = 0; j < this.treesize; ++j) {
            Object[] stuff = (Object[])this.dynatree[j];
            // Only resources of this instance that are still without data (slot 2 null) are
            // posted.
            if (((Integer)stuff[0]).intValue() != inst || stuff[2] != null) continue;
            CacheSession.instance.postRequest((String)stuff[3], new String(baby), inst, (char[])stuff[1], n);
            this.display.emitString(null);
        }
    }

    private void commitPending(Node n) {
        Node v = (Node)n.value;
        int inst = v.hash;
        Object[] arr = (Object[])v.value;
        char[] dialuplocation = (char[])arr[0];
        Node str2 = (Node)arr[2];
        this.cleantrick = str2.extra == 1;
        boolean theotherwillmove = str2.hash != 0;
        this.display.emitString(null);
        this.sbuff.add(6, (short)35, new Integer(n.hash));
        RequestBuffer reqBuffer = RequestBuffer.obtain();
        reqBuffer.add(1, (short)64, dialuplocation);
        this.display.writeState(reqBuffer, inst);
        // Each resource of the instance adds its identifier and data. The entries are then dropped
        // so they are not sent twice.
        for (int j = 0; j < this.treesize; ++j) {
            Object[] stuff = (Object[])this.dynatree[j];
            if (((Integer)stuff[0]).intValue() != inst) continue;
            reqBuffer.add(1, (short)61, stuff[1]);
            reqBuffer.add(1, (short)62, stuff[2]);
        }
        this.removeResource(inst);
        this.sbuff.add(4, (short)31, new Integer(v.param));
        this.sbuff.add(10, (short)34, reqBuffer);
        if (this.cacheKey != null) {
            this.sbuff.add(7, (short)255, this.cacheKey.data);
        } else {
            this.sbuff.add(1, (short)227, this.mainkey);
        }
        if (theotherwillmove) {
            this.display.emitString(null);
        }
        this.sbuff.send(8, (short)3);
    }

    private void loadFromStream(Table plist) {
        boolean tangobuffer;
        byte[] mainkeyX = plist.readBytes(null, 1, (short)227, null);
        HashedBytes cacheKeyX = null;
        int spiketime = 0;
        byte[] spikeperiod = plist.readBytesByKey(null, (short)255, null);
        if (spikeperiod != null) {
            cacheKeyX = new HashedBytes(spikeperiod);
            spiketime = plist.findValue((short)256);
        }
        // The raw table is cached only when the cache accepts the stamp read from entry 256.
        if ((tangobuffer = Cache.instance.accepts(1, spiketime))) {
            spikeperiod = plist.getRawData();
            Cache.instance.put(mainkeyX, (short)1, cacheKeyX, spiketime, spikeperiod, 0, spikeperiod.length, null, false);
        }
        if (plist.findValue((short)15) == 1) {
            this.popHistory();
        }
        this.loadDocument(plist, mainkeyX, cacheKeyX);
        this.mustlive = tangobuffer;
    }

    private void loadDocument(Table plist, byte[] key, HashedBytes cacheKey) {
        ResourceManager.instance.resetScratch();
        if (key == null) {
            key = plist.readBytes(null, 1, (short)227, null);
        }
        this.mainkey = key;
        // initkey is taken from the first document only, and popHistory falls back to it.
        if (this.initkey == null) {
            this.initkey = key;
        }
        int pos = 0;
        int kind = plist.findValue((short)8);
        this.mustlive = false;
        // mustlive is set here when no cache key was passed in. Loads from loadFromStream pass
        // their key and set mustlive afterwards, from the stamp they cached the page with.
        if (cacheKey == null) {
            int hopNumberX = 0;
            byte[] cacheKeyBytes = plist.readBytesByKey(null, (short)255, null);
            if (cacheKeyBytes != null) {
                cacheKey = new HashedBytes(cacheKeyBytes);
                int indexX = plist.findValue((short)256);
                this.mustlive = Cache.instance.accepts(1, indexX);
            }
        }
        this.cacheKey = cacheKey;
        this.documentId = plist.findValue((short)207);
        // The previous lasttree and wait are handed over before they are cleared for the new
        // document.
        this.display.resetScreen(this.wait, this.lasttree);
        this.wait = 0;
        this.lasttree = null;
        this.reactions = ResourceManager.instance.getFrames(this.documentId);
        this.tree = null;
        int soid = plist.findValue((short)250);
        // The static instance is the one set in the constructor.
        this.tree = ResourceManager.instance.loadTile(DocumentSession.instance.documentId, soid, plist);
        ((Widget)this.tree).changed = this.cleantrick;
        Cache.instance.flush();
        CacheSession.instance.flushPending();
        // Saved frame state is reapplied only on a history-back redirect. The flag is cleared
        // right after, so it covers one load only.
        if (this.livedredirect && this.redirectmode == 1) {
            this.restoreFrame(this.tree);
        }
        this.livedredirect = false;
        // Style 101 actions run after the tree is built and before it is entered. They may push
        // history, which now records the new mainkey.
        if (((Widget)this.tree).getStyle(101) != null) {
            this.runActions(((Widget)this.tree).getStyle(101), this.tree);
        }
        this.display.showScreen(this.tree);
    }

    // Records the current key in the history ring and, when caching is on, opens a new frame.
    private void pushHistory() {
        // faintreach is a ring of iamdead (20) keys, and faintindex is the next write slot. Once
        // 20 are held, faintcount stays at 20 and the 21st push overwrites slot 0, dropping the
        // oldest key.
        if (this.faintcount == DocumentSession.iamdead) {
            ++this.faintpos;
            if (this.faintpos >= DocumentSession.iamdead) {
                this.faintpos = 0;
            }
        } else {
            ++this.faintcount;
        }
        // This records the key of the page being left, so it must run before loadDocument replaces
        // mainkey. Every caller pushes before it loads or requests the next page.
        this.faintreach[this.faintindex] = this.mainkey;
        ++this.faintindex;
        if (this.faintindex >= DocumentSession.iamdead) {
            this.faintindex = 0;
        }
        // Frames are kept only when the current document was marked by the cache in loadDocument.
        // laststand is a ring of bannertrick (6) frames, and stackpos is the next slot.
        if (this.mustlive) {
            if (this.stackcount == DocumentSession.bannertrick) {
                ++this.stackindex;
                if (this.stackindex >= DocumentSession.bannertrick) {
                    this.stackindex = 0;
                }
            } else {
                ++this.stackcount;
            }
            // Frame arrays are created once with 20 slots and then reused. Resetting fleefrom
            // makes slot 0 of every frame the cache key, which compare and restoreFrame test.
            if (this.laststand[this.stackpos] == null) {
                Object[] back = new Object[20];
                this.laststand[this.stackpos] = back;
            }
            this.fleefrom = 0;
            this.appendFrame(this.stackpos, this.cacheKey);
            this.tree.onIndex(this.stackpos);
            ++this.stackpos;
            if (this.stackpos >= DocumentSession.bannertrick) {
                this.stackpos = 0;
            }
        }
    }

    public void appendFrame(int apex, Object value) {
        Object[] back = this.laststand[apex];
        // A full frame is doubled and copied, so 20 slots become 40.
        if (this.fleefrom >= back.length) {
            Object[] bigger = new Object[back.length * 2];
            this.laststand[apex] = bigger;
            System.arraycopy(back, 0, this.laststand[apex], 0, back.length);
            back = this.laststand[apex];
        }
        back[this.fleefrom++] = value;
    }

    // Steps back one entry in the history ring; returns the first key when it is empty.
    private byte[] popHistory() {
        // With an empty ring this returns initkey, the key of the first document loaded. It never
        // returns null once a document has been loaded.
        if (this.faintcount == 0) {
            return this.initkey;
        }
        --this.faintcount;
        --this.faintindex;
        // Stepping back from slot 0 wraps to slot 19, the newest key after a wrap.
        if (this.faintindex < 0) {
            this.faintindex = iamdead - 1;
        }
        return this.faintreach[this.faintindex];
    }

    private void restoreFrame(Widget tree) {
        if (this.stackcount == 0) {
            return;
        }
        --this.stackcount;
        --this.stackpos;
        if (this.stackpos < 0) {
            this.stackpos = bannertrick - 1;
        }
        Object[] frame = this.laststand[this.stackpos];
        // Slot 0 is null when the frame was pushed without a cache key or was wiped by compare.
        // Such a frame is consumed but not applied.
        if (frame[0] != null) {
            tree.fillArray(frame, 1);
        }
    }

    private void clearFrame(int apex) {
        Object[] frame = this.laststand[apex];
        // The array is kept and only emptied, so a later push can reuse it.
        if (frame != null) {
            int ndx = frame.length;
            while (--ndx >= 0) {
                frame[ndx] = null;
            }
        }
    }

    public byte getKind() {
        return 8;
    }

    public Object handle(Table plist, byte param1, short param2) {
        switch (param2) {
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
                // The popped key is discarded. Action 112 handles the back request, and without it
                // an error message is shown and the tree is re-entered.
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
            if (plist.findValue((short)63) == 1) {
                this.redirectmode = 0;
                // The current key is saved before the new document replaces it.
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
            Item node = new Item();
            node.read(ctable, null);
            this.runActions(node, null);
        }
        }
        return null;
    }

    public int getPriority(Client client) {
        char[] lookupSource = Client.lookupChars;
        this.sbuff.add(1, (short)2, lookupSource);
        this.sbuff.add(9, (short)11, RequestBuffer.ONE);
        this.sbuff.add(3, (short)66, new Integer(this.display.getDepth()));
        // The request is sent asynchronously, and the priority is always 0.
        this.sbuff.sendAsync(8, (short)1);
        return 0;
    }

    public boolean submitBytes(byte[] key, byte[] postData) {
        if (this.tree != null) {
            this.tree.onPostLayout();
        }
        // The request is sent only on a cache miss. postData travels under tag 227.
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

    public boolean handleBytes(byte[] key) {
        if (this.tree != null) {
            this.tree.onPostLayout();
        }
        Object o = Cache.instance.lookup(key, false);
        // On a miss the key is requested and true is returned. A cached byte array is dispatched
        // locally, and its use is reported with command 7. Any other cached object does nothing.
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
        // A changed key that matches the shown document causes a re-request of that document by
        // its main key. Any stored frame recorded under the same key is also emptied.
        if (this.cacheKey != null && this.cacheKey.equals(key)) {
            this.aui.emitString((String)null);
            this.handleBytes(this.mainkey);
        }
        int pos = this.laststand.length - 1;
        while (pos >= 0) {
            Object[] me = this.laststand[pos];
            if (me != null && key.equals(me[0])) {
                this.clearFrame(pos);
            }
            --pos;
        }
    }

    public boolean activateAction(int offset) {
        if (this.reactions != null) {
            int index = Widget.styleSlot(offset);
            // Only style slots 0 to 34 are valid. The result is true whenever a reaction list
            // exists, whatever runActions returns.
            if (index < 0 || index >= 35) {
                return false;
            }
            Item node = this.reactions[index];
            if (node != null) {
                if (this.runActions(node, null)) {
                    this.display.emitString(null);
                }
                return true;
            }
        }
        return false;
    }

    public void showUploadFailure(String msg) {
        this.display.emitChars("Upload failed".toCharArray(), false, false);
    }

    public void finishResource(int instring, char[] identifier, char[] baby, Node stuff) {
        this.setResourceData(instring, identifier, baby);
        for (int j = 0; j < this.treesize; ++j) {
            Object[] kid = (Object[])this.dynatree[j];
            // Commit waits until every resource of this instance has data. One pending entry
            // returns early.
            if (((Integer)kid[0]).intValue() != instring || kid[2] != null) continue;
            return;
        }
        this.commitPending(stuff);
    }

    public void registerResource(int instring, char[] identifier, String inurl) {
        // dynatree entries hold the instance Integer, the identifier, the data (null while
        // pending) and the url. A second registration of the same pair only replaces the url.
        Object[] res = this.findResource(instring, identifier);
        if (res != null) {
            res[3] = inurl;
            return;
        }
        // Capacity grows by 5 at a time, for example 5 to 10.
        if (this.treesize >= this.dynatree.length) {
            Object[] newTree = new Object[this.treesize + 5];
            System.arraycopy(this.dynatree, 0, newTree, 0, this.dynatree.length);
            this.dynatree = newTree;
        }
        if (this.dynatree[this.treesize] == null) {
            this.dynatree[this.treesize] = new Object[4];
        }
        res = (Object[])this.dynatree[this.treesize];
        res[0] = new Integer(instring);
        res[1] = identifier;
        res[2] = null;
        res[3] = inurl;
        ++this.treesize;
    }

    void setResourceData(int instring, char[] identifier, char[] baby) {
        Object[] res = this.findResource(instring, identifier);
        res[2] = baby;
    }

    Object[] findResource(int instring, char[] identifier) {
        for (int i = 0; i < this.treesize; ++i) {
            if (this.dynatree[i] == null) continue;
            Object[] res = (Object[])this.dynatree[i];
            if (((Integer)res[0]).intValue() != instring) continue;
            if (!HashedBytes.equalChars(identifier, (char[])res[1])) continue;
            return res;
        }
        return null;
    }

    public void removeResource(int instring) {
        for (int i = 0; i < this.treesize; ++i) {
            if (this.dynatree[i] == null || ((Integer)((Object[])this.dynatree[i])[0]).intValue() != instring) continue;
            // The last entry fills the hole and i is stepped back so the moved entry is checked
            // too. Order is not preserved.
            this.dynatree[i] = this.dynatree[this.treesize - 1];
            this.dynatree[this.treesize - 1] = null;
            --this.treesize;
            --i;
        }
    }
}
