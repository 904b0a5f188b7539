/*
 * Connects the MIDlet lifecycle to one shared game canvas, which is built in the constructor,
 * started by startApp and stopped on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public static GameCanvas canvas;

    public Main() {
        canvas = new GameCanvas(this, Display.getDisplay(this));
    }

    public void startApp() {
        canvas.startGame();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.stopGame();
    }

    public void exitRequested() {
        // The game is stopped before notifyDestroyed tells the platform the MIDlet has ended.
        destroyApp(false);
        this.notifyDestroyed();
    }
}
