/*
 * Turns bundled resources into a scrolling game on a 120 by 120 area centred on the screen. run
 * loops on repaint and serviceRepaints until exitRequested is set, so each paint call is one game
 * step, while the key handlers only set or clear bits in gameState[30] for paint to latch.
 * loadResource reads a resource into levelData, and loadSection copies its tile pixels and colours
 * and packs its map entries through encodeTile, which builds 8x8 Images with buildImage, adler32
 * and the CRC helpers; drawTile and drawTileFast later unpack those codes. Entities occupy 256
 * slots that spawnSprite and releaseSprite move between a free list and a used list, and the play
 * scene runs a per-type case for each used slot every frame. Tones are queued with setPendingTone
 * and started at the top of the next paint, and saveState and the loading scene keep the high
 * score and options in one 8-byte record.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Runs the game from paint. Each call latches input, draws the background and advances the scene
 * state machine in gameState[4], then holds the frame. Nearly all state lives in the flat
 * gameState array at fixed offsets. An index changed in one place must change everywhere that
 * offset is read.
 *
 * Full-screen Nokia UI canvas. It holds sprite pixel indices and colour palettes and turns them
 * into Images by assembling PNG files byte by byte.
 */
final class GameScreen extends FullCanvas implements Runnable {

    /**
     * Drawn only for background modes 0 and 2 when true; the options menu toggles it and it is
     * saved as byte 4 of the record.
     */
    boolean starfieldEnabled;

    // the tone queued to be played next, -1 if none
    static int pendingTone = -1;

    // the index of the tone being played, -1 if none
    /**
     * Copied into pausedTone when play is paused, and handed back to setPendingTone on resume.
     */
    static int currentTone = -1;

    /**
     * Holds the Sound of the last started tone so stopTone can stop it; each successful playTone
     * replaces it.
     */
    private Sound sound;

    // byte length of each tone resource
    private short[] toneLengths = {
            0x007c, 0x0078, 0x008b, 0x0088, 0x00be,
            0x009f, 0x0092, 0x001d, 0x004a, 0x005b
    };

    /**
     * Only queues the tone; paint stops the current one and starts this one at the top of the next
     * frame, so queuing twice in one frame keeps only the last.
     */
    private static void setPendingTone(final int tone) {
        pendingTone = tone;
    }

    /**
     * Stops only while currentTone is 0 or more, so scenes that call this every frame, such as the
     * main menu, call Sound.stop once and then do nothing while silent.
     */
    private void stopIfPlaying() {
        if (currentTone >= 0) {
            stopTone();
        }
    }

