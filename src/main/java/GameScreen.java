import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

final class GameScreen extends FullCanvas implements Runnable {

    int state = 0;

    boolean soundEnabled;
    boolean flagB;

    // / the tone queued to be played next, -1 if none
    static int lastFrame = -1;

    // / the index of the tone being played, -1 if none
    static int currentTone = -1;

    private Sound sound;

    // / byte length of each tone resource
    private short[] pitchTable = {
            0x007c, 0x0078, 0x008b, 0x0088, 0x00be,
            0x009f, 0x0092, 0x001d, 0x004a, 0x005b
    };

    private static void setPendingTone(final int tone) {
        lastFrame = tone;
    }

    private void stopIfPlaying() {
        if (currentTone >= 0) {
            stopTone();
        }
    }

    /**
     * currentTone is cleared only if stop does not throw.
     */
    private void stopTone() {
        try {
            if (sound != null) {
                sound.stop();
            }
            currentTone = -1;
        }
        catch (Exception e) {
        }
    }

    /**
     * Tones 0 to 6 play with loop count 0, which repeats them without end; the others play once.
     * Any failure, including a missing resource or a tone outside pitchTable, leaves lastFrame and
     * currentTone unchanged.
     */
    private void playTone(final int tone) {
        try {
            if (soundEnabled) {
                byte[] data;
                final InputStream i = this.getClass().getResourceAsStream("/" + tone + ".tone");
                data = new byte[pitchTable[tone]];

                i.read(data);
                i.close();

                sound = new Sound(data, Sound.FORMAT_TONE);

                if ((tone >= 1) && (tone <= 6) || tone == 0) {
                    sound.play(0);
                } else {
                    sound.play(1);
                }
            }
            // With sound off this still clears the queue and records the tone as current.
            lastFrame = -1;
            currentTone = tone;
        }
        catch (Exception e) {
            // Do nothing
        }
    }

    int gameState[] = new int[5517];

    private short[] blockIds = new short[4980];

    public boolean[] flags2 = new boolean[6];

    private long[] frameTimes = new long[3];

    private InputStream input;

    byte shiftBits[] = {0x1b, 14, 4, -1};

    byte pairBuffer[] = {3, 3};

    byte header[] = {0x00, 0x00, 0x01, 0x00};

    int bitMasks[] = {0x40000, 0x20000, 0x40000, 0x00000};

    private RecordStore recordStore;

    private byte[] resourceBuffer = new byte[14703];

    private byte[] recordBuffer = new byte[64];

    private byte currentByte;

    private Image bufferImage;

    private Graphics bufferGraphics;

    private DirectGraphics bufferDirectGraphics;

    private int counter;

    private int timer;

    private boolean busy;

    /**
     * first leads only when header[first] is 0, otherwise the order swaps. Both indexes must be
     * 0..3.
     */
    private void storePair(final int first, final int second) {
        if (header[first] == 0) {
            pairBuffer[0] = (byte) first;
            pairBuffer[1] = (byte) second;
        } else {
            pairBuffer[0] = (byte) second;
            pairBuffer[1] = (byte) first;
        }
    }

    /**
     * Returns a direction on a 64-step circle toward the point at gameState[718], gameState[743].
     * Halving both offsets keeps their ratio until they fit the table at 0x0049. Division
     * truncates toward zero, so signs are kept.
     */
    private int lookupAngle(int dx, int dy) {
        int x = gameState[718] - dx;
        int y = gameState[743] - dy;

        // True while y is below -8 or above 8.
        while (((y + 0x0008) | (0x0008 - y)) < 0) {
            x /= 2;
            y /= 2;
        }

        if (0 <= x) {
            while (0x0008 <= x) {
                x /= 2;
                y /= 2;
            }
            if (0 <= y) {
                return gameState[0x0049 + x + y * 8];
            }
            // A negative y reads the table with its absolute value and mirrors the angle around
            // 32. A negative x below mirrors it around 64.
            return 32 - gameState[0x0049 + x - y * 8];
        }

        while (-0x0008 >= x) {
            x /= 2;
            y /= 2;
        }
        if (0 <= y) {
            return 64 - gameState[0x0049 - x + y * 8];
        }
        return 32 + gameState[0x0049 - x - y * 8];
    }

