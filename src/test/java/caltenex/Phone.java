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
    /**
     * The game canvas once the MIDlet is up; every helper acts on it.
     */
    static CarGameCanvas canvas;
    /**
     * A 128 by 128 offscreen image that frames are painted into for pixel checks.
     */
    static Image screen;

    static void start() throws Exception {
        // Runs the emulator in this JVM on the system class loader, so the tests and the MIDlet
        // share the same classes and static fields.
        Headless.main(new String[] {"--usesystemclassloader", "caltenex.Caltenex"});
        // Waits up to 5 s, 100 times 50 ms, for the MIDlet and its first screen; it does not fail
        // if they never come.
        for (int i = 0; i < 100 && (Caltenex.getInstance() == null || display().getCurrent() == null); i++) {
            Thread.sleep(50);
        }
        canvas = CarGameCanvas.instance;
        screen = Image.createImage(128, 128);
    }

    /** The Displayable shown once the events queued so far, a setCurrent among them, have run. */
    static Object current() throws InterruptedException {
        // An empty task queued behind the earlier events returns only after they have run.
        onEventThread(new Runnable() { public void run() { } });
        return display().getCurrent();
    }

    static Display display() {
        return Display.getDisplay(Caltenex.getInstance());
    }

    /**
     * Runs the task between events, where keys and paints run; a task not done within 10 s fails
     * the test. The finally still counts down if the task throws.
     */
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

    /**
     * How many game loops run: the canvas's ticks waiting in the phone's event queue, counted from
     * the event thread while no tick runs.
     */
    static int loops() throws Exception {
        // Reaches MicroEmulator's private event queue by reflection; these field and class names
        // must match its code.
        final Field dispatcher = Display.class.getDeclaredField("eventDispatcher");
        final Field head = dispatcher.getType().getDeclaredField("head");
        final Field next = Class.forName("org.microemu.device.ui.EventDispatcher$Event").getDeclaredField("next");
        final Field runnable = Class.forName("org.microemu.device.ui.EventDispatcher$RunnableEvent")
            .getDeclaredField("runnable");
        dispatcher.setAccessible(true);
        head.setAccessible(true);
        next.setAccessible(true);
        runnable.setAccessible(true);
        final int[] n = new int[1];
        onEventThread(new Runnable() {
            public void run() {
                try {
                    Object queue = dispatcher.get(display());
                    // Walks the linked list of events while holding the queue's lock.
                    synchronized (queue) {
                        for (Object e = head.get(queue); e != null; e = next.get(e)) {
                            // Counts only runnable events whose runnable is the canvas itself, the
                            // game loop's tick.
                            if (runnable.getDeclaringClass().isInstance(e) && runnable.get(e) == canvas) n[0]++;
                        }
                    }
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return n[0];
    }

    static void press(final int keyCode) throws InterruptedException {
        onEventThread(new Runnable() { public void run() { canvas.keyPressed(keyCode); } });
    }

    static void release(final int keyCode) throws InterruptedException {
        onEventThread(new Runnable() { public void run() { canvas.keyReleased(keyCode); } });
    }

    /**
     * A press and a release, each delivered as its own event.
     */
    static void click(int keyCode) throws InterruptedException {
        press(keyCode);
        release(keyCode);
    }

    /**
     * Moves the game clock on and paints one frame, where fades and the intro move on; returns the
     * strings the frame drew, one a line.
     */
    static String frame(long ms) throws InterruptedException {
        return paint(ms, false).text.toString();
    }

    /** Moves the game clock on, runs one game tick and paints its frame. */
    static Screen tick(long ms) throws InterruptedException {
        return paint(ms, true);
    }

    /**
     * The clock moves before the tick so the tick sees the new time; the paint follows in the same
     * event, so nothing runs in between.
     */
    static Screen paint(final long ms, final boolean update) throws InterruptedException {
        final Screen g = new Screen(screen.getGraphics());
        onEventThread(new Runnable() {
            public void run() {
                CarGameCanvas.gameTime += ms;
                if (update) canvas.updateState();
                canvas.paint(g);
            }
        });
        return g;
    }

    /** Holds the clock that the game loop keeps, so that only frame and tick move the game on. */
    static void hold() throws InterruptedException {
        onEventThread(new Runnable() { public void run() { canvas.setPaused(true); } });
    }

    static int shownItem() throws Exception {
        // menuIndex points into menuOptions, and the byte there names the item shown.
        return ((byte[]) get("menuOptions"))[getInt("menuIndex")];
    }

    /**
     * From the menu, opens the item (Start or Continue) and leaves the loading screen and the level
     * info box with 5, so the race stands at its start; the clock is held.
     */
    static void startRace(int item) throws Exception {
        // Holds the clock first, so the loading and fade screens move on only through frame.
        hold();
        while (shownItem() != item) click(CarGameCanvas.KEY_NUM6);
        click(CarGameCanvas.KEY_NUM5);
        // 800 ms finish the fade, and 1100 ms pass the info box's one-second key lock.
        frame(800);
        frame(1100);
        click(CarGameCanvas.KEY_NUM5);
    }

    /** From the level info box: 5 to race, then 7, 8 and 5 leave through the high-score check. */
    static void raceAndLeave() throws Exception {
        hold();
        // The info box ignores 5 during its first second.
        frame(1100);
        click(CarGameCanvas.KEY_NUM5);
        // 7 pauses, then 8 and 5 pick the leave entry.
        click(CarGameCanvas.KEY_NUM7);
        click(CarGameCanvas.KEY_NUM8);
        click(CarGameCanvas.KEY_NUM5);
    }

    /** Runs ticks of 100 ms, on an empty road, through the 3, 2, 1 and the gauge's climb. */
    static void fullSpeed() throws Exception {
        // At most 100 ticks, 10 s of game time; it stops as soon as the speed reaches 1000.
        for (int i = 0; i < 100 && getInt("speed") < 1000; i++) {
            // Clearing before each tick keeps anything from being struck on the way up.
            clearRoad();
            tick(100);
        }
    }

    /** Frees every slot of the roadside objects, cars, barrels and shots. */
    static void clearRoad() throws Exception {
        // Each array holds fixed-size slots; a slot's first int is its type, and -1 frees the
        // slot.
        final int[][] arrays = {(int[]) get("roadObjects"), (int[]) get("cars"), (int[]) get("barrels"),
            (int[]) get("shots")};
        // Slot sizes in ints, in the same order as the arrays above.
        final int[] strides = {8, 10, 9, 7};
        onEventThread(new Runnable() {
            public void run() {
                for (int i = 0; i != 4; i++) {
                    for (int at = 0; at < arrays[i].length; at += strides[i]) arrays[i][at] = -1;
                }
            }
        });
    }

    /**
     * Puts an object into slot 0 of the array, its fields in the array's own layout, and runs a tick
     * of the given ms in the same turn of the event thread (none for 0).
     */
    static void place(String name, final int[] fields, final long ms) throws Exception {
        final int[] slots = (int[]) get(name);
        onEventThread(new Runnable() {
            public void run() {
                // Copies and ticks within one event, so nothing can move the object in between.
                System.arraycopy(fields, 0, slots, 0, fields.length);
                CarGameCanvas.gameTime += ms;
                // With 0 ms the object is only placed, and no tick runs.
                if (ms != 0) canvas.updateState();
            }
        });
    }

    /** How many slots of the array hold the type, its first field. */
    static int count(String name, int stride, int type) throws Exception {
        int[] slots = (int[]) get(name);
        int n = 0;
        // The stride must equal the array's slot size, or other fields are read as types.
        for (int at = 0; at < slots.length; at += stride) if (slots[at] == type) n++;
        return n;
    }

    static int now() {
        return (int) CarGameCanvas.gameTime;
    }

    /** Where the player's car was drawn last, as the screen rect an object last drawn on it keeps. */
    static int[] onThePlayer() throws Exception {
        // An 8 by 8 box around playerX, playerY: playerX 63 gives x from 59 to 66.
        return new int[] {getInt("playerX") - 4, getInt("playerY") - 4, 8, 8};
    }

    /**
     * Puts an object in the middle lane that has just reached the player's car, and runs the tick
     * that passes it.
     */
    static void runInto(String name, int type) throws Exception {
        int[] rc = onThePlayer();
        // Only the type, the current time and the rect come from the call; the other values are
        // fixed.
        int[] fields = {type, 1000, now(), rc[0], rc[1], rc[2], rc[3], 1000, 2, 2};
        // 8 ints for roadObjects, 9 for barrels, 10 otherwise; clearRoad uses the same strides,
        // and fields past the slot size are cut off.
        int[] slot = new int[name.equals("roadObjects") ? 8 : name.equals("barrels") ? 9 : 10];
        System.arraycopy(fields, 0, slot, 0, slot.length);
        // A 50 ms tick moves the object past the car.
        place(name, slot, 50);
    }

    /** Stores progress at the level, lists Continue on the menu, and starts the race there. */
    static void continueAt(int level) throws Exception {
        SettingsStore.setContinueLevel((byte) level);
        // The menu is rebuilt on the event thread so that Continue, item 11, is listed.
        onEventThread(new Runnable() { public void run() { canvas.refreshMenuOptions(); } });
        startRace(11);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    /**
     * Reads a private field of the canvas by name; a wrong name throws NoSuchFieldException.
     */
    static Object get(String name) throws Exception {
        Field field = CarGameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    static int getInt(String name) throws Exception {
        // Works for any numeric field; a long is narrowed to int.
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

        /**
         * Puts each string on its own line; textColor keeps the colour of the last string drawn.
         */
        public void drawString(String s, int x, int y, int anchor) {
            text.append(s).append('\n');
            textColor = g.getColor();
            g.drawString(s, x, y, anchor);
        }

        /**
         * Each call is forwarded to the image's Graphics, so its pixels match the frame.
         */
        public void setColor(int rgb) { g.setColor(rgb); }
        public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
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
