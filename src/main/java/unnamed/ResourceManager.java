package unnamed;

/**
 * Looks up cached entries by type and key and decodes raw byte[] entries through Client on demand.
 * It also pools scratch buffer pairs and keeps a stack of merged CacheNodes.
 */
public class ResourceManager implements MessageHandler {
    private Table input;
    private int currentKey;

    public static ResourceManager instance;

    private TileFactory loader;
    Item[] frames;

    private Object[][] scratchPool = new Object[6][];
    private int scratchUsed = 0;

    private CacheNode[] nodeStack;
    private int nodeDepth;
    private int nodeCapacity;

    public ResourceManager(TileFactory loader) {
        // The static instance always refers to the manager constructed last.
        instance = this;
        this.loader = loader;
    }

    public CacheNode getNode(int type, int key) {
        return (CacheNode) fetchObject(type, key);
    }

    public Widget loadTile(int type, int key, Table src) {
        // These fields must be set before fetchObject, because decoding can re-enter handle() and
        // createTile(), which read currentKey and input.
        input = src;
        currentKey = key;

        Object o = fetchObject(type, key);
        if (o instanceof Widget) {
            return (Widget) o;
        }
        // Any result that is not a Widget is cast to Dimensions. A value of any other non-null type
        // throws ClassCastException here.
        return createTile(null, (Dimensions) o);
    }

    /**
     * Cached values are returned as they are unless they are raw bytes. Bytes are decoded with a
     * borrowed scratch pair, and this method does not write the result back. handle() stores some
     * decoded kinds itself.
     */
    public Object fetchObject(int type, int key) {
        Object o = Cache.instance.get(type, key, 0, true);
        if (!(o instanceof byte[]) ) {
            return o;
        }
        Object[] scratch = borrowScratch();
        PacketBuffer buf = (PacketBuffer) scratch[0];
        Table dst = (Table) scratch[1];
        Object decoded = Client.instance.dispatch(buf, (byte[]) o, dst, (short) 3);
        releaseScratch(scratch);
        return decoded;
    }

    /**
     * Grows the pool by two slots when every slot is in use. Slots are filled lazily and reused
     * afterwards, so nested decodes each get their own PacketBuffer and Table.
     */
    public Object[] borrowScratch() {
        if (scratchUsed == scratchPool.length) {
            Object[][] pool = new Object[scratchPool.length + 2][];
            System.arraycopy(scratchPool, 0, pool, 0, scratchPool.length);
            scratchPool = pool;
        }

        Object[] scratch = scratchPool[scratchUsed];
        if (scratch == null) {
            scratch = new Object[2];
            scratch[0] = new PacketBuffer(0);
            scratch[1] = new Table(48);
            scratchPool[scratchUsed] = scratch;
        }

        scratchUsed++;
        return scratch;
    }

    /**
     * Swaps the released pair into the last in-use slot, which keeps in-use pairs packed at the
     * front. Because of this, release order need not match borrow order.
     */
    public void releaseScratch(Object[] scratch) {
        for (int i = scratchUsed - 1; i >= 0; i--) {
            if (scratchPool[i] == scratch) {
                scratchPool[i] = scratchPool[scratchUsed - 1];
                scratchPool[scratchUsed - 1] = scratch;
                ((Table) scratch[1]).releaseChildren();
                break;
            }
        }
        scratchUsed--;
    }

    /**
     * Marks every pair free without clearing their children.
     */
    public void resetScratch() {
        scratchUsed = 0;
    }

    /**
     * With src, attributes are read from src and cached under documentId. Without src, the given
     * dims go to onCallback. readDetails always reads the input field, not src.
     */
    private Widget createTile(Table src, Dimensions dims) {
        Widget tile = loader.createScreen(src, dims);
        if (src != null) {
            Dimensions d = tile.readAttributes(currentKey, src);
            if (d != null) {
                Cache.instance.put(DocumentSession.instance.documentId, currentKey, 0, d);
            }
        } else {
            tile.onCallback(currentKey, dims);
        }
        tile.readDetails(input);
        return tile;
    }

    /**
     * Dimensions entries are applied as they are. byte[] entries are parsed in place here rather
     * than through Client, and the Dimensions read from them replace the bytes in the cache.
     */
    public void fillTile(Widget tile, int type, int key) {
        Object o = Cache.instance.get(type, key, 0, true);
        if (o instanceof Dimensions) {
            tile.onCallback(key, (Dimensions) o );
        } else if (o instanceof byte[]) {
            byte[] bytes = (byte[]) o;
            Object[] scratch = borrowScratch();
            PacketBuffer buf = (PacketBuffer) scratch[0];
            Table dst = (Table) scratch[1];
            buf.parseHeader(bytes, 0, bytes.length);
            buf.offset=7;
            buf.baseOffset=7;
            dst.parse(buf, buf.extraLength);
            Dimensions d = tile.readAttributes(key, dst);
            if (d != null) {
                Cache.instance.put(type, key, 0, d);
            }
            releaseScratch(scratch);
        }
    }

    public byte getKind() {
        return 9;
    }

