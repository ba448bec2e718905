/*
 * Starts the game as a MIDlet: the constructor puts the instance and its Display in static fields,
 * startApp creates the game canvas and starts its thread the first time, then shows it, and
 * pauseApp stops that thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BallMIDlet extends MIDlet {

   public static BallMIDlet instance;

    private GameCanvas canvas;

    public static Display display;

     public BallMIDlet() {
        instance = this;
        display = Display.getDisplay(this);
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            canvas.startThread();
        }

        display.setCurrent(canvas);

    }

    protected void pauseApp()
    {   
        canvas.stopThread();
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed(); 
    }
}
