package caltenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    static final int YELLOW = 0xffcc00; // the placeholder colour of ingame.png

    @Test
    public void startLoadsShowsLevelOneAndRacesToFullSpeed() throws Exception {
        Phone.start();
        // The clock is held so that only the test's frames and ticks move the game.
        Phone.hold();
        // The click blocks until the event thread leaves the loading screen, so it runs on its own
        // thread while the test looks at that screen.
        Thread start = new Thread() {
            public void run() {
                try {
                    Phone.click(CarGameCanvas.KEY_NUM5);
                } catch (InterruptedException e) {
                }
            }
        };
        start.start();
        // Waits up to 1 s for state 6, the loading screen.
        for (int i = 0; i < 100 && Phone.getInt("state") != 6; i++) Thread.sleep(10);
        // the event thread sleeps in the loading screen; paint it from here meanwhile
        Phone.canvas.paint(new Phone.Screen(Phone.screen.getGraphics()));
        assertEquals(0, Phone.pixel(2, 2));
        assertEquals(0xe0e0e0, Phone.pixel(64, 64)); // the loading label
        start.join();
        assertEquals(1, Phone.loops()); // the level's start ran a tick but queued no second loop

        // 800 ms of fade lead to the level info box.
        Phone.frame(800);
        String info = Phone.frame(0);
        // the road: tr1.1.png drawn mirrored on the left half and as it is on the right
        assertEquals(0x505050, Phone.pixel(40, 20));
        assertEquals(0x505050, Phone.pixel(90, 20));
        assertTrue(info, info.contains("Уровень: 1\n") && info.contains("минимум: 200 очков.\n"));
        Phone.click(CarGameCanvas.KEY_NUM5);
        assertEquals(15, Phone.getInt("state")); // not before a second
        Phone.frame(1100);
        Phone.click(CarGameCanvas.KEY_NUM5);
        assertEquals(0, Phone.getInt("state"));

        for (int i = 0; i != 3; i++) {
            // Ticks at 0.5, 1.5 and 2.5 s each land inside one count of 3, 2, 1, with the speed
            // still 0.
            Phone.tick(i == 0 ? 500 : 1000);
            assertEquals(YELLOW, Phone.pixel(64, 64)); // 3, 2, 1
            assertEquals(0, Phone.getInt("speed"));
        }
        // At 3.1 s the flash is either on or off; 250 ms later it has flipped.
        Phone.tick(600);
        boolean first = Phone.pixel(64, 64) == YELLOW;
        Phone.tick(250);
        assertTrue(first != (Phone.pixel(64, 64) == YELLOW)); // the start flash blinks
        Phone.fullSpeed();
        assertEquals(1000, Phone.getInt("speed"));
    }
}
