package unnamed;

/**
 * The capture actions of a media source: open a photo, audio or video capture, start and stop
 * recording, and take and save a snapshot. getTitle is the title of the source's screen.
 */
public interface Options {

  public abstract boolean openAudioCapture();

  public abstract boolean openVideoCapture();

  public abstract boolean startAudioRecording();

  public abstract boolean openCamera();

  public abstract boolean startVideoRecording();

  public abstract String getTitle();

  public abstract String stopRecording();

  public abstract byte[] takeSnapshot();

  public abstract String saveSnapshot(byte[] data);
}
