/*
 * Checks that FullCn turns Motorola key codes into Nokia codes before its KEYPRESSED, KEYREPEATED
 * and KEYRELEASED hooks see them, and that it maps codes to game actions. An anonymous subclass
 * appends each hook call to one shared buffer, which each case empties and then compares.
 */
package com.telrivia.fullscreen;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.microemu.app.Headless;

public class FullCnTest {
    static final StringBuffer got = new StringBuffer();

    static FullCn canvas() {
        // Starts MicroEmulator headless with the game's MIDlet, so that a Canvas can be made.
        Headless.main(new String[] {"--usesystemclassloader", "caltenex.Caltenex"});
        return new FullCn() {
            protected void paint(Graphics g) {
            }

            public void KEYPRESSED(int keyCode) {
                got.append(" pressed ").append(keyCode);
            }

            public void KEYRELEASED(int keyCode) {
                got.append(" released ").append(keyCode);
            }

            public void KEYREPEATED(int keyCode) {
                got.append(" repeated ").append(keyCode);
            }
        };
    }

    @Test
    public void motorolaCodesArriveAsNokiaCodesAndGameActionsFollowThem() {
        FullCn canvas = canvas();
        // Motorola code, Nokia code; other codes pass unchanged
        int[][] codes = {{-1, -1}, {1, -1}, {-2, -3}, {2, -3}, {-5, -4}, {5, -4}, {-6, -2}, {6, -2},
            {-20, -5}, {20, -5}, {-21, -6}, {21, -6}, {-22, -7}, {22, -7}, {-3, -3}, {53, 53}};
        // Both signs of a Motorola code give the same Nokia code: 20 and -20 both arrive as -5,
        // the stub's third soft key.
        for (int i = 0; i != codes.length; i++) {
            got.setLength(0);
            canvas.keyPressed(codes[i][0]);
            canvas.keyRepeated(codes[i][0]);
            canvas.keyReleased(codes[i][0]);
            int nokia = codes[i][1];
            assertEquals(" pressed " + nokia + " repeated " + nokia + " released " + nokia, got.toString());
        }

        // Digit keys 2, 8, 4, 6 and 5 and the Nokia arrow codes give the four directions and fire;
        // key 1 and the soft keys give 0.
        int[][] actions = {{50, Canvas.UP}, {-1, Canvas.UP}, {56, Canvas.DOWN}, {-2, Canvas.DOWN},
            {52, Canvas.LEFT}, {-3, Canvas.LEFT}, {54, Canvas.RIGHT}, {-4, Canvas.RIGHT},
            {53, Canvas.FIRE}, {-5, Canvas.FIRE}, {49, 0}, {-6, 0}, {-7, 0}};
        for (int i = 0; i != actions.length; i++) {
            assertEquals(actions[i][1], canvas.getGameAction(actions[i][0]));
        }
    }
}
