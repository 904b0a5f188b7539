/*
 * MIDlet lifecycle wrapper that creates one static GameCanvas when constructed, starts it in
 * startApp, and stops it in destroyApp or exitRequested.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class a extends MIDlet {

	public static GameCanvas canvas;
	
	public a() {
		canvas = new GameCanvas(this, Display.getDisplay(this));
	}
	
	public void startApp() 
	{
		canvas.startGame();
	}

	public void pauseApp() 
	{
	}
	
	public void destroyApp(boolean unconditional) {
		GameCanvas.stopGame();
	}

	public void exitRequested() {
		// The game is stopped before notifyDestroyed tells the platform the MIDlet is done.
		destroyApp(false);
		notifyDestroyed();
	}
}
