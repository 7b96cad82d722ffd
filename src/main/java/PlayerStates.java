/**
 * Holds media state; pauseGame reads mediaBusy while pausing.
 */
public final class PlayerStates 
{

	/** Flag to indicate player state. */
	public static boolean mediaBusy = false;

	static {
		String[] states = {"CLOSED", "UNREALIZED", "REALIZED", "PREFETCHED", "STARTED"};
	}

}
