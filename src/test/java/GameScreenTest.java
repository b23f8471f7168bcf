import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on, called on the running game while a stage is paused, so that no
 * frame moves the sprites or the ship under the test.
 */
public class GameScreenTest {
    static int[] s;

    @BeforeClass
    public static void pausedStage() throws Exception {
        Game.menu();
        Game.press(Game.key(Game.FIRE));
        Game.waitFor("stage 0", () -> Game.state[4] == 9, 100);
        Game.frames(10);
        Game.call("hideNotify");
        Game.frames(2);
        s = Game.state;
    }

    /** Allocates a sprite and returns its slot. */
    private static int spawn(int x, int y, int type) throws Exception {
        Game.call("spawnSprite", x, y, type);
        return s[34];
    }

    @Test
    public void buildImageGivesThePaletteColoursOfItsIndices() throws Exception {
        byte[] indices = new byte[64];
        int[] palette = (int[]) Game.get(Game.screen, "palette");
        for (int i = 0; i < 64; i++) {
            indices[i] = (byte) (i % 3);
        }
        palette[96] = 0;
        palette[97] = 0xff102030;
        palette[98] = 0xffa0b0c0;
        ((byte[][]) Game.get(Game.screen, "spriteData"))[200] = indices;
        Object image = Game.call("buildImage", 200, 3);
        assertEquals(8, image.getClass().getMethod("getWidth").invoke(image));
        int[] argb = new int[64];
        image.getClass().getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
                .invoke(image, argb, 0, 8, 0, 0, 8, 8);
        for (int i = 0; i < 64; i++) {
            assertEquals("pixel " + i, palette[96 + i % 3], argb[i] == 0 ? 0 : argb[i]);
        }
    }

    @Test
    public void spawnSpritePlacesASpriteThatAHitScoresExplodesAndFrees() throws Exception {
        int slot = spawn(90, 20, 0x0100 | 73);
        assertEquals(90, s[0x0519 + slot]);
        assertEquals(20, s[0x0619 + slot]);
        assertEquals(73, s[0x0b19 + slot]);
        assertEquals(1, s[0x0d19 + slot]);
        // a shot of the ship's in slot 24, at the sprite
        s[4427 + 24] = 0;
        s[4377 + 24] = 90;
        s[4402 + 24] = 20;
        s[4452 + 24] = 0;
        int score = s[6];
        s[42] = 14;
        assertTrue((Boolean) Game.call("hitSprite", 90, 20, slot, 300));
        assertEquals(score + 300, s[6]);
        assertEquals(-1, s[4427 + 24]);
        assertEquals(slot, s[33]);
        // the explosion, and at level 14 a bullet from an even slot
        int head = s[34];
        assertEquals(slot % 2 == 0 ? 7 : 6, s[0x0b19 + head]);
        assertEquals(6, s[0x0b19 + (slot % 2 == 0 ? s[0x0419 + head] : head)]);
        // nothing left there: a second hit misses
        assertEquals(false, Game.call("hitSprite", 90, 20, head, 300));
    }

    @Test
    public void theSpriteListsStayLinked() throws Exception {
        int a = spawn(10, 10, 25);
        int b = spawn(10, 10, 25);
        int c = spawn(10, 10, 25);
        Game.call("releaseSprite", b);
        assertEquals(a, s[0x0419 + c]);
        assertEquals(c, s[0x0319 + a]);
        assertEquals(b, s[33]);
        assertEquals(c, s[34]);
        // with no free slot an allocation does nothing
        int free = s[33];
        s[33] = -1;
        Game.call("spawnSprite", 50, 50, 25);
        assertEquals(c, s[34]);
        s[33] = free;
        Game.call("releaseSprite", c);
        assertEquals(a, s[34]);
        assertEquals(-1, s[0x0319 + a]);
        Game.call("releaseSprite", a);
    }

