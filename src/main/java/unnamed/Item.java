/*
 * Decodes a Table into a version, a signature and a list of typed entries, and writes the version
 * back into a RequestBuffer. read takes the entry count from the key-33 values. For each entry it
 * stores the next key-35 param in hash and the next key-33 param in param. That param picks which
 * key-34 values, sub-tables and outer-table keys are read, and how they are packed into value and
 * extra. The cursor Nodes are created once per read and shared by all entries, so successive
 * entries read successive values of a key.
 */
package unnamed;

public class Item {
  public int version;
  public int count;
  public Node[] entries;
  public char[] signature;

  /**
   * Static and shared by every Item, and case 403 clears it before each readCursor call.
   */
  private static final Node[] defaultEntries = Node.createArray(5);

  public Item() {
    entries = null;
    signature = null;
  }

  /**
   * Each call refills this item from table, reusing the Node objects already in entries.
   */
  public void read(Table table, Item[] styleSet) {
    int childSlot;

    // The version is read first because case 303 stores it in each value Node it builds.
    version = table.findValue((short)31);
    Node node = new Node();
    // If styleSet is given, this item goes into slot 0 when there are no key-32 values. Otherwise it
    // goes into the Widget.styleSlot of each key-32 value, until getObject returns null.
    if (styleSet != null)
      if (table.countKey(0, 32) <= 0)
        styleSet[0] = this;
      else
        while (table.getObject(0, 32, node) != null)
          styleSet[Widget.styleSlot(node.param)] = this;
    signature = (char[])table.getObject(1, 36, null);
    count = table.countKey(0, 33);
    // entries only grows. Existing Nodes are kept and reused, and new Nodes fill only the added
    // tail. When count shrinks, the array stays longer, and only the first count slots are
    // refilled. Example: with 3 existing Nodes and count 5, the result has 5 slots with the old
    // three first.
    if (entries == null) {
      entries = new Node[count];
      int i = count;
      while (--i >= 0)
        entries[i] = new Node();
    } else if (count > entries.length) {
      Node grown[] = new Node[count];
      System.arraycopy(entries, 0, grown, 0, entries.length);
      int i = grown.length;
      while (--i >= entries.length)
        grown[i] = new Node();
      entries = grown;
    }
    // node was the key-32 cursor above and is cleared before it is reused as the key-35 cursor.
    node.clear();
    Node paramCursor = new Node();
    Node bytesCursor = new Node();
    Node tableCursor = new Node();
    Node intCursor = new Node();

    for (int i = 0; i < count; i++) {
      Node entry = entries[i];
      entry.clear();
      table.getObject(0, 35, node);
      entry.hash = node.param;
      table.getObject(0, 33, paramCursor);
      // The key-33 param selects how the rest of the entry is read; an unlisted value sets nothing
      // beyond hash and param.
      switch (entry.param = paramCursor.param) {
      // Packs the bytes, the next key-34 int as param and the outer key-38 value as extra into one
      // holder Node.
      case 2:
        byte[] bytes = table.readBytes(null, 1, (short)34, bytesCursor);
        table.getObject(0, 34, intCursor);
        int scrollTarget = intCursor.param;
        int alignment = table.findValue((short)38);
        Node holder = new Node();
        holder.param = scrollTarget;
        holder.extra = alignment;
        holder.value = bytes;
        entry.value = holder;
        break;

      case 102:
        bytes = table.readBytes(null, 2, (short)34, bytesCursor);
        byte secondBytes[] = table.readBytes(null, 2, (short)34, bytesCursor);
        entry.value = new byte[][] {
          bytes, secondBytes
        };
        break;

      case 104:
      case 201:
      case 505:
        entry.value = table.getObject(1, 34, bytesCursor);
        break;

      case 105:
        int intPair[] = new int[2];
        table.getObject(0, 34, intCursor);
        intPair[0] = intCursor.param;
        table.getObject(0, 34, intCursor);
        intPair[1] = intCursor.param;
        entry.value = intPair;
        break;

      case 302:
        // The sub-table gives the slot, kept in entry.extra, and the text. Layout, child slot and
        // alignment come from the outer table's keys 67, 68 and 38.
        Table subTable = (Table)table.getObject(4, 34, tableCursor);
        if (subTable == null)
          break;
        int slot = subTable.findValue((short)60);
        char[] data = (char[])subTable.getObject(1, 64, null);
        childSlot = table.findValue((short)68);
        int layout = table.findValue((short)67);
        int align = table.findValue((short)38);
        Node childNode = new Node();
        childNode.hash = layout;
        childNode.param = childSlot;
        childNode.extra = align;
        childNode.value = data;
        entry.extra = slot;
        entry.value = childNode;
        break;

      case 303:
        // Unlike case 302, the layout Node is built before the sub-table is read and is nested in
        // an Object array with the text and the key-69 string. Without a sub-table, the entry gets
        // no value.
        childSlot = table.findValue((short)68);
        int layout2 = table.findValue((short)67);
        int align2 = table.findValue((short)38);
        Node layoutNode = new Node();
        layoutNode.hash = layout2;
        layoutNode.param = childSlot;
        layoutNode.extra = align2;
        subTable = (Table)table.getObject(4, 34, tableCursor);
        if (subTable != null) {
          int slot2 = subTable.findValue((short)60);
          char[] text = (char[])subTable.getObject(1, 64, null);
          char[] uploadUrl = (char[])subTable.getObject(1, 69, null);
          Node valueNode = new Node();
          valueNode.hash = slot2;
          valueNode.param = version;
          valueNode.value = new Object[] {
            text, uploadUrl, layoutNode
          };
          entry.value = valueNode;
        }
        break;

      case 310: 
      case 311: 
      case 312: 
      case 313: 
      case 314: 
      case 315: 
        // Cases 310 to 315 and case 603 decode the sub-table the same way: keys 60 and 25 go to
        // the Node constructor, and the key-61 string becomes its value.
        subTable = (Table)table.getObject(4, 34, tableCursor);
        if (subTable != null) {
          int param = subTable.findValue((short)60);
          char[] image = (char[])subTable.getObject(1, 61, null);
          int extra = subTable.findValue((short)25);
          Node imageNode = new Node(param, extra);
          imageNode.value = image;
          entry.value = imageNode;
        }
        break;

      case 401: 
        table.getObject(0, 34, intCursor);
        entry.extra = intCursor.param;
        break;

      case 403: 
        table.getObject(0, 34, intCursor);
        entry.extra = intCursor.param;
        subTable = (Table)table.getObject(4, 34, tableCursor);
        // readCursor gets this same static array for every entry of every Item, so it is cleared
        // first.
        Node.clearAll(defaultEntries);
        entry.value = DocumentSession.instance.display.readCursor(subTable, null, null, defaultEntries);
        ((Node)entry.value).extra = entry.extra;
        break;

      case 404: 
        subTable = (Table)table.getObject(4, 34, tableCursor);
        Node moduleNode = new Node();
        // This count is a new local of the switch block, not the field. The field still bounds the
        // outer loop, and case 405 below assigns this local as well.
        int count = subTable.countKey(2, 231);
        byte moduleIds[][] = new byte[count][];
        for (int j = 0; j < count; j++)
          moduleIds[j] = subTable.readBytes(null, 2, (short)231, moduleNode);
        entry.value = moduleIds;
        break;

      case 405: 
        subTable = (Table)table.getObject(4, 34, tableCursor);
        if (subTable != null) {
          Node settingCursor = new Node();
          count = subTable.countKey(1, 34);
          char settings[][] = new char[count][];
          for (int j = 0; j < count; j++)
            settings[j] = (char[])subTable.getObject(1, 34, settingCursor);
          entry.value = settings;
        }
        break;

      case 409: 
        entry.value = table.readBytes(null, 1, (short)34, bytesCursor);
        break;

      case 410: 
        bytes = table.readBytes(null, 2, (short)34, bytesCursor);
        secondBytes = table.readBytes(null, 2, (short)34, bytesCursor);
        entry.value = new byte[][] {
          bytes, secondBytes
        };
        break;

      case 411: 
        subTable = (Table)table.getObject(4, 34, tableCursor);
        // The sub-table's key-34 value is read both as bytes and, through findValue, as the
        // entry's extra.
        bytes = subTable.readBytes(null, 2, (short)34, null);
        entry.extra = subTable.findValue((short)34);
        entry.value = bytes;
        break;

      case 500: 
      case 501: 
        bytes = table.readBytes(null, 2, (short)34, bytesCursor);
        secondBytes = table.readBytes(null, 2, (short)34, bytesCursor);
        entry.value = new byte[][] {
          bytes, secondBytes
        };
        break;

      case 502: 
      case 504: 
        // A missing key-34 value becomes -1 rather than the stale intCursor.param.
        int a = table.getObject(0, 34, intCursor) == null ? -1 : intCursor.param;
        int b = table.getObject(0, 34, intCursor) == null ? -1 : intCursor.param;
        entry.value = new int[] {
          a, b
        };
        break;

      case 503: 
      case 600: 
        table.getObject(0, 34, intCursor);
        entry.extra = intCursor.param;
        break;

      case 506: 
      case 507: 
        table.getObject(0, 34, intCursor);
        int align3 = intCursor.param;
        bytes = table.readBytes(null, 2, (short)34, bytesCursor);
        entry.extra = align3;
        entry.value = bytes;
        break;

      case 508: 
        bytes = table.readBytes(null, 2, (short)34, bytesCursor);
        entry.value = bytes;
        break;

      case 509: 
        // Two consecutive key-34 ints become hash and param of a Node, and the outer key-38 value
        // becomes its extra.
        table.getObject(0, 34, intCursor);
        int item = intCursor.param;
        table.getObject(0, 34, intCursor);
        childSlot = intCursor.param;
        int windowId = table.findValue((short)38);
        Node windowNode = new Node();
        windowNode.hash = item;
        windowNode.param = childSlot;
        windowNode.extra = windowId;
        entry.value = windowNode;
        break;

      case 514: 
        bytes = table.readBytes(null, 1, (short)2, bytesCursor);
        table.getObject(0, 34, intCursor);
        int param2 = intCursor.param;
        int align4 = table.findValue((short)38);
        Node submitNode = new Node();
        submitNode.value = bytes;
        submitNode.param = param2;
        submitNode.extra = align4;
        entry.value = submitNode;
        break;

      case 515: 
        // The Node is stored even without a sub-table; it then holds only param and extra and no
        // byte arrays.
        subTable = (Table)table.getObject(4, 34, tableCursor);
        Node pairNode = new Node();
        if (subTable != null) {
          Node sizeNode = new Node();
          bytes = subTable.readBytes(null, 1, (short)2, sizeNode);
          byte postData[] = subTable.readBytes(null, 1, (short)227, sizeNode);
          pairNode.value = new byte[][] {
            bytes, postData
          };
        }
        table.getObject(0, 34, intCursor);
        int param3 = intCursor.param;
        int field2 = table.findValue((short)38);
        pairNode.param = param3;
        pairNode.extra = field2;
        entry.value = pairNode;
        break;

      case 516: 
        subTable = (Table)table.getObject(4, 34, tableCursor);
        if (subTable != null) {
          Node fieldCursor = new Node();
          bytes = subTable.readBytes(null, 1, (short)80, fieldCursor);
          secondBytes = subTable.readBytes(null, 1, (short)2, fieldCursor);
          byte thirdBytes[] = subTable.readBytes(null, 1, (short)81, fieldCursor);
          // The sub-table's key-82 int becomes entry.extra after the three byte arrays are read.
          subTable.getObject(0, 82, intCursor);
          entry.value = new byte[][] {
            bytes, secondBytes, thirdBytes
          };
          entry.extra = intCursor.param;
        }
        break;

      case 602: 
        subTable = (Table)table.getObject(4, 34, tableCursor);
        if (subTable != null) {
          subTable.getObject(0, 25, intCursor);
          int field3 = intCursor.param;
          // Strings land at their own index in a fixed 30-slot styleSet. Indices outside 0..29 are
          // dropped but still use up their key-122 string, which keeps later pairs aligned.
          String values[] = new String[30];
          Node indexNode = new Node();
          int indexSlot = 0;
          // Key-121 ints give the target indices and are paired in order with the key-122 strings
          // found from indexSlot onward.
          subTable = (Table)subTable.getObject(4, 120, null);
          if (subTable != null) {
            while (subTable.getObject(0, 121, indexNode) != null) {
              int index = indexNode.param;
              indexSlot = subTable.indexOf(1, (short)122, indexSlot);
              if (indexSlot != -1) {
                if (index >= 0 && index < values.length)
                  values[index] = subTable.getString(indexSlot);
                indexSlot++;
              }
            }

          }
          entry.value = values;
          entry.extra = field3;
        }
        break;

      case 603: 
        subTable = (Table)table.getObject(4, 34, tableCursor);
        if (subTable != null) {
          int param = subTable.findValue((short)60);
          char[] image = (char[])subTable.getObject(1, 61, null);
          int extra = subTable.findValue((short)25);
          Node imageNode = new Node(param, extra);
          imageNode.value = image;
          entry.value = imageNode;
        }
        break;
      }
    }

  }

  public void write(RequestBuffer request) {
    // Only the version is written back, as a type-4 field with key 31.
    request.add(4, (short)31, new Integer(version));
  }
}
