// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: a DirectGraphics that
// draws on a MIDP 2 Graphics with drawRegion and the matching Sprite transform.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    // MIDP transforms by mirror (first index) and clockwise quarter turns after it.
    private static final int[][] TRANSFORMS = {
            {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270},
            {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270}};

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
                boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
                // The flips come first; a vertical flip is a horizontal one turned 180 degrees.
                // The counter-clockwise rotation then adds 4 minus its quarter turns clockwise.
                int turns = (4 - (manipulation & 4095) / 90 % 4 + (flipY ? 2 : 0)) % 4;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                        TRANSFORMS[flipX != flipY ? 1 : 0][turns], x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }
        };
    }
}
