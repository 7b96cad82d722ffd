import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Holds media state; pauseGame reads mediaBusy while pausing.
 * Plays the game's sounds: sound id n is the MIDI resource /s<n>.mid.
 */
public final class Sound 
{

	/** Flag to indicate player state. */
	public static boolean mediaBusy = false;

	/** Sound on, and its level 0-3 (0 when off); set by the start-up prompt and the options. */
	public static boolean soundOn;
	public static int soundLevel;

	/** One player per sound id, made by init; null where the id has no resource. */
	public static Player[] players = new Player[10];
	public static Player current;
	/** Time at which update stops the current sound, or 0 for no limit. */
	public static long stopTime;

	// Creates and prefetches a player for each sound resource.
	public static void init() {
		for (int i = 0; i < players.length; i++) {
			try {
				InputStream is = Sound.class.getResourceAsStream("/s" + i + ".mid");
				if (is != null) {
					players[i] = Manager.createPlayer(is, "audio/midi");
					players[i].prefetch();
				}
			} catch (Throwable t) {
				players[i] = null;
			}
		}
	}

	// Plays sound id, looped when loop is set; ms > 0 limits the play time (the options preview).
	public static void play(byte id, boolean loop, int ms) {
		stop();
		if (!soundOn || soundLevel == 0 || players[id] == null) {
			return;
		}
		mediaBusy = true;
		try {
			current = players[id];
			current.setMediaTime(0);
			current.setLoopCount(loop ? -1 : 1);
			VolumeControl vc = (VolumeControl) current.getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(soundLevel * 100 / 3);
			}
			current.start();
			stopTime = ms > 0 ? System.currentTimeMillis() + ms : 0;
		} catch (Throwable t) {
		}
		mediaBusy = false;
	}

	// Stops the sound playing, if any.
	public static void stop() {
		if (current == null) {
			return;
		}
		mediaBusy = true;
		try {
			current.stop();
		} catch (Throwable t) {
		}
		current = null;
		stopTime = 0;
		mediaBusy = false;
	}

	// Called each frame: ends a sound whose play time is up.
	public static void update() {
		if (stopTime != 0 && System.currentTimeMillis() >= stopTime) {
			stop();
		}
	}

}
