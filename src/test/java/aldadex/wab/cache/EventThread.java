package aldadex.wab.cache;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Graphics;

import org.microemu.MIDletBridge;

/**
 * Keys and paints for the canvas the way MicroEmulator hands them to it in the program: on the
 * host's event thread (Display.callSerially), one after another with its own paints, so no two
 * threads lay out or paint at once. Each call waits until its step has run there.
 */
class EventThread {

	/** Runs step on the event thread and waits for it; what it throws is thrown here. */
	static void run(final Runnable step) throws InterruptedException {
		final Throwable[] thrown = new Throwable[1];
		final CountDownLatch done = new CountDownLatch(1);
		MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(new Runnable() {
			public void run() {
				try {
					step.run();
				} catch (Throwable t) {
					thrown[0] = t;
				}
				done.countDown();
			}
		});
		assertTrue("the event thread ran the step", done.await(10, TimeUnit.SECONDS));
		if (thrown[0] instanceof Error) {
			throw (Error) thrown[0];
		}
		if (thrown[0] != null) {
			throw (RuntimeException) thrown[0];
		}
	}

	/** A key pressed and released on the canvas. */
	static void press(final MainCanvas canvas, final int keyCode) throws InterruptedException {
		run(new Runnable() {
			public void run() {
				canvas.keyPressed(keyCode);
				canvas.keyReleased(keyCode);
			}
		});
	}

	/** The canvas painted into g. */
	static void paint(final MainCanvas canvas, final Graphics g) throws InterruptedException {
		run(new Runnable() {
			public void run() {
				canvas.paint(g);
			}
		});
	}
}
