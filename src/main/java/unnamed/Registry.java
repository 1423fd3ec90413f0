/*
 * Tracks the named widgets of a document and acts as the message handler of kind 14. update
 * compares the old and new name lists. It queues names that disappeared and sends them with
 * command 2, then queues names that are new and sends them with command 1; each batch carries the
 * request id. After that it takes over the new lists. handle passes command 1 messages to the
 * widget whose name matches, so that widget can read its state. The constructor publishes the
 * object as Registry.instance.
 */
package unnamed;

public class Registry implements MessageHandler
{
    public static Registry instance;
    RequestBuffer sender;
    char[][] names;
    Widget[] widgets;
    int count;
    ScriptHandler host;

    public Registry(final RequestBuffer sender, final ScriptHandler host) {
        this.sender = sender;
        // Fixed at 50 slots, so the count given to update must stay at or below 50.
        this.names = new char[50][];
        this.widgets = new Widget[50];
        this.host = host;
        Registry.instance = this;
    }

    @Override
    public byte getKind() {
        return 14;
    }

    @Override
    public Object handle(final Table table, final byte type, final short command) {
        // Only command 1 is handled; names not in the registry are ignored, and the result is
        // always null.
        if (command == 1) {
            final char[] key = (char[])table.getObject(1, 1, null);
            if (key != null) {
                final int index = this.indexOf(this.names, this.count, key);
                if (index >= 0) {
                    this.widgets[index].readState(table);
                }
            }
        }
        return null;
    }

    @Override
    public int getPriority(final Client client) {
        return 0;
    }

    // reports names that disappeared and names that are new, then takes over the given lists
    public void update(final char[][] newNames, final Widget[] newWidgets, final int count, final int requestId) {
        int i = 0;
        int removed = 0;
        // Queues each old name missing from the new list; the request id and send follow only if
        // at least one was queued.
        while (i < this.count) {
            if (this.indexOf(newNames, count, this.names[i]) == -1) {
                this.sender.add(1, (short)1, this.names[i]);
                ++removed;
            }
            ++i;
        }
        if (removed > 0) {
            this.sender.add(4, (short)207, new Integer(requestId));
            this.sender.send(14, (short)2);
        }
        int j = 0;
        int added = 0;
        // Queues each new name the old list lacks; the old lists are still in place here, which
        // this comparison needs.
        while (j < count) {
            if (this.indexOf(this.names, this.count, newNames[j]) == -1) {
                this.sender.add(1, (short)1, newNames[j]);
                ++added;
            }
            ++j;
        }
        if (added > 0) {
            this.sender.add(4, (short)207, new Integer(requestId));
            this.sender.send(14, (short)1);
        }
        int k = 0;
        while (k < count) {
            this.names[k] = newNames[k];
            this.widgets[k] = newWidgets[k];
            ++k;
        }
        // Clears slots left over from a longer old list. Example: old count 5, new count 3 nulls
        // slots 3 and 4.
        while (k < this.count) {
            this.names[k] = null;
            this.widgets[k] = null;
            ++k;
        }
        this.count = count;
    }

    /**
     * Linear search by character content; returns the first match, or -1 when there is none.
     */
    private int indexOf(final char[][] keys, final int length, final char[] key) {
        int i = 0;
        while (i < length) {
            if (HashedBytes.equalChars(keys[i], key)) {
                return i;
            }
            ++i;
        }
        return -1;
    }
}
