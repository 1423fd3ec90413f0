package unnamed;

/**
 * Takes the bytes of a resource produced on the phone, under its key (context), as if the server
 * had sent them.
 */
public interface DataSink {
	void write(Object context, byte[] data, int offset, int length);

	void close(Object context);
}