    /**
     * Moves dir at most one step toward the target, on a circle of 64 * speed steps. Example with
     * speed 2: target 2 scales to 4, and dir 120 gives -116, which wraps to 12, so dir becomes
     * 121.
     */
    private int turnToward(final int x, final int y, final int dir, final int speed) {
        // calculate the target angle
        int diff = lookupAngle(x >> 4, y >> 4);

        diff = diff * speed - dir;

        // correct the difference
        if (diff > 32 * speed) {
            // Wrapping into -32 * speed..32 * speed picks the shorter way round.
            diff -= 64 * speed;
        }
        if (diff < -32 * speed) {
            diff += 64 * speed;
        }
        if (diff == 0) {
            return dir;
        }

        if (diff > 0) {
            return (dir + 1) % (64 * speed);
        }
        return (dir - 1 + 64 * speed) % (64 * speed);
    }

    /**
     * Positions keep 4 fraction bits, and the step comes from the table at 0x0089 indexed by the
     * sprite's direction. Example: 160 plus 6 * 2 gives 172, which is pixel 10.
     */
    private int advanceX(final int index, final int speed) {
        return (gameState[0x0919 + index] += gameState[0x0089 + gameState[0x0d19 + index]] * speed) >> 4;
    }

    private int advanceY(final int index, final int speed) {
        return (gameState[0x0a19 + index] += gameState[0x0099 + gameState[0x0d19 + index]] * speed) >> 4;
    }

    // / draws a number right-aligned, using at most the given count of digits
    private void drawScore(final int value, final int digits, final int x, final int y) {
        // The loop goes on only while digits remain and dstX has not passed x. Zero still draws
        // one digit, and higher digits beyond the count are dropped, so 12345 with 3 digits shows
        // 345.
        int val = value;
        int dstX = x + (digits - 1) * 6;
        do {
            graphics.drawImage(digitImages[val % 10], gameState[26] + dstX, gameState[27] + y, 0);
            val = val / 10;
            dstX -= 6;
        } while ((-val & x - dstX) < 0);
    }

    // / allocates an entity
    private void allocateSprite(final int x, final int y, int type) {
        // The free list head is gameState[33]; the used list head is 34 and its tail is 35. Prev
        // links live at 0x0319 and next links at 0x0419. When no slot is free the call does
        // nothing.
        final int sprite = gameState[33];

        // check if a sprite struct is available
        if (sprite < 0) {
            return;
        }

        // remove from the free list
        gameState[33] = gameState[0x0419 + sprite];

        // put in the used list
        gameState[0x0319 + sprite] = -1;
        gameState[0x0419 + sprite] = gameState[34];
        if (gameState[34] != -1) {
            gameState[0x0319 + gameState[34]] = sprite;
        } else {
            gameState[35] = sprite;
        }
        gameState[34] = sprite;

        // initialize the sprite
        gameState[0x0519 + sprite] = x;
        gameState[0x0619 + sprite] = y;

        // fixed-point for better movement
        gameState[0x0919 + sprite] = x << 4;
        gameState[0x0a19 + sprite] = y << 4;

        // parametrize the sprite
        gameState[0x0b19 + sprite] = type & 255;
        // Bits 8..15 of type give the direction index read by advanceX and advanceY. The top byte
        // keeps its sign.
        gameState[0x0d19 + sprite] = (type >> 8) & 255;
        gameState[0x0e19 + sprite] = (type >> 16) & 255;
        gameState[0x0f19 + sprite] = type >> 24;
        gameState[0x0c19 + sprite] = 0;
        // New sprites start with 1 hit point, so one hit removes them.
        gameState[0x1019 + sprite] = 1;
    }

    // / frees an allocated entity
    private void releaseSprite(final int sprite) {
        // The sprite must be in the used list. Releasing it twice links it into the free list
        // twice.
        final int prev = gameState[0x0319 + sprite];
        final int next = gameState[0x0419 + sprite];

        // remove from the used list
        if (prev != -1) {
            gameState[0x0419 + prev] = next;
        } else {
            gameState[34] = next;
        }
        if (next != -1) {
            gameState[0x0319 + next] = prev;
        } else {
            gameState[35] = prev;
        }

        // add to the free list
        gameState[0x0419 + sprite] = gameState[33];
        gameState[33] = sprite;
    }

