// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that fills the
// whole screen, with the key codes of the emulator's two soft keys.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
