import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A game from the main menu: the stages, the ship, the enemies, pause, losing and clearing. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static int[] s;

    @BeforeClass
    public static void startGame() throws Exception {
        Game.menu();
        s = Game.state;
    }

    private static boolean[] flags() throws Exception {
        return (boolean[]) Game.get(Game.screen, "flags");
    }

    /** Goes back to the main menu as a player does: quit from the pause menu, then the game over screen. */
    private static void toMenu() throws Exception {
        if (s[4] == 9) {
            Game.call("hideNotify");
            Game.frames(2);
            s[0] = 1;
            Game.press(Game.SOFT1);
        }
        if (s[4] == 10) {
            Game.press(Game.key(Game.FIRE));
        }
        Game.menu();
    }

    /** Starts a game from the main menu and waits until the ship is under control. */
    private static void newGame() throws Exception {
        toMenu();
        s[0] = 0;
        Game.press(Game.key(Game.FIRE));
        if (s[4] == 6) {
            Game.press(Game.key(Game.FIRE));
        }
        Game.waitFor("the ship", () -> s[4] == 9 && s[768] > -45, 100);
    }

    /** Stops the scroll and the script, so that only the test's own sprites move. */
    private static void holdStill() throws Exception {
        if (s[4] != 9) {
            newGame();
        }
        s[19] = 0;
        s[14] = 0;
        s[44] = 1 << 20;
        Game.frames(2);
    }

    private static void hold(int keyCode, int frames) throws Exception {
        Game.call("keyPressed", keyCode);
        Game.frames(frames);
        Game.call("keyReleased", keyCode);
        Game.frames(1);
    }

    /** Waits for the ship's explosion, then for the ship to fly in again. */
    private static void shipDestroyed() throws Exception {
        Game.waitFor("the ship's explosion", () -> s[768] < -50, 10);
        Game.waitFor("the ship flying in", () -> s[768] > -50, 30);
    }

    @Test
    public void a_newGameSetsScoreAndLivesAndLoadsStageZero() throws Exception {
        s[41] = 0;
        s[6] = 1234;
        newGame();
        assertEquals(0, s[6]);
        assertEquals(5, s[9]);
        assertEquals(0, s[28]);
        assertEquals(3, s[17]);
        assertTrue(flags()[5]);
        int scroll = s[20];
        Game.frames(5);
        assertTrue(s[20] >= scroll + 8);
        s[41] = 1;
        toMenu();
        newGame();
        assertEquals(3, s[9]);
    }

    @Test
    public void b_theShipMovesInsideThePlayArea() throws Exception {
        holdStill();
        s[718] = 50;
        s[743] = 50;
        hold(Game.key(Game.RIGHT), 4);
        assertTrue(s[718] > 50);
        hold('6', 40);
        assertEquals(104, s[718]);
        int y = s[743];
        hold('1', 3);
        assertTrue(s[718] < 104);
        assertTrue(s[743] < y);
        hold(Game.key(Game.UP), 40);
        assertEquals(2, s[743]);
        hold('4', 40);
        assertEquals(4, s[718]);
        hold('9', 3);
        assertTrue(s[718] > 4 && s[743] > 2);
    }

    /** The farthest x that a plain shot reaches over 10 frames. */
    private static int farthestShot() throws Exception {
        int far = 0;
        for (int f = 0; f < 10; f++) {
            for (int i = 0; i < 25; i++) {
                if (s[4427 + i] == 0) {
                    far = Math.max(far, s[4377 + i]);
                }
            }
            Game.frames(1);
        }
        return far;
    }

    @Test
    public void c_shotsFlyAndStopAtTheGround() throws Exception {
        holdStill();
        s[768] = 1;
        s[718] = 20;
        s[743] = 60;
        s[37] = 0;
        s[39] = 0;
        Game.frames(8);
        int far = farthestShot();
        assertTrue("shots fly to the edge: " + far, far > 100);
        // ground across the ship's row from x 64 on
        for (int x = 0; x < 128; x += 8) {
            s[5261 + 7 * 16 + (s[20] + x) / 8 % 16] = x >= 64 ? 175 : 0;
        }
        Game.frames(3);
        far = farthestShot();
        assertTrue("shots stop at the ground: " + far, far < 64);
        for (int i = 0; i < 16; i++) {
            s[5261 + 7 * 16 + i] = 0;
        }
    }

    @Test
    public void d_scriptEnemiesComeAndHitsScore() throws Exception {
        holdStill();
        s[718] = 20;
        s[743] = 24;
        s[37] = 4;
        s[41] = 1;
        int score = s[6];
        // the script's next type 16, which enters at the right edge on y 24
        s[45] = Game.scriptEntry(16 << 8 | 32 | 6);
        s[44] = -1;
        Game.frames(1);
        assertEquals(16, s[0x0b19 + s[34]]);
        Game.waitFor("a hit", () -> s[6] >= score + 300, 60);
    }

    @Test
    public void e_itemsChangeSpeedShotsAndOptions() throws Exception {
        holdStill();
        s[768] = 1;
        s[718] = 40;
        s[743] = 60;
        s[36] = 3;
        s[39] = 2;
        s[37] = 4;
        int score = s[6];
        Game.call("spawnSprite", 40, 60, 0);
        Game.frames(2);
        assertEquals(5, s[36]);
        assertEquals(score + 2000, s[6]);
        Game.call("spawnSprite", 40, 60, 2);
        Game.frames(2);
        assertEquals(3, s[39]);
        Game.call("spawnSprite", 40, 60, 3);
        Game.frames(2);
        assertEquals(3, s[37]);
        flags()[3] = false;
        Game.call("spawnSprite", 40, 60, 1);
        Game.frames(2);
        assertTrue(flags()[3]);
    }

    @Test
    public void f_theHighScoreFollowsTheScoreUnlessTheDifficultyIsZero() throws Exception {
        s[41] = 0;
        s[6] = s[7] + 500;
        Game.frames(2);
        assertEquals(s[6] - 500, s[7]);
        s[41] = 1;
        Game.frames(2);
        assertEquals(s[6], s[7]);
    }

    @Test
    public void g_bulletsEnemiesAndTheGroundDestroyTheShip() throws Exception {
        holdStill();
        s[41] = 1;
        s[9] = 3;
        // a bullet at the ship
        s[768] = 1;
        s[718] = 40;
        s[743] = 60;
        Game.call("spawnSprite", 40, 62, 7);
        shipDestroyed();
        assertEquals(2, s[9]);
        assertEquals(2, s[39]);
        assertEquals(4, s[37]);
        // an enemy flying into it
        Game.waitFor("control", () -> s[768] == 1, 60);
        s[718] = 40;
        s[743] = 60;
        Game.call("spawnSprite", 44, 60, 73);
        shipDestroyed();
        assertEquals(1, s[9]);
        // the ground, which the scroll copies from the map
        s[19] = 2;
        s[14] = 2;
        Game.waitFor("control", () -> s[768] == 1, 60);
        Game.frames(70);
        s[19] = 0;
        s[14] = 0;
        s[743] = 112;
        shipDestroyed();
        assertEquals(0, s[9]);
        // with no life left, the game over screen, then the saved record and the menu
        Game.waitFor("control", () -> s[768] == 1, 60);
        s[743] = 112;
        Game.waitFor("game over", () -> s[4] == 10, 40);
        Game.frames(2);
        assertNotNull(((Object[]) Game.get(Game.screen, "iconImages"))[5]);
        assertEquals(8, Game.getStatic("currentTone"));
        s[7] = 77700;
        Game.press(Game.key(Game.FIRE));
        Game.waitFor("the menu", () -> s[4] == 4, 10);
        RecordStore store = RecordStore.openRecordStore("r", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(77700, (record[1] & 255) << 16 | (record[2] & 255) << 8 | record[3] & 255);
        // untouched, the game over screen ends by itself after 100 frames
        newGame();
        s[9] = 0;
        s[768] = -65;
        Game.waitFor("game over", () -> s[4] == 10, 40);
        Game.waitFor("the menu", () -> s[4] == 4, 140);
    }

    @Test
    public void h_pauseHoldsTheScrollAndToneAndResumesThem() throws Exception {
        Game.set(Game.screen, "soundEnabled", true);
        newGame();
        Game.waitFor("the stage tone", () -> (Integer) Game.getStatic("currentTone") == 1, 10);
        Game.press(Game.SOFT1);
        assertTrue(flags()[2]);
        int scroll = s[20];
        Game.frames(5);
        assertEquals(scroll, s[20]);
        assertEquals(-1, Game.getStatic("currentTone"));
        // resume, the first item
        Game.press(Game.key(Game.FIRE));
        assertFalse(flags()[2]);
        assertEquals(1, Game.getStatic("currentTone"));
        assertTrue(s[20] > scroll);
        // hiding the canvas pauses too; the back soft key resumes
        Game.call("hideNotify");
        Game.frames(3);
        assertTrue(flags()[2]);
        assertEquals(-1, Game.getStatic("currentTone"));
        Game.press(Game.SOFT2);
        assertFalse(flags()[2]);
        assertEquals(1, Game.getStatic("currentTone"));
        // the key bit 1024 pauses too, with the cursor on resume and select resuming
        s[30] |= 1024;
        Game.frames(3);
        s[30] &= ~1024;
        assertTrue(flags()[2]);
        assertEquals(0, s[0]);
        assertEquals(-1, Game.getStatic("currentTone"));
        Game.press(Game.key(Game.FIRE));
        assertFalse(flags()[2]);
        assertEquals(1, Game.getStatic("currentTone"));
        // quit, the second item, goes through the game over screen to the menu
        Game.press(Game.SOFT1);
        Game.press(Game.key(Game.DOWN));
        Game.press(Game.SOFT1);
        Game.waitFor("the menu", () -> s[4] == 4, 10);
    }

    @Test
    public void i_clearingAStageLoadsUnlocksAndSavesTheNextAndTheUpwardStageRunsAfterPlay() throws Exception {
        s[47] = 2;
        toMenu();
        s[0] = 0;
        Game.press(Game.key(Game.FIRE));
        Game.press(Game.key(Game.DOWN));
        Game.press(Game.key(Game.DOWN));
        Game.press(Game.key(Game.FIRE));
        Game.waitFor("stage 2", () -> s[28] == 2 && s[4] == 9 && s[768] > -45, 100);
        // the upward position as about 1,400 frames of earlier play leave it
        s[21] = 2786;
        s[45] = Game.scriptEntry(12 << 8);
        s[44] = -1;
        Game.waitFor("the ship flying off", () -> s[768] == 2, 5);
        Game.waitFor("stage 3", () -> s[28] == 3 && s[4] == 9, 60);
        assertEquals(3, s[47]);
        RecordStore store = RecordStore.openRecordStore("r", false);
        assertEquals(3, store.getRecord(1)[7]);
        store.closeRecordStore();
        // stage 3 scrolls upward from position 0 and its script moves on
        Game.waitFor("upward scrolling", () -> s[17] == 4, 20);
        int scroll = s[21];
        int step = s[45];
        Game.frames(40);
        assertTrue(s[21] > scroll);
        assertTrue(s[45] > step);
        // it ends, and the next stage is played, not cleared again
        s[45] = Game.scriptEntry(12 << 8);
        s[44] = -1;
        Game.waitFor("stage 4", () -> s[28] == 4 && s[4] == 9, 60);
        Game.waitFor("the ship", () -> s[768] > -45 && s[768] <= 1, 60);
        Game.frames(40);
        assertEquals(4, s[28]);
        assertEquals(0, s[46]);
        // a restart offers stage 4 in the stage select
        s[47] = 0;
        Game.set(Game.screen, "introFrame", 0);
        s[4] = 0;
        Game.menu();
        s[0] = 0;
        Game.press(Game.key(Game.FIRE));
        assertEquals(6, s[4]);
        for (int i = 0; i < 4; i++) {
            Game.press(Game.key(Game.DOWN));
        }
        Game.press(Game.key(Game.FIRE));
        Game.waitFor("stage 4", () -> s[4] == 9, 10);
        assertEquals(4, s[28]);
    }

    @Test
    public void j_soundPlaysTheStageToneOnlyWhenOn() throws Exception {
        Game.set(Game.screen, "soundEnabled", true);
        toMenu();
        Game.press(Game.key(Game.FIRE));
        assertEquals(6, s[4]);
        Game.press(Game.key(Game.DOWN));
        Game.press(Game.key(Game.FIRE));
        Game.waitFor("the stage tone", () -> (Integer) Game.getStatic("currentTone") == 2, 10);
        Object sound = Game.get(Game.screen, "sound");
        assertEquals(139, ((byte[]) Game.get(sound, "data")).length);
        assertEquals(true, Game.get(sound, "playing"));
        // the menu stops it
        toMenu();
        assertEquals(-1, Game.getStatic("currentTone"));
        assertEquals(false, Game.get(sound, "playing"));
        // with the sound off nothing plays
        Game.set(Game.screen, "soundEnabled", false);
        Game.set(Game.screen, "sound", null);
        newGame();
        assertEquals(1, Game.getStatic("currentTone"));
        assertNull(Game.get(Game.screen, "sound"));
    }
}
