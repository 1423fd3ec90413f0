/*
 * Stand-in for the phone's camera, microphone and media player, for MicroEmulator,
 * which has none (its own javax.microedition.media package returns no Player).
 * microemu-midp has no RecordControl; this adds it to that package.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Records what a capture Player takes in, to a stream or to a file locator. The
 * recording is written on commit.
 */
public interface RecordControl extends Control {

	void setRecordStream(OutputStream stream);

	void setRecordLocation(String locator) throws IOException, MediaException;

	void startRecord();

	void stopRecord();

	void commit() throws IOException;

	void reset() throws IOException;
}
