import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameScreen extends FullCanvas implements Runnable {

    int   flags      = 0;
    static int nextPage = -1;
    static int currentPage = -1;
    int[] gameState  = new int[5517];
    public boolean[] flags2 = new boolean[6];
    byte[]        shiftBits  = { 27, 14, 4, -1 };
    byte[]        pairBuffer  = { 3,  3 };
    int[]         bitMasks  = { 262144, 131072, 262144, 0 };
    private boolean dirty;
    int lastPage = -1;

    // Lookup table for CRC-32, built on first use
    private int[] cellIndices;

    private void buildCrcTable() {
        // Reflected CRC-32 polynomial; the table is built lazily on the first crc32 call.
        this.cellIndices = new int[256];
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 1) == 1)
                    crc = 0xedb88320 ^ crc >>> 1;
                else
                    crc >>>= 1;
            }
            this.cellIndices[i] = crc;
        }
    }

    private int crc32(byte[] data, int offset, int length) {
        int crc = -1;
        if (this.cellIndices == null)
            buildCrcTable();
        for (int i = offset; i < length + offset; i++)
            crc = this.cellIndices[(crc ^ data[i]) & 0xff] ^ crc >>> 8;
        return crc;
    }

    private int crc32Complement(byte[] data, int offset, int length) {
        // Final inversion gives the standard CRC-32 value.
        return ~crc32(data, offset, length);
    }

    private static long adler32(long seed, byte[] data, int offset, int length) {
        if (data == null)
            return 1L;
        long s1 = seed & 0xffff;
        long s2 = seed >> 16 & 0xffff;
        while (length > 0) {
            // 5552 is the zlib Adler-32 block size before reducing; with long sums it only sets
            // how often the modulo runs.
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
            // Leftover count is step mod 16, e.g. 21 bytes run one unrolled pass and then 5 single
            // bytes.
            if (i != 0) {
                do {
                    s1 += (data[offset++] & 0xff);
                    s2 += s1;
                } while (--i != 0);
            }
            // 65521 is the Adler-32 modulus, the largest prime below 65536.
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
            // Soft keys set whichever bit pairBuffer selects in bitMasks; as initialised both
            // select index 3, which is 0, so they set nothing. Entries must stay within 0..3.
            case FullCanvas.KEY_SOFTKEY1:   gameState[30] |= bitMasks[pairBuffer[0]];  break;
            case FullCanvas.KEY_SOFTKEY2:   gameState[30] |= bitMasks[pairBuffer[1]];  break;
            default: break;
        }
        // Runs even after a digit matched, so a key that is also a game action sets both bits.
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
            // Releasing 1 also clears UP and LEFT, even if another held key set them; 3, 7 and 9
            // do the same for their two direction bits.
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
            // Only the first hide in state 9 records the page, so repeated hides keep the original
            // one.
            if (!flags2[2]) {
                lastPage   = currentPage;
                gameState[0] = 0;
            }
            flags2[2] = true;
            stopTone();
            storePair(1, 2);
        }
    }

    private static Image loadImage(String name) {
        try {
            // Loads "/" + name + ".png" from the jar root; any failure returns null, which callers
            // must handle.
            return Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
        } catch (Exception e) {
            return null;
        }
    }

    private Image loadNumberedImage(int n) {
        return loadImage(String.valueOf(n));
    }

    private RecordStore recordStore;
}