    private void stopTone() {
        // currentTone goes back to -1 only when stop does not throw; an exception leaves both it
        // and the Sound as they were.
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
     * Any failure, including a missing resource or a tone outside toneLengths, leaves pendingTone
     * and currentTone unchanged.
     */
    private void playTone(final int tone) {
        try {
            // With sound off no resource is read, yet the tone still counts as played: pendingTone
            // clears and currentTone takes the index, so pausing and resuming keep the same
            // bookkeeping either way.
            if (soundEnabled) {
                byte[] data;
                // The resource name is the index alone under the root, so tone 3 reads /3.tone.
                final InputStream i = this.getClass().getResourceAsStream("/" + tone + ".tone");
                // The buffer size comes from toneLengths, not from the stream, and one read call
                // fills it; a shorter entry cuts the tone data and a longer one leaves zero bytes
                // after what read delivers.
                data = new byte[toneLengths[tone]];

                i.read(data);
                i.close();

                sound = new Sound(data, Sound.FORMAT_TONE);

                if ((tone >= 1) && (tone <= 6) || tone == 0) {
                    sound.play(0);
                } else {
                    sound.play(1);
                }
            }
            pendingTone = -1;
            currentTone = tone;
        }
        catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Offsets used below include [4] scene, [5] frame count, [6] score, [7] high score, [9] lives,
     * [19] scroll speed, [20] and [21] scroll positions, [26] and [27] play-area origin, [30] held
     * keys, [31] last frame's keys, [32] newly pressed keys, [33] to [35] sprite list heads, [718]
     * and [743] ship x and y trails, [768] ship state, and 256-entry sprite fields from 793 up to
     * 4376.
     */
    int gameState[] = new int[5517];

    /**
     * Packed tile codes from encodeTile. The scroll code reads the level map from index 600 on, 15
     * codes per column or row, and from 4500 on the array also holds the level's shape tables and
     * spawn script words.
     */
    private short[] blockIds = new short[4980];

    /**
     * Index 0 asks run for a full redraw, 1 requests a full redraw of the scroll buffer this
     * frame, 2 is pause, 3 turns on the extra diagonal shot pair, and 5 picks the horizontal
     * layout from the level header.
     */
    public boolean[] flags = new boolean[6];

    /**
     * [0] is the time the last frame wait ended and [1] the previous value, copied at the start of
     * each paint for the 60 ms hold.
     */
    private long[] frameTimes = new long[3];

    /**
     * Indexed by a softKeyLabels entry to get the soft label icon; -1 means no icon.
     */
    byte labelIcons[] = {0x1b, 14, 4, -1};

    /**
     * Left and right soft label indexes, 0 to 3, into labelIcons, labelBits and labelOnRight;
     * label 3 shows no icon and its key sets no bit.
     */
    byte softKeyLabels[] = {3, 3};

    /**
     * Only label 2 has a 1, so setSoftKeyLabels(2, 3) stores {3, 2} and shows label 2 on the
     * right.
     */
    byte labelOnRight[] = {0x00, 0x00, 0x01, 0x00};

    /**
     * Indexed by softKeyLabels[0]. When the entry equals the mask a screen waits on, mask 65569 is
     * accepted as well. Entries 0 and 2 give 262144, entry 1 gives 131072 and entry 3 matches
     * nothing.
     */
    int labelBits[] = {0x40000, 0x20000, 0x40000, 0x00000};

    /**
     * Opened and closed inside one method each time and set back to null, so it holds nothing
     * between uses.
     */
    private RecordStore recordStore;

    /**
     * Graphics of the 128x128 off-screen ring buffer used by scroll modes 3 and 4; created in
     * scene 8 and dropped in scenes 2, 8 and 10.
     */
    private Graphics bufferGraphics;

    /**
     * first leads only when labelOnRight[first] is 0, otherwise the order swaps. Both indexes must
     * be 0..3.
     */
    private void setSoftKeyLabels(final int first, final int second) {
        // Example: setSoftKeyLabels(1, 2) keeps its order because labelOnRight[1] is 0, giving {1,
        // 2}.
        if (labelOnRight[first] == 0) {
            softKeyLabels[0] = (byte) first;
            softKeyLabels[1] = (byte) second;
        } else {
            softKeyLabels[0] = (byte) second;
            softKeyLabels[1] = (byte) first;
        }
    }

    /**
     * Returns the direction, in 64 steps, from (dx, dy) toward the ship at ([718], [743]). Both
     * differences are halved together, keeping their ratio, until x fits the table width and y
     * lies in -8..8; one quadrant of an 8-wide table at [73] is read and mirrored for the rest.
     * Example: the ship 40 right and 20 above gives 40, -20, halved to 10, -5 and then 5, -2 (Java
     * division rounds toward zero), so the result is 32 - gameState[94].
     */
    private int lookupAngle(int dx, int dy) {
        int x = gameState[718] - dx;
        int y = gameState[743] - dy;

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
     * Moves dir one unit toward the direction from the fixed-point point (x, y) to the ship; speed
     * scales the circle to 64 * speed units. The difference is wrapped into -32 * speed..32 *
     * speed so the turn takes the shorter way. Example with speed 2: target 10 becomes 20, dir 120
     * gives -100, wrapped to 28, so dir steps to 121 and later wraps through 0.
     */
    private int turnToward(final int x, final int y, final int dir, final int speed) {
        // calculate the target angle
        int diff = lookupAngle(x >> 4, y >> 4);

        diff = diff * speed - dir;

        // correct the difference
        if (diff > 32 * speed) {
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
     * Adds the x step for the slot's direction [3353], times speed, to its fixed-point x at [2329]
     * and returns the result in pixels. Example: a step of 16 with speed 3 adds 48 sixteenths, 3
     * pixels.
     */
    private int advanceX(final int index, final int speed) {
        return (gameState[0x0919 + index] += gameState[0x0089 + gameState[0x0d19 + index]] * speed) >> 4;
    }

    /**
     * As advanceX for the fixed-point y at [2585], reading the step table 16 entries later, a
     * quarter of the 64-step circle.
     */
    private int advanceY(final int index, final int speed) {
        return (gameState[0x0a19 + index] += gameState[0x0099 + gameState[0x0d19 + index]] * speed) >> 4;
    }

    // draws a number right-aligned, using at most the given count of digits
    private void drawScore(final int value, final int digits, final int x, final int y) {
        // Digits come from tileImages 0 to 9, drawn 6 pixels apart from the right end leftward;
        // the loop ends once the value runs out or the next slot would fall left of x, and the do
        // form always draws at least one digit, so 0 shows as 0. Example: 305 with 8 digits at x
        // 72 puts 5, 0 and 3 at 114, 108 and 102.
        int val = value;
        int dstX = x + (digits - 1) * 6;
        do {
            graphics.drawImage(tileImages[val % 10], gameState[26] + dstX, gameState[27] + y, 0);
            val = val / 10;
            dstX -= 6;
        } while ((-val & x - 1 - dstX) < 0);
    }

    // allocates an entity
    private void spawnSprite(final int x, final int y, int type) {
        // The type word splits into bytes: low byte type [2841], byte 1 [3353], byte 2 [3609], and
        // the signed top byte [3865]. Example: 526401 is 0x080841, type 65 with 8 in both [3353]
        // and [3609]. New slots start at age 0 with one hit point, and a full pool drops the spawn
        // without notice.
        final int sprite = gameState[33];

        // check if a sprite struct is available
        if (sprite < 0) {
            return;
        }

        // remove from the free list
        gameState[33] = gameState[0x0419 + sprite];

        // put in the used list
        gameState[0x0319 + sprite] = -1;
        // New slots go to the head [34]; the main loop walks from the tail [35] along the prev
        // links, so it visits slots oldest first and reaches slots spawned during the walk later
        // in the same frame, unless the spawning slot is itself the head.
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
        gameState[0x0d19 + sprite] = (type >> 8) & 255;
        gameState[0x0e19 + sprite] = (type >> 16) & 255;
        gameState[0x0f19 + sprite] = type >> 24;
        gameState[0x0c19 + sprite] = 0;
        gameState[0x1019 + sprite] = 1;
    }

    // frees an allocated entity
    private void releaseSprite(final int sprite) {
        // Unlinks the slot, fixing the head or tail when it sat at an end, and pushes it on the
        // free list through the same next field. Its data fields stay as they were: the main loop
        // still writes x, y and age into a slot freed during its turn, and spawnSprite overwrites
        // those on reuse. The slot must be in the used list.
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

    // damages an entity that is hit, removing it when its hit points run out
    private boolean hitSprite(final int x, final int y, final int sprite, final int score) {
        // check whether anything is hit at this position
        if (checkCollision(x, y, sprite) == 0) {
            // Any contact counts, including with the ship itself, which checkCollision also puts
            // into its dying state -65, so an entity that rams the ship loses a hit point as well.
            return false;
        }

        // do damage to the object
        if (--gameState[0x1019 + sprite] <= 0) {
            // spawn a type 6 entity in its place
            spawnSprite(x, y, 6);

            // for even entities above level 13, spawn a type 7 entity too
            if ((13 - gameState[42] & (sprite & 1) - 1) < 0) {
                spawnSprite(x, y, 7);
            }

            // grant points to the player
            gameState[6] += score;

            // remove the entity
            releaseSprite(sprite);
            // Returns true only for the hit that frees the slot; callers use it to count kills and
            // drop items, and a hit that leaves points returns false.
            return true;
        }
        return false;
    }

    // returns 0 if nothing is hit at the position, otherwise 1 or 2 for the kind of object hit
    private int checkCollision(final int x, final int y, final int sprite) {
        // The two branches run the same tests with x and y swapped, and flags[5] picks which one
        // runs.
        if (flags[5]) {
            // Horizontal layout: the ship box spans x from [718] - 3 to [718] + 13 and y within 5
            // of [743]. The ship can be hit only in state 0 or more, and the hit sets it to -65,
            // which starts the explosion countdown in the play scene.
            if ((gameState[768] >= 0) && (gameState[718] - 4 < x) && (x < gameState[718] + 8 + 6)
                    && (gameState[743] - 6 < y) && (y < gameState[743] + 6)) {
                gameState[768] = -65;
                return 1;
            }

            // While [38] is non-zero, its 7 by 8 box beside the ship takes the contact instead and
            // loses one unit.
            if ((gameState[38] != 0) && (gameState[718] + 16 + 1 < x)
                    && (x < gameState[718] + 16 + 9) && (gameState[743] - 1 - 4 < y)
                    && (y < gameState[743] - 1 + 5)) {
                gameState[38]--;
                return 2;
            }

            // Shot slots: [4377] x or beam end, [4402] y or beam start, [4427] kind (-1 free, 4
            // and 5 beams), [4452] age or width. Slot i belongs to the ship for i below 5 and to
            // option i / 5 otherwise, whose position is read at [718 + (i / 5) * 6].
            for (int i = 0; i < 25; ++i) {
                if (gameState[4427 + i] >= 0) {
                    if (gameState[4427 + i] >= 4) {
                        if ((gameState[4402 + i] < x)
                                && (x < gameState[4377 + i])
                                && (gameState[743 + (i / 5) * 6] - 8 < y)
                                && (y < gameState[743 + (i / 5) * 6] + 7)) {
                            // With a negative sprite or more than 1 hit point left, the entry's
                            // end is cut back to the hit position.
                            if ((sprite < 0) || (gameState[0x1019 + sprite] > 1)) {
                                gameState[4377 + i] = x;
                            }
                            return 2;
                        }
                    }

                    else {
                        // Ordinary shots test a box around their point, widened by [4452] for the
                        // growing kind 3; a hit frees the shot at once.
                        if ((gameState[4377 + i] - 8 < x)
                                && (x < gameState[4377 + i] + 6 + 8)
                                && (gameState[4402 + i] - gameState[4452 + i] - 8 < y)
                                && (y < gameState[4402 + i] + gameState[4452 + i] + 5)) {
                            gameState[4427 + i] = -1;
                            return 2;
                        }
                    }
                }
            }
        }

        else {
            // Vertical layout: the ship box spans x from [718] - 3 to [718] + 7 and y from [743] -
            // 3 to [743] + 13.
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
                            // Testing sprite < 0 first keeps the hit-point read from running with
                            // -1, which would read [4120].
                            if ((sprite < 0) || (gameState[0x1019 + sprite] > 1)) {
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

        // 0 means nothing was touched; callers that ignore the result still get the side effects
        // on the ship, [38] and the shots.
        return 0;
    }

    /**
     * Used for enemy bullets. [38] absorbs a point within 3 pixels of its spot, whose offset flips
     * with [11], and only that case returns true so the caller frees the bullet. Touching the ship
     * box sets the ship to -65 but returns false, leaving the bullet in flight.
     */
    private boolean checkPlayerHit(final int x, final int y) {
        if (0 < gameState[38]) {
            int x1, y1;

            x1 = gameState[718] + 16 + -14 * gameState[11];
            y1 = gameState[743] - 1 + -6 * gameState[11];

            if ((x1 - 4 < x) && (x < x1 + 4) && (y1 - 4 < y) && (y < y1 + 4)) {
                gameState[38]--;
                return true;
            }
        }

        if ((0 <= gameState[768]) && (gameState[718] - 3 < x) && (x < gameState[718] + 8)
                && (gameState[743] - 5 < y)
                && (y < gameState[743] + 5)) {
            gameState[768] = -65;
        }

        return false;
    }

    // draws a block on the map
    private void drawBlock(final int id, final int x, final int y) {
        /* draw the four tiles of the block, starting at the given tile index */
        drawTile(blockIds[id + 0], (short) (x + 0), (short) (y + 0));
        drawTile(blockIds[id + 1], (short) (x + 8), (short) (y + 0));
        drawTile(blockIds[id + 2], (short) (x + 0), (short) (y + 8));
        drawTile(blockIds[id + 3], (short) (x + 8), (short) (y + 8));
    }

    // returns -1 if a position is blocked, else 0
    private int isBlocked(final int x, final int y) {
        /* outside the 120x120 area */
        if ((120 - x | 120 - y | x | y) < 0) {
            // Points from 0 to 120 inclusive on both axes are tested; anything outside counts as
            // open, so shots and entities leaving the area never meet the map.
            return 0;
        }

        // Horizontal layout: the 16x16 ring at [5261] is read at row y / 8 and column ([20] + x) /
        // 8 mod 16, and a cell of 153 or more blocks. With [10] at 0 the product is 0 and this
        // test never blocks. Example: [20] 100 and x 30 read column 16 mod 16, which is 0.
        if (gameState[10] * gameState[5261 + (y / 8 * 16 + (gameState[20] + x) / 8 % 16)] >= 153) {
            return -1;
        }

        // Vertical layout: the row comes from 34816 - [21] + y, which stays non-negative while
        // [21] is below 34816, and the threshold rises by 8 every five stages, so stage [28] 5
        // needs 167.
        if (gameState[11] * gameState[5261 + ((34816 - gameState[21] + y) / 8 % 16 * 16 + x / 8)]
                >= 159 + gameState[28] / 5 * 8) {
            return -1;
        }

        return 0;
    }

    /**
     * run calls notifyDestroyed on this MIDlet once exitRequested is set.
     */
    public GameScreen(MIDlet midlet) {
        this.midlet = midlet;
    }

    @Override
    public final void run() {
        // align the display center
        gameState[26] = (getWidth() - 120) / 2;
        // [26] and [27] hold the top-left of the 120x120 play area, and every tile and image draw
        // adds them. Example: a 176x208 screen gives 28 and 44.
        gameState[27] = (getHeight() - 120) / 2;

        // check if the rendering offset is positive
        if (gameState[26] < 0) {
            gameState[26] = 0;
        }
        if (gameState[27] < 0) {
            gameState[27] = 0;
        }

        // Each pass asks for one paint and waits for it, so one game step runs per pass and
        // paint's own 60 ms wait sets the pace.
        while (!exitRequested) {
            // flags[0] may be set from another thread, so under the lock it moves to flags[1] in
            // one step.
            synchronized (this) {
                if (flags[0]) {
                    flags[0] = false;
                    flags[1] = true;
                    gameState[51] = 1;
                }
            }

            repaint();
            serviceRepaints();
        }
        midlet.notifyDestroyed();
    }

    /**
     * 8x8 Images for image set 0, indexed by tile number; built by encodeTile and also read
     * directly by drawScore as digits 0 to 9.
     */
    Image[] tileImages = new Image[232];

    /**
     * Images built from palette entries 32 to 63 for image set 1; drawTile reads this array for
     * every non-zero set.
     */
    Image[] altImages = new Image[232];

    /**
     * The two images f0 and f1, loaded the first time entity type 43 runs and dropped in scene 2.
     */
    Image[] extraImages;

    /**
     * Name of the last resource requested; encodeTile checks it for c to skip building some tiles.
     */
    String resourceName;

    /**
     * The Graphics of the paint call in progress, kept so helpers can draw; it is replaced at the
     * start of each paint.
     */
    Graphics graphics;

    /**
     * DirectGraphics over graphics, used by drawTile for rotated and flipped tiles.
     */
    DirectGraphics directGraphics;

    private MIDlet midlet;

    /**
     * Set from the main menu; run leaves its loop after the current paint returns.
     */
    boolean exitRequested = false;

    /**
     * Copied first into every PNG that buildImage assembles.
     */
    byte pngSignature[] = {-119, 80, 78, 71, 13, 10, 26, 10};

    /**
     * Fill level for new rows in stage 5's vertical scroll; it grows by 25 on each full redraw
     * there and resets when the buffer is created.
     */
    int greyLevel = 0;
    /**
     * Holds the last resource loaded and, between loading and saving, the 8-byte record; saveState
     * writes over bytes 0 to 7, so header offsets read from those bytes are valid only until the
     * next save.
     */
    private byte[] levelData = new byte[14703];
    /**
     * Help page shown, 0 or 1.
     */
    private byte helpPage;
    /**
     * 128x128 ring of 16 strips of 8 pixels, one strip more than the 15 the view shows.
     */
    private Image bufferImage;
    private DirectGraphics bufferDirectGraphics;
    /**
     * Pixels scrolled since the last strip was drawn, added to the buffer's draw offset so the
     * picture moves between strips.
     */
    private int scrolledPixels;
    /**
     * Ring position of the next strip, a multiple of 8 from 0 to 120.
     */
    private int scrollPos;
    private boolean playing;
    /**
     * UI images from /0.png to /27.png; scene 8 sets most of them to null while a level runs and
     * the menu scenes load them again.
     */
    Image[] iconImages = new Image[29];
    private Image titleImage;
    /**
     * Counts intro frames: images change at frames 0, 12 and 24 to 28, and the menu icons load at
     * 40.
     */
    private int introFrame;
    /**
     * The 64 palette indexes of each tile, copied by cacheTile and read by buildImage; cleared
     * once a level has loaded.
     */
    byte[][] spriteData = new byte[232][];
    /**
     * 128 ARGB entries; image set s reads entries from s * 32, so sets 0 and 1 use 0 to 63.
     */
    int[] palette = new int[128];
    /**
     * Tone to restart when the game resumes from pause.
     */
    int pausedTone = -1;
    boolean soundEnabled;
    /**
     * Scratch buffer for one tile's pixels in loadSection; cacheTile copies it out.
     */
    private byte[] tilePixels = new byte[64];
    // IHDR chunk for a 8x8, 8-bit RGBA PNG image (size: 25 bytes, type: 6)
    byte[] ihdrChunk = { 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 8, 0, 0, 0, 8, 8, 6, 0, 0, 0,
            (byte)0xc4, 15, (byte)0xbe, (byte)0x8b };
    // IEND chunk
    byte[] iendChunk = { 0, 0, 0, 0, 73, 69, 78, 68, (byte)0xae, 0x42, 0x60, (byte)0x82 };

    // Lookup table for CRC-32, built on first use
    private int[] crcTable;

    /**
     * One frame: start a queued tone, latch keys, clear and draw the background for [17], advance
     * the scroll, run scene [4], then draw the letterbox, soft labels and scores and wait out the
     * frame. Scene code that reads [32] sees each press once, while code that reads [30] sees a
     * key for as long as it is held.
     */
    protected final void paint(Graphics graphics) {
        // A tone queued during the previous frame starts here, before any drawing, after the
        // current one is stopped.
        if (pendingTone != -1) {
            stopTone();
            playTone(pendingTone);
        }

        // Newly pressed keys
        this.gameState[32] = ~this.gameState[31] & this.gameState[30];
        // [31] keeps this frame's held set, so next frame's edge test finds only keys that went
        // down in between; a key pressed and released between two frames never shows.
        this.gameState[31] = this.gameState[30];
        // Bits 131072 and 262144 come only from the soft keys, and keyReleased never clears them,
        // so they are dropped right after the latch; only [32] sees a soft press, for exactly one
        // frame.
        this.gameState[30] &= ~0x20000;
        this.gameState[30] &= ~0x40000;

        this.graphics = graphics;
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        graphics.setColor(0);
        // Clears a fixed 320x320 area from the origin, covering screens up to that size.
        graphics.fillRect(0, 0, 320, 320);

        frameTimes[1] = frameTimes[0];
        // [5] counts frames; animations use its low bits, such as the cursor cycling four tiles
        // with [5] & 3.
        this.gameState[5]++;
        // [25] is a one-frame flash colour set by entities or the ending scene in the previous
        // frame; it fills the area only in modes 0 to 2 and goes back to 0 at once.
        graphics.setColor(this.gameState[25]);
        this.gameState[25] = 0;
        if (this.gameState[17] < 3) {
            graphics.fillRect(0, 0, 320, 320);
        }

        if (this.gameState[4] == 10) {
            this.flags[1] = false;
        }

        // [17] picks the background: 0 a starfield, 1 drifting dots, 2 both, 3 and 4 the
        // horizontal and vertical tile maps; other values draw nothing here.
        switch (this.gameState[17]) {
            default:
                break;

            case 0: case 2:
                if (starfieldEnabled) {
                    for (int i = 0; i < 20; i++) {
                        // Each star's distance fv runs 0 to 31 from its phase in levelData[i] plus
                        // the frame count, and the point sits at the centre plus its direction
                        // times fv / 8, so stars move out from (60, 68) and restart at the centre
                        // every 32 frames.
                        int fv = levelData[i] + this.gameState[5] & 31;
                        graphics.setColor(this.gameState[53 + i]);
                        graphics.drawLine(
                                this.gameState[26] + (this.gameState[137 + (this.gameState[641 + i] & 63)] * fv / 8 + 60),
                                this.gameState[27] + (this.gameState[153 + (this.gameState[661 + i] & 63)] * fv / 8 + 60 + 8),
                                this.gameState[26] + (this.gameState[137 + (this.gameState[641 + i] & 63)] * fv / 8 + 60),
                                this.gameState[27] + (this.gameState[153 + (this.gameState[661 + i] & 63)] * fv / 8 + 60 + 8));
                    }
                }
                if (this.gameState[17] == 0) {
                    break;
                }
            case 1:
                for (int i = 0; i < 20; i++) {
                    // Each dot drifts against the scroll axis at i / 2 + 1 pixels a frame and
                    // wraps within 128; in stage [28] 2 only every other dot is drawn.
                    if (this.gameState[28] != 2 || i % 2 == 0) {
                        graphics.setColor(this.gameState[53 + i]);
                        graphics.drawLine(
                                this.gameState[26] + (this.gameState[641 + i] - this.gameState[10] * this.gameState[5] * (i / 2 + 1) & 127),
                                this.gameState[27] + ((this.gameState[661 + i] + this.gameState[11] * this.gameState[5] * (i / 2 + 1) & 127) + 8),
                                this.gameState[26] + (this.gameState[641 + i] - this.gameState[10] * this.gameState[5] * (i / 2 + 1) & 127),
                                this.gameState[27] + ((this.gameState[661 + i] + this.gameState[11] * this.gameState[5] * (i / 2 + 1) & 127) + 8));
                    }
                }
                break;

            // Horizontal scrolling
            case 3:
                int ss = this.gameState[20];
                if (this.flags[1]) {
                    // A full redraw fills all 16 columns of 15 tiles from the column under ss;
                    // codes past 3660 restart at 3600, the same 4-column loop that ss follows past
                    // 1512.
                    int dp = 600 + 15 * (ss / 8);
                    for (int row = 0; row < 240; row++) {
                        if (3660 <= dp) {
                            dp = 3600;
                        }
                        this.drawTileFast(blockIds[dp++], (short) (row / 15 * 8), (short) ((row % 15 + 1) * 8));
                    }
                }
                // Past 1512 pixels ss cycles through 1480..1511, so the last 32 pixels of the map
                // repeat while the level keeps scrolling. Example: ss 1540 becomes 1480 + 4 =
                // 1484.
                if (1512 <= ss) {
                    ss = 1480 + (ss & 31);
                }

                // A new column is drawn each time the scroll reaches an 8-pixel boundary, and only
                // while play runs (playing). It is taken 120 pixels, one screen, ahead of ss.
                if ((ss & 7) == 0 && this.playing) {
                    // dm walks the map's 2-byte entries from [24]; the first byte of each, the
                    // entry's tile number, is stored as that cell's collision value for isBlocked.
                    int dp = 600 + 15 * ((ss + 120) / 8);
                    int dm = this.gameState[24] + 15 * ((ss + 120) / 8) * 2;
                    // The clip keeps the black fill and the 15 tiles inside the 8-pixel strip at
                    // scrollPos.
                    bufferGraphics.setClip(scrollPos, 0, 8, 128);
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(0, 0, 128, 128);
                    for (int i = 1; i < 16; i++) {
                        // While ss equals [20], collision column ([20] / 8 - 1) mod 16 matches the
                        // drawn column (ss + 120) / 8. Example: [20] 80 draws map column 25 and
                        // writes ring column 9, which is 25 mod 16.
                        this.gameState[5261 + ((i - 1) * 16 + (this.gameState[20] / 8 - 1) % 16)] = levelData[dm] & 255;
                        dm += 2;
                        this.drawTileFast(blockIds[dp++], (short) scrollPos, (short) (i * 8));
                    }
                    // The buffer is a ring of 16 columns. scrolledPixels counts the pixels
                    // scrolled since the last column was added.
                    scrollPos = (8 + scrollPos) % 128;
                    this.scrolledPixels = 0;
                }
                // Drawn twice, 128 pixels apart, so the ring seam is always covered. Example:
                // scrollPos 40 and scrolledPixels 3 put the copies at x - 43 and x + 85.
                graphics.drawImage(bufferImage, this.gameState[26] - (this.scrolledPixels + scrollPos), this.gameState[27] - 8, 0);
                graphics.drawImage(bufferImage, this.gameState[26] - (this.scrolledPixels + scrollPos) + 120 + 8, this.gameState[27] - 8, 0);
                break;

            // Vertical scrolling
            case 4:
                // The vertical map is read from its far end: ss counts down from 2040 as [21]
                // grows.
                ss = 2040 - this.gameState[21];
                // Once ss goes negative it repeats its last 32 pixels, except in stage 3, where
                // scroll speed and drift go to 0 and ss stays 0.
                if (ss < 0) {
                    ss &= 31;
                    if (this.gameState[28] == 3) {
                        this.gameState[15] = 0;
                        this.gameState[19] = 0;
                        ss = 0;
                    }
                }

                if (this.flags[1]) {
                    if (this.gameState[28] == 5) {
                        greyLevel += 25;
                    }
                    // A full redraw starts at the row under (ss + 7) / 8 and steps back 15 codes
                    // whenever it passes 4440, repeating the last row.
                    int dp = 600 + 15 * ((ss + 8 - 1) / 8);
                    for (int row = 0; row < 240; row++) {
                        if (dp >= 4440) {
                            dp -= 15;
                        }
                        this.drawTileFast(blockIds[dp++], (short) (row % 15 * 8), (short) (row / 15 * 8));
                    }
                }

                if (!this.flags[2]) {
                    // [22] counts down the pixels until the next row; it is lowered only while not
                    // paused.
                    this.gameState[22] -= this.gameState[19];
                }

                // Each new row goes into the ring at y 120 - scrollPos, and scrollPos then moves
                // on by 8.
                if (this.gameState[22] < 0 && this.playing) {
                    this.gameState[22] += 8;
                    int dp = 600 + 15 * (ss / 8);
                    int dm = this.gameState[24] + 15 * (ss / 8) * 2;
                    bufferGraphics.setClip(0, 120 - scrollPos, 128, 8);
                    bufferGraphics.setColor(0);
                    if (this.gameState[28] == 5) {
                        bufferGraphics.setColor(greyLevel, greyLevel, greyLevel);
                    }
                    bufferGraphics.fillRect(0, 0, 128, 128);
                    for (int i = 0; i < 15; i++) {
                        this.gameState[5261 + ((34808 - this.gameState[21]) / 8 % 16 * 16 + i)] = levelData[dm] & 255;
                        dm += 2;
                        this.drawTileFast(blockIds[dp++], (short) (i * 8), (short) (120 - this.scrollPos));
                    }
                    scrollPos = (8 + scrollPos) % 128;
                    this.scrolledPixels = 0;
                }
                // As in horizontal mode the two copies sit 128 pixels apart, so one of them always
                // covers the ring's seam.
                graphics.drawImage(bufferImage, this.gameState[26], this.gameState[27] + (this.scrolledPixels + scrollPos) - 8, 0);
                graphics.drawImage(bufferImage, this.gameState[26], this.gameState[27] + (this.scrolledPixels + scrollPos) - 120 - 8 - 8, 0);
                break;
        }

        // Scroll update
        if (!flags[2]) {
            // [19] is the scroll speed in pixels a frame; both scroll counters move together, and
            // the spawn countdown [44] falls by the same amount, so entities appear by distance
            // scrolled rather than by time.
            this.gameState[20] += this.gameState[19];
            this.gameState[21] += this.gameState[19];
            this.scrolledPixels += this.gameState[19];
            this.gameState[44] -= this.gameState[19];
        }

        // A full redraw request lasts one frame.
        this.flags[1] = false;

        // [4] is the scene: 0 loads the record, -3 runs the intro, 1 to 4 reset into the main
        // menu, -1 is options, -2 help, 6 stage select, 7 and 8 load a level, 9 plays, 10 is game
        // over and 11 or more runs the ending.
        switch (this.gameState[4]) {
            // Intro scene
            case -3:
                switch (introFrame) {
                    case 0:
                        // loadImage gives null for a missing image, and the draw below checks for
                        // it.
                        titleImage = loadImage("l0");
                        break;
                    case 12:
                        titleImage = null;
                        titleImage = loadImage("l1");
                        break;
                    case 24:
                        // Frame 24 shows a blank white frame between the first two images and the
                        // rest.
                        titleImage = null;
                        break;
                    case 25:
                        titleImage = null;
                        titleImage = loadImage("l2");
                        break;
                    case 26:
                        titleImage = null;
                        titleImage = loadImage("l3");
                        break;
                    case 27:
                        titleImage = null;
                        titleImage = loadImage("l4");
                        break;
                    case 28:
                        titleImage = null;
                        titleImage = loadImage("l5");
                        break;
                    case 40:
                        titleImage = null;
                        // Skips 2, the help page, and 5, the game-over image, which are loaded
                        // only in their own scenes.
                        for (int i = 0; i < 28; i++) {
                            if (i != 2 && i != 5) {
                                iconImages[i] = loadNumberedImage(i);
                            }
                        }
                        // Scene 1 steps to 2, which falls through 3 into the main menu.
                        this.gameState[4] = 1;
                        break;
                }
                if (this.gameState[4] == -3) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 320, 320);
                    if (titleImage != null) {
                        // Anchor 3 combines HCENTER and VCENTER, so the image is centred on the
                        // play area's middle (60, 60).
                        graphics.drawImage(titleImage, this.gameState[26] + 60, this.gameState[27] + 60, 3);
                    }
                }
                this.introFrame++;
                break;

            case -2:
                // iconImages[2] is null on arrival, since no other scene loads it, so this runs
                // once per visit: every icon is dropped and only the help page and label icon 4
                // are loaded.
                if (iconImages[2] == null) {
                    setSoftKeyLabels(2, 3);
                    for (int i = 0; i < 28; i++) {
                        iconImages[i] = null;
                    }
                    iconImages[2] = loadNumberedImage(2);
                    iconImages[4] = loadNumberedImage(4);
                }

                // Mask 16448 turns to page 1 and 8208 back to page 0. The helpPage test stops
                // steps past either end.
                if (this.helpPage == 0 && (this.gameState[32] & 16448) != 0) {
                    iconImages[2] = null;
                    iconImages[2] = loadImage("2_1");
                    this.helpPage++;
                } else if (this.helpPage == 1 && (this.gameState[32] & 8208) != 0) {
                    iconImages[2] = null;
                    iconImages[2] = loadNumberedImage(2);
                    this.helpPage--;
                }

                graphics.setColor(0);
                graphics.fillRect(this.gameState[26], this.gameState[27], 120, 120);
                graphics.drawImage(iconImages[2], this.gameState[26], this.gameState[27], 0);
                graphics.setColor(0);
                // A black band from y 111 covers the bottom of the help image behind the soft
                // label row.
                graphics.fillRect(this.gameState[26], this.gameState[27] + 111, 120, 120);

                // Leaves on 262144, or also on 65569 when softKeyLabels[0] is 0 or 2. Example:
                // softKeyLabels[0] = 3 indexes 0 in labelBits, so only 262144 counts.
                if ((this.gameState[32] & (262144 | (this.softKeyLabels[0] >= 0 && labelBits[this.softKeyLabels[0]] == 262144 ? 65569 : 0))) != 0) {
                    iconImages[2] = null;
                    for (int i = 0; i < 28; i++) {
                        if (i != 2 && i != 5) {
                            iconImages[i] = loadNumberedImage(i);
                        }
                    }
                    // Leaving help loads every icon but 2 and 5 again and returns to the main menu
                    // with the cursor on its first entry.
                    this.gameState[4] = 4;
                    this.gameState[0] = 0;
                    this.setSoftKeyLabels(3, 3);
                    this.helpPage = 0;
                }
                break;

            // Options menu
            case -1:
                // Set on every frame of this scene: label 1 (icon 14) on the left and label 2
                // (icon 4) on the right.
                this.setSoftKeyLabels(1, 2);
                graphics.drawImage(iconImages[17], this.gameState[26] + 50, this.gameState[27] + 15, 0);
                graphics.drawImage(iconImages[1], this.gameState[26] + 19, this.gameState[27] + 29, 0);
                graphics.drawImage(iconImages[12], this.gameState[26] + 19, this.gameState[27] + 49, 0);
                graphics.drawImage(iconImages[18], this.gameState[26] + 19, this.gameState[27] + 69, 0);

                if (starfieldEnabled) {
                    graphics.drawImage(iconImages[9], this.gameState[26] + 79, this.gameState[27] + 29, 0);
                } else {
                    graphics.drawImage(iconImages[6], this.gameState[26] + 79, this.gameState[27] + 29, 0);
                }

                if (this.gameState[41] == 0) {
                    graphics.drawImage(iconImages[7], this.gameState[26] + 79, this.gameState[27] + 49, 0);
                } else if (this.gameState[41] == 1) {
                    graphics.drawImage(iconImages[13], this.gameState[26] + 79, this.gameState[27] + 49, 0);
                } else if (this.gameState[41] == 2) {
                    graphics.drawImage(iconImages[11], this.gameState[26] + 79, this.gameState[27] + 49, 0);
                }

                if (soundEnabled) {
                    graphics.drawImage(iconImages[9], this.gameState[26] + 79, this.gameState[27] + 69, 0);
                } else {
                    graphics.drawImage(iconImages[6], this.gameState[26] + 79, this.gameState[27] + 69, 0);
                }

                // The cursor is the 4-frame tile cycle at blockIds 80..83, 20 pixels per option
                // row.
                this.drawTile(blockIds[80 + (this.gameState[5] & 3)], (short) 8, (short) (31 + this.gameState[0] * 20));

                // The select test is 131072, plus 65569 when softKeyLabels[0] is 1, the only index
                // labelBits maps to 131072.
                if ((this.gameState[32] & (131072 | (this.softKeyLabels[0] >= 0 && labelBits[this.softKeyLabels[0]] == 131072 ? 65569 : 0))) != 0) {
                    switch (this.gameState[0]) {
                        default:
                            break;
                        case 0:
                            starfieldEnabled = !starfieldEnabled;
                            break;
                        case 1:
                            // [41] cycles 0, 1, 2. At 0 enemy bullets vanish on their first frame,
                            // a new game gets 5 lives and the high score is never raised; 1 and 2
                            // give 3 lives.
                            this.gameState[41] = (this.gameState[41] + 1) % 3;
                            break;
                        case 2:
                            soundEnabled = !soundEnabled;
                            break;
                    }
                } else if ((this.gameState[32] & 4100) != 0) {
                    // Up (4100 is UP or key 2) wraps 0 to 2; down (33024 is DOWN or key 8) wraps 2
                    // to 0.
                    this.gameState[0] = this.gameState[0] - 1 < 0 ? 2 : this.gameState[0] - 1;
                } else if ((this.gameState[32] & 33024) != 0) {
                    this.gameState[0] = this.gameState[0] + 1 > 2 ? 0 : this.gameState[0] + 1;
                } else if ((this.gameState[32] & (262144 | (this.softKeyLabels[0] >= 0 && labelBits[this.softKeyLabels[0]] == 262144 ? 65569 : 0))) != 0) {
                    // Leaving options saves the record at once, so option changes persist without
                    // finishing a game.
                    this.gameState[0] = 0;
                    this.gameState[4] = 4;
                    this.saveState();
                    this.setSoftKeyLabels(3, 3);
                }
                break;

            // Initialize game (load save data)
            case 0:
                try {
                    // Store r keeps one 8-byte record 1: high score in bytes 0 to 3, big-endian,
                    // then starfield, [41], sound and [47], the highest stage reached.
                    recordStore = RecordStore.openRecordStore("r", true);
                    if (recordStore.getNumRecords() == 0) {
                        // A first run writes defaults: both toggles and [41] at 1, non-zero bytes
                        // 2 and 3, and [47] from its current value, 0 at start-up.
                        levelData[2] = (byte)-33;
                        levelData[3] = (byte)-44;
                        levelData[4] = 1;
                        levelData[5] = 1;
                        levelData[6] = 1;
                        levelData[7] = (byte) this.gameState[47];
                        recordStore.addRecord(levelData, 0, 8);
                    } else {
                        // getRecord copies into the start of levelData; the bytes are parsed below
                        // before loadResource overwrites the buffer.
                        recordStore.getRecord(1, levelData, 0);
                    }
                    recordStore.closeRecordStore();
                    recordStore = null;
                } catch (Exception e) {
                }

                // Byte 0 keeps its sign and the other three are masked, rebuilding the int as
                // saveState split it.
                this.gameState[7] = levelData[0] << 24 | (0xFF & levelData[1]) << 16 | (0xFF & levelData[2]) << 8 | 0xFF & levelData[3];
                starfieldEnabled = levelData[4] == 1;
                this.gameState[41] = levelData[5];
                soundEnabled = levelData[6] == 1;
                this.gameState[47] = levelData[7];
                // Resource c holds the shared data: bytes 0 to 1 locate section 0 for loadSection,
                // and bytes 2 to 3 point at the tables read next.
                loadResource("c");
                loadSection(0);

                int offset = levelData[2] << 8 | levelData[3] & 255;
                // Twenty 3-byte RGB colours go to [53..72], used for stars, dots and flashes.
                for (int i = 0; i < 20; i++) {
                    this.gameState[53 + i] = (levelData[offset] & 255) << 16 | (levelData[offset + 1] & 255) << 8 | levelData[offset + 2] & 255;
                    offset += 3;
                }
                // The next 645 signed bytes fill [73..717]: the angle table at [73], the step
                // tables from [137] and [153], and the values read at [641] and [661].
                for (int i = 0; i < 645; i++) {
                    this.gameState[73 + i] = levelData[offset++];
                }
                // [40] stays 1 in all the code shown; the fire test in the play scene depends on
                // it.
                this.gameState[40] = 1;
                this.gameState[0] = 0;
                this.gameState[1] = 0;
                this.gameState[4] = -3;
                break;

            case 1:
                this.gameState[4]++;
                break;

            case 2:
                this.gameState[17] = 0;
                bufferImage = null;
                bufferGraphics = null;
                bufferDirectGraphics = null;
                extraImages = null;
                this.gameState[4]++;

            case 3:
                flags[2] = false;
                this.gameState[0] = 0;
                this.gameState[14] = 0;
                this.gameState[15] = 0;
                this.gameState[19] = 0;
                this.gameState[10] = 0;
                this.gameState[11] = 0;
                this.gameState[4]++;

            // Main menu
            case 4:
                // Called on every menu frame; after the first call currentTone is -1 and it does
                // nothing.
                stopIfPlaying();
                setSoftKeyLabels(1, 3);
                graphics.drawImage(iconImages[15], this.gameState[26] + 10, this.gameState[27] + 10, 0);
                graphics.drawImage(iconImages[10], this.gameState[26] + 28, this.gameState[27] + 85, 0);
                graphics.drawImage(iconImages[17], this.gameState[26] + 70, this.gameState[27] + 85, 0);
                graphics.drawImage(iconImages[0], this.gameState[26] + 28, this.gameState[27] + 98, 0);
                graphics.drawImage(iconImages[16], this.gameState[26] + 70, this.gameState[27] + 98, 0);
                graphics.drawImage(iconImages[3], this.gameState[26] + 18, this.gameState[27] + 60, 0);
                // The cursor sits at x 17 or 60 and y 87 or 100, chosen by [0] mod 2 and [0] / 2.
                this.drawTile(blockIds[80 + (this.gameState[5] & 3)], (short) (17 + this.gameState[0] % 2 * 43), (short) (87 + this.gameState[0] / 2 * 13));

                // Up or down moves between the two rows by adding 2 mod 4.
                if ((this.gameState[32] & 4100) != 0 || (this.gameState[32] & 33024) != 0) {
                    this.gameState[0] = (this.gameState[0] + 2) % 4;
                }
                if ((this.gameState[32] & 8208) != 0 || (this.gameState[32] & 16448) != 0) {
                    // Left or right toggles the column: an even [0] gains 1 and an odd one loses
                    // 1.
                    this.gameState[0] = this.gameState[0] - (this.gameState[0] % 2 * 2 - 1);
                }

                // Start: stage 0, loop [29] from [41] - 1 but at least 0, score 0, 5 or 3 lives,
                // and ship state -51 so the first play frame brings the ship in without costing a
                // life; stage select is skipped while [47] is 0.
                if (this.gameState[0] == 0 && (this.gameState[32] & (131072 | (this.softKeyLabels[0] >= 0 && labelBits[this.softKeyLabels[0]] == 131072 ? 65569 : 0))) != 0) {
                    this.gameState[28] = 0;
                    this.gameState[29] = this.gameState[41] - 1;
                    if (this.gameState[29] < 0) {
                        this.gameState[29] = 0;
                    }
                    this.gameState[6] = 0;
                    this.gameState[9] = 3 + (2 - this.gameState[41]) / 2 * 2;
                    this.gameState[768] = -51;
                    this.gameState[4] = 6;
                    if (this.gameState[47] < 1) {
                        this.gameState[4] = 7;
                    }
                }

                if (this.gameState[0] == 1 && (this.gameState[32] & (131072 | (this.softKeyLabels[0] >= 0 && labelBits[this.softKeyLabels[0]] == 131072 ? 65569 : 0))) != 0) {
                    this.gameState[0] = 0;
                    this.gameState[4] = -1;
                }
                if (this.gameState[0] == 2 && (this.gameState[32] & (131072 | (this.softKeyLabels[0] >= 0 && labelBits[this.softKeyLabels[0]] == 131072 ? 65569 : 0))) != 0) {
                    this.gameState[0] = 0;
                    this.gameState[4] = -2;
                }
                if (this.gameState[0] == 3 && (this.gameState[32] & (131072 | (this.softKeyLabels[0] >= 0 && labelBits[this.softKeyLabels[0]] == 131072 ? 65569 : 0))) != 0) {
                    // run sees the flag after this paint returns and ends the MIDlet.
                    this.exitRequested = true;
                }
                break;

            // Stage select
            case 6:
                graphics.drawImage(iconImages[20], this.gameState[26] + 48, this.gameState[27] + 30, 0);
                // Lists stages 0 to [47], so the highest stage reached also sets how many can be
                // picked.
                for (int i = 0; i <= this.gameState[47]; i++) {
                    graphics.drawImage(iconImages[21 + i], this.gameState[26] + 42, this.gameState[27] + (46 + i * 10), 0);
                }

                if ((this.gameState[32] & 4100) != 0) {
                    // Adding [47] and taking the remainder by [47] + 1 below moves up one with
                    // wrap. Example: [47] 2 and [0] 0 give 2.
                    this.gameState[0] += this.gameState[47];
                }
                if ((this.gameState[32] & 33024) != 0) {
                    this.gameState[0]++;
                }
                // Mask 1024 returns to scene 3, which falls through to the main menu.
                if ((this.gameState[32] & 1024) != 0) {
                    this.gameState[4] = 3;
                }

                this.gameState[0] %= this.gameState[47] + 1;
                this.drawTile(blockIds[80 + (this.gameState[5] & 3)], (short) 31, (short) (48 + this.gameState[0] * 10));

                if ((this.gameState[32] & (131072 | (this.softKeyLabels[0] >= 0 && labelBits[this.softKeyLabels[0]] == 131072 ? 65569 : 0))) != 0) {
                    this.gameState[28] = this.gameState[0];
                    this.gameState[4]++;
                }
                break;

            // Loading level
            case 7:
                this.setSoftKeyLabels(3, 3);
                this.gameState[4]++;
                break;

            // Load level data
            case 8: {
                bufferImage = null;
                bufferGraphics = null;
                bufferDirectGraphics = null;

                for (int i = 0; i < 28; i++) {
                    // Keeps 27, 14 and 4, the soft label icons in labelIcons, and 8 and 19, which
                    // the pause menu draws.
                    if (i != 27 && i != 8 && i != 19 && i != 14 && i != 4) {
                        iconImages[i] = null;
                    }
                }

                // The level resource is named by the stage number alone, 0 to 5.
                loadResource(Integer.toString(this.gameState[28]));
                // Level header at the 16-bit offset in bytes 0..1. 9 bytes go into [10..18],
                // including the scroll mode [17], then one byte sets flags[5].
                int dp = levelData[0] << 8 | levelData[1] & 255;

                // The 9 header bytes give [10] and [11] the horizontal and vertical weights, [12]
                // and [13] offsets for second tiles of pickups and options, [14] and [15] the
                // per-frame drift of every entity, [16] a tile offset, [17] the background, and
                // [18].
                for (int i = 0; i < 9; i++) {
                    this.gameState[10 + i] = levelData[dp++];
                }
                flags[5] = false;
                if (levelData[dp++] != 0) {
                    flags[5] = true;
                }

                int mi = 0;
                // The first word list, ending at a byte of -1, holds the shape and pattern tables
                // that several entity types read from [4500]; the spawn script follows it.
                while (levelData[dp] != -1) {
                    blockIds[4500 + mi++] = (short) ((levelData[dp] << 8) + (levelData[dp + 1] & 255));
                    dp += 2;
                }

                dp++;
                // Spawning starts after 16 pixels of scroll, at word [45], the first after the
                // tables.
                this.gameState[44] = 16;
                this.gameState[45] = mi;

                int mv;
                // The script ends at word 32512, which is not stored.
                while ((mv = levelData[dp] << 8 | levelData[dp + 1] & 255) != 32512) {
                    blockIds[4500 + mi++] = (short) mv;
                    dp += 2;
                }

                // [52] points just past the script, at the 16-bit values and path bytes read by
                // types 9 and 10.
                this.gameState[52] = dp + 2;
                loadSection(1);

                // Example: a header value of 11 also loads section 2 and leaves mode 3.
                if (this.gameState[17] >= 7) {
                    loadSection(2);
                }
                this.gameState[17] &= 7;
                flags[1] = true;

                // The collision ring starts open; cells fill in as strips are drawn.
                for (int i = 0; i < 256; i++) {
                    this.gameState[5261 + i] = 0;
                }
                this.gameState[33] = 0;
                this.gameState[34] = -1;
                this.gameState[35] = -1;

                // Chains all 256 slots into the free list 0, 1, ... 255 with both ends of the used
                // list empty.
                int pi = 0;
                for (; pi < 255; pi++) {
                    this.gameState[1049 + pi] = pi + 1;
                }
                this.gameState[1049 + pi] = -1;
                // Resets the stage-end counter [46], the row countdown [22] and the scroll
                // position [20]; scroll starts at 2 pixels a frame.
                this.gameState[46] = this.gameState[22] = this.gameState[20] = this.gameState[8] = 0;
                this.gameState[19] = 2;
                this.gameState[4] = 9;

                for (int i = 0; i < 25; i++) {
                    this.gameState[4427 + i] = -1;
                }

                // Stage s plays tone s + 1, one of the looping tones 1 to 6.
                this.setPendingTone(this.gameState[28] + 1);

                // loadSection has already built the level's Images and refills these copies before
                // building more, so every cached copy is dropped.
                for (int i = 0; i < spriteData.length; i++) {
                    spriteData[i] = null;
                }

                // Always true here, as bufferImage was cleared at the top of this case; a fresh
                // ring resets both scroll counters and the grey level.
                if (bufferImage == null) {
                    bufferImage = Image.createImage(128, 128);
                    bufferGraphics = bufferImage.getGraphics();
                    bufferDirectGraphics = DirectUtils.getDirectGraphics(bufferGraphics);
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(0, 0, 128, 128);
                    scrolledPixels = 0;
                    scrollPos = 0;
                    greyLevel = 0;
                }

                // Label 0 (icon 27) shows on the left during play; its soft key gives 262144, the
                // pause press.
                setSoftKeyLabels(0, 3);
                break;
            }

            // In-game (Main game loop)
            case 9: {
                // Pausing accepts only 262144. Resuming also accepts 65569 when softKeyLabels[0]
                // maps to 262144.
                if (
                        ((this.gameState[32] & (262144 | (this.softKeyLabels[0] >= 0 && labelBits[this.softKeyLabels[0]] == 262144 ? 65569 : 0))) != 0
                        && this.flags[2]
                ) || (
                        (this.gameState[32] & 262144) != 0
                        && !this.flags[2]
                )) {
                    // Pausing records the tone to resume and clears [32], so the press that paused
                    // is not also read below as a menu choice.
                    this.flags[2] = !this.flags[2];
                    if (!this.flags[2]) {
                        this.setPendingTone(pausedTone);
                        this.setSoftKeyLabels(0, 3);
                    } else {
                        this.gameState[0] = 0;
                        pausedTone = currentTone;
                        this.setSoftKeyLabels(1, 2);
                        this.gameState[32] = 0;
                    }
                }

                if (this.flags[2]) {
                    // Pause menu: resume at [0] 0 and quit at 1, 20 pixels apart.
                    graphics.drawImage(iconImages[8], this.gameState[26] + 35, this.gameState[27] + 40, 0);
                    graphics.drawImage(iconImages[19], this.gameState[26] + 35, this.gameState[27] + 60, 0);
                    this.drawTile(blockIds[80 + (this.gameState[5] & 3)], (short) 24, (short) (43 + this.gameState[0] * 20));

                    if ((this.gameState[32] & 4100) != 0 || (this.gameState[32] & 33024) != 0) {
                        this.gameState[0] = (this.gameState[0] + 1) % 2;
                        this.stopTone();
                        this.playing = false;
                    } else if ((this.gameState[32] & (131072 | (this.softKeyLabels[0] >= 0 && labelBits[this.softKeyLabels[0]] == 131072 ? 65569 : 0))) != 0) {
                        if (this.gameState[0] == 0) {
                            this.setPendingTone(pausedTone);
                            this.setSoftKeyLabels(0, 3);
                            this.flags[2] = !this.flags[2];
                        } else {
                            this.stopTone();
                            this.playing = false;
                            // [46] at 256 is already past game over's wait of 100, so that scene
                            // returns to the menu on its first frame.
                            this.gameState[46] = 256;
                            this.gameState[4] = 10;
                        }
                    } else {
                        // Every paused frame stops the tone and clears playing, so no new map
                        // columns or rows are drawn.
                        this.stopTone();
                        this.playing = false;
                    }
                    break;
                }

                // playing is set only during play; the scroll modes draw new columns and rows
                // only while it is set.
                this.playing = true;
                // Mask 1024 pauses from the next frame on, through the pause branch above.
                if ((this.gameState[32] & 1024) != 0) {
                    this.gameState[30] |= 262144;
                }

                // Spawn sprites
                if (this.gameState[44] < 0) {
                    // Each time [44] goes negative, 16 pixels are added and one script word runs,
                    // plus each following word while bit 15 of the last one is set.
                    this.gameState[44] += 16;
                    short si;
                    do {
                        int stype;
                        int sparam;
                        // The type is bits 8 to 14 of the word and the low byte is its argument.
                        switch (stype = (si = this.blockIds[4500 + this.gameState[45]]) >> 8 & 127) {
                            case 0:
                                // Type 0 is a wait: low byte n delays the next word by n - 1 more
                                // 16-pixel steps, so 5 adds 64 pixels.
                                this.gameState[44] += (si - 1) * 16;
                                break;

                            case 9:
                                sparam = this.levelData[0 + this.gameState[52] + (this.blockIds[4501 + this.gameState[45]] >> 8 & 15)] << 8 | this.levelData[1 + this.gameState[52] + (this.blockIds[4501 + this.gameState[45]] >> 8 & 15)] & 255;
                                // spawnSprite is passed x, y and a word whose low byte equals a
                                // case number of the sprite switch below.
                                this.spawnSprite(sparam,
                                        (si & 31) * 4,
                                        (si & 224) << 11 | (this.blockIds[4501 + this.gameState[45]] & 61440) >> 4 | 9);
                                this.gameState[44] += ((this.blockIds[4501 + this.gameState[45]] & 255) - 1) * 16;
                                this.gameState[45]++;
                                break;

                            case 11:
                                this.gameState[21] = 0;
                                this.gameState[17] = 4;
                                break;

                            case 12:
                                if ((si & 255) == 0) {
                                    this.gameState[768] = 2;
                                } else {
                                    this.gameState[19] = this.gameState[15] = si & 255;
                                }
                                break;

                            case 17:
                                this.gameState[4493 + (si >> 5 & 7)] = 0;
                                for (int j = 0; j < (si >> 3 & 3) + 2; j++) {
                                    this.spawnSprite(
                                            120 + this.gameState[11] * (((si & 7) << 4) + j * 8 - 120),
                                            -8 + this.gameState[10] * (((si & 7) << 4) + (j + 1) * 8),
                                            (si & 224) << 11 | ((si >> 3 & 3) + 2) << 24 | 17
                                    );
                                }
                                break;

                            case 26:
                                this.spawnSprite(
                                        120,
                                        (si & 31) * 4,
                                        (si & 192) << 18 | (si & 64) << 15 | 2048 | stype
                                );
                                break;

                            case 89:
                                this.spawnSprite(
                                        (si & 1) * 112,
                                        -8,
                                        (si & 224) << 19 | (si & 30) << 15 | (si & 1) << 8 | 89
                                );
                                break;

                            case 126:
                                this.gameState[45]--;
                                break;

                            default:
                                if (this.flags[5]) {
                                    this.spawnSprite(120, (si & 31) * 4, (si & 224) << 3 | stype);
                                } else {
                                    this.spawnSprite((si & 31) * 4, -8, (si & 224) << 3 | stype);
                                }
                                break;
                        }
                        this.gameState[45]++;
                    } while ((si & 32768) != 0);
                }

                // Player shots
                for (int i = 0; i < 25; i++) {
                    switch (this.gameState[4427 + i]) {
                        default:
                            break;

                        case 0:
                            this.gameState[4377 + i] += this.gameState[10] * 10;
                            this.gameState[4402 + i] -= this.gameState[11] * 10;
                            if ((isBlocked(this.gameState[4377 + i] + 3, this.gameState[4402 + i] + 3) | 120 - this.gameState[4377 + i] | this.gameState[4402 + i]) < 0) {
                                this.gameState[4427 + i] = -1;
                            }
                            this.drawTile(blockIds[101 + this.gameState[16]], (short) this.gameState[4377 + i], (short) this.gameState[4402 + i]);
                            break;

                        case 1:
                            this.gameState[4377 + i] += 3 - 6 * this.gameState[11];
                            this.gameState[4402 + i] -= 3;
                            int fr = 104;
                            if (isBlocked(this.gameState[4377 + i] + 4, this.gameState[4402 + i] + 4) != 0) {
                                this.gameState[4377 + i] += 3 * this.gameState[11];
                                this.gameState[4402 + i] += 3 * this.gameState[10];
                                fr = 103;
                                if (isBlocked(this.gameState[4377 + i] + 4, this.gameState[4402 + i] + 4) != 0) {
                                    this.gameState[4427 + i] = -1;
                                }
                            }
                            this.drawTile(blockIds[fr + this.gameState[16]], (short) this.gameState[4377 + i], (short) this.gameState[4402 + i]);
                            if ((120 - this.gameState[4377 + i] | this.gameState[4402 + i]) < 0) {
                                this.gameState[4427 + i] = -1;
                            }
                            break;

                        case 2:
                            this.gameState[4377 + i] += 3;
                            this.gameState[4402 + i] += 3 - 6 * this.gameState[11];
                            fr = 105;
                            if (isBlocked(this.gameState[4377 + i] + 4, this.gameState[4402 + i] + 4) != 0) {
                                this.gameState[4377 + i] -= 3 * this.gameState[11];
                                this.gameState[4402 + i] -= 3 * this.gameState[10];
                                fr = 103;
                                if (isBlocked(this.gameState[4377 + i] + 4, this.gameState[4402 + i] + 4) != 0) {
                                    this.gameState[4427 + i] = -1;
                                }
                            }
                            this.drawTile(blockIds[fr + this.gameState[16]], (short) this.gameState[4377 + i], (short) this.gameState[4402 + i]);
                            if ((120 - this.gameState[4377 + i] | 120 - this.gameState[4402 + i]) < 0) {
                                this.gameState[4427 + i] = -1;
                            }
                            break;

                        case 3:
                            this.gameState[4377 + i] += 10 * this.gameState[10];
                            this.gameState[4402 + i] -= 10 * this.gameState[11];
                            this.gameState[4452 + i]++;
                            if ((isBlocked(this.gameState[4377 + i] + 3, this.gameState[4402 + i]) | 120 - this.gameState[4377 + i] | this.gameState[4402 + i]) < 0) {
                                this.gameState[4427 + i] = -1;
                            }
                            fr = 106 + this.gameState[16];
                            if (5 <= this.gameState[4452 + i]) {
                                int fv = this.gameState[4452 + i] / 4;
                                this.drawTile(blockIds[fr + 1], (short) (this.gameState[4377 + i] - fv * this.gameState[11]), (short) (this.gameState[4402 + i] - fv * this.gameState[10]));
                                this.drawTile(blockIds[fr + 2], (short) (this.gameState[4377 + i] + fv * this.gameState[11]), (short) (this.gameState[4402 + i] + fv * this.gameState[10]));
                            }
                            int fw = this.gameState[4452 + i];
                            this.drawTile(blockIds[fr], (short) (this.gameState[4377 + i] - fw * this.gameState[11]), (short) (this.gameState[4402 + i] - fw * this.gameState[10]));
                            this.drawTile(blockIds[fr + 3], (short) (this.gameState[4377 + i] + fw * this.gameState[11]), (short) (this.gameState[4402 + i] + fw * this.gameState[10]));
                            break;

                        case 4:
                            if (this.flags[5]) {
                                this.gameState[4402 + i] = this.gameState[718 + i / 5 * 6] + 5;
                                for (int fu = this.gameState[4402 + i]; fu < this.gameState[4377 + i]; fu += 8) {
                                    if ((isBlocked(fu, this.gameState[743 + i / 5 * 6]) | 120 - fu) < 0) {
                                        this.gameState[4427 + i]++;
                                        break;
                                    }
                                    this.drawTile(blockIds[102], (short) fu, (short) this.gameState[743 + i / 5 * 6]);
                                }
                                this.gameState[4377 + i] += 8;
                            } else {
                                this.gameState[4377 + i] = this.gameState[743 + i / 5 * 6] + 5;
                                for (int fu = this.gameState[4377 + i] - 8; fu >= this.gameState[4402 + i]; fu -= 8) {
                                    if ((isBlocked(this.gameState[718 + i / 5 * 6] + 3, fu) | fu) < 0) {
                                        this.gameState[4427 + i]++;
                                        break;
                                    }
                                    this.drawTile(blockIds[183], (short) (this.gameState[718 + i / 5 * 6] + 2), (short) fu);
                                }
                                this.gameState[4402 + i] -= 8;
                            }
                            break;

                        case 5:
                            if (this.flags[5]) {
                                for (int fu = this.gameState[4402 + i]; fu < this.gameState[4377 + i] && isBlocked(fu, this.gameState[743 + i / 5 * 6]) >= 0; fu += 8) {
                                    this.drawTile(blockIds[102], (short) fu, (short) this.gameState[743 + i / 5 * 6]);
                                }
                                if (this.gameState[4377 + i] <= this.gameState[4402 + i]) {
                                    this.gameState[4427 + i] = -1;
                                }
                                this.gameState[4402 + i] += 8;
                            } else {
                                for (int fu = this.gameState[4377 + i] - 8; fu >= this.gameState[4402 + i] && isBlocked(this.gameState[718 + i / 5 * 6] + 3, fu) >= 0; fu -= 8) {
                                    this.drawTile(blockIds[183], (short) (this.gameState[718 + i / 5 * 6] + 2), (short) fu);
                                }
                                if (this.gameState[4377 + i] <= this.gameState[4402 + i]) {
                                    this.gameState[4427 + i] = -1;
                                }
                                this.gameState[4377 + i] -= 8;
                            }
                            break;
                    }
                }

                // Update active objects
                int sptr = this.gameState[35];
                while (sptr != -1) {
                    int screenX = this.gameState[1305 + sptr] - this.gameState[14];
                    int screenY = this.gameState[1561 + sptr] + this.gameState[15];
                    int nextSptr = this.gameState[793 + sptr];

                    // Released when x < -16, x > 136, y < -16 or y > 124. A case below can move
                    // screenX or screenY far off-screen to have the slot released on the next
                    // frame.
                    if ((screenX + 16 | 120 + 16 - screenX | screenY + 16 | 120 + 4 - screenY) < 0) {
                        this.releaseSprite(sptr);
                        sptr = nextSptr;
                        continue;
                    }

                    // The slot's age is written back plus one after the switch. A case that
                    // subtracts 2 therefore counts down one per frame.
                    int age = this.gameState[3097 + sptr];
                    // Sprite AI state machine
                    switch (this.gameState[2841 + sptr]) {
                        default:
                            break;

                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4: {
                            int fr = this.gameState[2841 + sptr] * 8 + (age & 6) + this.gameState[16];
                            this.drawTile(blockIds[118 + fr], (short) screenX, (short) screenY);
                            this.drawTile(blockIds[119 + fr], (short) (screenX + this.gameState[12]), (short) (screenY - this.gameState[13]));
                            if ((-50 - this.gameState[768] & this.gameState[718] - 6 - this.gameState[10] * 8 - screenX & screenX - (this.gameState[718] + 10 + this.gameState[10] * 8) & this.gameState[743] - 6 - this.gameState[11] * 2 - screenY & screenY - (this.gameState[743] + 10 + this.gameState[11] * 10)) < 0) {
                                this.gameState[6] += 2000;
                                this.releaseSprite(sptr);
                                if (this.gameState[2841 + sptr] == 0) {
                                    if (this.gameState[36] < 7) {
                                        this.gameState[36] += 2;
                                    }
                                } else if (this.gameState[2841 + sptr] == 1) {
                                    this.gameState[42]++;
                                    flags[3] = true;
                                } else if (this.gameState[2841 + sptr] == 2) {
                                    if (this.gameState[39] < 4) {
                                        this.gameState[39]++;
                                        this.gameState[42]++;
                                    }
                                } else {
                                    this.gameState[37] = this.gameState[2841 + sptr];
                                }
                                if (15 < this.gameState[42]) {
                                    this.gameState[42] = 15;
                                }
                            }
                            break;
                        }

                        case 5:
                            this.drawTile(blockIds[158 + (age >> 2 & 1)], (short) screenX, (short) screenY);
                            if ((-50 - this.gameState[768] & this.gameState[718] - 7 - screenX & screenX - (this.gameState[718] + 13 + this.gameState[10] * 8) & this.gameState[743] - 7 - screenY & screenY - (this.gameState[743] + 7 + this.gameState[11] * 8)) < 0) {
                                this.gameState[6] += 2000;
                                this.releaseSprite(sptr);
                                this.gameState[38] = 10;
                            }
                            break;

                        case 6:
                            this.drawBlock(247 + (age & 12), screenX, screenY);
                            if (age >= 11) {
                                this.releaseSprite(sptr);
                            }
                            break;

                        case 7:
                        case 8:
                            if (age == 0) {
                                this.gameState[3353 + sptr] = this.lookupAngle(screenX, screenY);
                            }
                        case 84:
                            if (this.gameState[41] * (1 + this.isBlocked(screenX, screenY)) == 0) {
                                this.releaseSprite(sptr);
                            } else {
                                if (this.checkPlayerHit(screenX, screenY)) {
                                    this.releaseSprite(sptr);
                                }
                                screenX = this.advanceX(sptr, 3);
                                screenY = this.advanceY(sptr, 3);
                                int tile = 80;
                                if (this.gameState[2841 + sptr] == 8) {
                                    tile = 404;
                                }
                                this.drawTile(blockIds[tile + (age & 3)], (short) screenX, (short) screenY);
                            }
                            break;

                        case 9:
                            // Undoes the scroll offset. For this type screenX is an offset into
                            // the table at [52], not a screen x.
                            screenX += this.gameState[14];
                            screenY -= this.gameState[15];
                            if (age == 0) {
                                this.gameState[2073 + sptr] = 0;
                                this.gameState[4477 + this.gameState[3353 + sptr]] = 0;
                                this.gameState[4485 + this.gameState[3353 + sptr]] = this.gameState[3609 + sptr];
                            }
                            while (true) {
                                // After a byte count at screenX come 3-byte records (x, y, start
                                // age).
                                // Every record whose start age has passed is issued; the slot is
                                // released when the count is used up.
                                if (age <= this.levelData[3 + this.gameState[52] + (screenX + this.gameState[2073 + sptr])]) {
                                    break;
                                }
                                if (this.gameState[2073 + sptr] >= this.levelData[0 + this.gameState[52] + screenX]) {
                                    this.releaseSprite(sptr);
                                    break;
                                }
                                if (this.flags[5]) {
                                    this.spawnSprite(
                                            120 + this.levelData[1 + this.gameState[52] + (screenX + this.gameState[2073 + sptr])],
                                            screenY + this.levelData[2 + this.gameState[52] + (screenX + this.gameState[2073 + sptr])],
                                            this.levelData[0 + this.gameState[52] + screenX] << 24 | 1 + screenX + this.levelData[0 + this.gameState[52] + screenX] << 16 | this.gameState[3353 + sptr] << 8 | 10
                                    );
                                } else {
                                    this.spawnSprite(
                                            screenY + this.levelData[2 + this.gameState[52] + (screenX + this.gameState[2073 + sptr])],
                                            this.levelData[1 + this.gameState[52] + (screenX + this.gameState[2073 + sptr])],
                                            this.levelData[0 + this.gameState[52] + screenX] << 24 | 1 + screenX + this.levelData[0 + this.gameState[52] + screenX] << 16 | this.gameState[3353 + sptr] << 8 | 10
                                    );
                                }
                                this.gameState[2073 + sptr] += 3;
                            }
                            break;

                        case 10:
                            age -= 2;
                            if (age < 0) {
                                this.gameState[1817 + sptr] = this.gameState[137 + this.levelData[1 + this.gameState[52] + this.gameState[3609 + sptr]]];
                                this.gameState[2073 + sptr] = this.gameState[153 + this.levelData[1 + this.gameState[52] + this.gameState[3609 + sptr]]];
                                age = this.levelData[0 + this.gameState[52] + this.gameState[3609 + sptr]];
                                this.gameState[3609 + sptr] += 2;
                            }
                            screenX = (this.gameState[2329 + sptr] += this.gameState[1817 + sptr] * 3) >> 4;
                            screenY = (this.gameState[2585 + sptr] += this.gameState[2073 + sptr] * 3) >> 4;
                            this.drawTile(blockIds[271 + this.gameState[11] * 6 - this.gameState[4485 + this.gameState[3353 + sptr]] / 7 * 12 + age % 6], (short) screenX, (short) screenY);
                            if (this.hitSprite(screenX, screenY, sptr, 300)) {
                                this.gameState[4477 + this.gameState[3353 + sptr]] += 3;
                                if (this.gameState[4477 + this.gameState[3353 + sptr]] >= this.gameState[3865 + sptr] && this.gameState[4485 + this.gameState[3353 + sptr]] != 7) {
                                    this.spawnSprite(screenX, screenY, this.gameState[4485 + this.gameState[3353 + sptr]]);
                                }
                            }
                            break;

                        case 13:
                            age -= 2;
                            if (age <= 0) {
                                this.drawTile(blockIds[this.gameState[3609 + sptr] << 8 | this.gameState[3353 + sptr] & 255], (short) screenX, (short) screenY);
                                if (this.checkCollision(screenX, screenY, sptr) != 0) {
                                    age = 60 - this.gameState[42] * 2;
                                }
                            }
                            break;

                        case 14:
                            screenX = screenY = 0;
                            if ((age & 3) == 0) {
                                this.gameState[3609 + sptr] = blockIds[4500 + this.gameState[3353 + sptr] * 14];
                                for (int fw = 0; fw < 13; fw++) {
                                    short sval;
                                    if ((sval = this.blockIds[4501 + (this.gameState[3353 + sptr] * 14 + age / 4 % (this.gameState[3609 + sptr] >> 8) * 13 + fw)]) != 0) {
                                        this.spawnSprite(
                                                this.gameState[11] * ((fw + 1) * 8 - 120) + 120,
                                                this.gameState[10] * ((fw + 2) * 8) - 8,
                                                sval << 8 | 13
                                        );
                                    }
                                }
                            }
                            if (4 * (this.gameState[3609 + sptr] & 255) - 1 <= age) {
                                this.releaseSprite(sptr);
                            }
                            break;

                        case 15:
                            if ((age & 3) == 0) {
                                this.spawnSprite(
                                        this.gameState[3353 + sptr] * 72 + 2 * age,
                                        -8,
                                        this.gameState[3353 + sptr] << 8 | 16
                                );
                                if (age >= screenX) {
                                    this.releaseSprite(sptr);
                                }
                            }
                            break;

                        case 16: {
                            int tile = 292;
                            screenY += (age & 1) - 2;
                            if (age < 15) {
                                screenY += 2;
                                screenX += 1 - this.gameState[3353 + sptr] * 2;
                            } else if (age < 25) {
                                tile = 292 + (age - 15) / 2;
                                if (age == 19) {
                                    this.spawnSprite(screenX, screenY, 7);
                                }
                            } else if (33 - this.gameState[42] / 2 < age) {
                                tile = 298;
                                if (age < 33 - this.gameState[42] / 2 + 10) {
                                    tile = 296 + (age - (33 - this.gameState[42] / 2)) / 5;
                                }
                                screenY -= 2;
                                screenX += 2 - this.gameState[3353 + sptr] * 4;
                            }
                            this.hitSprite(screenX, screenY, sptr, 300);
                            this.drawTile(blockIds[tile], (short) screenX, (short) screenY);
                            break;
                        }

                        case 17: {
                            this.gameState[3353 + sptr] = this.turnToward(this.gameState[2329 + sptr], this.gameState[2585 + sptr], this.gameState[3353 + sptr], 1);
                            if ((age - 10 | 120 - age) < 0) {
                                this.gameState[3353 + sptr] = this.gameState[10] * 64 * 3 / 4;
                            }
                            screenX = this.advanceX(sptr, 2);
                            screenY = this.advanceY(sptr, 2);
                            if ((age + 1) % (150 - this.gameState[42] * 8) == 0) {
                                this.spawnSprite(screenX, screenY, 7);
                            }
                            int tile = 299;
                            if (this.hitSprite(screenX, screenY, sptr, 300)) {
                                this.gameState[4493 + this.gameState[3609 + sptr]]++;
                            }
                            if (this.gameState[3609 + sptr] != 7) {
                                tile = tile + 16;
                                if (this.gameState[4493 + this.gameState[3609 + sptr]] >= this.gameState[3865 + sptr]) {
                                    this.spawnSprite(screenX, screenY, this.gameState[3609 + sptr]);
                                }
                            }
                            this.drawTile(blockIds[tile + this.gameState[3353 + sptr] / 4], (short) screenX, (short) screenY);
                            break;
                        }

                        case 18:
                            screenX += this.gameState[14];
                            screenY -= this.gameState[15];
                            if ((age & 3) == 0) {
                                this.spawnSprite(screenX, screenY, 16 - age << 16 | 19);
                            }
                            if (age >= 19) {
                                this.releaseSprite(sptr);
                            }
                            break;

                        case 19:
                            this.gameState[3353 + sptr] = this.lookupAngle(screenX, screenY) & -8;
                            if ((age - this.gameState[3609 + sptr] | 120 - age) < 0) {
                                this.gameState[3353 + sptr] = this.gameState[10] * 64 * 3 / 4;
                            }
                            screenX = this.advanceX(sptr, 2);
                            screenY = this.advanceY(sptr, 2);
                            this.drawTile(blockIds[331 + this.gameState[3353 + sptr] / 8], (short) screenX, (short) screenY);
                            if (this.hitSprite(screenX, screenY, sptr, 300) && sptr % (6 - this.gameState[42] / 3) == 0) {
                                for (int fw = 8; fw < 64; fw += 8) {
                                    this.spawnSprite(screenX, screenY, fw << 8 | 20);
                                }
                            }
                            break;

                        case 20:
                            screenX = this.advanceX(sptr, 1);
                            screenY = this.advanceY(sptr, 1);
                            this.drawTile(blockIds[339 + this.gameState[3353 + sptr] / 4 + (age & 1)], (short) screenX, (short) screenY);
                            this.checkPlayerHit(screenX, screenY);
                            break;

                        case 21:
                            screenX += this.gameState[14];
                            screenY -= this.gameState[15];
                            if (age % (29 - this.gameState[42]) == 0) {
                                int fw = this.gameState[11] * screenX + this.gameState[10] * screenY + age / 16;
                                int fx = this.gameState[641 + fw++] & 127;
                                int fy = this.gameState[641 + fw];
                                this.spawnSprite(
                                        120 + this.gameState[11] * (fx - 120),
                                        -8 + this.gameState[10] * (fx + 8),
                                        (fy & 192) << 18 | this.gameState[3353 + sptr] << 16 | ((fy & 15) - 8 + this.gameState[10] * 64 * 3 / 4 & 63) << 8 | 22
                                );
                            }
                            if (age >= 255) {
                                this.releaseSprite(sptr);
                            }
                            break;

                        case 22: {
                            screenX = this.advanceX(sptr, this.gameState[3609 + sptr]);
                            screenY = this.advanceY(sptr, this.gameState[3609 + sptr]);
                            int tile = 283;
                            if (this.gameState[3865 + sptr] == 1) {
                                tile++;
                                this.drawTile(blockIds[285], (short) screenX, (short) (screenY + 8));
                            } else if (this.gameState[3865 + sptr] == 2) {
                                tile += 3;
                                this.drawTile(blockIds[287], (short) (screenX + 8 - 2), (short) screenY);
                                this.checkCollision(screenX + 5, screenY, -1);
                            } else if (this.gameState[3865 + sptr] == 3) {
                                tile += 5;
                                this.drawTile(blockIds[289], (short) (screenX + 8 - 2), (short) screenY);
                                this.drawTile(blockIds[290], (short) screenX, (short) (screenY + 8));
                                this.drawTile(blockIds[291], (short) (screenX + 8 - 2), (short) (screenY + 8));
                                this.checkCollision(screenX + 5, screenY + 8, -1);
                            }
                            this.drawTile(blockIds[tile], (short) screenX, (short) screenY);
                            this.checkCollision(screenX, screenY, -1);
                            break;
                        }

                        case 23: {
                            if (age == 0) {
                                this.gameState[4121 + sptr] = this.gameState[42] + 1;
                            }
                            int tile = 355;
                            this.gameState[3353 + sptr] = this.lookupAngle(screenX, screenY);
                            screenX = this.advanceX(sptr, 1);
                            screenY = this.advanceY(sptr, 1);
                            int fw = (age + 16) * 2 & 63;
                            this.gameState[1817 + sptr] = this.gameState[137 + fw] * 2 + screenX;
                            this.gameState[2073 + sptr] = this.gameState[153 + fw] * 2 + screenY;
                            int fx;
                            for (fx = 0; fx < 16; fx += 8) {
                                this.drawTile(blockIds[tile++], (short) this.gameState[1817 + sptr], (short) (this.gameState[2073 + sptr] + fx));
                                this.drawTile(blockIds[tile++], (short) (this.gameState[1817 + sptr] + 8), (short) (this.gameState[2073 + sptr] + fx));
                                this.drawTile(blockIds[tile++], (short) (this.gameState[1817 + sptr] + 16), (short) (this.gameState[2073 + sptr] + fx));
                            }
                            if ((age + 1) % (150 - this.gameState[42] * 8) == 0) {
                                this.spawnSprite(screenX, screenY, 7);
                            }
                            this.gameState[25] = this.gameState[53 + (age & 15)];
                            this.drawTile(blockIds[tile], (short) (this.gameState[1817 + sptr] + 8), (short) (this.gameState[2073 + sptr] + fx));
                            if (this.hitSprite(this.gameState[1817 + sptr], this.gameState[2073 + sptr], sptr, 1000)) {
                                break;
                            }
                            this.hitSprite(this.gameState[1817 + sptr] + 13, this.gameState[2073 + sptr], sptr, 1000);
                            break;
                        }

                        case 24:
                            if (age == 25) {
                                this.setPendingTone(0);
                                this.releaseSprite(sptr);
                            }
                            break;

                        case 25:
                            this.releaseSprite(sptr);
                            break;

                        case 26: case 27: {
                            int fx = (this.gameState[3865 + sptr] + 1) * 64;
                            if (this.gameState[2841 + sptr] < 27) {
                                this.gameState[4492 + (fx - this.gameState[3353 + sptr])] = this.gameState[2329 + sptr] -= this.gameState[14] << 4;
                                this.gameState[4748 + (fx - this.gameState[3353 + sptr])] = this.gameState[2585 + sptr];
                            }
                            if (this.gameState[46] != 0) {
                                screenX = -100;
                            }

                            for (int fy = this.gameState[3353 + sptr]; fy > 0; fy--) {
                                fx--;
                                this.gameState[4493 + fx] -= this.gameState[14] << 4;
                                if (age < fy * 6 / 2) {
                                    this.gameState[5005 + fx] = this.gameState[3609 + sptr] * 2;
                                    this.gameState[4493 + fx] = this.gameState[2329 + sptr] + age * this.gameState[137 + this.gameState[5005 + fx] / 2] * 2;
                                    this.gameState[4749 + fx] = this.gameState[2585 + sptr] + age * this.gameState[153 + this.gameState[5005 + fx] / 2] * 2;
                                } else if (this.gameState[3353 + sptr] * 6 / 2 < age) {
                                    this.gameState[5005 + fx] = this.turnToward(this.gameState[4493 + fx], this.gameState[4749 + fx], this.gameState[5005 + fx], 2);
                                    this.gameState[4493 + fx] = this.gameState[4492 + fx] + this.gameState[137 + this.gameState[5005 + fx] / 2] * 6;
                                    this.gameState[4749 + fx] = this.gameState[4748 + fx] + this.gameState[153 + this.gameState[5005 + fx] / 2] * 6;
                                }

                                this.gameState[4121 + sptr] = 64;
                                int cannon = 403;
                                if (this.gameState[2841 + sptr] < 27) {
                                    cannon = 418;
                                    if (fy == 4) {
                                        this.gameState[4121 + sptr] = 1;
                                        cannon++;
                                    }
                                }
                                if ((fy & 1) == 0 && this.checkCollision(this.gameState[4493 + fx] >> 4, this.gameState[4749 + fx] >> 4, sptr) != 0) {
                                    this.gameState[4121 + sptr]--;
                                    if (this.gameState[4121 + sptr] <= 0) {
                                        this.gameState[0] = (this.gameState[3865 + sptr] + 1) * 64;
                                        this.gameState[1] = this.gameState[3353 + sptr];
                                        while (this.gameState[1] > 0) {
                                            this.gameState[0]--;
                                            this.spawnSprite(this.gameState[4493 + this.gameState[0]] >> 4, this.gameState[4749 + this.gameState[0]] >> 4, 6);
                                            this.gameState[1]--;
                                        }
                                    }
                                }
                                if (fy == this.gameState[3353 + sptr]) {
                                    cannon = 420 + this.gameState[5005 + fx] / 8;
                                    if ((age + 1) % (120 - this.gameState[42] * 6) == 0) {
                                        this.spawnSprite(this.gameState[4493 + fx] >> 4, this.gameState[4749 + fx] >> 4, 8);
                                    }
                                }

                                this.drawTile(blockIds[cannon], (short) (this.gameState[4493 + fx] >> 4), (short) (this.gameState[4749 + fx] >> 4));
                                if (this.gameState[4121 + sptr] <= 0) {
                                    this.releaseSprite(sptr);
                                }
                            }
                            break;
                        }

                        case 28: {
                            screenX -= 2;
                            int fx = screenY + this.gameState[137 + (age * 2 & 63)];
                            this.drawTile(blockIds[408 + (age >> 1 & 1)], (short) (screenX - 2), (short) fx);
                            if (this.hitSprite(screenX, fx, sptr, 300)) {
                                screenY = fx;
                                this.spawnSprite(screenX, fx, this.gameState[3353 + sptr]);
                            }
                            break;
                        }

                        case 29: case 30: {
                            screenX -= 2;
                            if ((age + 1) % (120 - this.gameState[42] * 6) == 0) {
                                this.spawnSprite(screenX, screenY, 8);
                            }
                            int fx = this.gameState[2841 + sptr] - 29;
                            if ((8 - age & age - 138) < 0) {
                                screenX += 4 - (age & 1);
                                int fz = 2;
                                if ((this.isBlocked(screenX, screenY) | this.isBlocked(screenX + 7, screenY + 7)) < 0) {
                                    fz = -2;
                                }
                                screenY -= fz * (fx * 2 - 1) * (age + sptr & 1);
                            }
                            int iy = 410 + fx * 2 + (age + sptr >> 1 & 1);
                            if (this.gameState[3353 + sptr] != 7) {
                                iy += 4;
                            }
                            this.drawTile(blockIds[iy], (short) screenX, (short) screenY);
                            if (this.hitSprite(screenX, screenY, sptr, 300) && this.gameState[3353 + sptr] != 7) {
                                this.spawnSprite(screenX, screenY, this.gameState[3353 + sptr]);
                            }
                            break;
                        }

                        case 32: {
                            this.gameState[3865 + sptr] = this.gameState[3353 + sptr] * 2 - 1;
                            this.gameState[3609 + sptr] -= 3;
                            if (age % 38 < 19) {
                                this.gameState[3609 + sptr] += 6;
                            }
                            int fw = 447 + this.gameState[3353 + sptr] * 7 * 3;
                            for (int fx = 0; fx < this.gameState[3609 + sptr] / 9 * 3 + 3; fx++) {
                                this.drawTile(blockIds[fw++], (short) (screenX + 8 * (fx % 3)), (short) (screenY + (this.gameState[3609 + sptr] - 8 * (fx / 3)) * this.gameState[3865 + sptr]));
                            }
                            this.drawTile(blockIds[400], (short) screenX, (short) (screenY + this.gameState[3865 + sptr] * 2));
                            this.drawTile(blockIds[400], (short) (screenX + 8), (short) (screenY + this.gameState[3865 + sptr] * 2));
                            this.drawTile(blockIds[400], (short) (screenX + 16), (short) (screenY + this.gameState[3865 + sptr] * 2));
                            this.checkCollision(screenX + 0, screenY + this.gameState[3609 + sptr] * this.gameState[3865 + sptr], sptr);
                            this.checkCollision(screenX + 8, screenY + (this.gameState[3609 + sptr] - 15) * this.gameState[3865 + sptr], sptr);
                            this.checkCollision(screenX + 8, screenY + (this.gameState[3609 + sptr] - 35) * this.gameState[3865 + sptr], sptr);
                            break;
                        }

                        case 34:
                            if ((age & 3) == 0) {
                                this.spawnSprite(120, this.gameState[641 + (age / 4 & 63)] & 127, 35);
                            }
                            if (age < 240) {
                                screenX = 0;
                            }
                            break;

                        case 35: {
                            if (age == 0) {
                                this.gameState[4121 + sptr] = 5;
                            }
                            this.hitSprite(screenX, screenY, sptr, 2000);
                            this.drawTile(blockIds[446], (short) screenX, (short) screenY);
                            if (this.gameState[4121 + sptr] < 5) {
                                int fw = 5 - this.gameState[4121 + sptr];
                                this.drawTile(blockIds[446], (short) (screenX + fw), (short) screenY);
                                this.drawTile(blockIds[446], (short) screenX, (short) (screenY + fw));
                                this.drawTile(blockIds[446], (short) (screenX + fw), (short) (screenY + fw));
                            }
                            break;
                        }

                        case 36:
                            this.drawTile(blockIds[438 + (this.gameState[3353 + sptr] & 1) * 5 + (this.gameState[718] - screenX) / 64], (short) (screenX - ((this.gameState[3353 + sptr] & 2) << 2)), (short) screenY);
                            if ((age + 1) % (120 - this.gameState[42] * 6) == 0) {
                                this.spawnSprite(screenX, screenY, 8);
                            }
                            this.hitSprite(screenX - ((this.gameState[3353 + sptr] & 2) << 2), screenY, sptr, 300);
                            break;

                        case 37:
                            if ((age & 1) == 0) {
                                short sval = this.blockIds[4765 + (this.gameState[3353 + sptr] * 16 + age / 2)];
                                this.spawnSprite(
                                        screenX - (sval >> 8),
                                        screenY + (sval & 255),
                                        38
                                );
                                if ((this.gameState[42] / 2 + 8) * 2 <= age) {
                                    this.releaseSprite(sptr);
                                }
                            }
                            break;

                        case 38:
                            this.checkCollision(screenX, screenY, sptr);
                            this.drawTile(blockIds[446], (short) screenX, (short) screenY);
                            break;

                        case 39:
                            for (int fw = 0; fw < 40; fw += 8) {
                                this.drawTile(blockIds[400], (short) screenX, (short) (screenY + fw));
                            }
                            if (25 < age) {
                                screenX += 2;
                            }
                            break;

                        case 40: {
                            this.gameState[4547] = screenX + 17 - 4 << 4;
                            this.gameState[4803] = screenY + 10 - 4 << 4;
                            this.gameState[4611] = screenX + 17 + 4 << 4;
                            this.gameState[4867] = screenY + 10 + 4 << 4;
                            if (age < 20) {
                                if ((age & 3) == 0) {
                                    this.spawnSprite(120, screenY, 39);
                                }
                            } else if (age < 120) {
                                this.gameState[14] = 0;
                                this.gameState[19] = 0;
                                if (age == 50) {
                                    this.spawnSprite(screenX + 17 - 4, screenY + 10 - 4, 2492699);
                                }
                            } else if (age < 125) {
                                screenX--;
                                screenY += age & 1;
                            } else if (age < 210) {
                                if (age == 125) {
                                    this.spawnSprite(screenX + 17 + 4, screenY + 10 + 4, 17369371);
                                }
                                this.gameState[2329 + sptr] = screenX << 4;
                                this.gameState[2585 + sptr] = screenY << 4;
                                this.gameState[4121 + sptr] = 10 + this.gameState[42];
                            } else {
                                int fz = (age - 142) / 2 & 63;
                                screenX = (this.gameState[2329 + sptr] += this.gameState[137 + fz] * 3 / 2) >> 4;
                                screenY = (this.gameState[2585 + sptr] -= this.gameState[153 + fz] * 3 / 2) >> 4;
                            }

                            int iy = 505;
                            for (int ix = 0; ix < 30; ix++) {
                                this.drawTile(blockIds[iy++], (short) (screenX + ix % 6 * 8), (short) (screenY + ix / 6 * 8));
                            }

                            this.checkCollision(screenX + 8, screenY + 2, sptr);
                            this.checkCollision(screenX + 35, screenY + 2, sptr);
                            this.checkCollision(screenX + 24, screenY + 8, sptr);
                            this.checkCollision(screenX + 8, screenY + 16, sptr);
                            this.checkCollision(screenX + 35, screenY + 16, sptr);

                            // After age 260 hitSprite is tested at (screenX - 1, screenY + 12).
                            // Past age 910 it is destroyed on its own. Both paths start the stage
                            // end through [46].
                            if (260 < age) {
                                if (this.gameState[3353 + sptr] < 15) {
                                    this.gameState[3353 + sptr]++;
                                }
                                int iz = this.gameState[3353 + sptr] / 8;
                                this.drawTile(blockIds[401 + iz], (short) (screenX - 1), (short) (screenY + 12));
                                if (910 < age) {
                                    this.spawnSprite(screenX, screenY, 6);
                                    this.releaseSprite(sptr);
                                    this.gameState[46]++;
                                } else if (this.hitSprite(screenX - 1, screenY + 12, sptr, 10000)) {
                                    this.gameState[46]++;
                                }
                            }
                            break;
                        }

                        case 41: {
                            if (age < 55) {
                                this.gameState[3353 + sptr] = 19;
                                this.gameState[2585 + sptr] += 16;
                            } else if (age < 88) {
                                this.gameState[2329 + sptr] -= 16;
                            } else {
                                int iz = (age - 88) / 2 & 63;
                                this.gameState[2329 + sptr] += this.gameState[137 + iz] * 3 / 2;
                                this.gameState[2585 + sptr] -= this.gameState[153 + iz] * 3 / 2;
                            }
                            screenX = this.gameState[2329 + sptr] >> 4;
                            screenY = this.gameState[2585 + sptr] >> 4;
                            this.gameState[4121 + sptr] = 64;
                            this.gameState[1] = 362;

                            if (688 < age) {
                                this.gameState[3353 + sptr] = -1;
                            } else if (154 <= age) {
                                int iy = screenY + 14 + this.gameState[3353 + sptr] / 5 * 4;
                                if (this.checkCollision(screenX + 12, iy, sptr) != 0) {
                                    if (this.gameState[3353 + sptr] % 5 == 0) {
                                        if (this.gameState[3353 + sptr] == 0) {
                                            this.gameState[6] += 10000;
                                        }
                                        this.spawnSprite(screenX + 12, iy, 6);
                                    }
                                    this.gameState[3353 + sptr]--;
                                }
                                this.gameState[1] = 365;
                            } else if (138 <= age) {
                                this.gameState[1] += (age - 138) / 4;
                            }

                            this.gameState[0] = age / 18 - 10;
                            if (this.gameState[0] > 23) {
                                this.gameState[0] = 23;
                            }

                            for (int fx = 0; fx < 64; fx += 16) {
                                this.gameState[1817 + sptr] = screenX + 12 + this.gameState[137 + (fx - age & 63)] * this.gameState[0] / 16;
                                this.gameState[2073 + sptr] = screenY + 12 + this.gameState[153 + (fx - age & 63)] * this.gameState[0] / 16;

                                int fz = fx - age & 63;
                                int wy;
                                for (wy = 0; wy < 30; wy += 6) {
                                    this.gameState[3609 + sptr] = this.gameState[1817 + sptr] + this.gameState[137 + fz] * wy / 16;
                                    this.gameState[3865 + sptr] = this.gameState[2073 + sptr] + this.gameState[153 + fz] * wy / 16;
                                    this.drawTile(blockIds[416 + ((fz - 2) / 4 & 15)], (short) this.gameState[3609 + sptr], (short) this.gameState[3865 + sptr]);
                                    this.checkCollision(this.gameState[3609 + sptr], this.gameState[3865 + sptr], sptr);
                                    fz = fz - 1 & 63;
                                    if (this.gameState[3353 + sptr] < 0) {
                                        this.spawnSprite(this.gameState[3609 + sptr], this.gameState[3865 + sptr], 6);
                                    }
                                }
                                this.gameState[1817 + sptr] += this.gameState[137 + fz] * wy / 16;
                                this.gameState[2073 + sptr] += this.gameState[153 + fz] * wy / 16;
                                this.drawTile(blockIds[432 + ((fz - 4) / 4 & 15)], (short) this.gameState[1817 + sptr], (short) this.gameState[2073 + sptr]);
                                this.checkCollision(this.gameState[1817 + sptr], this.gameState[2073 + sptr], sptr);
                                if ((age + 1) % (150 - this.gameState[42] * 8) == 0) {
                                    this.spawnSprite(this.gameState[1817 + sptr], this.gameState[2073 + sptr], 7);
                                }
                            }

                            this.drawBlock(400, screenX, screenY);
                            this.drawBlock(404, screenX, 16 + screenY);
                            this.drawBlock(408, 16 + screenX, screenY);
                            this.drawBlock(412, 16 + screenX, 16 + screenY);
                            this.checkCollision(screenX, screenY, sptr);
                            this.checkCollision(screenX + 22, screenY, sptr);
                            this.checkCollision(screenX, screenY + 22, sptr);
                            this.checkCollision(screenX + 22, screenY + 22, sptr);
                            this.drawTile(blockIds[this.gameState[1]], (short) (screenX + 12), (short) (screenY + 8));

                            for (int wx = 0; wx < this.gameState[3353 + sptr] / 5; wx++) {
                                this.drawTile(blockIds[366 + (age >> 2 & 1)], (short) (screenX + 12), (short) (screenY + 14 + wx * 4));
                            }

                            if (this.gameState[3353 + sptr] < 0) {
                                this.spawnSprite(screenX, screenY, 6);
                                this.releaseSprite(sptr);
                                this.gameState[46]++;
                            }
                            break;
                        }

                        case 42: {
                            screenX = 0;
                            if (age < 32) {
                                screenX = 8 - age / 4;
                            }
                            if ((this.gameState[20] & 31) == 0) {
                                this.spawnSprite(136, screenX, 43);
                            }
                            int fw = (this.gameState[20] - 8) / 8 % 16;
                            int fx = 128 + (age & 31) * 4;
                            this.gameState[5261 + fw] = fx;
                            this.gameState[5261 + (fw + 224)] = fx;
                            break;
                        }

                        case 43: {
                            if (extraImages == null) {
                                extraImages = new Image[2];
                                extraImages[0] = loadImage("f0");
                                extraImages[1] = loadImage("f1");
                            }
                            int wbot = 432 + (age + sptr >> 1 & 1);
                            int wtop = 400 + (age + sptr >> 1 & 1);
                            if (wbot % 2 == 0) {
                                this.graphics.drawImage(extraImages[0], this.gameState[26] - 16 + screenX, this.gameState[27] - screenY, 0);
                            } else {
                                this.graphics.drawImage(extraImages[1], this.gameState[26] - 16 + screenX, this.gameState[27] - screenY, 0);
                            }
                            if (wtop % 2 == 0) {
                                this.directGraphics.drawImage(extraImages[0], this.gameState[26] - 16 + screenX, this.gameState[27] + 120 - 16 + screenY, 0, 16384);
                            } else {
                                this.directGraphics.drawImage(extraImages[1], this.gameState[26] - 16 + screenX, this.gameState[27] + 120 - 16 + screenY, 0, 16384);
                            }
                            break;
                        }

                        case 44: {
                            if (age < 20 - screenY) {
                                break;
                            }
                            int wdelay = 2 - this.gameState[42] / 10;
                            this.gameState[3] = 18 + this.gameState[3353 + sptr] * 4 * 6;
                            this.gameState[2] = 0;

                            if (20 - screenY + 10 <= age) {
                                this.gameState[3] += (age - (20 - screenY + 10)) / wdelay * 4;
                                this.gameState[2] += (age - (20 - screenY + 10)) / wdelay * 3;
                            }

                            this.gameState[0] = this.blockIds[4500 + this.gameState[3]];
                            this.gameState[3]++;
                            this.gameState[1] = 0;

                            while (this.gameState[1] < 3) {
                                int wtype = this.blockIds[4500 + (this.gameState[1] + this.gameState[2])] >> 8;
                                for (int k = 0; k < (this.blockIds[4500 + (this.gameState[1] + this.gameState[2])] & 15) * wtype; k++) {
                                    this.drawTile(
                                            blockIds[this.gameState[0]++],
                                            (short) ((k % wtype + (blockIds[4500 + this.gameState[3]] >> 8)) * 8 + screenX - 40),
                                            (short) ((k / wtype + (blockIds[4500 + this.gameState[3]] & 15)) * 8)
                                    );
                                    if ((this.gameState[0] & 3) == 0) {
                                        this.checkCollision((k % wtype + (blockIds[4500 + this.gameState[3]] >> 8)) * 8 + screenX - 40, (k / wtype + (blockIds[4500 + this.gameState[3]] & 15)) * 8, sptr);
                                    }
                                }
                                this.gameState[3]++;
                                this.gameState[1]++;
                            }

                            if (15 <= this.gameState[2]) {
                                age = 20 - screenY + 7;
                                if (screenY + this.gameState[42] / 12 == 0) {
                                    this.releaseSprite(sptr);
                                }
                            }
                            break;
                        }

                        case 45:
                            if (age % (40 - this.gameState[42]) == 0) {
                                this.spawnSprite(screenX, screenY, 46);
                            }
                            break;

                        case 46:
                            this.gameState[3609 + sptr]++;
                            if (age == 0) {
                                this.gameState[3353 + sptr] = 32;
                                if (screenY == 0) {
                                    this.gameState[3353 + sptr] = 0;
                                }
                                this.gameState[3609 + sptr] = 32;
                            } else if (age <= 8) {
                                this.gameState[3609 + sptr] -= 3;
                                if (age == 8) {
                                    this.gameState[3353 + sptr] = this.lookupAngle(screenX, screenY);
                                }
                            }
                            screenX = this.advanceX(sptr, this.gameState[3609 + sptr] / 16);
                            screenY = this.advanceY(sptr, this.gameState[3609 + sptr] / 16);
                            this.drawBlock(906 + (age & 12), screenX, screenY);
                            this.hitSprite(screenX + 3, screenY + 3, sptr, 300);
                            break;

                        case 47: {
                            screenX -= 2;
                            int fx = screenY + this.gameState[137 + (age * 2 & 63)];
                            this.drawBlock(922 + ((age & 3) << 2), screenX, fx);
                            this.hitSprite(screenX, fx + 3, sptr, 2000);
                            break;
                        }

                        case 48: {
                            if (age == 0) {
                                this.gameState[14] = 0;
                                this.gameState[19] = 0;
                                for (int fw = 0; fw <= 60; fw++) {
                                    this.gameState[4493 + fw] = screenX;
                                    this.gameState[4749 + fw] = screenY;
                                }
                            }
                            this.gameState[3353 + sptr] = this.turnToward(this.gameState[2329 + sptr], this.gameState[2585 + sptr], this.gameState[3353 + sptr], 1);
                            int bx = this.advanceX(sptr, 3);
                            int cy = this.advanceY(sptr, 3);

                            if ((age & 15) < 8 && age < 150) {
                                this.gameState[4121 + sptr] = 16;
                            }
                            if (age % (24 - this.gameState[42]) == 0) {
                                this.spawnSprite(bx + 8, cy + 8, this.gameState[3353 + sptr] << 8 | 49);
                            }
                            if ((this.checkCollision(bx + 4, cy + 4, sptr) | this.checkCollision(bx + 12, cy + 12, sptr)) != 0) {
                                this.gameState[4121 + sptr]--;
                            }

                            for (int fw = 1; fw <= 60; fw++) {
                                this.gameState[4492 + fw] = this.gameState[4493 + fw];
                                this.gameState[4748 + fw] = this.gameState[4749 + fw];
                                if (fw % 3 == 0) {
                                    int fx = this.gameState[4492 + fw] - this.gameState[4553] + bx + 4;
                                    int fy = this.gameState[4748 + fw] - this.gameState[4809] + cy + 4;
                                    this.drawBlock(1082, fx, fy);
                                    this.checkCollision(fx, fy, -1);
                                    if (this.gameState[4121 + sptr] < 0) {
                                        this.spawnSprite(fx, fy, 6);
                                    }
                                }
                            }

                            this.gameState[4553] = bx;
                            this.gameState[4809] = cy;
                            int iy = 938 + this.gameState[3353 + sptr] / 4 * 9;
                            for (int ix = 0; ix < 9; ix++) {
                                this.drawTile(blockIds[iy++], (short) (bx + ix % 3 * 8), (short) (cy + ix / 3 * 8));
                            }

                            if (this.gameState[4121 + sptr] < 0) {
                                this.gameState[6] += 10000;
                                this.spawnSprite(bx, cy, 6);
                                this.releaseSprite(sptr);
                                this.gameState[46]++;
                            }
                            screenY = screenX = 0;
                            break;
                        }

                        case 49:
                            screenX = this.advanceX(sptr, 4);
                            screenY = this.advanceY(sptr, 4);
                            this.checkCollision(screenX, screenY, sptr);
                            for (int fw = 0; fw < 12; fw += 3) {
                                this.drawTile(blockIds[1086], (short) (screenX + (this.gameState[137 + this.gameState[3353 + sptr]] * fw >> 4)), (short) (screenY + (this.gameState[153 + this.gameState[3353 + sptr]] * fw >> 4)));
                            }
                            break;

                        case 50:
                            if ((age &= 31) < 27 - this.gameState[42] / 2) {
                                this.gameState[3609 + sptr] = (this.gameState[3353 + sptr] * 2 - 1) * (this.gameState[743] - screenY) / 32 + 3 + this.gameState[3353 + sptr] * 8;
                                this.drawTile(blockIds[492 + this.gameState[3609 + sptr]], (short) (screenX - (this.gameState[3353 + sptr] * 8 - 4)), (short) screenY);
                            } else if (age % 5 == 0) {
                                this.spawnSprite(screenX - (this.gameState[3353 + sptr] * 8 - 4), screenY, this.gameState[3609 + sptr] << 10 | 51);
                            }
                            this.hitSprite(screenX, screenY, sptr, 2000);
                            this.drawTile(blockIds[490 + this.gameState[3353 + sptr]], (short) screenX, (short) screenY);
                            break;

                        case 51:
                            screenX = this.advanceX(sptr, 6);
                            screenY = this.advanceY(sptr, 6);
                            this.hitSprite(screenX, screenY, sptr, 300);
                            this.drawTile(blockIds[492 + this.gameState[3353 + sptr] / 4], (short) screenX, (short) screenY);
                            if (this.isBlocked(screenX, screenY) < 0) {
                                screenX = -32;
                            }
                            break;

                        case 52: {
                            int dir = 0;
                            int imgb = 441 + screenX / 60 * 12 + (age & 2);
                            int shake = 2;
                            if ((8 - age & age - 138) < 0) {
                                dir = (age - sptr + 8) / 8 & 1;
                                if (this.isBlocked(screenX, screenY) < 0) {
                                    dir = 0;
                                }
                                shake = 1 - dir * 6;
                                imgb = imgb + dir * 4;
                            }
                            if ((age + 1) % (80 - this.gameState[42] * 4) == 0) {
                                this.gameState[3609 + sptr] = 5;
                                this.spawnSprite(screenX, screenY, 7);
                            }
                            if (this.gameState[3609 + sptr] > 0) {
                                imgb = 449 + screenX / 60 * 12 + dir * 2;
                                shake = 0;
                                this.gameState[3609 + sptr]--;
                            }
                            screenY = screenY + shake;
                            if (this.gameState[3353 + sptr] != 7) {
                                imgb += 24;
                            }
                            this.drawTile(blockIds[imgb++], (short) screenX, (short) screenY);
                            this.drawTile(blockIds[imgb], (short) screenX, (short) (screenY + 8));
                            if (this.hitSprite(screenX, screenY, sptr, 300) && this.gameState[3353 + sptr] != 7) {
                                this.spawnSprite(screenX, screenY, this.gameState[3353 + sptr]);
                            }
                            break;
                        }

                        case 53: {
                            int bghost = 508 + screenX / 64 * 20;

                            if (12 < age) {
                                bghost = bghost + 16;
                                if (this.gameState[3353 + sptr] == 0) {
                                    if (age % (10 - this.gameState[42] / 2) == 0) {
                                        this.spawnSprite(screenX + 3, screenY + 3, (screenX & 64) << 2 | 54);
                                    }
                                } else if ((age & 15) == 0) {
                                    this.spawnSprite(screenX + 4, screenY, 1844);
                                }
                            } else if (4 < age) {
                                bghost = bghost + (age - 4) / 2 * 4;
                            }
                            this.drawBlock(bghost, screenX, screenY);
                            this.hitSprite(screenX + 4, screenY, sptr, 2000);
                            break;
                        }

                        case 54:
                            screenX -= this.gameState[3353 + sptr] * 8 - 4;
                            screenY++;
                            this.hitSprite(screenX, screenY, sptr, 300);
                            this.drawTile(blockIds[265 + age % 6], (short) screenX, (short) screenY);
                            break;

                        case 55:
                            if (age % (6 - this.gameState[42] / 4) == 0) {
                                this.spawnSprite(
                                        screenX,
                                        screenY,
                                        this.gameState[3609 + sptr] << 16 | this.gameState[3353 + sptr] << 8 | 56
                                );
                                this.gameState[3609 + sptr] = this.gameState[3609 + sptr] + 1 & 63;
                            }
                            break;

                        case 56:
                            if (age == 0) {
                                this.gameState[1817 + sptr] = (this.gameState[641 + this.gameState[3609 + sptr]] >> 3 & 31) * (1 - this.gameState[3353 + sptr] * 2);
                                this.gameState[2073 + sptr] = (this.gameState[641 + this.gameState[3609 + sptr]] & 7) - 4;
                            }
                            screenX += this.gameState[1817 + sptr] / 4;
                            screenY += this.gameState[2073 + sptr];
                            if (this.isBlocked(screenX, screenY) < 0) {
                                screenY = -64;
                            }
                            this.hitSprite(screenX, screenY, sptr, 300);
                            this.gameState[1817 + sptr] += this.gameState[3353 + sptr] * 2 - 1;
                            this.drawTile(blockIds[489], (short) screenX, (short) screenY);
                            break;

                        case 57:
                            if ((age & 3) == 0) {
                                this.spawnSprite(this.gameState[641 + this.gameState[3609 + sptr]] & 127, -8, 58);
                                this.gameState[3609 + sptr] = this.gameState[3609 + sptr] + 1 & 63;
                            }
                            if (age < 15) {
                                screenY = 0;
                            }
                            break;

                        case 58:
                            screenY += (screenX & 1) * (this.gameState[42] / 4 + 1) + 1;
                            this.drawTile(blockIds[283], (short) screenX, (short) screenY);
                            this.checkCollision(screenX, screenY, -1);
                            break;

                        case 59:
                            this.spawnSprite(screenX - 3, screenY + 2, 316);
                            this.spawnSprite(screenX - 2, screenY + 4, 60);
                            this.gameState[2841 + sptr]++;
                        case 60:
                            this.drawBlock(288, screenX, screenY);
                            if ((this.checkCollision(screenX, screenY, -1) | this.checkCollision(screenX + 5, screenY + 8, -1)) != 0) {
                                this.gameState[3609 + sptr] = this.gameState[3353 + sptr] * 2 - 1;
                            }
                            if (this.isBlocked(screenX + 7, screenY) < 0) {
                                this.gameState[3609 + sptr] = this.gameState[3609 + sptr] * -1;
                            }
                            screenX = screenX + this.gameState[3609 + sptr];
                            break;

                        case 61: {
                            int btype = 433;
                            screenY += 2;
                            if (age < 40) {
                                screenX = screenX + (this.gameState[137 + (age * 4 & 63)] >> 2) + (age & 1);
                                btype = 433 + (age + 4 & 7) / 2;
                                screenY = screenY - 3;
                            }
                            if ((age + 1) % (150 - this.gameState[42] * 8) == 0) {
                                this.spawnSprite(screenX, screenY, 7);
                            }
                            if (this.gameState[3353 + sptr] != 7) {
                                btype = btype + 4;
                            }
                            this.drawTile(blockIds[btype], (short) screenX, (short) screenY);
                            if (this.hitSprite(screenX, screenY, sptr, 300) && this.gameState[3353 + sptr] != 7) {
                                this.spawnSprite(screenX, screenY, this.gameState[3353 + sptr]);
                            }
                            break;
                        }

                        case 62:
                            if (age % (15 - this.gameState[42] / 2) == 0) {
                                int gtype = 7;
                                if ((age & 24) == 8) {
                                    gtype = 1;
                                }
                                if ((age & 24) == 0) {
                                    gtype = 2;
                                }
                                this.spawnSprite(screenX, -8, gtype << 8 | 63);
                            }
                            screenY = screenY + 1;
                            break;

                        case 63: {
                            if ((age + 1) % (150 - this.gameState[42] * 8) == 0) {
                                this.spawnSprite(screenX, screenY, 7);
                            }
                            if (this.gameState[3865 + sptr]-- < 0) {
                                int idata = this.gameState[641 + (this.gameState[1817 + sptr] & 63)];
                                this.gameState[3609 + sptr] = idata & 63;
                                this.gameState[3865 + sptr] = (idata >> 6 & 3) + 2;
                                this.gameState[1817 + sptr] = this.gameState[1817 + sptr] + sptr;
                            }
                            if (this.isBlocked(screenX, screenY) < 0) {
                                this.gameState[3609 + sptr] = this.gameState[3609 + sptr] + 32 & 63;
                            }
                            screenX = screenX + (this.gameState[137 + this.gameState[3609 + sptr]] >> 2);
                            screenY = screenY + (this.gameState[153 + this.gameState[3609 + sptr]] >> 2);
                            int schain = 401 + this.gameState[3609 + sptr] / 4 + this.gameState[10] * -102;
                            if (this.gameState[3353 + sptr] != 7) {
                                schain += 16;
                            }
                            this.drawTile(blockIds[schain], (short) screenX, (short) screenY);
                            if (this.hitSprite(screenX, screenY, sptr, 300) && this.gameState[3353 + sptr] != 7) {
                                this.spawnSprite(screenX, screenY, this.gameState[3353 + sptr]);
                            }
                            break;
                        }

                        case 64: {
                            int sswarm = 362;
                            if (age == 0) {
                                screenY += 2;
                                this.gameState[4477] = 0;
                                this.spawnSprite(screenX, screenY + 10 + 0, 66);
                                this.spawnSprite(screenX, screenY + 10 + 4, 66);
                                this.spawnSprite(screenX, screenY + 10 + 8, 66);
                                this.gameState[4121 + sptr] = 10 + this.gameState[42];
                            } else if (56 < age) {
                                if ((age - 256 & (age + sptr) % (80 - this.gameState[42]) - 1) < 0) {
                                    this.spawnSprite(screenX, screenY + 4, 526401);
                                }
                                if (this.hitSprite(screenX, screenY, sptr, 10000) && 3 <= ++this.gameState[4477]) {
                                    this.gameState[46]++;
                                }
                                sswarm = sswarm + 3;
                            } else if (50 < age) {
                                sswarm = 362 + (age - 50) / 2;
                            }
                            this.drawTile(blockIds[sswarm], (short) screenX, (short) screenY);
                            break;
                        }

                        case 65:
                            if (this.gameState[46] != 0) {
                                break;
                            }
                            if (age == 0) {
                                this.gameState[1817 + sptr] = this.gameState[137 + this.lookupAngle(screenX, screenY)] * 2;
                                this.gameState[2073 + sptr] = this.gameState[153 + this.lookupAngle(screenX, screenY)] * 2;
                            }
                            screenX = (this.gameState[2329 + sptr] += this.gameState[1817 + sptr]) >> 4;
                            screenY = (this.gameState[2585 + sptr] += this.gameState[2073 + sptr]) >> 4;
                            if ((screenX - this.gameState[3353 + sptr] | 112 - this.gameState[3353 + sptr] - screenX) < 0) {
                                this.gameState[1817 + sptr] = this.gameState[1817 + sptr] * -1;
                            }
                            if ((screenY - this.gameState[3609 + sptr] | 112 - screenY) < 0) {
                                this.gameState[2073 + sptr] = this.gameState[2073 + sptr] * -1;
                            }
                            this.checkCollision(screenX, screenY, -1);
                            this.drawTile(blockIds[368], (short) screenX, (short) screenY);
                            break;

                        case 66:
                            if (age == 0) {
                                this.gameState[4121 + sptr] = 5;
                            }
                            this.hitSprite(screenX, screenY, sptr, 2000);
                            this.drawTile(blockIds[366], (short) screenX, (short) screenY);
                            break;

                        case 67:
                            if (age == 0) {
                                this.gameState[4121 + sptr] = 8;
                            }
                            this.gameState[3353 + sptr] = this.turnToward(this.gameState[2329 + sptr], this.gameState[2585 + sptr], this.gameState[3353 + sptr], 1);
                            screenX = this.advanceX(sptr, 3);
                            screenY = this.advanceY(sptr, 3);
                            this.drawBlock(400 + (age & 4), screenX, screenY);
                            if (age % (25 - this.gameState[42]) == 0) {
                                this.spawnSprite(screenX + 4, screenY + 4, 68);
                            }
                            if (!this.hitSprite(screenX, screenY, sptr, 2000)) {
                                this.hitSprite(screenX, screenY + 6, sptr, 2000);
                            }
                            if (this.gameState[4121 + sptr] <= 0) {
                                for (int fa = 0; fa < 10; fa++) {
                                    this.spawnSprite(screenX + 4, screenY + 4, fa * 64 / 10 << 8 | 69);
                                }
                            }
                            break;

                        case 68:
                            this.gameState[3353 + sptr] = this.turnToward(this.gameState[2329 + sptr], this.gameState[2585 + sptr], this.gameState[3353 + sptr], 1);
                            screenX = this.advanceX(sptr, 2);
                            screenY = this.advanceY(sptr, 2);
                            this.hitSprite(screenX, screenY, sptr, 300);
                            this.drawTile(blockIds[408 + this.gameState[3353 + sptr] / 4], (short) screenX, (short) screenY);
                            break;

                        case 69:
                            screenX = this.advanceX(sptr, 4);
                            screenY = this.advanceY(sptr, 4);
                            this.hitSprite(screenX, screenY, sptr, 300);
                            this.drawTile(blockIds[450 + (sptr & 1)], (short) screenX, (short) screenY);
                            break;

                        case 70:
                            for (int fw = 0; fw < 64; fw += 4) {
                                this.spawnSprite(
                                        this.gameState[718] + this.gameState[137 + fw] * 3,
                                        this.gameState[743] + this.gameState[153 + fw] * 3,
                                        this.gameState[3353 + sptr] << 16 | 71
                                );
                            }
                            this.releaseSprite(sptr);
                            break;

                        case 71: {
                            if (age == 0) {
                                this.gameState[3353 + sptr] = this.lookupAngle(screenX, screenY);
                            }
                            screenX = this.advanceX(sptr, age / 2);
                            screenY = this.advanceY(sptr, age / 2);
                            int bullImg = 424 + (age & 1);
                            if (this.gameState[3609 + sptr] != 0) {
                                bullImg = 299 + this.gameState[3353 + sptr] / 4;
                            }
                            this.drawTile(blockIds[bullImg], (short) screenX, (short) screenY);
                            if (12 < age) {
                                this.releaseSprite(sptr);
                            } else {
                                this.hitSprite(screenX, screenY, sptr, 300);
                            }
                            break;
                        }

                        case 72:
                            if ((age & 7) == 0) {
                                this.spawnSprite(120, screenY, 73);
                                this.spawnSprite(120, 120 - screenY, 73);
                                if (40 < age) {
                                    this.releaseSprite(sptr);
                                }
                            }
                            break;

                        case 73:
                            screenX -= this.gameState[19];
                            this.drawTile(blockIds[259 + age % 6], (short) screenX, (short) screenY);
                            if ((age + sptr) % (30 - this.gameState[42] / 2) == 0) {
                                this.spawnSprite(screenX, screenY, 7);
                            }
                            this.hitSprite(screenX, screenY, sptr, 300);
                            break;

                        case 74: {
                            // Keeps screenY between 18 and 8 pixels above the ship's y.
                            if (this.gameState[743] - 8 < screenY) {
                                screenY--;
                            }
                            if (this.gameState[743] - 18 > screenY) {
                                screenY++;
                            }
                            screenX = 64;
                            if (age < 40) {
                                screenY = 44;
                                screenX = age * 2 - 14;
                                this.gameState[3353 + sptr] = 15 + this.gameState[42];
                            }
                            for (int fw = 0; fw < 24; fw++) {
                                this.drawTile(blockIds[426 + fw], (short) (screenX + fw % 6 * 8), (short) (screenY + fw / 6 * 8));
                            }
                            this.checkCollision(screenX + 16, screenY, sptr);
                            this.checkCollision(screenX + 40, screenY, sptr);
                            this.checkCollision(screenX + 16, screenY + 22, sptr);
                            this.checkCollision(screenX + 40, screenY + 22, sptr);

                            if (0 <= this.gameState[3353 + sptr]) {
                                int cbrick = 450;
                                int chit = this.checkCollision(screenX, screenY + 12, sptr);
                                if ((age & 31) < 8) {
                                    cbrick = cbrick + (age & 30);
                                    if (chit != 0) {
                                        this.gameState[3353 + sptr]--;
                                        if (this.gameState[3353 + sptr] < 0) {
                                            this.spawnSprite(screenX + 8, screenY + 12, 6);
                                        }
                                    }
                                }
                                this.drawTile(blockIds[cbrick++], (short) screenX, (short) (screenY + 8));
                                this.drawTile(blockIds[cbrick], (short) screenX, (short) (screenY + 16));
                                if ((age & 31) == 4) {
                                    this.spawnSprite(screenX + 8, screenY + 12, 103810879);
                                }
                                this.gameState[4121 + sptr] = 40 + this.gameState[42] * 2;
                            }
                            if ((age + 1) % (100 - this.gameState[42] * 2) == 0) {
                                this.spawnSprite(screenX + 16, screenY + 12, 65);
                            }
                            int bcore = 362;
                            if (88 <= age) {
                                bcore = 365;
                                if (788 < age) {
                                    this.spawnSprite(screenX, screenY, 6);
                                    this.releaseSprite(sptr);
                                    this.gameState[46]++;
                                } else if (this.hitSprite(screenX + 16, screenY + 12, sptr, 10000)) {
                                    this.gameState[46]++;
                                }
                            } else if (80 <= age) {
                                bcore = 362 + (age - 80) / 2;
                            }
                            this.drawTile(blockIds[bcore], (short) (screenX + 16), (short) (screenY + 12));
                            break;
                        }

                        case 76: case 78:
                            if (age == 0) {
                                this.gameState[3353 + sptr] = this.lookupAngle(screenX, screenY);
                            }
                            screenX = this.advanceX(sptr, 4);
                            screenY = this.advanceY(sptr, 4);
                            this.hitSprite(screenX, screenY, sptr, 300);
                            this.drawTile(blockIds[327 + this.gameState[2841 + sptr] + (age + sptr >> 3 & 1)], (short) screenX, (short) screenY);
                            break;

                        case 77:
                            this.gameState[0] = (age + sptr) % (60 - this.gameState[42] * 2);
                            if (this.gameState[0] * age == 0) {
                                this.gameState[3353 + sptr] = this.lookupAngle(screenX, screenY);
                            }
                            for (int fw = 4; fw >= 0; fw--) {
                                int fh;
                                if ((fh = this.gameState[0] - fw * 4) >= 0) {
                                    int bullet = 400;
                                    if (8 <= fh) {
                                        bullet++;
                                    }
                                    if (16 < fh) {
                                        bullet++;
                                        fh = 16;
                                        this.checkPlayerHit(
                                                screenX + this.gameState[137 + this.gameState[3353 + sptr]],
                                                screenY + this.gameState[153 + this.gameState[3353 + sptr]]
                                        );
                                    }
                                    this.drawTile(
                                            blockIds[bullet],
                                            (short) (screenX + (this.gameState[137 + this.gameState[3353 + sptr]] * fh >> 4)),
                                            (short) (screenY + (this.gameState[153 + this.gameState[3353 + sptr]] * fh >> 4))
                                    );
                                }
                            }
                            break;

                        case 79:
                            screenY = 0;
                            if ((age & 7) == 0) {
                                if (age >= 24) {
                                    this.releaseSprite(sptr);
                                }
                                this.flags[1] = true;
                            }
                            break;

                        case 80: {
                            int spread = 3;
                            if (50 < age) {
                                if (358 < age) {
                                    screenY += 8;
                                    if (120 < screenY) {
                                        this.gameState[15] = 2;
                                        this.gameState[19] = 2;
                                    }
                                } else if (58 < age) {
                                    screenX += 2;
                                    if (this.gameState[718] + 2 < screenX) {
                                        screenX -= 4;
                                    }
                                    if (age % (20 - this.gameState[42] / 2) == 0) {
                                        this.spawnSprite(screenX - 4, screenY + 12, 81);
                                        this.spawnSprite(screenX + 3, screenY + 12, 81);
                                        this.spawnSprite(screenX - 10, screenY + 4, 81);
                                        this.spawnSprite(screenX + 9, screenY + 4, 81);
                                    }
                                    screenY += 4;
                                }
                                for (int fw = 1; fw < this.gameState[4121 + sptr] / 8; fw++) {
                                    this.drawTile(blockIds[366], (short) screenX, (short) (screenY + fw * 4 - 6));
                                }
                                if (this.hitSprite(screenX, screenY, sptr, 10000)) {
                                    this.gameState[15] = 2;
                                    this.gameState[19] = 2;
                                }
                                screenY -= 4;
                                spread = 8;
                            } else if (30 < age) {
                                this.gameState[15] = 0;
                                this.gameState[19] = 0;
                                this.gameState[4121 + sptr] = 36;
                                spread = (age - 30) * 5 / 20 + 3;
                            }
                            for (int fw = 0; fw < 12; fw++) {
                                this.drawTile(blockIds[407 + fw], (short) (screenX + spread * (fw / 4 - 1)), (short) (screenY + spread * (fw % 4 - 2)));
                            }
                            break;
                        }

                        case 81:
                            screenY += 5;
                            this.checkPlayerHit(screenX, screenY);
                            this.drawTile(blockIds[419], (short) screenX, (short) screenY);
                            break;

                        case 82: {
                            int baim = 420;
                            if (16 < age) {
                                screenY++;
                                screenX += age & 1;
                                baim = baim + 3;
                                this.drawTile(blockIds[424], (short) screenX, (short) (screenY + 8));
                                this.hitSprite(screenX, screenY, sptr, 300);
                            } else if (8 < age) {
                                baim = baim + 1;
                                this.drawTile(blockIds[422], (short) (screenX + 4), (short) screenY);
                            }
                            this.drawTile(blockIds[baim], (short) screenX, (short) screenY);
                            break;
                        }

                        case 83:
                            if (age % (25 - this.gameState[42] / 2) == 0) {
                                for (int fw = 0; fw < 8; fw++) {
                                    this.spawnSprite(screenX, screenY, fw * 8 << 8 | 84);
                                }
                            }
                            this.drawTile(blockIds[425 + screenX / 60 * 4], (short) screenX, (short) screenY);
                            this.hitSprite(screenX, screenY, sptr, 300);
                            break;

                        case 85: {
                            if (age == 0) {
                                this.gameState[3353 + sptr] = screenX / 60 * 2 - 1;
                            }
                            int bpurpose = 428 + this.gameState[3353 + sptr] * 2;
                            if (34 < age) {
                                screenX -= this.gameState[3353 + sptr] * 2;
                                bpurpose = bpurpose + 1 + (age & 1);
                                if (this.gameState[718] * this.gameState[3353 + sptr] > screenX * this.gameState[3353 + sptr]) {
                                    screenX += this.gameState[3353 + sptr] * 2;
                                    screenY -= 4;
                                }
                            }
                            this.drawTile(
                                    blockIds[bpurpose],
                                    (short) screenX,
                                    (short) screenY
                            );
                            this.hitSprite(screenX, screenY, sptr, 300);
                            break;
                        }

                        case 86: {
                            if (age == 0) {
                                this.gameState[2329 + sptr] = screenX / 60 * 2 - 1;
                                this.gameState[2585 + sptr] = 1;
                                this.gameState[4121 + sptr] = this.gameState[42] + 4;
                            }
                            if (this.gameState[3865 + sptr] < 0) {
                                screenX += (this.gameState[1817 + sptr] += this.gameState[2329 + sptr]) >> 2;
                                screenY += this.gameState[2585 + sptr] * 2 - 1 - (age & 1);
                                if (screenX * this.gameState[2329 + sptr] > (44 + 36 * this.gameState[2329 + sptr]) * this.gameState[2329 + sptr]) {
                                    this.gameState[3865 + sptr] = 8;
                                }
                            } else if (this.gameState[3865 + sptr] == 0) {
                                this.gameState[2585 + sptr] = 1;
                                if ((this.gameState[743] - screenY & age - 150) < 0) {
                                    this.gameState[2585 + sptr] = -1;
                                }
                                this.gameState[1817 + sptr] = -16 * this.gameState[2329 + sptr];
                            }
                            this.gameState[3865 + sptr]--;
                            int bhit = 469 + this.gameState[2585 + sptr] * 12 + this.gameState[2329 + sptr] * 24;
                            this.checkCollision(screenX + 8, screenY + 8 - this.gameState[2585 + sptr] * 8, -1);
                            this.checkCollision(screenX + 16, screenY + 8 - this.gameState[2585 + sptr] * 8, -1);

                            if ((age & 16) != 0) {
                                if ((age & 15) == 0) {
                                    this.spawnSprite(screenX + 12, screenY + 8, 78);
                                }
                                this.hitSprite(screenX + 12, screenY + 8, sptr, 2000);
                                bhit = bhit + 12;
                            }
                            for (int fw = 0; fw < 12; fw++) {
                                this.drawTile(blockIds[bhit++], (short) (screenX + (fw & 3) * 8), (short) (screenY + fw / 4 * 8));
                            }
                            break;
                        }

                        case 87:
                            if (age == 0) {
                                this.gameState[4477] = 0;
                                screenX = 64;
                                screenY = 120;
                                this.gameState[3353 + sptr] = 32;
                            }

                            if (age <= 44) {
                                screenY -= 4;
                                if (age == 44) {
                                    this.spawnSprite(screenX - 32, screenY + 44, 88);
                                    this.spawnSprite(screenX - 32, screenY + 4, 344);
                                    this.spawnSprite(screenX + 16, screenY + 44, 600);
                                    this.spawnSprite(screenX + 16, screenY + 4, 856);
                                }
                            }
                            if (this.gameState[4477] == 4) {
                                this.gameState[3353 + sptr]--;
                                if (this.gameState[3353 + sptr] < 8) {
                                    this.spawnSprite(screenX - 6, screenY + 0, 6);
                                    this.releaseSprite(sptr);
                                    this.gameState[8] = this.gameState[41];
                                }
                            }

                            for (int fw = 0; fw < 49; fw++) {
                                this.drawTile(blockIds[529 + fw], (short) (screenX + (fw % 7 - 4) * this.gameState[3353 + sptr] / 4), (short) (screenY + (fw / 7 - 0) * this.gameState[3353 + sptr] / 4));
                            }
                            for (int fw = 0; fw < 5 * (this.gameState[3353 + sptr] / 32); fw++) {
                                this.checkCollision(screenX + (fw - 3) * 8, screenY + 32, -1);
                            }
                            break;

                        case 88:
                            if (this.hitSprite(screenX, screenY, sptr, 300)) {
                                this.gameState[4477]++;
                            }
                            this.drawTile(blockIds[578 + this.gameState[3353 + sptr]], (short) screenX, (short) screenY);
                            break;

                        case 89:
                            if (this.gameState[3865 + sptr] * 2 < age) {
                                int fv2;
                                if ((fv2 = (age - this.gameState[3865 + sptr] * 2) * 2) > this.gameState[3609 + sptr]) {
                                    fv2 = this.gameState[3609 + sptr];
                                }
                                for (int fw = 0; fw < fv2; fw++) {
                                    int fx = screenX - fw * 8 * (this.gameState[3353 + sptr] * 2 - 1);
                                    this.drawTile(blockIds[582 + this.gameState[3353 + sptr]], (short) fx, (short) screenY);
                                    this.checkCollision(fx, screenY, -1);
                                }
                            }
                            break;
                    }

                    this.gameState[1305 + sptr] = screenX;
                    this.gameState[1561 + sptr] = screenY;
                    this.gameState[3097 + sptr] = ++age;
                    sptr = nextSptr;
                }

                // Player ship
                if (this.gameState[768] < -50) {
                    this.gameState[768]++;
                    this.gameState[0] = 295 + this.gameState[768] / 5 * 4;

                    if (this.gameState[768] == -51) {
                        for (int fu = 0; fu < this.gameState[39]; fu++) {
                            this.spawnSprite(this.gameState[718 + (6 + fu * 6)] + 3 * this.gameState[10] + 1, this.gameState[743 + (6 + fu * 6)] + 3 * this.gameState[11], 2);
                        }

                        this.gameState[39] = 0;
                        this.gameState[9]--;
                        this.gameState[768]++;
                    }
                    if (this.gameState[768] == -50) {
                        this.gameState[36] = 3;
                        this.gameState[718] = -16 + this.gameState[11] * 72;
                        this.gameState[743] = 60 + this.gameState[11] * 52;
                        this.gameState[37] = 0;
                        this.flags[3] = false;
                        this.gameState[38] = 0;
                        this.gameState[39] = 0;
                        this.gameState[42] = this.gameState[29] * 8;
                        if (15 < this.gameState[42]) {
                            this.gameState[42] = 15;
                        }

                        if (this.gameState[9] < 0) {
                            this.gameState[9] = 0;
                            this.gameState[4] = 10;
                            this.setPendingTone(8);
                        }

                        for (int fu = 0; fu < 25; fu++) {
                            this.gameState[4427 + fu] = -1;
                        }
                        this.gameState[37] = 4;
                        this.gameState[39] += 2;
                        this.gameState[42] += 2;
                        this.gameState[0] = 0;
                    }
                    for (int fu = 6; fu <= this.gameState[39] * 6; fu += 6) {
                        int fmodA = 110 + 2 * (this.gameState[768 + fu] & 3) + this.gameState[16];
                        this.drawTile(blockIds[fmodA], (short) (this.gameState[718 + fu] + 1), (short) (this.gameState[743 + fu] + this.gameState[13]));
                        this.drawTile(blockIds[1 + fmodA], (short) (this.gameState[718 + fu] + this.gameState[12] + 1), (short) this.gameState[743 + fu]);
                    }
                } else if (this.gameState[768] < -45) {
                    this.gameState[768]++;
                    this.gameState[718] += this.gameState[36] * this.gameState[10] * 2;
                    this.gameState[743] -= this.gameState[36] * this.gameState[11] * 2;
                    this.gameState[0] = 85 + this.gameState[16];
                    for (int fu = 1; fu < 25; fu++) {
                        this.gameState[718 + fu] = this.gameState[718];
                        this.gameState[743 + fu] = this.gameState[743];
                    }
                } else if (this.gameState[768] <= 1) {
                    this.gameState[0] = 85;
                    if ((this.gameState[30] & 2) != 0) {
                        this.gameState[30] |= 12288;
                    }
                    if ((this.gameState[30] & 8) != 0) {
                        this.gameState[30] |= 20480;
                    }
                    if ((this.gameState[30] & 128) != 0) {
                        this.gameState[30] |= 40960;
                    }
                    if ((this.gameState[30] & 512) != 0) {
                        this.gameState[30] |= 49152;
                    }
                    if ((this.gameState[30] & 4100) != 0) {
                        this.gameState[743] -= this.gameState[36];
                        this.gameState[0] += 4 * this.gameState[10];
                    }
                    if ((this.gameState[30] & 33024) != 0) {
                        this.gameState[743] = this.gameState[743] + this.gameState[36];
                        this.gameState[0] += 8 * this.gameState[10];
                    }
                    if ((this.gameState[30] & 8208) != 0) {
                        this.gameState[718] -= this.gameState[36];
                        this.gameState[0] += 4 * this.gameState[11];
                    }
                    if ((this.gameState[30] & 16448) != 0) {
                        this.gameState[718] += this.gameState[36];
                        this.gameState[0] += 8 * this.gameState[11];
                    }
                    if (this.gameState[718] < 4) {
                        this.gameState[718] = 4;
                    }
                    if (this.gameState[718] > 104) {
                        this.gameState[718] = 104;
                    }
                    if (this.gameState[743] < 2) {
                        this.gameState[743] = 2;
                    }
                    if (this.gameState[743] > 112 - 8 * this.gameState[11]) {
                        this.gameState[743] = 112 - 8 * this.gameState[11];
                    }

                    if ((this.gameState[30] & 61780) != 0) {
                        for (int fu = 24; fu >= 1; fu--) {
                            this.gameState[718 + fu] = this.gameState[717 + fu];
                            this.gameState[743 + fu] = this.gameState[742 + fu];
                        }
                    }

                    for (int fu = 6; fu <= this.gameState[39] * 6; fu += 6) {
                        this.gameState[768 + fu]++;

                        int fmodA = 110 + 2 * (this.gameState[768 + fu] & 3) + this.gameState[16];
                        this.drawTile(blockIds[fmodA], (short) (this.gameState[718 + fu] + 1), (short) (this.gameState[743 + fu] + this.gameState[13]));
                        this.drawTile(blockIds[1 + fmodA], (short) (this.gameState[718 + fu] + this.gameState[12] + 1), (short) this.gameState[743 + fu]);
                    }

                    if (0 < this.gameState[38]) {
                        int fu = 16 + -14 * this.gameState[11];
                        int fv2 = -1 + -6 * this.gameState[11];

                        if (this.isBlocked(this.gameState[718] + fu + 4, this.gameState[743] + fv2 + 4) < 0) {
                            this.gameState[38]--;
                        }
                        this.drawTile(blockIds[164 - (this.gameState[38] * 2 + 5) / 10 * 2 + (this.gameState[5] & 1)], (short) (this.gameState[718] + fu), (short) (this.gameState[743] + fv2));
                    }
                    int fp = this.gameState[30] | -this.gameState[40];

                    if ((this.gameState[30] & 66593) * this.gameState[40] != 0) {
                        fp = 0;
                    }
                    if (this.gameState[46] != 0) {
                        fp &= ~66593;
                        int fv3 = this.gameState[46];
                        if (24 < fv3) {
                            fv3 = 24;
                        }
                        this.gameState[0] = this.gameState[11] * (369 + fv3 / 8 * 4 - this.gameState[16]) + this.gameState[10] * (381 - fv3 / 8 * 4);
                    }

                    if ((fp & 66593) != 0) {
                        // The ship (fu 0) and each option own 5 slots from fu * 5. The main shot
                        // takes the first free of the first two; with shot type 4 only the first
                        // is tried. With flags[3] set, the extra pair starts at the following
                        // slot and needs three free slots there.
                        for (int fu = 0; fu <= this.gameState[39]; fu++) {
                            int fidx = fu * 5;
                            if (this.gameState[4427 + fidx] < 0) {
                                this.gameState[4377 + fidx] = this.gameState[718 + fu * 6] + 2;
                                this.gameState[4402 + fidx] = this.gameState[743 + fu * 6] + 0;
                                this.gameState[4427 + fidx] = this.gameState[37];
                                this.gameState[4452 + fidx] = 0;
                                fidx++;
                            } else if (this.gameState[37] != 4) {
                                fidx++;
                                if (this.gameState[4427 + fidx] < 0) {
                                    this.gameState[4377 + fidx] = this.gameState[718 + fu * 6] + 2;
                                    this.gameState[4402 + fidx] = this.gameState[743 + fu * 6] + 0;
                                    this.gameState[4427 + fidx] = this.gameState[37];
                                    this.gameState[4452 + fidx] = 0;
                                }
                            }
                            fidx++;
                            if (flags[3] && (this.gameState[4427 + fidx] & this.gameState[4428 + fidx] & this.gameState[4429 + fidx]) < 0) {
                                this.gameState[4377 + fidx] = this.gameState[718 + fu * 6] + 2;
                                this.gameState[4378 + fidx] = this.gameState[718 + fu * 6] + 3;
                                this.gameState[4402 + fidx] = this.gameState[743 + fu * 6];
                                this.gameState[4403 + fidx] = this.gameState[743 + fu * 6];
                                this.gameState[4427 + fidx] = 1;
                                this.gameState[4428 + fidx] = 2;
                            }
                        }
                    }
                    this.gameState[0] += this.gameState[16];

                    if (this.gameState[768] == 1) {
                        if (this.isBlocked(this.gameState[718] + 6, this.gameState[743] + 3) < 0) {
                            this.gameState[768] = -65;
                        }
                    } else if ((this.gameState[768]++ & 3) == 0) {
                        this.gameState[0] = 0;
                    }
                } else if (this.gameState[768] < 50) {
                    this.gameState[743] -= 6;
                    this.gameState[0] = 166;
                    this.gameState[46]++;
                }
                if (this.gameState[0] != 0) {
                    this.drawTile(blockIds[this.gameState[0]], (short) this.gameState[718], (short) this.gameState[743]);
                    this.drawTile(blockIds[this.gameState[0] + 1], (short) (this.gameState[718] + 8), (short) this.gameState[743]);

                    if (this.gameState[0] != 85) {
                        this.drawTile(blockIds[this.gameState[0] + 2], (short) this.gameState[718], (short) (this.gameState[743] + 8));
                        this.drawTile(blockIds[this.gameState[0] + 3], (short) (this.gameState[718] + 8), (short) (this.gameState[743] + 8));
                    }
                }
                if (this.gameState[7] * this.gameState[41] < this.gameState[6] * this.gameState[41]) {
                    this.gameState[7] = this.gameState[6];
                }
                if (this.gameState[46] != 0) {
                    if (this.gameState[46] == 1) {
                        stopIfPlaying();
                    }
                    if (32 < this.gameState[46]++) {
                        this.gameState[4] = 7;
                        this.gameState[28] = (this.gameState[28] + 1) % 6;
                        if (this.gameState[47] < this.gameState[28]) {
                            this.gameState[47] = this.gameState[28];
                        }
                        this.saveState();

                        // The ship respawns at -51 when play resumes in the next stage.
                        this.gameState[768] = -51;
                        // Wrapping to 0 raises the loop level [29] and goes to scene 11, the
                        // default case, with background mode 1.
                        if (this.gameState[28] == 0) {
                            this.gameState[29]++;
                            this.gameState[8] = 1;
                            if (this.gameState[8] != 0) {
                                this.gameState[4] = 11;
                                this.gameState[17] = 1;
                                this.setSoftKeyLabels(3, 3);
                                this.loadResource("e");
                                this.loadSection(0);
                            }
                        }
                    }
                }
                break;
            }

            case 10:
                setSoftKeyLabels(3, 3);
                playing = false;
                this.gameState[19] = 0;
                this.gameState[14] = 0;
                this.gameState[15] = 0;
                if (tileImages[135] != null) {
                    for (int i = 135; i < tileImages.length; i++) {
                        tileImages[i] = null;
                        altImages[i] = null;
                    }
                }
                for (int i = 0; i < 28; i++) {
                    iconImages[i] = null;
                }
                iconImages[5] = loadNumberedImage(5);

                if ((100 - this.gameState[46]++ | -(this.gameState[32] & 66593)) < 0) {
                    this.saveState();
                    this.gameState[4] = 2;
                    iconImages[5] = null;
                    this.gameState[17] = 0;
                    bufferImage = null;
                    bufferGraphics = null;
                    bufferDirectGraphics = null;
                    for (int i = 0; i < 28; i++) {
                        if (i != 2 && i != 5) {
                            iconImages[i] = loadNumberedImage(i);
                        }
                    }
                    break;
                }
                graphics.drawImage(iconImages[5], this.gameState[26] + 35, this.gameState[27] + 50, 0);
                break;

            default: {
                this.gameState[11] = 0;
                int dp = levelData[2] << 8 | levelData[3] & 255;
                int mv;

                if (123 <= this.gameState[4]) {
                    if ((this.gameState[4] - 123 - 40) * 2 == 0) {
                        this.setPendingTone(9);
                    }
                } else if (117 <= this.gameState[4]) {
                    this.setPendingTone(7);
                    int dm = 400 + (this.gameState[4] - 117) / 2 * 64;
                    for (int i = 0; i < 64; i++) {
                        this.drawTile(blockIds[dm++], (short) (28 + i % 4 * 8 + (i / 16 & 1) * 8 * 4), (short) (28 + i / 4 % 4 * 8 + i / 32 * 8 * 4));
                    }
                } else if (this.gameState[4] != 11) {
                    if ((mv = 101 - this.gameState[4]) <= 24) {
                        mv = 25;
                    }
                    if (mv > 80) {
                        mv = 80;
                    }
                    int mi = 0;
                    int mj = 0;
                    this.gameState[1] = 0;

                    // Scaled picture from 16-bit RGB565 pixels
                    for (int i = 0; i < mv; i++) {
                        mj += 24;
                        if (mj >= mv) {
                            int idx = mi * 24;
                            int mk = 0;
                            this.gameState[0] = 0;

                            for (int j = 0; j < mv; j++) {
                                mk += 24;
                                if (mk >= mv) {
                                    int pix;
                                    if ((pix = levelData[0 + dp + idx * 2] << 8 | levelData[0 + dp + idx * 2 + 1] & 255) != 0) {
                                        graphics.setColor((pix & 63488) << 8 | (pix & 2016) << 5 | (pix & 31) << 3);
                                        graphics.fillRect(
                                                this.gameState[0] + (48 - (mv - 24)),
                                                this.gameState[1] + (48 + (mv - 24) / 3) + 8,
                                                j - this.gameState[0],
                                                i - this.gameState[1]
                                        );
                                    }
                                    this.gameState[0] = j;
                                    idx++;
                                    mk -= mv;
                                }
                            }
                            this.gameState[1] = i;
                            mi++;
                            mj -= mv;
                        }
                    }
                }

                if (87 <= this.gameState[4]) {
                    this.gameState[17] = 2;
                    int idx = this.gameState[4] - 87;
                    this.drawBlock(592, 44 - idx * 3, 60 + idx * 3);
                }
                if ((112 - this.gameState[4] & this.gameState[4] - 123 - 10) < 0) {
                    this.gameState[25] = this.gameState[53 + (112 - this.gameState[4] & 15)];
                }
                if ((550 - ++this.gameState[4] | -(this.gameState[32] & 66593)) < 0) {
                    this.gameState[4] = 7;
                }
                break;
            }
        }

        if (this.gameState[4] != -3) {
            this.drawLetterbox(this.gameState[26], this.gameState[27]);
        }

        // Soft labels: labelIcons gives the icon for each softKeyLabels entry, -1 for none.
        if (labelIcons[softKeyLabels[0]] >= 0) {
            graphics.drawImage(iconImages[labelIcons[softKeyLabels[0]]], this.gameState[26] + 2, this.gameState[27] + 115, 0);
        }
        if (labelIcons[softKeyLabels[1]] >= 0) {
            graphics.drawImage(iconImages[labelIcons[softKeyLabels[1]]], this.gameState[26] + 92, this.gameState[27] + 115, 0);
        }

        if (this.gameState[6] > 9999900) {
            this.gameState[6] = 9999900;
        }
        if (this.gameState[7] > 9999900) {
            this.gameState[7] = 9999900;
        }

        if (this.gameState[4] != -2 && this.gameState[4] != -3) {
            byte digits = 7;

            for (int i = 10; i < 10000000; i *= 10) {
                if (this.gameState[6] >= i) {
                    digits--;
                }
            }

            drawScore(this.gameState[6], 8, -digits * 6, -3);
            drawScore(this.gameState[7], 8, 72, -3);

            drawTile(blockIds[84], (short) 0, (short) 3);
            drawScore(this.gameState[9], 2, 6, 3);
        }

        // Hold each frame for at least 60 ms
        do {
            this.frameTimes[0] = System.currentTimeMillis();
        } while (60L > this.frameTimes[0] - this.frameTimes[1]);
    }

    private void saveState() {
         levelData[0] = (byte)(gameState[7]>>24);
         levelData[1] = (byte)(gameState[7]>>16);
         levelData[2] = (byte)(gameState[7]>>8);
         levelData[3] = (byte)(gameState[7]);
         levelData[4] = (byte)(starfieldEnabled?1:0);
         levelData[5] = (byte)gameState[41];
         levelData[6] = (byte)(soundEnabled?1:0);
         levelData[7] = (byte)gameState[47];
         
         try  
         { 
           recordStore = RecordStore.openRecordStore("r", true); 
           recordStore.setRecord(1, levelData, 0, 8); 
           recordStore.closeRecordStore(); 
           recordStore = null; 
         }
         catch (Throwable t) 
         { 
             //do nothing
         } 
     }
    

    private void loadResource(String name) {
        resourceName = name;
        try {
            InputStream input = name.getClass().getResourceAsStream("/" + name);
            for (int n = 0, r; n < levelData.length && (r = input.read(levelData, n, levelData.length - n)) > 0; n += r);
            input.close();
        } catch (Throwable e) {
        }
    }

    private void loadSection(int section) {
    int base = levelData[section * 2] << 8 | levelData[1 + section * 2] & 255;

    int index;
    int pos;
    int blockIndex;
    for(index = 0; index < (levelData[base + 1] & 255); ++index) {
      for(int k = 0; k < 64; ++k) {
        tilePixels[k] = levelData[base + 8 + index * 64 + k];
      }

      cacheTile(index + (levelData[base] & 255), tilePixels);
      tileImages[index + (levelData[base] & 255)] = null;
      altImages[index + (levelData[base] & 255)] = null;
    }

    for(index = 0; index < (levelData[base + 3] & 255); ++index) {
      pos = base + (levelData[base + 1] & 255) * 64 + 8;
      setPaletteColor((levelData[base + 2] & 255) + index, (levelData[pos + index * 3] & 255) << 16 | (levelData[pos + 1 + index * 3] & 255) << 8 | levelData[pos + 2 + index * 3] & 255);
    }

    gameState[24] = base + (levelData[base + 1] & 255) * 64 + (levelData[base + 3] & 255) * 3 + 8;
    blockIndex = levelData[base + 4] << 8 | levelData[base + 5] & 255;

    for(index = 0; index < (levelData[base + 6] << 8 | levelData[base + 7] & 255); ++index) {
      pos = gameState[24] + index * 2 + 1;
      if ((levelData[pos] & 16) != 0) {
        // block of width (high nibble) by height (low nibble) cells, optionally mirrored or transposed
        for(int cell = 0; cell < (levelData[pos - 1] >> 4 & 15) * (levelData[pos - 1] & 15); ++cell) {
          int col = cell % (levelData[pos - 1] >> 4 & 15);
          int row = cell / (levelData[pos - 1] >> 4 & 15);
          if ((levelData[pos] & 8) == 0) {
            int shift;
            if ((levelData[pos] & 4) != 0) {
              shift = col - row;
              col -= shift;
              row = (levelData[pos - 1] & 15) - 1 - col - shift;
            }

            if ((levelData[pos] & 2) != 0) {
              row = (levelData[pos - 1] & 15) - 1 - row;
            }

            if ((levelData[pos] & 1) != 0) {
              col = (levelData[pos - 1] >> 4 & 15) - 1 - col;
            }
          }

          int cellIndex = col + row * (levelData[pos - 1] >> 4 & 15);
          // The template cell's attribute byte has its low three bits toggled by this entry's flip
          // and transpose bits. Operator precedence makes this x ^ (levelData[pos] & 7).
          int attr = levelData[gameState[24] + 1 + ((levelData[pos + 1] << 8 | levelData[pos + 2] & 255) + cellIndex) * 2] ^ levelData[pos] & 7;
          if ((levelData[pos] & 4) != 0) {
            attr = attr & 252 | (attr & 1) << 1 | (attr & 2) >> 1;
          }

          int code = encodeTile((levelData[pos] >> 5) + (attr >> 5) & 7, attr >> 2 & 1, (attr & 2) != 0, (attr & 1) != 0, levelData[gameState[24] + ((levelData[pos + 1] << 8 | levelData[pos + 2] & 255) + cellIndex) * 2] & 255);
          blockIds[blockIndex++] = (short)code;
        }

        ++index;
      } else {
        int code = encodeTile(levelData[pos] >> 5 & 7, levelData[pos] >> 2 & 3, (levelData[pos] & 2) != 0, (levelData[pos] & 1) != 0, levelData[pos - 1] & 255);
        blockIds[blockIndex++] = (short)code;
      }
    }

  }
    
     private void drawTile(short tileData,short x,short y) {
            int k;
            k = ((tileData & 0xc00) >> 10) * 90 + ((tileData & 0x200) >> 9) * 16384 + ((tileData & 0x100) >> 8) * 8192;
            if ((tileData & 0xe000) >> 13 == 0) {
                if (tileImages[tileData & 0xff] != null) {
                    directGraphics.drawImage(tileImages[tileData & 0xff], gameState[26] + x, gameState[27] + y, 0, k);
                }
            } else if (altImages[tileData & 0xff] != null) {
                directGraphics.drawImage(altImages[tileData & 0xff], gameState[26] + x, gameState[27] + y, 0, k);
            }
        }
    
     private void setPaletteColor(int colorIndex, int rgb) {
          if (rgb == 0) {
            palette[colorIndex] = 0;
        } else {
            palette[colorIndex] = rgb | -16777216;
        }
        }
    
    private void cacheTile(int tileIndex, byte[] data) {
            spriteData[tileIndex] = new byte[64];
            System.arraycopy(data, 0, spriteData[tileIndex], 0, 64);
        }
    
    // bits 13-15: image set, 10-11: rotation, 9: flip x, 8: flip y, 0-7: tile index
    private short encodeTile(int imageSet, int rotation, boolean flipX, boolean flipY, int tileIndex) {
          int code = (short)(imageSet << 13) + (short)tileIndex + (-1 * rotation + 4 << 10);
            if (flipX) {
                code |= 512;
            }

            if (flipY) {
                code |= 256;
            }

            if (resourceName.equals("c")) {
                if (imageSet == 0 && (tileIndex >= 10 && tileIndex <= 17 || tileIndex >= 20 && tileIndex <= 24 || tileIndex >= 26 && tileIndex <= 37)) {
                    return (short)code;
                }
                if (imageSet == 1 && tileIndex >= 0 && tileIndex <= 37) {
                    return (short)code;
                }
            }

            if (imageSet == 0) {
                if (tileImages[tileIndex] == null) {
                    tileImages[tileIndex] = buildImage(tileIndex, imageSet);
                }
            } else if (imageSet == 1 && altImages[tileIndex] == null) {
                altImages[tileIndex] = buildImage(tileIndex, imageSet);
            }

            return (short)code;
     }

    private void drawLetterbox(int left, int top) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), top);
            graphics.fillRect(0, 0, left, getHeight());
            graphics.fillRect(left + 120, 0, 120, getHeight());
            graphics.fillRect(0, top + 120, getWidth(), 120);
            graphics.setColor(16776960);
        }
    
     private void drawTileFast(short tileCode, short destX ,short destY ) {
            int transform;
            transform = ((tileCode & 0xc00)>>10) * 90 + ((tileCode & 0x200)>>9) * 16384 + ((tileCode & 256)>>8) * 8192;

            if (((tileCode & 57344)>>13) == 0) {
                bufferDirectGraphics.drawImage(tileImages[tileCode & 0xff],destX,destY,0,transform);
            } else {
                bufferDirectGraphics.drawImage(altImages[tileCode & 0xff],destX,destY,0,transform);
            }
        }
    

    private Image buildImage(int spriteIndex, int paletteIndex) {
        byte[] idatChunk = {
                // IDAT chunk length (275) and type, zlib header, header of one stored block of 264 bytes
                0, 0, 1, 19, 73, 68, 65, 84, 120, 1, 1, 8, 1, -9, -2,
                // Row 0: filter byte 0 + 8 RGBA pixels, then the filter byte of the next row
                0,(byte)(palette[spriteData[spriteIndex][0] + paletteIndex * 32] >> 16 & 255),(byte)(palette[spriteData[spriteIndex][0] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][0] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][0] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][1] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][1] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][1] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][1] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][2] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][2] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][2] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][2] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][3] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][3] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][3] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][3] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][4] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][4] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][4] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][4] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][5] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][5] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][5] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][5] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][6] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][6] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][6] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][6] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][7] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][7] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][7] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][7] + paletteIndex * 32] >> 24 & 255), 0,
                // Row 1: 8 RGBA pixels, then the filter byte of the next row
                (byte)(palette[spriteData[spriteIndex][8] + paletteIndex * 32] >> 16 & 255),(byte)(palette[spriteData[spriteIndex][8] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][8] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][8] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][9] + paletteIndex * 32] >> 16 & 255),(byte)(palette[spriteData[spriteIndex][9] + paletteIndex * 32] >> 8 & 255),(byte)(palette[spriteData[spriteIndex][9] + paletteIndex * 32] >> 0 & 255),(byte)(palette[spriteData[spriteIndex][9] + paletteIndex * 32] >> 24 & 255),(byte)(palette[spriteData[spriteIndex][10] + paletteIndex * 32] >> 16 & 255),(byte)(palette[spriteData[spriteIndex][10] + paletteIndex * 32] >> 8 & 255),(byte)(palette[spriteData[spriteIndex][10] + paletteIndex * 32] >> 0 & 255),(byte)(palette[spriteData[spriteIndex][10] + paletteIndex * 32] >> 24 & 255),(byte)(palette[spriteData[spriteIndex][11] + paletteIndex * 32] >> 16 & 255),(byte)(palette[spriteData[spriteIndex][11] + paletteIndex * 32] >> 8 & 255),(byte)(palette[spriteData[spriteIndex][11] + paletteIndex * 32] >> 0 & 255),(byte)(palette[spriteData[spriteIndex][11] + paletteIndex * 32] >> 24 & 255),(byte)(palette[spriteData[spriteIndex][12] + paletteIndex * 32] >> 16 & 255),(byte)(palette[spriteData[spriteIndex][12] + paletteIndex * 32] >> 8 & 255),(byte)(palette[spriteData[spriteIndex][12] + paletteIndex * 32] >> 0 & 255),(byte)(palette[spriteData[spriteIndex][12] + paletteIndex * 32] >> 24 & 255),(byte)(palette[spriteData[spriteIndex][13] + paletteIndex * 32] >> 16 & 255),(byte)(palette[spriteData[spriteIndex][13] + paletteIndex * 32] >> 8 & 255),(byte)(palette[spriteData[spriteIndex][13] + paletteIndex * 32] >> 0 & 255),(byte)(palette[spriteData[spriteIndex][13] + paletteIndex * 32] >> 24 & 255),(byte)(palette[spriteData[spriteIndex][14] + paletteIndex * 32] >> 16 & 255),(byte)(palette[spriteData[spriteIndex][14] + paletteIndex * 32] >> 8 & 255),(byte)(palette[spriteData[spriteIndex][14] + paletteIndex * 32] >> 0 & 255),(byte)(palette[spriteData[spriteIndex][14] + paletteIndex * 32] >> 24 & 255),(byte)(palette[spriteData[spriteIndex][15] + paletteIndex * 32] >> 16 & 255),(byte)(palette[spriteData[spriteIndex][15] + paletteIndex * 32] >> 8 & 255),(byte)(palette[spriteData[spriteIndex][15] + paletteIndex * 32] >> 0 & 255),(byte)(palette[spriteData[spriteIndex][15] + paletteIndex * 32] >> 24 & 255),0,
                // Row 2: 8 RGBA pixels, then the filter byte of the next row
                (byte)(palette[spriteData[spriteIndex][16] + paletteIndex * 32] >> 16 & 255),(byte)(palette[spriteData[spriteIndex][16] + paletteIndex * 32] >> 8 & 255),(byte)(palette[spriteData[spriteIndex][16] + paletteIndex * 32] >> 0 & 255),(byte)(palette[spriteData[spriteIndex][16] + paletteIndex * 32] >> 24 & 255),(byte)(palette[spriteData[spriteIndex][17] + paletteIndex * 32] >> 16 & 255),(byte)(palette[spriteData[spriteIndex][17] + paletteIndex * 32] >> 8 & 255),(byte)(palette[spriteData[spriteIndex][17] + paletteIndex * 32] >> 0 & 255),(byte)(palette[spriteData[spriteIndex][17] + paletteIndex * 32] >> 24 & 255),(byte)(palette[spriteData[spriteIndex][18] + paletteIndex * 32] >> 16 & 255),(byte)(palette[spriteData[spriteIndex][18] + paletteIndex * 32] >> 8 & 255),(byte)(palette[spriteData[spriteIndex][18] + paletteIndex * 32] >> 0 & 255),(byte)(palette[spriteData[spriteIndex][18] + paletteIndex * 32] >> 24 & 255),(byte)(palette[spriteData[spriteIndex][19] + paletteIndex * 32] >> 16 & 255),(byte)(palette[spriteData[spriteIndex][19] + paletteIndex * 32] >> 8 & 255),(byte)(palette[spriteData[spriteIndex][19] + paletteIndex * 32] >> 0 & 255),(byte)(palette[spriteData[spriteIndex][19] + paletteIndex * 32] >> 24 & 255),(byte)(palette[spriteData[spriteIndex][20] + paletteIndex * 32] >> 16 & 255),(byte)(palette[spriteData[spriteIndex][20] + paletteIndex * 32] >> 8 & 255),(byte)(palette[spriteData[spriteIndex][20] + paletteIndex * 32] >> 0 & 255),(byte)(palette[spriteData[spriteIndex][20] + paletteIndex * 32] >> 24 & 255),(byte)(palette[spriteData[spriteIndex][21] + paletteIndex * 32] >> 16 & 255),(byte)(palette[spriteData[spriteIndex][21] + paletteIndex * 32] >> 8 & 255),(byte)(palette[spriteData[spriteIndex][21] + paletteIndex * 32] >> 0 & 255),(byte)(palette[spriteData[spriteIndex][21] + paletteIndex * 32] >> 24 & 255),(byte)(palette[spriteData[spriteIndex][22] + paletteIndex * 32] >> 16 & 255),(byte)(palette[spriteData[spriteIndex][22] + paletteIndex * 32] >> 8 & 255),(byte)(palette[spriteData[spriteIndex][22] + paletteIndex * 32] >> 0 & 255),(byte)(palette[spriteData[spriteIndex][22] + paletteIndex * 32] >> 24 & 255),(byte)(palette[spriteData[spriteIndex][23] + paletteIndex * 32] >> 16 & 255),(byte)(palette[spriteData[spriteIndex][23] + paletteIndex * 32] >> 8 & 255),(byte)(palette[spriteData[spriteIndex][23] + paletteIndex * 32] >> 0 & 255),(byte)(palette[spriteData[spriteIndex][23] + paletteIndex * 32] >> 24 & 255),0,
                // Row 3: 8 RGBA pixels, then the filter byte of the next row
               (byte)(palette[spriteData[spriteIndex][24] + paletteIndex * 32] >> 16 & 255),(byte)(palette[spriteData[spriteIndex][24] + paletteIndex * 32] >> 8 & 255)
                , (byte)(palette[spriteData[spriteIndex][24] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][24] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][25] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][25] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][25] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][25] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][26] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][26] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][26] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][26] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][27] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][27] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][27] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][27] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][28] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][28] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][28] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][28] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][29] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][29] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][29] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][29] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][30] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][30] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][30] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][30] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][31] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][31] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][31] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][31] + paletteIndex * 32] >> 24 & 255), 0,
                // Row 4: 8 RGBA pixels, then the filter byte of the next row
                (byte)(palette[spriteData[spriteIndex][32] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][32] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][32] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][32] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][33] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][33] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][33] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][33] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][34] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][34] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][34] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][34] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][35] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][35] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][35] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][35] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][36] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][36] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][36] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][36] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][37] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][37] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][37] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][37] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][38] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][38] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][38] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][38] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][39] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][39] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][39] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][39] + paletteIndex * 32] >> 24 & 255), 0,
                // Row 5: 8 RGBA pixels, then the filter byte of the next row
                (byte)(palette[spriteData[spriteIndex][40] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][40] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][40] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][40] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][41] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][41] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][41] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][41] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][42] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][42] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][42] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][42] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][43] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][43] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][43] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][43] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][44] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][44] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][44] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][44] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][45] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][45] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][45] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][45] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][46] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][46] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][46] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][46] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][47] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][47] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][47] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][47] + paletteIndex * 32] >> 24 & 255), 0,
                // Row 6: 8 RGBA pixels, then the filter byte of the next row
                (byte)(palette[spriteData[spriteIndex][48] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][48] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][48] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][48] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][49] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][49] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][49] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][49] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][50] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][50] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][50] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][50] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][51] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][51] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][51] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][51] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][52] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][52] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][52] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][52] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][53] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][53] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][53] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][53] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][54] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][54] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][54] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][54] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][55] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][55] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][55] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][55] + paletteIndex * 32] >> 24 & 255), 0,
                // Row 7: 8 RGBA pixels
                (byte)(palette[spriteData[spriteIndex][56] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][56] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][56] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][56] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][57] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][57] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][57] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][57] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][58] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][58] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][58] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][58] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][59] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][59] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][59] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][59] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][60] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][60] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][60] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][60] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][61] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][61] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][61] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][61] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][62] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][62] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][62] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][62] + paletteIndex * 32] >> 24 & 255), (byte)(palette[spriteData[spriteIndex][63] + paletteIndex * 32] >> 16 & 255), (byte)(palette[spriteData[spriteIndex][63] + paletteIndex * 32] >> 8 & 255), (byte)(palette[spriteData[spriteIndex][63] + paletteIndex * 32] >> 0 & 255), (byte)(palette[spriteData[spriteIndex][63] + paletteIndex * 32] >> 24 & 255), (byte)255,
                // With the byte above: placeholders for the Adler-32 and the chunk CRC, filled in below
                -1, 0, 0, 31, 21, -60, -119
        };

        long adler32 = adler32(1L, idatChunk, 15, 264);
        idatChunk[idatChunk.length - 8] = (byte)(adler32 >> 24 & 255L);
        idatChunk[idatChunk.length - 7] = (byte)(adler32 >> 16 & 255L);
        idatChunk[idatChunk.length - 6] = (byte)(adler32 >> 8 & 255L);
        idatChunk[idatChunk.length - 5] = (byte)(adler32 >> 0 & 255L);
        int crc = crc32Complement(idatChunk, 4, idatChunk.length - 8);
        idatChunk[idatChunk.length - 4] = (byte)(crc >> 24 & 255);
        idatChunk[idatChunk.length - 3] = (byte)(crc >> 16 & 255);
        idatChunk[idatChunk.length - 2] = (byte)(crc >> 8 & 255);
        idatChunk[idatChunk.length - 1] = (byte)(crc >> 0 & 255);

        byte[] png = new byte[332];
        int pos = 0;
        System.arraycopy(pngSignature, 0, png, pos, pngSignature.length);
        pos += pngSignature.length;
        System.arraycopy(ihdrChunk, 0, png, pos, ihdrChunk.length);
        pos += ihdrChunk.length;
        System.arraycopy(idatChunk, 0, png, pos, idatChunk.length);
        pos += idatChunk.length;
        System.arraycopy(iendChunk, 0, png, pos, iendChunk.length);
        return Image.createImage(png, 0, png.length);
    }

    private void buildCrcTable() {
        this.crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 1) == 1)
                    crc = 0xedb88320 ^ crc >>> 1;
                else
                    crc >>>= 1;
            }
            this.crcTable[i] = crc;
        }
    }

    private int crc32(byte[] data, int offset, int length) {
        int crc = -1;
        if (this.crcTable == null)
            buildCrcTable();
        for (int i = offset; i < length + offset; i++)
            crc = this.crcTable[(crc ^ data[i]) & 0xff] ^ crc >>> 8;
        return crc;
    }

    private int crc32Complement(byte[] data, int offset, int length) {
        return ~crc32(data, offset, length);
    }

    private static long adler32(long seed, byte[] data, int offset, int length) {
        if (data == null)
            return 1L;
        long s1 = seed & 0xffff;
        long s2 = seed >> 16 & 0xffff;
        while (length > 0) {
            int step = (length < 5552 ? length : 5552);
            length -= step;
            int i;
            for (i = step; i >= 16; i -= 16) {
                s1 += (data[offset++] & 0xff);
                s2 += s1;
                s1 += (data[offset++] & 0xff);
                s2 += s1;
                s1 += (data[offset++] & 0xff);
                s2 += s1;
                s1 += (data[offset++] & 0xff);
                s2 += s1;
                s1 += (data[offset++] & 0xff);
                s2 += s1;
                s1 += (data[offset++] & 0xff);
                s2 += s1;
                s1 += (data[offset++] & 0xff);
                s2 += s1;
                s1 += (data[offset++] & 0xff);
                s2 += s1;
                s1 += (data[offset++] & 0xff);
                s2 += s1;
                s1 += (data[offset++] & 0xff);
                s2 += s1;
                s1 += (data[offset++] & 0xff);
                s2 += s1;
                s1 += (data[offset++] & 0xff);
                s2 += s1;
                s1 += (data[offset++] & 0xff);
                s2 += s1;
                s1 += (data[offset++] & 0xff);
                s2 += s1;
                s1 += (data[offset++] & 0xff);
                s2 += s1;
                s1 += (data[offset++] & 0xff);
                s2 += s1;
            }
            if (i != 0) {
                do {
                    s1 += (data[offset++] & 0xff);
                    s2 += s1;
                } while (--i != 0);
            }
            s1 %= 65521L;
            s2 %= 65521L;
        }
        return s2 << 16 | s1;
    }

    // Sets the input bits in gameState[30] for the pressed key and game action
    protected final void keyPressed(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM1:       gameState[30] |= 2;          break;
            case Canvas.KEY_NUM2:       gameState[30] |= 4;          break;
            case Canvas.KEY_NUM3:       gameState[30] |= 8;          break;
            case Canvas.KEY_NUM4:       gameState[30] |= 16;         break;
            case Canvas.KEY_NUM5:       gameState[30] |= 32;         break;
            case Canvas.KEY_NUM6:       gameState[30] |= 64;         break;
            case Canvas.KEY_NUM7:       gameState[30] |= 128;        break;
            case Canvas.KEY_NUM8:       gameState[30] |= 256;        break;
            case Canvas.KEY_NUM9:       gameState[30] |= 512;        break;
            // Soft keys set whichever bit softKeyLabels selects in labelBits; as initialised both
            // select index 3, which is 0, so they set nothing. Entries must stay within 0..3.
            case FullCanvas.KEY_SOFTKEY1:   gameState[30] |= labelBits[softKeyLabels[0]];  break;
            case FullCanvas.KEY_SOFTKEY2:   gameState[30] |= labelBits[softKeyLabels[1]];  break;
            default: break;
        }
        switch (getGameAction(keyCode)) {
            case Canvas.UP:     gameState[30] |= 4096;  break;
            case Canvas.LEFT:   gameState[30] |= 8192;  break;
            case Canvas.RIGHT:  gameState[30] |= 16384; break;
            case Canvas.DOWN:   gameState[30] |= 32768; break;
            case Canvas.FIRE:   gameState[30] |= 65536; break;
            default: break;
        }
    }

    protected final void keyReleased(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM1:
                gameState[30] &= ~2;
                gameState[30] &= ~4096;
                gameState[30] &= ~8192;
                break;
            case Canvas.KEY_NUM2:       gameState[30] &= ~4;  break;
            case Canvas.KEY_NUM3:
                gameState[30] &= ~8;
                gameState[30] &= ~4096;
                gameState[30] &= ~16384;
                break;
            case Canvas.KEY_NUM4:       gameState[30] &= ~16; break;
            case Canvas.KEY_NUM5:       gameState[30] &= ~32; break;
            case Canvas.KEY_NUM6:       gameState[30] &= ~64; break;
            case Canvas.KEY_NUM7:
                gameState[30] &= ~128;
                gameState[30] &= ~32768;
                gameState[30] &= ~8192;
                break;
            case Canvas.KEY_NUM8:       gameState[30] &= ~256; break;
            case Canvas.KEY_NUM9:
                gameState[30] &= ~512;
                gameState[30] &= ~32768;
                gameState[30] &= ~16384;
                break;
            default: break;
        }
        switch (getGameAction(keyCode)) {
            case Canvas.UP:     gameState[30] &= ~4096;  break;
            case Canvas.LEFT:   gameState[30] &= ~8192;  break;
            case Canvas.RIGHT:  gameState[30] &= ~16384; break;
            case Canvas.DOWN:   gameState[30] &= ~32768; break;
            case Canvas.FIRE:   gameState[30] &= ~65536; break;
            default: break;
        }
    }

    public final void hideNotify() {
        // Clear input when the canvas loses focus; pause if in state 9
        gameState[30] = 0;
        gameState[32] = 0;
        if (gameState[4] == 9) {
            // Only the first hide in state 9 records the tone, so repeated hides keep the original
            // one.
            if (!flags[2]) {
                pausedTone   = currentTone;
                gameState[0] = 0;
            }
            flags[2] = true;
            stopTone();
            setSoftKeyLabels(1, 2);
        }
    }

    private static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    private Image loadNumberedImage(int n) {
        return loadImage(String.valueOf(n));
    }
}
