package unnamed;

/**
 * Flags, texts and a byte payload, plus decode from bytes to String.
 */
public interface Options {

  public abstract boolean isActive();

  public abstract boolean isReadOnly();

  public abstract boolean isHidden();

  public abstract boolean isLocked();

  public abstract boolean isValid();

  public abstract String getTitle();

  public abstract String getLabel();

  public abstract byte[] getPayload();

  public abstract String decode(byte[] data);
}
