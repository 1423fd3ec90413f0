/*
 * Keeps records keyed by a hash and a param, and turns those whose param is -1 or matches the
 * current generation into Widgets through the display's resolveAction. putRecord adds or updates a
 * record and may activate it at once. setGeneration activates the records of a new generation,
 * then calls flushPending, which refocuses the active Widgets and repaints their distinct parents.
 * reset drops records and active Widgets but leaves the pending list as it is.
 */
package unnamed;

public class CachedResource {

  public byte[] key;
  public byte[] data;
  public int keyIndex;
  public int dataIndex;
  public int generation;
  /**
   * Unsorted list that putRecord scans linearly, so each (hash, param) pair occurs at most once.
   */
  private Node[] records = null;
  private int recordCount = 0;
  private Widget[] activeItems = null;
  private Widget[] pendingItems = null;
  private int pendingCount = 0;
  private int activeCount = 0;
  public Widget listener;
  public boolean ready;

  public CachedResource(byte[] key, byte[] data, Widget listener) {
    this.key = key;
    this.data = data;
    setListener(listener);
    generation = -1;
    ready = true;
  }

  public void setListener(Widget listener) {
    this.listener = listener;
    if (listener != null)
      this.listener.setRegistered(true);
  }

  private void addRecord(int key, Node value, int param) {
    if (records == null)
      records = new Node[11];
    // The array grows while one slot is still free, so a record is never written into its final
    // slot.
    if (recordCount == records.length - 1)
      records = Node.doubleArray(records);
    Node record = new Node(key, value);
    record.hash = key;
    record.param = param;
    records[recordCount++] = record;
  }

  public void putRecord(int hash, Node value, int param) {
    int index = -1;
    for (int i = 0; i < recordCount; i++)
      if (records[i].hash == hash && records[i].param == param) {
        index = i;
        break;
      }

    Node entry = null;
    if (index == -1) {
      addRecord(hash, value, param);
      entry = records[recordCount - 1];
    } else {
      entry = records[index];
      entry.value = value;
    }
    // A record with param -1 is activated on every put, whatever the generation. Other records are
    // activated only when they belong to the current non-negative generation. Example: with
    // generation 3, a put with param 3 activates the record, while a put with param 4 only stores
    // it.
    if ((generation >= 0 && param == generation) || param == -1)
      addActive(entry);
  }

  public void reset() {
    generation = -1;
    if (records != null)
      Node.clearAll(records);
    recordCount = 0;
    activeItems = null;
    activeCount = 0;
  }

  public void flushPending() {
    // Only Widgets whose getOrder is non-negative after refocus add their parent, and parents are
    // deduplicated so each is painted once per flush.
    for (int i = 0; i < activeCount; i++) {
      activeItems[i].refocus();
      if (activeItems[i].getOrder() >= 0)
        addPending(activeItems[i].parent);
    }

    activeCount = 0;
    for (int i = 0; i < pendingCount; i++)
      pendingItems[i].onPaint();

    pendingCount = 0;
  }

  public void setGeneration(int generation) {
    // Setting the same generation again does nothing, not even a flush. Records with param -1 are
    // not activated here, and a negative generation activates none but still flushes.
    if (generation != this.generation) {
      for (int i = 0; i < recordCount; i++)
        if (generation >= 0 && records[i].param == generation)
          addActive(records[i]);

      this.generation = generation;
      flushPending();
    }
  }

  private void addPending(Widget parent) {
    if (parent == null)
      return;
    for (int i = 0; i < pendingCount; i++)
      if (pendingItems[i] == parent)
        return;

    if (pendingItems == null)
      pendingItems = new Widget[5];
    if (pendingCount == pendingItems.length) {
      Widget resized[] = new Widget[pendingItems.length * 2];
      System.arraycopy(pendingItems, 0, resized, 0, pendingCount);
      pendingItems = resized;
    }
    pendingItems[pendingCount++] = parent;
  }

  private void addActive(Node node) {
    // A null result skips the record, and a Widget already active by identity is kept once.
    Widget item = SyncManager.instance.display.resolveAction(node.hash, (Node)node.value);
    if (item != null) {
      for (int i = 0; i < activeCount; i++)
        if (item == activeItems[i])
          return;

      if (activeItems == null)
        activeItems = new Widget[5];
      if (activeCount == activeItems.length) {
        Widget resized[] = new Widget[activeItems.length * 2];
        System.arraycopy(activeItems, 0, resized, 0, activeItems.length);
        activeItems = resized;
      }
      activeItems[activeCount++] = item;
    }
  }

  public boolean matchesKey(byte[] key) {
    if (this.key == null && key != null)
      return false;
    if (this.key != null && key == null)
      return false;
    if (this.key == null && key == null)
      return true;
    if (this.key.length != key.length)
      return false;
    // Null equals null and differs from any array. Otherwise the arrays must have equal lengths
    // and equal bytes, and the scan runs from the last byte.
    for (int i = this.key.length - 1; i >= 0; i--)
      if (this.key[i] != key[i])
        return false;

    return true;
  }

  public boolean matchesData(byte[] data) {
    if (this.data != null && data == null)
      return false;
    if (this.data == null && data != null)
      return false;
    if (this.data == null && data == null)
      return true;
    if (this.data.length != data.length)
      return false;
    for (int i = this.data.length - 1; i >= 0; i--)
      if (this.data[i] != data[i])
        return false;

    return true;
  }
}
