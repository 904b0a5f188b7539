import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class a extends MIDlet {

	public static b canvas;
	
	public a() {
		canvas = new b(this, Display.getDisplay(this));
	}
	
	public void startApp() 
	{
		canvas.start();
	}

	public void pauseApp() 
	{
	}
	
	public void destroyApp(boolean unconditional) {
		b.release();
	}

	public void exitRequested() {
		// Runs the cleanup before notifyDestroyed, since calling notifyDestroyed does not invoke
		// destroyApp itself.
		destroyApp(false);
		notifyDestroyed();
	}
}
