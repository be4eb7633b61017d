/*
 * Drives the car against both steering limits and checks the off-road penalty. While off the road,
 * the speed never falls more than 500 below the gauge and the penalty stops at 500. Back on the
 * road, the penalty drains to zero and the speed catches up with the gauge.
 */
package caltenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DrivingTest {
    @Test
    public void steeringIsHeldInsideItsLimitsAndOffTheRoadTheSpeedDropsByAtMost500() throws Exception {
        Phone.start();
        Phone.startRace(0);
        Phone.fullSpeed();

        Phone.press(CarGameCanvas.KEY_NUM6);
        Phone.tick(2000);
        assertEquals(109, Phone.getInt("playerX")); // the right limit
        Phone.release(CarGameCanvas.KEY_NUM6);
        Phone.press(CarGameCanvas.KEY_NUM4);
        Phone.tick(1000);
        Phone.tick(1000);
        assertEquals(21, Phone.getInt("playerX")); // the left limit, off the road
        Phone.release(CarGameCanvas.KEY_NUM4);
        for (int i = 0; i != 15; i++) {
            Phone.tick(100);
            // Checked on every tick, so the penalty has to grow step by step and not in one jump.
            assertTrue(Phone.getInt("speed") >= Phone.getInt("speedGauge") - 500);
        }
        assertEquals(500, Phone.getInt("speedPenalty"));
        assertTrue(Phone.count("effects", 8, 3) > 0); // splashes

        Phone.press(CarGameCanvas.KEY_NUM6);
        Phone.tick(550); // 5/64 px a ms back to the middle of the road
        Phone.release(CarGameCanvas.KEY_NUM6);
        // Worked through: 550 ms at 5/64 px a ms is 42.97 px, so 21 + 42 gives 63.
        assertEquals(63, Phone.getInt("playerX"));
        for (int i = 0; i != 15; i++) Phone.tick(100);
        assertEquals(0, Phone.getInt("speedPenalty"));
        assertEquals(Phone.getInt("speedGauge"), Phone.getInt("speed"));
    }
}
