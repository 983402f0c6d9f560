package game;

// Turns the phone's key codes into the actions that GameCanvas.handleKey gives slots to.
public final class KeyMapper {

	/**
	 * Any key code not listed, including every positive one, gives -1.
	 */
	public static int toAction(int keyCode) {
		switch (keyCode) {
			case -5: {
				return 0;
			}
			case -7: {
				return 1;
			}
			case -6: {
				return 2;
			}
			case -4: {
				return 3;
			}
			case -3: {
				return 4;
			}
			case -1: {
				return 5;
			}
			case -2: {
				return 6;
			}
			case -8: {
				return 9;
			}
			default: {
				return -1;
			}
		}
	}
}