    @Test
    public void checkCollisionTestsTheShipAndTheShotsInBothLayouts() throws Exception {
        boolean across = ((boolean[]) Game.get(Game.screen, "flags"))[5];
        int ship = s[768];
        s[718] = 40;
        s[743] = 60;
        s[38] = 0;
        for (int i = 0; i < 25; i++) {
            s[4427 + i] = -1;
        }
        try {
            ((boolean[]) Game.get(Game.screen, "flags"))[5] = true;
            s[768] = 0;
            // across, the ship spans x 37..53 and y 55..65
            assertEquals(1, Game.call("checkCollision", 52, 58, -1));
            assertEquals(-65, s[768]);
            s[768] = 0;
            assertEquals(0, Game.call("checkCollision", 42, 72, -1));
            // a laser (state 4) from x 45 to 90 on the ship's row
            s[4427] = 4;
            s[4402] = 45;
            s[4377] = 90;
            assertEquals(2, Game.call("checkCollision", 70, 62, -1));
            assertEquals(70, s[4377]);
            ((boolean[]) Game.get(Game.screen, "flags"))[5] = false;
            // upward, the same point misses the ship, which spans x 37..47 and y 57..73
            assertEquals(0, Game.call("checkCollision", 52, 58, -1));
            assertEquals(1, Game.call("checkCollision", 42, 72, -1));
            s[768] = 0;
            // a plain shot (state 0) is cleared by the hit
            s[4427] = 0;
            s[4377] = 20;
            s[4402] = 20;
            s[4452] = 0;
            assertEquals(2, Game.call("checkCollision", 22, 25, -1));
            assertEquals(-1, s[4427]);
        } finally {
            ((boolean[]) Game.get(Game.screen, "flags"))[5] = across;
            s[768] = ship;
        }
    }

    @Test
    public void isBlockedAtItsThresholdsAndOutsideTheArea() throws Exception {
        int[] saved = {s[10], s[11], s[20], s[21], s[28]};
        try {
            s[10] = 1;
            s[11] = 0;
            s[20] = 0;
            s[5261 + 2 * 16 + 3] = 152;
            assertEquals(0, Game.call("isBlocked", 26, 20));
            s[5261 + 2 * 16 + 3] = 153;
            assertEquals(-1, Game.call("isBlocked", 26, 20));
            assertEquals(0, Game.call("isBlocked", 26 - 128, 20));
            // upward the threshold rises 8 from stage 5 on
            s[10] = 0;
            s[11] = 1;
            s[21] = 0;
            s[28] = 5;
            s[5261 + 4 * 16 + 3] = 166;
            assertEquals(0, Game.call("isBlocked", 26, 32));
            s[5261 + 4 * 16 + 3] = 167;
            assertEquals(-1, Game.call("isBlocked", 26, 32));
            s[28] = 4;
            s[5261 + 4 * 16 + 3] = 159;
            assertEquals(-1, Game.call("isBlocked", 26, 32));
            assertEquals(0, Game.call("isBlocked", 26, 121));
        } finally {
            s[10] = saved[0];
            s[11] = saved[1];
            s[20] = saved[2];
            s[21] = saved[3];
            s[28] = saved[4];
        }
    }

    @Test
    public void lookupAngleAndTurnTowardFaceTheShipInEachQuadrant() throws Exception {
        s[718] = 60;
        s[743] = 60;
        // 0 points down (+y), 16 right, 32 up, 48 left
        assertEquals(8, Game.call("lookupAngle", 40, 40));
        assertEquals(24, Game.call("lookupAngle", 40, 80));
        assertEquals(40, Game.call("lookupAngle", 80, 80));
        assertEquals(56, Game.call("lookupAngle", 80, 40));
        assertEquals(16, Game.call("lookupAngle", 0, 60));
        assertEquals(32, Game.call("lookupAngle", 60, 100));
        // one step at a time, the shorter way round, on a circle of 64 * speed
        assertEquals(1, Game.call("turnToward", 40 << 4, 40 << 4, 0, 1));
        assertEquals(63, Game.call("turnToward", 80 << 4, 40 << 4, 0, 1));
        assertEquals(127, Game.call("turnToward", 80 << 4, 40 << 4, 0, 2));
        assertEquals(16, Game.call("turnToward", 40 << 4, 40 << 4, 16, 2));
        assertEquals(8, Game.call("turnToward", 40 << 4, 40 << 4, 8, 1));
    }
}
