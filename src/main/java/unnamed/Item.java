package unnamed;

/**
 * Version, signature and a typed entry list read from a Table; only version is ever written back.
 */
public class Item {
  public int version;
  public int count;
  public Node[] entries;
  public char[] signature;

  private static final Node[] defaultEntries = Node.createArray(5);

  public Item() {
    entries = null;
    signature = null;
  }

  /**
   * Each call refills this item from package_, reusing the Node objects already in entries.
   */
  public void read(Table package_, Item[] array) {
    int childSlot;

    version = package_.findValue((short)31);
    Node node = new Node();
    // If array is given, this item goes into slot 0 when there are no key-32 values. Otherwise it
    // goes into the Widget.styleSlot of each key-32 value, until getObject returns null.
    if (array != null)
      if (package_.countKey(0, 32) <= 0)
        array[0] = this;
      else
        while (package_.getObject(0, 32, node) != null)
          array[Widget.styleSlot(node.param)] = this;
    signature = (char[])((char[])package_.getObject(1, 36, null));
    count = package_.countKey(0, 33);
    // entries only ever grows. Only the first count slots hold this read's data; slots past count
    // keep what an earlier, longer read left there.
    if (entries == null) {
      entries = new Node[count];
      int i = count;
      while (--i >= 0)
        entries[i] = new Node();
    } else if (count > entries.length) {
      Node temp[] = new Node[count];
      System.arraycopy(entries, 0, temp, 0, entries.length);
      int i = temp.length;
      while (--i >= entries.length)
        temp[i] = new Node();
      entries = temp;
    }
    // node still holds state from the key-32 reads, so it is cleared before serving the key-35
    // reads below.
    node.clear();
    Node node2 = new Node();
    Node node3 = new Node();
    Node node4 = new Node();
    Node node5 = new Node();

    // Each entry takes hash from key 35 and param from key 33. param then decides which key-34
    // values are read and what shape value and extra take.
    for (int i = 0; i < count; i++) {
      Node entry = entries[i];
      // Reused entries are cleared first because several cases below set value only when a nested
      // table is present.
      entry.clear();
      package_.getObject(0, 35, node);
      entry.hash = node.param;
      package_.getObject(0, 33, node2);
      switch (entry.param = node2.param) {
      case 2: // '\002'
        byte[] temp = package_.readBytes(null, 1, (short)34, node3);
        package_.getObject(0, 34, node5);
        int scrollTarget = node5.param;
        int alignment = package_.findValue((short)38);
        Node holder = new Node();
        holder.param = scrollTarget;
        holder.extra = alignment;
        holder.value = temp;
        entry.value = holder;
        break;

      case 102: // 'f'
        temp = package_.readBytes(null, 2, (short)34, node3);
        byte temp2[] = package_.readBytes(null, 2, (short)34, node3);
        entry.value = new byte[][] {
          temp, temp2
        };
        break;

      case 104: // 'h'
      case 201:
      case 505:
        entry.value = package_.getObject(1, 34, node3);
        break;

      case 105: // 'i'
        int temp3[] = new int[2];
        package_.getObject(0, 34, node5);
        temp3[0] = node5.param;
        package_.getObject(0, 34, node5);
        temp3[1] = node5.param;
        entry.value = temp3;
        break;

      case 302:
        Table temp4 = (Table)package_.getObject(4, 34, node4);
        if (temp4 == null)
          break;
        int slot = temp4.findValue((short)60);
        char[] data = (char[])((char[])temp4.getObject(1, 64, null));
        childSlot = package_.findValue((short)68);
        int layout = package_.findValue((short)67);
        int align = package_.findValue((short)38);
        Node childNode = new Node();
        childNode.hash = layout;
        childNode.param = childSlot;
        childNode.extra = align;
        childNode.value = data;
        entry.extra = slot;
        entry.value = childNode;
        break;

      case 303:
        childSlot = package_.findValue((short)68);
        int layout2 = package_.findValue((short)67);
        int align2 = package_.findValue((short)38);
        // Layout values are read from the outer table before the nested one. value stays unset
        // when key 34 holds no table.
        Node layoutNode = new Node();
        layoutNode.hash = layout2;
        layoutNode.param = childSlot;
        layoutNode.extra = align2;
        temp4 = (Table)package_.getObject(4, 34, node4);
        if (temp4 != null) {
          int slot2 = temp4.findValue((short)60);
          char[] img1 = (char[])((char[])temp4.getObject(1, 64, null));
          char[] img2 = (char[])((char[])temp4.getObject(1, 69, null));
          Node valueNode = new Node();
          valueNode.hash = slot2;
          valueNode.param = version;
          valueNode.value = new Object[] {
            img1, img2, layoutNode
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
        temp4 = (Table)package_.getObject(4, 34, node4);
        if (temp4 != null) {
          int param = temp4.findValue((short)60);
          char[] image = (char[])((char[])temp4.getObject(1, 61, null));
          int extra = temp4.findValue((short)25);
          Node node7 = new Node(param, extra);
          node7.value = image;
          entry.value = node7;
        }
        break;

      case 401: 
        package_.getObject(0, 34, node5);
        entry.extra = node5.param;
        break;

      case 403: 
        package_.getObject(0, 34, node5);
        entry.extra = node5.param;
        temp4 = (Table)package_.getObject(4, 34, node4);
        // defaultEntries is one shared static array, so it is cleared before every parseNode call
        // to drop what a previous 403 entry left in it.
        Node.clearAll(defaultEntries);
        entry.value = DocumentSession.instance.display.readCursor(temp4, null, null, defaultEntries);
        ((Node)entry.value).extra = entry.extra;
        break;

      case 404: 
        temp4 = (Table)package_.getObject(4, 34, node4);
        Node moduleNode = new Node();
        // This local count shadows the field for the rest of the switch. The assignment in case
        // 405 therefore leaves the loop bound untouched.
        int count = temp4.countKey(2, 231);
        byte moduleIds[][] = new byte[count][];
        for (int j = 0; j < count; j++)
          moduleIds[j] = temp4.readBytes(null, 2, (short)231, moduleNode);
        entry.value = moduleIds;
        break;

      case 405: 
        temp4 = (Table)package_.getObject(4, 34, node4);
        if (temp4 != null) {
          Node node10 = new Node();
          count = temp4.countKey(1, 34);
          char settings[][] = new char[count][];
          for (int j = 0; j < count; j++)
            settings[j] = (char[])((char[])temp4.getObject(1, 34, node10));
          entry.value = settings;
        }
        break;

      case 409: 
        byte temp5[] = package_.readBytes(null, 1, (short)34, node3);
        entry.value = temp5;
        break;

      case 410: 
        temp = package_.readBytes(null, 2, (short)34, node3);
        temp2 = package_.readBytes(null, 2, (short)34, node3);
        entry.value = new byte[][] {
          temp, temp2
        };
        break;

      case 411: 
        temp4 = (Table)package_.getObject(4, 34, node4);
        temp = temp4.readBytes(null, 2, (short)34, null);
        int temp7 = temp4.findValue((short)34);
        entry.extra = temp7;
        entry.value = temp;
        break;

      case 500: 
      case 501: 
        temp = package_.readBytes(null, 2, (short)34, node3);
        temp2 = package_.readBytes(null, 2, (short)34, node3);
        entry.value = new byte[][] {
          temp, temp2
        };
        break;

      case 502: 
      case 504: 
        // A missing key-34 value becomes -1 rather than the stale node5.param.
        int a = package_.getObject(0, 34, node5) == null ? -1 : node5.param;
        int b = package_.getObject(0, 34, node5) == null ? -1 : node5.param;
        entry.value = new int[] {
          a, b
        };
        break;

      case 503: 
      case 600: 
        package_.getObject(0, 34, node5);
        entry.extra = node5.param;
        break;

      case 506: 
      case 507: 
        package_.getObject(0, 34, node5);
        int align3 = node5.param;
        temp = package_.readBytes(null, 2, (short)34, node3);
        entry.extra = align3;
        entry.value = temp;
        break;

      case 508: 
        temp = package_.readBytes(null, 2, (short)34, node3);
        entry.value = temp;
        break;

      case 509: 
        package_.getObject(0, 34, node5);
        int item = node5.param;
        package_.getObject(0, 34, node5);
        childSlot = node5.param;
        int windowId = package_.findValue((short)38);
        Node windowNode = new Node();
        windowNode.hash = item;
        windowNode.param = childSlot;
        windowNode.extra = windowId;
        entry.value = windowNode;
        break;

      case 514: 
        temp = package_.readBytes(null, 1, (short)2, node3);
        package_.getObject(0, 34, node5);
        int param2 = node5.param;
        int align4 = package_.findValue((short)38);
        Node node17 = new Node();
        node17.value = temp;
        node17.param = param2;
        node17.extra = align4;
        entry.value = node17;
        break;

      case 515: 
        temp4 = (Table)package_.getObject(4, 34, node4);
        Node node18 = new Node();
        if (temp4 != null) {
          Node sizeNode = new Node();
          temp = (byte[])temp4.readBytes(null, 1, (short)2, sizeNode);
          byte temp6[] = (byte[])temp4.readBytes(null, 1, (short)227, sizeNode);
          node18.value = new byte[][] {
            temp, temp6
          };
        }
        package_.getObject(0, 34, node5);
        int param3 = node5.param;
        int field2 = package_.findValue((short)38);
        node18.param = param3;
        node18.extra = field2;
        entry.value = node18;
        break;

      case 516: 
        temp4 = (Table)package_.getObject(4, 34, node4);
        if (temp4 != null) {
          Node node19 = new Node();
          temp = (byte[])temp4.readBytes(null, 1, (short)80, node19);
          temp2 = (byte[])temp4.readBytes(null, 1, (short)2, node19);
          byte temp8[] = (byte[])temp4.readBytes(null, 1, (short)81, node19);
          temp4.getObject(0, 82, node5);
          entry.value = new byte[][] {
            temp, temp2, temp8
          };
          entry.extra = node5.param;
        }
        break;

      case 602: 
        temp4 = (Table)package_.getObject(4, 34, node4);
        if (temp4 != null) {
          temp4.getObject(0, 25, node5);
          int field3 = node5.param;
          // Strings land at their own index in a fixed 30-slot array. Indices outside 0..29 are
          // dropped but still use up their key-122 string, which keeps later pairs aligned.
          String values[] = new String[30];
          Node indexNode = new Node();
          int indexSlot = 0;
          temp4 = (Table)temp4.getObject(4, 120, null);
          if (temp4 != null) {
            while (temp4.getObject(0, 121, indexNode) != null) {
              int index = indexNode.param;
              // The search resumes after the last string used, so the n-th key-121 index pairs
              // with the n-th key-122 string.
              indexSlot = temp4.indexOf(1, (short)122, indexSlot);
              if (indexSlot != -1) {
                if (index >= 0 && index < values.length)
                  values[index] = temp4.getString(indexSlot);
                indexSlot++;
              }
            }

          }
          entry.value = values;
          entry.extra = field3;
        }
        break;

      case 603: 
        temp4 = (Table)package_.getObject(4, 34, node4);
        if (temp4 != null) {
          int param4 = temp4.findValue((short)60);
          char[] img3 = (char[])((char[])temp4.getObject(1, 61, null));
          int extra = temp4.findValue((short)25);
          Node node7 = new Node(param4, extra);
          node7.value = img3;
          entry.value = node7;
        }
        break;
      }
    }

  }

  /**
   * Only version goes out, as a type-4 int under the same key 31 it is read from.
   */
  public void write(RequestBuffer request) {
    request.add(4, (short)31, new Integer(version));
  }
}
