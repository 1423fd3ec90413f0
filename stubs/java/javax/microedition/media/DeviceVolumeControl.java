/*
 * Stand-in for the phone's camera, microphone and media player, for MicroEmulator,
 * which has none (its own javax.microedition.media package returns no Player).
 */
package javax.microedition.media;

import javax.microedition.media.control.VolumeControl;

/**
 * Keeps a level and a mute flag; a change posts VOLUME_CHANGED.
 */
class DeviceVolumeControl implements VolumeControl {

	private final DevicePlayer player;

	private int level = 100;

	private boolean muted;

	DeviceVolumeControl(DevicePlayer player) {
		this.player = player;
	}

	public void setMute(boolean mute) {
		synchronized (player) {
			if (muted != mute) {
				muted = mute;
				changed();
			}
		}
	}

	public boolean isMuted() {
		synchronized (player) {
			return muted;
		}
	}

	public int setLevel(int newLevel) {
		if (newLevel < 0) {
			newLevel = 0;
		}
		if (newLevel > 100) {
			newLevel = 100;
		}
		synchronized (player) {
			if (level != newLevel) {
				level = newLevel;
				changed();
			}
			return level;
		}
	}

	public int getLevel() {
		synchronized (player) {
			return level;
		}
	}

	private void changed() {
		if (!player.isClosed()) {
			player.post(PlayerListener.VOLUME_CHANGED, this);
		}
	}
}
