package aldadex.wab.cache;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.Cache;
import unnamed.HashedBytes;
import unnamed.Node;

/**
 * A cache backed by a {@link RecordStore}.
 */
public class RecordPageCache extends Cache
{
	/**
	 * Record 1 holds the index; every other record is one entry.
	 */
	private final String store_name;
	private RecordStore store;

	public RecordPageCache(String store_name, Object marker)
	{
		super(marker);
		this.store_name = store_name;

		try
		{
			store = RecordStore.openRecordStore(this.store_name, true);

			// start over once the store uses 60% or more of its space
			int size = store.getSize();

			// Used space in percent: 60 used with 40 free gives 60 and resets. If size and free
			// space are both zero, the division throws and the catch below resets.
			if (size * 100 /
				(size + store.getSizeAvailable()) >= 60)
			{
				reset();
			}

			if (store.getNumRecords() > 0)
			{
				openIndex();
				readIndex();

				// Record 1 is the index, so the entry count must equal the remaining records.
				if (lastRecordIndex() != recordCount() || !isValid())
				{
					// if index and total number of records do not match,
					// or header isn't valid, everything is gone
					reset();
				}
			}
			else
			{
				cacheKey = new HashedBytes(new byte[0]);
				writeHeader();
			}
		}
		catch (Exception ex)
		{
			reset();
		}

		finishLoad(false);
	}

	protected byte[] readData(byte[] buffer) throws RecordStoreException
	{
		byte[] rval = buffer;
		int size = store.getRecordSize(1);

		// A larger record gets a new array with the old length added as headroom, so callers must
		// use the returned array.
		if (size > buffer.length)
			rval = new byte[size + buffer.length];

		store.getRecord(1, rval, 0);
		return rval;
	}

	protected void writeData(byte[] buffer, int size) throws RecordStoreException
	{
		// Record IDs start at 1 in a fresh store, so the first add creates record 1.
		if (store.getNextRecordID() == 1)
			store.addRecord(buffer, 0, size);
		else
			store.setRecord(1, buffer, 0, size);
	}

	protected Object loadEntry(Node n, boolean overwrite) throws RecordStoreException
	{
		// The node hash doubles as the record ID.
		byte[] buffer = new byte[store.getRecordSize(n.hash)];
		store.getRecord(n.hash, buffer, 0);

		if (overwrite)
		{
			n.value = buffer;
			registerNode(n);
		}

		return buffer;
	}

	protected int appendRecord(byte[] buffer, int offset, int size) throws RecordStoreException
	{
		return store.addRecord(buffer, offset, size);
	}

	protected void removeRecord(int recordId)
	{
		try
		{
			store.deleteRecord(recordId);
		}
		catch (RecordStoreException ex)
		{
		}
	}

	/** Empties the cache by deleting and recreating the record store. */
	public void reset()
	{
		flushPending();

		try
		{
			// The store is null when the constructor could not open it.
			if (store != null)
				store.closeRecordStore();
		}
		catch (RecordStoreException ex)
		{
		}

		try
		{
			RecordStore.deleteRecordStore(store_name);
		}
		catch (RecordStoreException ex)
		{
			// Deleting fails while the store is still open, so close once more and retry.
			try
			{
				store.closeRecordStore();
				RecordStore.deleteRecordStore(store_name);
			}
			catch (Exception ex2)
			{
			}
		}

		try
		{
			store = RecordStore.openRecordStore(store_name, true);
			writeHeader();
		}
		catch (RecordStoreException ex)
		{
		}

		changeCount = 0;
	}

	/** Writes the header and closes the record store. */
	public void close()
	{
		writeHeader();

		try
		{
			store.closeRecordStore();
		}
		catch (RecordStoreException ex)
		{
		}
	}

	protected int lastRecordIndex()
	{
		try
		{
			return store.getNumRecords() - 1;
		}
		catch (RecordStoreNotOpenException ex)
		{
			return -1;
		}
	}

	protected boolean isFixedSize()
	{
		return false;
	}
}
