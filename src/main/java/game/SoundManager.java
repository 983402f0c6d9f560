package game;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays the MIDI tracks through MMAPI, looping, while sound and music are on; no audio device means silence.
public final class SoundManager {
	private static SoundManager instance;
	public boolean enabled = true, musicOn = false;
	private final Vector tracks = new Vector();
	private final Vector players = new Vector();
	private Player current;
	private int currentId = -1;

	public static SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}

	/**
	 * tracks and players grow together, so the returned id indexes both.
	 */
	public final int loadTrack(String file) {
		tracks.addElement(ResourceLoader.getInstance().loadBytes(file));
		players.addElement(null);
		return tracks.size() - 1;
	}

	// Called again and again while music is on: starts the track only when it is not playing.
	public final void playTrack(int id) {
		// Restarts a track whose player has stopped, and switches when another id is asked; a
		// track already playing is left alone.
		if (current == null || currentId != id || current.getState() != Player.STARTED) {
			play(id);
		}
	}

	// Each track gets one player, made at its first play and kept for the next.
	public final void play(int id) {
		// Only one track plays at a time: the current one stops first, even when sound or music is
		// off.
		stop();
		if (enabled && musicOn) {
			try {
				if (players.elementAt(id) == null) {
					Player player = Manager.createPlayer(new ByteArrayInputStream((byte[]) tracks.elementAt(id)), "audio/midi");
					// A loop count of -1 loops without end.
					player.setLoopCount(-1);
					players.setElementAt(player, id);
				}
				current = (Player) players.elementAt(id);
				currentId = id;
				current.start();
			} catch (Exception e) {
				// No audio device: the game goes on without sound.
			}
		}
	}

	public final void stop() {
		if (current != null) {
			try {
				current.stop();
			} catch (Exception e) {
				// A player that never started has nothing to stop.
			}
			// The player stays in players for the next play of its track.
			current = null;
		}
	}

	public final void stopMusic() {
		stop();
	}
}
