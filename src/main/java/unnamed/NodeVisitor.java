package unnamed;

/**
 * A type-7 field value that is not a byte[]: it gives the bytes to write.
 */
public interface NodeVisitor {
	byte[] getBytes();
}
