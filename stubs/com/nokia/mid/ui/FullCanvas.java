/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: the firmware
 * of a Nokia phone holds the real one. Only the members the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas without title or soft key area, with the Nokia codes of the soft keys.
 */
public abstract class FullCanvas extends Canvas {
    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;
    public static final int KEY_SOFTKEY3 = -5;

    /**
     * This stub accepts addCommand, unlike Nokia's FullCanvas, which throws.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
