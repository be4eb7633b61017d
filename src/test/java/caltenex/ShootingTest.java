/*
 * Exercises firing, hits, barrels and crashes on one running game driven through the Phone helper.
 * The setup launches the game and steers to the road's middle only on first use, since the canvas
 * stays up between tests. Before every test it restores full speed, an empty road and the single
 * shot. Tests write records into the game's int tables and then advance time with ticks.
 */
package caltenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ShootingTest {
    @Before
    public void raceAtFullSpeedInTheMiddle() throws Exception {
        if (Phone.canvas == null) {
            Phone.start();
            Phone.startRace(0);
            Phone.press(CarGameCanvas.KEY_NUM4);
            // 461 ms at 5/64 px a ms moves the car about 36 px.
            Phone.tick(461); // from x 100 to the middle of the road, 5/64 px a ms
            Phone.release(CarGameCanvas.KEY_NUM4);
        }
        Phone.fullSpeed();
        Phone.clearRoad();
        Phone.set("doubleShot", Boolean.FALSE); // a single shot
    }

    /**
     * Counts entries in the shot table, which holds 7 ints a shot.
     */
    static int shots() throws Exception {
        return Phone.count("shots", 7, 1);
    }

    @Test
    public void shotsLeaveTheCarAndACarTakesTwoHitsExplodesAndScores10() throws Exception {
        Phone.tick(100);
        assertTrue(shots() > 0); // fired by themselves at 128x128
        int fired = shots();
        // With the single shot set, a release of the fire key adds exactly one shot.
        Phone.frame(60);
        Phone.release(CarGameCanvas.KEY_NUM5);
        assertEquals(fired + 1, shots());

        Phone.clearRoad();
        int score = Phone.getInt("score");
        // A car record in slot 0: its last field, 2, drops to 1 on the first hit, and the car
        // explodes on the second.
        Phone.place("cars", new int[] {1, 150000, Phone.now(), 0, 0, 0, 0, 150000, 2, 2}, 0);
        int[] cars = (int[]) Phone.get("cars");
        boolean hitOnce = false, exploded = false;
        // The loop runs at most 100 ticks of 20 ms and ends once the score changes.
        for (int i = 0; i < 100 && Phone.getInt("score") == score; i++) {
            hitOnce |= cars[9] == 1;
            Phone.tick(20);
            exploded |= Phone.count("effects", 8, 0) > 0;
        }
        assertTrue(hitOnce && exploded);
        assertEquals(score + 10, Phone.getInt("score"));
        assertEquals(score + 10, Phone.getInt("levelScore"));
    }

    @Test
    public void aShotHitsWhatItCrossesOnTheTrackButNotWhatItHasPassed() throws Exception {
        String[] targets = {"roadObjects", "cars"};
        // the target's last move time, the shot's depth before and after its move, and its type
        // after the test: -1 once a hit consumed it
        int[][] moves = {{500, 900, 1300, -1}, {50000, 3000, 3500, 1}};
        final int[] shotType = new int[1];
        for (int i = 0; i != 2; i++) {
            for (final int[] move : moves) {
                Phone.clearRoad();
                final int stride = i == 0 ? 8 : 10;
                final int[] slots = (int[]) Phone.get(targets[i]), shots = (int[]) Phone.get("shots");
                final int[] target = {1, 1000, move[0], 40, 40, 20, 20, 1200, 2, 2}; // depth 1000, before 1200
                Phone.onEventThread(new Runnable() { // between two ticks, which move both
                    public void run() {
                        System.arraycopy(target, 0, slots, 0, stride);
                        // The shot shares the target's move time and moves from move[1] to
                        // move[2]. Going from 900 to 1300, it crosses the target at 1000 to 1200
                        // and turns -1; going from 3000 to 3500, it is already past the target and
                        // stays type 1.
                        System.arraycopy(new int[] {1, 0, move[2], move[0], 50, 50, move[1]}, 0, shots, 0, 7);
                        Phone.canvas.checkLaneCollisions();
                        shotType[0] = shots[0];
                    }
                });
                assertEquals(targets[i] + " " + move[0], move[3], shotType[0]);
            }
        }
    }

    @Test
    public void aBonusBarrelGives20AndTheOtherTheDoubleShot() throws Exception {
        int score = Phone.getInt("score");
        Phone.runInto("barrels", 1);
        assertEquals(score + 20, Phone.getInt("score"));
        assertFalse((Boolean) Phone.get("doubleShot"));

        Phone.runInto("barrels", 2);
        assertEquals(score + 20, Phone.getInt("score"));
        assertTrue((Boolean) Phone.get("doubleShot"));
        Phone.clearRoad();
        Phone.tick(60);
        // The automatic firing now puts two shots on the cleared road within 60 ms.
        assertEquals(2, shots());
    }

    @Test
    public void runningIntoAnObjectOrACarCostsALifeBrakesAndDropsTheDoubleShot() throws Exception {
        String[] obstacles = {"roadObjects", "cars"};
        for (int i = 0; i != 2; i++) {
            // Each round first takes a bonus barrel, so that the loss of the double shot can be
            // seen.
            Phone.runInto("barrels", 2);
            assertTrue((Boolean) Phone.get("doubleShot"));
            int lives = Phone.getInt("lives");
            Phone.runInto(obstacles[i], 2);
            assertEquals(lives - 1, Phone.getInt("lives"));
            assertFalse((Boolean) Phone.get("doubleShot"));
            assertEquals(2, Phone.getInt("gaugeMode")); // braking
            Phone.tick(100);
            assertTrue(Phone.getInt("speed") < 1000);
            // Restores speed so that the next round's crash also starts from full speed.
            Phone.fullSpeed();
        }
    }
}
