/*
 * A MIDlet that builds a GameScreen canvas with a thread to run it, then on first start starts
 * that thread and shows the canvas; pausing and destroying do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Salamander extends MIDlet {
    public Display display;
    public GameScreen canvas;
    public Thread thread;

    public Salamander() {
        display = Display.getDisplay(this);
        canvas = new GameScreen(this);
        thread = new Thread(canvas);
    }

    public void startApp() {
        // start the game thread only on the first call; later calls are resumes
        if (! canvas.flags[4]) {
            // Set before thread.start(), so the new thread is guaranteed to see it.
            canvas.flags[0] = true;
            thread.start();
            canvas.flags[4] = true;
            display.setCurrent(canvas);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
