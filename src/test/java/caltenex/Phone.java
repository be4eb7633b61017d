package caltenex;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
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

    /** Moves the game clock on and paints one frame, where fades and the intro move on. */
    static void frame(final long ms) throws InterruptedException {
        onEventThread(new Runnable() {
            public void run() {
                CarGameCanvas.gameTime += ms;
                canvas.paint(screen.getGraphics());
            }
        });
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
}
