package caltenex;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * The MIDlet running in MicroEmulator's Headless phone in this JVM, driven as the host drives it:
 * keys and frames are delivered on the phone's event thread, between two game ticks.
 */
class Phone {
    static CarGameCanvas canvas;
    static Image screen;

    static void start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "caltenex.Caltenex"});
        for (int i = 0; i < 100 && (Caltenex.getInstance() == null || display().getCurrent() == null); i++) {
            Thread.sleep(50);
        }
        canvas = CarGameCanvas.instance;
        screen = Image.createImage(128, 128);
        onEventThread(new Runnable() { public void run() { } });
    }

    static Display display() {
        return Display.getDisplay(Caltenex.getInstance());
    }

    static void onEventThread(final Runnable task) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        display().callSerially(new Runnable() {
            public void run() {
                try {
                    task.run();
                } finally {
                    done.countDown();
                }
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("event thread stuck");
    }

    static void press(final int keyCode) throws InterruptedException {
        onEventThread(new Runnable() { public void run() { canvas.keyPressed(keyCode); } });
    }

    static void release(final int keyCode) throws InterruptedException {
        onEventThread(new Runnable() { public void run() { canvas.keyReleased(keyCode); } });
    }

    static void click(int keyCode) throws InterruptedException {
        press(keyCode);
        release(keyCode);
    }

    /**
     * Moves the game clock on and paints one frame, where fades and the intro move on; returns the
     * strings the frame drew, one a line.
     */
    static String frame(long ms) throws InterruptedException {
        return paint(ms).text.toString();
    }

    static Screen paint(final long ms) throws InterruptedException {
        final Screen g = new Screen(screen.getGraphics());
        onEventThread(new Runnable() {
            public void run() {
                CarGameCanvas.gameTime += ms;
                canvas.paint(g);
            }
        });
        return g;
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static Object get(String name) throws Exception {
        Field field = CarGameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field field = CarGameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(canvas, value);
    }

    /** Paints into the offscreen screen and keeps the strings drawn. */
    static class Screen extends Graphics {
        final Graphics g;
        final StringBuffer text = new StringBuffer();
        int textColor;

        Screen(Graphics g) {
            this.g = g;
        }

        public void drawString(String s, int x, int y, int anchor) {
            text.append(s).append('\n');
            textColor = g.getColor();
            g.drawString(s, x, y, anchor);
        }

        public void setColor(int rgb) { g.setColor(rgb); }
        public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
        public int getColor() { return g.getColor(); }
        public void setFont(Font font) { g.setFont(font); }
        public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
        public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
        public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
        public int getClipX() { return g.getClipX(); }
        public int getClipY() { return g.getClipY(); }
        public int getClipWidth() { return g.getClipWidth(); }
        public int getClipHeight() { return g.getClipHeight(); }
        public void drawImage(Image img, int x, int y, int anchor) { g.drawImage(img, x, y, anchor); }
        public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int a) {
            g.drawRegion(img, sx, sy, w, h, t, x, y, a);
        }
    }
}
