/*
 * Plays one media entry at a time, and its constructor publishes itself as the static instance.
 * Calling play with data equal to the current entry's data, while a player exists, stops playback
 * and forgets the entry. Otherwise the entry's format decides what happens. Format 4 sends the
 * data through CacheSession. Format 5 builds a player from the entry's name. Any other format
 * sends a header request, whose reply is expected through playIfMatches, which builds the player.
 * Player events set or clear MainCanvas status text.
 */
package aldadex.wab.cache;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import unnamed.CacheSession;
import unnamed.Entry;
import unnamed.HashedBytes;

public class SoundPlayer
implements PlayerListener
{
	public static SoundPlayer instance;

	private Player player;

	private boolean playing;

	private VolumeControl volumeControl;

	private Entry currentMedia;

	private byte[] mediaData;

	private boolean loaded;


	public SoundPlayer()
	{
		volumeControl = null;
		currentMedia = null;
		mediaData = null;
		loaded = false;
		instance = this;
	}


	public static void isSupported(String protocol)
	{
		if (Manager.getSupportedContentTypes(protocol) != null)
		{
		}
	}


	public void play(Entry media)
	{
		// A second play of the same media, matched by byte equality, acts as stop.
		if (currentMedia != null && HashedBytes.equalBytes(currentMedia.data, media.data) && player != null)
		{
			release();

			mediaData = null;
			currentMedia = null;

			return;
		}

		currentMedia = media;

		switch (currentMedia.format)
		{
			case 4:

				CacheSession.instance.sendData(currentMedia.data, 0);

				break;
			case 5:
				release();

				createPlayer(media.name);
				break;
			default:
				CacheSession.instance.sendHeader(currentMedia.data, mediaData);
				break;
		}
	}


	public void setMediaData(byte[] mediaData)
	{
		this.mediaData = mediaData;
	}


	public boolean playIfMatches(byte[] key, String url, byte[] data)
	{
		// A reply for other media, or one after the media was stopped, is ignored, so a stale
		// request cannot start playback.
		if (currentMedia == null || !HashedBytes.equalBytes(key, currentMedia.data))
		{
			return false;
		}

		mediaData = data;

		createPlayer(url);

		return true;
	}


	public void createPlayer(String locator)
	{
		try
		{
			if (player != null)
			{
				if (player.getState() != Player.CLOSED)
				{
					player.close();
				}

				player = null;
			}

			player = Manager.createPlayer(locator);

			playing = true;
		}
		catch (Exception e)
		{
			playing = false;

			mediaData = null;
		}

		startPlayer();
	}


	private void startPlayer()
	{
		try
		{
			// The listener is added before realize so that the status texts are shown.
			player.addPlayerListener(this);
			player.realize();
			player.prefetch();
			player.start();

			playing = true;
		}
		catch (Exception e)
		{
		}
	}


	private void stopPlayer()
	{
		try
		{
			if (player != null)
			{
				player.stop();
			}

			playing = false;
		}
		catch (Exception e)
		{
		}
	}


	public void release()
	{
		stopPlayer();

		try
		{
			if (player != null)
			{
				player.close();
			}
		}
		catch (Exception e)
		{
		}
		// Clearing the player means a later play of the same media starts again rather than
		// stopping.
		player = null;
	}


	public void playerUpdate(Player player, String event, Object data)
	{
		// endOfMedia and closed clear the status text. bufferingStarted and started show their
		// texts, and other events change nothing.
		if (event == "endOfMedia")
		{
			MainCanvas.instance.setTextInput(null);
		}
		else if (event == "closed")
		{
			MainCanvas.instance.setTextInput(null);
		}
		else if (event == "bufferingStarted")
		{
			MainCanvas.instance.setTextInput(MainCanvas.playerBufferingText);
		}
		else if (event == "started")
		{
			MainCanvas.instance.setTextInput(MainCanvas.playerPlayingText);
		}
	}
}
