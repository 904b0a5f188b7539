/*
 * Ties the MIDlet lifecycle to one shared GameCanvas, which is built in the constructor, started
 * on startApp, and stopped by destroyApp or an exit request.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
	public static GameCanvas canvas;

	public MainMidlet(){
		canvas = new GameCanvas(this, Display.getDisplay(this));
	}

	public void startApp(){
		canvas.startGame();
	}

	public void pauseApp(){
	}

	public void destroyApp(boolean unconditional){
		GameCanvas.stopGame();
	}

	public void exitRequested(){
		// Stops the game first, because the platform does not call destroyApp after
		// notifyDestroyed.
		destroyApp(false);
		notifyDestroyed();
	}
}
