package aldadex.wab.cache;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.PacketEncoder;

/**
 * The frame loop (CBaseMidlet.run) ends the MIDlet when MainCanvas.runFrame answers -1, which
 * means the connection has been dropped: a frame that overruns its time is never taken for that.
 */
public class FrameLoopTest {

	@BeforeClass
	public static void startServices() throws Exception {
		WidgetPageTest.startServices();
	}

	@Test
	public void anOverrunFrameIsNotADroppedConnection() {
		int cycleMillis = PacketEncoder.cycleMillis;
		// A frame time of -1 ms: a frame done within the millisecond it began overruns by exactly 1 ms.
		PacketEncoder.cycleMillis = -PacketEncoder.framesPerCycle;
		try {
			for (int i = 0; i < 20; i++) {
				int delay = MainCanvas.instance.runFrame();
				assertTrue("frame " + i + " answered " + delay, delay < 0 && delay != -1);
			}
		} finally {
			PacketEncoder.cycleMillis = cycleMillis;
		}
	}
}
