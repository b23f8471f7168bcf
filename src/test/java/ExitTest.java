import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The exit entry of the main menu ends the game's thread and destroys the MIDlet. */
public class ExitTest {
    @Test
    public void exitEndsTheRunLoopAndTheMidlet() throws Exception {
        Game.menu();
        Thread thread = (Thread) Game.get(Game.midlet, "thread");
        Game.press(Game.key(Game.RIGHT));
        Game.press(Game.key(Game.DOWN));
        // the last frame the game paints
        Game.call("keyPressed", Game.key(Game.FIRE));
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertNotSame(Game.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