    /**
     * type selects the operation: 2 stores a raw record, 3 builds an object by its kind field, and 4
     * dispatches each nested key-5 block. Every other case returns null.
     */
    public Object handle(Table src, byte kind, short type) {
        switch (type) {
            case 2:
                readTileData(src);
                break;
            case 3:
                int recordId = src.findValue((short) 250);
                int documentId = src.findValue((short) 207);
                // Kinds 0, 1 and 3 become tiles, 4 a node, 5 a font and 6 the frame table. Any
                // other kind returns null.
                switch (src.findValue((short) 3)) {
                    case 0:
                    case 1:
                    case 3:
                        return createTile(src, null);
                    case 4:
                        CacheNode node = new CacheNode(documentId, recordId, src, loader);
                        Cache.instance.put(documentId, recordId, 0, node);
                        return node;
                    case 5:
                        Object o = loader.createFont(recordId, src);
                        Cache.instance.put(documentId, recordId, 0, o);
                        return o;
                    case 6:
                       int count = src.countKey(4, 35);
                       // The 35-slot frame table is created once and shared; later calls write
                       // into the same array. It stays null if no call has yet had entries.
                       if (count > 0 && frames == null) {
                            frames = new Item[35];
                        }
                        Node cursor = new Node();
                        // idx only counts; the cursor walks the entries in source order.
                        for (int idx = count - 1; idx >= 0; idx--) {
                            Table entry = (Table) src.getObject(4, 35, cursor);
                            new Item().read(entry, frames);
                        }
                        return frames;
                }
                break;
            case 4:
                byte[] bytes = null;
                Node cursor = new Node();
                Object[] scratch = borrowScratch();
                PacketBuffer buf = (PacketBuffer) scratch[0];
                Table dst = (Table) scratch[1];
                while ((bytes = src.readBytesByKey(bytes, (short) 5, cursor)) != null) {
                    Client.instance.dispatch(buf, bytes, dst, (short) 0);
                }
                releaseScratch(scratch);
                break;
        }

        return null;
    }


    public Item[] getFrames(int type) {
        return (Item[]) fetchObject(type, 1);
    }


    /**
     * Caches the whole raw record under (documentId, recordId). The hash and its companion value are set
     * only when key 255 is present, otherwise they stay null and 0.
     */
    private void readTileData(Table src) {
        int recordId = src.findValue((short) 250);
        int documentId = src.findValue((short) 207);

        HashedBytes hashed = null;
        int stamp = 0;

        byte[] bytes = src.readBytesByKey(null, (short) 255, null);

        if (bytes != null) {
            hashed = new HashedBytes(bytes);
            stamp = src.findValue((short) 256);
        }

        byte[] raw = src.getRawData();
        Cache.instance.put(documentId, recordId, (short) 0, hashed, stamp, raw, 0, raw.length, raw, true);
    }




    public int getPriority(Client client) {
        return 0;
    }

    /**
     * A reused out is cleared first. hash holds kind 1, 2 or 3, or 0 for any other kind. Kinds 2
     * and 3 also take param from key 13. cursor is shared by both lookups. If the key is absent, out
     * comes back with hash 0.
     */
    public static Node readParams(Node out, short key, Table src, Node cursor) {
        if (out == null) {
            out = new Node();
        } else {
            out.hash = 0;
            out.value = null;
        }

        if (cursor == null) {
            cursor = new Node();
        }

        int i = 0;
        Node typeNode = (Node) src.getObject(0, key, cursor);


        if (typeNode != null) {


            switch (typeNode.param) {
                case 1:
                    out.hash = 1;
                    break;
                case 2:
                    out.hash = 2;
                    Node valueNode = (Node) src.getObject(0, 13, cursor);
                    if (valueNode != null) {
                        out.param = valueNode.param;
                    }
                    break;
                case 3:
                    out.hash = 3;
                    Node paletteNode = (Node) src.getObject(0, 13, cursor);
                    if (paletteNode != null) {
                        out.param = paletteNode.param;
                    }
                    break;
                default:
                    out.hash = 0;
                    break;
            }

            return out;
        }

        return out;
    }

    /**
     * A null argument peeks at the top without pushing. Each level starts as a copy of its parent
     * and then merges node, so the top holds the combined values. There are only 8 levels, so a
     * ninth push throws ArrayIndexOutOfBoundsException.
     */
    public CacheNode pushNode(CacheNode node) {
        if (node == null) {
            return nodeDepth > 0 ? nodeStack[nodeDepth - 1] : null;
        }

        // The stack is reallocated only when empty, so existing levels are never replaced mid-use.
        if (nodeDepth == 0 && (nodeStack == null || nodeCapacity < node.values.length)) {
            nodeStack = new CacheNode[8];
            nodeCapacity = node.values.length;

            for (int i = 0; i < 8; i++) {
                nodeStack[i] = new CacheNode(nodeCapacity, loader);
            }
        }

        CacheNode top = nodeStack[nodeDepth];
        if (nodeDepth > 0) {
            top.copyFrom(nodeStack[nodeDepth - 1]);
        }

        top.mergeFrom(node);
        nodeDepth++;
        return top;
    }

    /**
     * Null is ignored, so a peek through pushNode(null) can be paired with popNode(null).
     */
    public void popNode(CacheNode node) {
        if (node != null) {
            nodeDepth--;
        }
    }
}