    // / damages an entity that is hit, removing it when its hit points run out
    private boolean hitSprite(final int x, final int y, final int player, final int score) {
        // check whether anything is hit at this position
        if (checkCollision(x, y, player) == 0) {
            return false;
        }

        // do damage to the object
        if (--gameState[0x1019 + player] <= 0) {
            // spawn a type 6 entity in its place
            allocateSprite(x, y, 6);

            // for even entities below level 13, spawn a type 7 entity too
            if ((13 - gameState[42] & (player & 1) - 1) < 0) {
                // The sign bit is set only when the sprite index is even and gameState[42] is
                // above 13, e.g. 14. Both new sprites are taken before the release, so neither
                // reuses the dying slot.
                allocateSprite(x, y, 7);
            }

            // grant points to the player
            gameState[6] += score;

            // remove the entity
            releaseSprite(player);
            return true;
        }
        return false;
    }

    // / returns 0 if nothing is hit at the position, otherwise 1 or 2 for the kind of object hit
    private int checkCollision(final int x, final int y, final int player) {
        // The two branches run the same tests with x and y swapped, and flags2[5] picks which one
        // runs.
        if (flags2[0x0005]) {
            if ((gameState[768] >= 0) && (gameState[718] - 4 < x) && (x < gameState[718] + 8 + 6)
                    && (gameState[743] - 6 < y) && (y < gameState[743] + 6)) {
                gameState[768] = -65;
                return 1;
            }

            if ((gameState[38] != 0) && (gameState[718] + 16 + 1 < x)
                    && (x < gameState[718] + 16 + 9) && (gameState[743] - 1 - 4 < y)
                    && (y < gameState[743] - 1 + 5)) {
                gameState[38]--;
                return 2;
            }

            for (int i = 0; i < 25; ++i) {
                if (gameState[4427 + i] >= 0) {
                    if (gameState[4427 + i] >= 4) {
                        if ((gameState[4402 + i] < x)
                                && (x < gameState[4377 + i])
                                && (gameState[743 + (i / 5) * 6] - 8 < y)
                                && (y < gameState[743 + (i / 5) * 6] + 7)) {
                            // With a negative player or more than 1 hit point left, the entry's
                            // end is cut back to the hit position.
                            if ((player < 0) || (gameState[0x1019 + player] > 1)) {
                                gameState[4377 + i] = x;
                            }
                            return 2;
                        }
                    }

                    else {
                        if ((gameState[4377 + i] - 8 < x)
                                && (x < gameState[4377 + i] + 6 + 8)
                                && (gameState[4402 + i] - gameState[4452 + i] - 8 < y)
                                && (y < gameState[4402 + i] + gameState[4452 + i] + 5)) {
                            // Entries with state 0..3 are cleared by any hit.
                            gameState[4427 + i] = -1;
                            return 2;
                        }
                    }
                }
            }
        }

        else {
            if (0 <= gameState[768] && (gameState[718] - 4 < x) && (x < gameState[718] + 8)
                    && (gameState[743] - 4 < y) && (y < gameState[743] + 10 + 4)) {
                gameState[768] = -65;
                return 1;
            }

            if ((gameState[38] != 0) && (gameState[718] + 2 + 1 < x)
                    && (x < gameState[718] + 2 + 9) && (gameState[743] - 7 - 4 < y)
                    && (y < gameState[743] - 7 + 5)) {
                gameState[38]--;
                return 2;
            }

            for (int i = 0; i < 25; ++i) {
                if (gameState[4427 + i] >= 0) {
                    if (gameState[4427 + i] >= 4) {
                        if ((gameState[4402 + i] < y)
                                && (y < gameState[4377 + i])
                                && (gameState[718 + (i / 5) * 6] - 8 < x)
                                && (x < gameState[718 + (i / 5) * 6] + 7)) {
                            if ((player < 0) || (gameState[0x1019 + player] > 1)) {
                                gameState[4402 + i] = y;
                            }
                            return 2;
                        }
                    }

                    else {
                        if ((gameState[4402 + i] - 8 < y)
                                && (y < gameState[4402 + i] + 6 + 8)
                                && (gameState[4377 + i] - gameState[4452 + i] - 8 < x)
                                && (x < gameState[4377 + i] + gameState[4452 + i] + 5)) {
                            gameState[4427 + i] = -1;
                            return 2;
                        }
                    }
                }
            }
        }

        return 0;
    }

