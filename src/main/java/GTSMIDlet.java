/*
 * Lifecycle entry for the game: the first startApp builds the GameCanvas, later startApp calls
 * resume it, and pauseApp pauses it and requests its redisplay. The constructor publishes the
 * MIDlet in both statics.
 */
import javax.microedition.midlet.MIDlet;

public final class GTSMIDlet extends MIDlet {

	public static GTSMIDlet instance;
	public static MIDlet appContext;
	private GameCanvas canvas;

	public GTSMIDlet() {
		instance = this;
		appContext = this;
	}

	public final void startApp() {
		if(canvas == null) {
			canvas = new GameCanvas();
		} else {
			canvas.resume();
		}
	}

	public final void pauseApp() {
		canvas.pause();
		canvas.requestDisplay();
	}

	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
