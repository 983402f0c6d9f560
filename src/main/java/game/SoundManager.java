package game;

// SKELETON: issue 3 gives it its body.
public final class SoundManager {
	private static SoundManager instance;
	public boolean enabled = true, musicOn = false;

	public static SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}

	public final int loadTrack(String file) {
		return 0;
	}

	public final void playTrack(int id) {
	}

	public final void play(int id) {
	}

	public final void stop() {
	}

	public final void stopMusic() {
	}
}
