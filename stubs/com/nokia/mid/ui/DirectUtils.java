/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: the firmware
 * of a Nokia phone holds the real one. Only the members the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
