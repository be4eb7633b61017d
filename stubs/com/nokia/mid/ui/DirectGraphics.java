/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: the firmware
 * of a Nokia phone holds the real one. Only the members the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws through the MIDP 2.0 Graphics it was made for.
 */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Manipulation 0 draws the image as it is; FLIP_HORIZONTAL draws the whole image mirrored left
     * to right, anchored as given.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        // Other manipulations draw unchanged in this stub, while Nokia's applies every flip and
        // rotation.
        int transform = manipulation == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