    private boolean checkPlayerHit(final int x, final int y) {
        if (0 < gameState[38]) {
            int x1, y1;

            // With gameState[11] at 0 the offset is (+16, -1), and with 1 it is (+2, -7), matching
            // the two layouts checkCollision tests.
            x1 = gameState[718] + 16 + -14 * gameState[11];
            y1 = gameState[743] - 1 + -6 * gameState[11];

            if ((x1 - 4 < x) && (x < x1 + 4) && (y1 - 4 < y) && (y < y1 + 4)) {
                gameState[38]--;
                return true;
            }
        }

        // This hit sets gameState[768] but still returns false. Only the gameState[38] hit returns
        // true.
        if ((0 <= gameState[768]) && (gameState[718] - 3 < x) && (x < gameState[718] + 8)
                && (gameState[743] - 5 < y)
                && (y < gameState[743] + 5)) {
            gameState[768] = -65;
        }

        return false;
    }

    // / draws a block on the map
    private void drawBlock(final int id, final int x, final int y) {
        /* draw the four tiles of the block, starting at the given tile index */
        drawTile(blockIds[id + 0], (short) (x + 0), (short) (y + 0));
        // Tile ids id..id+3 must exist in blockIds, and each block is four 8x8 tiles.
        drawTile(blockIds[id + 1], (short) (x + 8), (short) (y + 0));
        drawTile(blockIds[id + 2], (short) (x + 0), (short) (y + 8));
        drawTile(blockIds[id + 3], (short) (x + 8), (short) (y + 8));
    }

    // / returns -1 if a position is blocked, else 0
    private int isBlocked(final int x, final int y) {
        /* outside the 120x120 area */
        if ((120 - x | 120 - y | x | y) < 0) {
            // Any negative term sets the sign bit, so positions outside 0..120 count as free.
            return 0;
        }

        // The column wraps mod 16. When gameState[10] is 0 this test never blocks.
        if (gameState[10] * gameState[5261 + (y / 8 * 16 + (gameState[20] + x) / 8 % 16)] >= 153) {
            return -1;
        }

        // 34816 is 272 * 128, so adding it leaves the row mod 16 unchanged and keeps the sum from
        // going negative, where % would give a negative index. The threshold rises 8 for every 5
        // of gameState[28], e.g. 12 gives 175.
        if (gameState[11] * gameState[5261 + ((34816 - gameState[21] + y) / 8 % 16 * 16 + x / 8)]
                >= 159 + gameState[28] / 5 * 8) {
            return -1;
        }

        return 0;
    }

    public GameScreen(MIDlet midlet) {
        this.midlet = midlet;
    }

    @Override
    public final void run() {
        // align the display center
        gameState[26] = (getWidth() - 120) / 2;
        // Centres the 120x120 area. On smaller screens the offsets clamp to 0 below.
        gameState[27] = (getHeight() - 120) / 2;

        // check if the rendering offset is positive
        if (gameState[26] < 0) {
            gameState[26] = 0;
        }
        if (gameState[27] < 0) {
            gameState[27] = 0;
        }

        while (!exitRequested) {
            // flags2[0] may be set from another thread, so under the lock it moves to flags2[1] in
            // one step.
            synchronized (this) {
                if (flags2[0]) {
                    flags2[0] = false;
                    flags2[1] = true;
                    gameState[51] = 1;
                }
            }

            repaint();
            // serviceRepaints blocks until the paint finishes, so each loop pass is one frame.
            serviceRepaints();
        }
        midlet.notifyDestroyed();
    }

    Image[] digitImages = new Image[232];

    Image[] altImages = new Image[232];

    Image[] extraImages = new Image[29];

    Image[] activeImages;

    private Image spareImage;

    private int spareIndex;

    byte[][] imageData = new byte[232][];

    int selection = -1;

    int[] valueTable = new int[128];

    private int[] pixels;

    String message;

    Graphics graphics;

    DirectGraphics directGraphics;

    private MIDlet midlet;

    boolean exitRequested = false;

    byte pngSignature[] = {-119, 80, 78, 71, 13, 10, 26, 10};

    byte pngHeader[] = {0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 8, 0, 0, 0, 8, 8, 6, 0, 0, 0, -60, 15, -66, -117};

    byte pngEnd[] = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
}
