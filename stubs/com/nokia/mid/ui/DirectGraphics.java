// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the one drawing call
// the game makes, an image turned and flipped.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;

    /**
     * manipulation is a counter-clockwise rotation of 0, 90, 180 or 270 degrees plus
     * FLIP_HORIZONTAL and/or FLIP_VERTICAL.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
