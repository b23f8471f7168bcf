/*
 * Plays from the main menu into stage 5 by the stage select, jumps its script to the stage's end
 * and follows the ending: the stage s[28] returns to 0, the loop s[29] rises by one, the ending
 * shows its images and tones, and FIRE at its close starts stage 0 again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Clearing the sixth stage shows the ending, and stage 0 starts again one loop higher. */
public class EndingTest {
    @Test
    public void theSixthStageEndsInTheEndingThenStageZeroOneLoopHigher() throws Exception {
        Game.menu();
        int[] s = Game.state;
        s[41] = 1;
        // With s[47] at 5 the first FIRE opens the stage select, where five DOWN presses reach
        // stage 5.
        s[47] = 5;
        Game.press(Game.key(Game.FIRE));
        for (int i = 0; i < 5; i++) {
            Game.press(Game.key(Game.DOWN));
        }
        Game.press(Game.key(Game.FIRE));
        Game.waitFor("stage 5", () -> s[4] == 9 && s[28] == 5, 20);
        int loop = s[29];
        s[45] = Game.scriptEntry(12 << 8);
        s[44] = -1;
        Game.waitFor("the ending", () -> s[4] >= 11, 60);
        assertEquals(0, s[28]);
        assertEquals(loop + 1, s[29]);
        assertEquals("e", Game.get(Game.screen, "resourceName"));
        // the scaled picture, then the moving block from scene 87 and the frames from 117 on
        Game.waitFor("scene 90", () -> s[4] >= 90, 100);
        assertEquals(2, s[17]);
        short[] ids = (short[]) Game.get(Game.screen, "blockIds");
        assertNotNull(((Object[]) Game.get(Game.screen, "tileImages"))[ids[592] & 255]);
        Game.waitFor("scene 125", () -> s[4] >= 125, 60);
        assertEquals(7, Game.getStatic("currentTone"));
        Game.waitFor("tone 9", () -> (Integer) Game.getStatic("currentTone") == 9, 60);
        Game.press(Game.key(Game.FIRE));
        Game.waitFor("stage 0 again", () -> s[4] == 9 && s[768] > -50, 20);
        assertEquals(0, s[28]);
        // For loop 0 this is min(15, 8) + 2 = 10, and from loop 1 on it is 15 + 2 = 17.
        assertEquals(Math.min(15, (loop + 1) * 8) + 2, s[42]);
    }
}
