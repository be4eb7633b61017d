/*
 * Pauses a running race with 7 and then with the right soft key, checking that the game clock
 * stands still while paused. It checks that 5 resumes without adding the paused time to
 * elapsedTime. It then leaves the race from the pause box with 8 and 5, back to the menu.
 */
package caltenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    static final int GAME = 0, MENU = 2, PAUSE = 13;

    @Test
    public void sevenOrASoftKeyPausesTheClockFiveResumesAndEightFiveLeaves() throws Exception {
        Phone.start();
        Phone.startRace(0);
        Phone.fullSpeed();
        Phone.clearRoad();
        Phone.onEventThread(new Runnable() {
            public void run() {
                Phone.canvas.setPaused(false); // the game loop's own clock runs
            }
        });
        int[] keys = {CarGameCanvas.KEY_NUM7, CarGameCanvas.KEY_SOFTKEY2};
        for (int i = 0; i != 2; i++) {
            Phone.click(keys[i]);
            assertEquals(PAUSE, Phone.getInt("state"));
            // gameTime must not move over the 300 ms sleep, even though the loop's own clock runs.
            long time = CarGameCanvas.gameTime;
            int elapsed = Phone.getInt("elapsedTime");
            Thread.sleep(300);
            assertEquals(time, CarGameCanvas.gameTime);
            String box = Phone.frame(0);
            assertTrue(box, box.contains("Вернуться в игру\nВыйти из игры\n"));

            Phone.click(CarGameCanvas.KEY_NUM5);
            assertEquals(GAME, Phone.getInt("state"));
            assertTrue(Phone.getInt("elapsedTime") - elapsed < 200); // not the 300 ms paused
            Thread.sleep(100);
            // After 5 the clock runs again with the real loop.
            assertTrue(CarGameCanvas.gameTime > time);
        }

        // 7 pauses, 8 moves to the leave item, and 5 picks it.
        Phone.click(CarGameCanvas.KEY_NUM7);
        Phone.click(CarGameCanvas.KEY_NUM8);
        Phone.click(CarGameCanvas.KEY_NUM5);
        assertEquals(MENU, Phone.getInt("state"));
        assertSame(Phone.canvas, Phone.current()); // a score of 0 beats no stored one
    }
}
