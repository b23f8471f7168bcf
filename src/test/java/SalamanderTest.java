/*
 * Walks the shared headless game through the screens a player meets before play, and checks the
 * scene in state[4], the menu cursor in state[0] and the key bits in state[30]. The tests run in
 * name order on one game, so each later test first calls Game.menu() to get back to scene 4. Test
 * a_ must run first because it watches the intro of the first start. Game.press holds a key for
 * two frames, so a check made after it sees the screen once the game has handled the press.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, the main menu, the options and the help, as a player reaches them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SalamanderTest {
    @BeforeClass
    public static void startGame() throws Exception {
        // Game.start launches the emulator only once per JVM and does not wait for the menu, so
        // test a_ can still see the intro.
        Game.start();
    }

    @Test
    public void a_startShowsTheIntroThenTheMenuAndWritesTheDefaultRecord() throws Exception {
        // The thread is read before the second startApp, so that the test can check afterwards
        // that the same thread is kept.
        Thread thread = (Thread) Game.get(Game.midlet, "thread");
        Game.waitFor("the intro", () -> Game.state[4] == -3, 100);
        Game.waitFor("the first splash image", () -> Game.get(Game.screen, "titleImage") != null, 100);
        Game.waitFor("the main menu", () -> Game.state[4] == 4, 100);
        // By the time the menu shows, introFrame has stopped at 41 and the splash image field is
        // null again.
        assertEquals(41, Game.get(Game.screen, "introFrame"));
        assertNull(Game.get(Game.screen, "titleImage"));
        // A second startApp, as on a resume, neither starts the thread again nor throws.
        Game.midlet.getClass().getMethod("startApp").invoke(Game.midlet);
        assertSame(thread, Game.get(Game.midlet, "thread"));
        assertTrue(thread.isAlive());
        Object display = Game.get(Game.midlet, "display");
        assertSame(Game.screen, display.getClass().getMethod("getCurrent").invoke(display));
        // the menu with its soft-key label (icon 14) and the HUD's images
        Object[] icons = (Object[]) Game.get(Game.screen, "iconImages");
        assertNotNull(icons[14]);
        assertNotNull(((Object[]) Game.get(Game.screen, "tileImages"))[9]);
        assertEquals(57300, Game.state[7]);
        RecordStore store = RecordStore.openRecordStore("r", false);
        // Bytes 1 to 3 hold the high score big-endian, 0xdf << 8 | 0xd4 = 57300, which matches
        // state[7]. Byte 7 holds the unlocked stage, 0 on a first start.
        assertArrayEquals(new byte[] {0, 0, (byte) 0xdf, (byte) 0xd4, 1, 1, 1, 0}, store.getRecord(1));
        store.closeRecordStore();
    }

    @Test
    public void b_theCursorMovesOverTheGridAndEachKeyPicks() throws Exception {
        Game.menu();
        // The cursor moves over a two-column grid, index = 2 * row + column: RIGHT from 0 gives 1,
        // DOWN gives 3, key 4 moves left to 2 and key 8 moves up to 0.
        Game.press(Game.key(Game.RIGHT));
        assertEquals(1, Game.state[0]);
        Game.press(Game.key(Game.DOWN));
        assertEquals(3, Game.state[0]);
        Game.press('4');
        assertEquals(2, Game.state[0]);
        Game.press('8');
        assertEquals(0, Game.state[0]);
        Game.press('6');
        // On item 1, FIRE, key 5 and the left soft key each open scene -1, and the right soft key
        // each time returns to scene 4.
        Game.press(Game.key(Game.FIRE));
        assertEquals(-1, Game.state[4]);
        Game.press(Game.SOFT2);
        assertEquals(4, Game.state[4]);
        Game.press('6');
        Game.press('5');
        assertEquals(-1, Game.state[4]);
        Game.press(Game.SOFT2);
        Game.press('6');
        Game.press(Game.SOFT1);
        assertEquals(-1, Game.state[4]);
        Game.press(Game.SOFT2);
        assertEquals(4, Game.state[4]);
    }

    @Test
    public void c_optionsToggleCycleSaveAndLoadAgainOnARestart() throws Exception {
        Game.menu();
        Game.press('6');
        Game.press('5');
        assertEquals(-1, Game.state[4]);
        Game.press(Game.SOFT1);
        assertEquals(false, Game.get(Game.screen, "starfieldEnabled"));
        Game.press(Game.key(Game.DOWN));
        assertEquals(1, Game.state[0]);
        Game.press(Game.SOFT1);
        // Each press advances state[41] by one and wraps after 2, so it goes to 2 and then to 0.
        assertEquals(2, Game.state[41]);
        Game.press(Game.SOFT1);
        assertEquals(0, Game.state[41]);
        // Key 2 moves up and wraps, so from item 1 two presses pass item 0 and land on item 2;
        // DOWN from 2 wraps back to 0, which makes three items.
        Game.press('2');
        Game.press('2');
        assertEquals(2, Game.state[0]);
        Game.press(Game.SOFT1);
        assertEquals(false, Game.get(Game.screen, "soundEnabled"));
        Game.press(Game.key(Game.DOWN));
        assertEquals(0, Game.state[0]);
        Game.press(Game.SOFT2);
        assertEquals(4, Game.state[4]);
        // A restart runs scene 0 and the intro again, which load the saved record.
        Game.set(Game.screen, "soundEnabled", true);
        // These values differ from the ones just saved, so the false and 0 read after the restart
        // can only come from loading the record.
        Game.set(Game.screen, "starfieldEnabled", true);
        Game.state[41] = 1;
        Game.set(Game.screen, "introFrame", 0);
        Game.state[4] = 0;
        Game.menu();
        assertEquals(false, Game.get(Game.screen, "soundEnabled"));
        assertEquals(false, Game.get(Game.screen, "starfieldEnabled"));
        assertEquals(0, Game.state[41]);
    }

    @Test
    public void d_helpTurnsItsPagesAndGoesBack() throws Exception {
        Game.menu();
        Game.press(Game.key(Game.DOWN));
        Game.press(Game.key(Game.FIRE));
        assertEquals(-2, Game.state[4]);
        Object[] icons = (Object[]) Game.get(Game.screen, "iconImages");
        // The test keeps the page image so it can see that turning the page loads a new image into
        // icon slot 2.
        Object page = icons[2];
        Game.press(Game.key(Game.RIGHT));
        assertEquals((byte) 1, Game.get(Game.screen, "helpPage"));
        assertFalse(page == icons[2]);
        // A second RIGHT leaves the page at 1, so paging stops at the last of two pages and does
        // not wrap.
        Game.press(Game.key(Game.RIGHT));
        assertEquals((byte) 1, Game.get(Game.screen, "helpPage"));
        Game.press('4');
        assertEquals((byte) 0, Game.get(Game.screen, "helpPage"));
        // FIRE and the left soft key do nothing here; the right one goes back.
        Game.press(Game.key(Game.FIRE));
        Game.press(Game.SOFT1);
        assertEquals(-2, Game.state[4]);
        Game.press(Game.SOFT2);
        assertEquals(4, Game.state[4]);
        assertNotNull(icons[15]);
    }

    @Test
    public void e_keysSetAndClearTheirBits() throws Exception {
        Game.menu();
        Game.press(Game.key(Game.DOWN));
        Game.press(Game.key(Game.FIRE));
        assertEquals(-2, Game.state[4]);
        // Digit d sets bit 1 << d inside the low ten bits that 1023 masks; for example, key 5
        // gives 32.
        for (int digit = 1; digit <= 9; digit++) {
            Game.call("keyPressed", '0' + digit);
            assertEquals(1 << digit, Game.state[30] & 1023);
            Game.call("keyReleased", '0' + digit);
            assertEquals(0, Game.state[30] & 1023);
        }
        int[] actions = {Game.UP, Game.LEFT, Game.RIGHT, Game.DOWN, Game.FIRE};
        // In this order the actions take bits 12 to 16 (4096 << i): UP 4096, LEFT 8192, RIGHT
        // 16384, DOWN 32768 and FIRE 65536. The mask 126976 covers all five.
        for (int i = 0; i < actions.length; i++) {
            Game.call("keyPressed", Game.key(actions[i]));
            assertEquals(4096 << i, Game.state[30] & 126976);
            Game.call("keyReleased", Game.key(actions[i]));
            assertEquals(0, Game.state[30] & 126976);
        }
        // Releasing 9 also clears DOWN and RIGHT, held by other keys.
        Game.call("keyPressed", Game.key(Game.DOWN));
        Game.call("keyPressed", Game.key(Game.RIGHT));
        Game.call("keyReleased", (int) '9');
        assertEquals(0, Game.state[30] & 126976);
        // The soft keys set the bits that setSoftKeyLabels selects, in either order.
        Game.call("setSoftKeyLabels", 1, 2);
        Game.call("keyPressed", Game.SOFT2);
        // With labels (1, 2) the right soft key sets bit 18 (262144), and with (2, 1) the left key
        // sets bit 17 (131072). The bit follows the label, not the key, and 393216 masks both
        // bits.
        assertEquals(262144, Game.state[30] & 393216);
        Game.call("setSoftKeyLabels", 2, 1);
        // The earlier soft-key press is never released, so state[30] is cleared before each case.
        Game.state[30] = 0;
        Game.call("keyPressed", Game.SOFT1);
        assertEquals(131072, Game.state[30] & 393216);
        // Label 3 on both keys maps to neither bit, so both presses leave state[30] at 0.
        Game.call("setSoftKeyLabels", 3, 3);
        Game.state[30] = 0;
        Game.call("keyPressed", Game.SOFT1);
        Game.call("keyPressed", Game.SOFT2);
        assertEquals(0, Game.state[30]);
    }
}
