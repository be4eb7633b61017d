/*
 * Covers the end of a level: the three reasons the failure box gives, retrying from it or leaving
 * it, the completed box that leads to the next level, and the finished box after the last level.
 * Every test starts and ends on the menu, which @Before checks. The phone is started only once and
 * shared, so each test must leave the game back on the menu.
 */
package caltenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

public class LevelEndTest {
    /**
     * These copy the canvas's state codes as read through Phone.getInt("state").
     */
    static final int GAMEOVER = 1, MENU = 2, LEVEL_COMPLETED = 14, LEVEL_INFO = 15, GAME_FINISHED = 16;

    @Before
    public void onTheMenu() throws Exception {
        if (Phone.canvas == null) Phone.start();
        assertEquals(MENU, Phone.getInt("state"));
    }

    /**
     * The failure box ignores keys for its first 3 s. After that, 8 moves to the menu item and 5
     * picks it.
     */
    static void leaveTheFailureBoxForTheMenu() throws Exception {
        Phone.frame(3100);
        Phone.click(CarGameCanvas.KEY_NUM8);
        Phone.click(CarGameCanvas.KEY_NUM5);
        assertEquals(MENU, Phone.getInt("state"));
    }

    @Test
    public void theFailureBoxTellsWhyTheMissionFailed() throws Exception {
        // a points level at the end of its track with too few points
        Phone.startRace(0);
        Phone.fullSpeed();
        // The whole track is driven with no hits, so the score stays below the 200 that level one
        // needs.
        Phone.tick(60000);
        assertEquals(GAMEOVER, Phone.getInt("state"));
        String box = Phone.frame(0);
        assertTrue(box, box.contains("Миссия провалена!\nВы не набрали нужное\nк-во очков.\n"));
        assertTrue(box.contains("Попробовать еще раз\nВернуться в меню\n"));
        leaveTheFailureBoxForTheMenu();

        // a time level whose clock runs out before the end of the track
        Phone.continueAt(1);
        // There is no fullSpeed here, so the car never starts to move and the level's clock runs
        // out first.
        Phone.tick(94000);
        assertEquals(GAMEOVER, Phone.getInt("state"));
        assertTrue(Phone.frame(0).contains("Миссия провалена!\nВы не уложились в\nотведенное время.\n"));
        leaveTheFailureBoxForTheMenu();

        // the last life lost
        Phone.startRace(0);
        Phone.fullSpeed();
        // Each hit on a type 2 roadside object costs a life, and three of them use up all three.
        for (int i = 0; i != 3; i++) {
            Phone.clearRoad();
            Phone.runInto("roadObjects", 2);
        }
        assertEquals(GAMEOVER, Phone.getInt("state"));
        assertTrue(Phone.frame(0).contains("Миссия провалена!\nУ вас закончились все\nжизни.\n"));
        leaveTheFailureBoxForTheMenu();
    }

    @Test
    public void inTheFailureBoxFiveRetriesTheLevelWithAllResetOrGoesToTheMenu() throws Exception {
        Phone.startRace(0);
        Phone.fullSpeed();
        Phone.runInto("roadObjects", 2);
        Phone.runInto("barrels", 2);
        Phone.runInto("barrels", 1);
        Phone.fullSpeed();
        Phone.tick(60000);
        assertEquals(GAMEOVER, Phone.getInt("state"));
        // The three hits leave 20 points, below the level's minimum, so the level still fails at
        // the end of the track.
        assertEquals(20, Phone.getInt("score"));

        // This comes before the 3 s have passed, so the choice is ignored and the box stays.
        Phone.click(CarGameCanvas.KEY_NUM8);
        Phone.click(CarGameCanvas.KEY_NUM5);
        assertEquals(GAMEOVER, Phone.getInt("state")); // no key before 3 s
        Phone.frame(3100);
        Phone.click(CarGameCanvas.KEY_NUM8);
        // 8 then 2 goes down and back up to the retry item.
        Phone.click(CarGameCanvas.KEY_NUM2);
        Phone.click(CarGameCanvas.KEY_NUM5);
        assertEquals(LEVEL_INFO, Phone.getInt("state"));
        // The retry queued no second game loop next to the one that is running.
        assertEquals(1, Phone.loops());
        assertEquals(0, Phone.getInt("levelIndex"));
        assertEquals(0, Phone.getInt("score"));
        assertEquals(3, Phone.getInt("lives"));
        // A retry resets score, lives and double shot, not just the position on the track.
        assertFalse((Boolean) Phone.get("doubleShot"));

        // The level is raced again and failed, so the test ends on the menu as @Before needs.
        Phone.frame(1100);
        Phone.click(CarGameCanvas.KEY_NUM5);
        Phone.fullSpeed();
        Phone.tick(60000);
        leaveTheFailureBoxForTheMenu();
    }

    @Test
    public void aPassedLevelAdds500AndFiveAfterFiveSecondsStartsTheNextWithThreeLives() throws Exception {
        Phone.continueAt(1);
        Phone.fullSpeed();
        Phone.runInto("roadObjects", 2);
        // A life lost on the way does not stop the level from being passed.
        assertEquals(2, Phone.getInt("lives"));
        Phone.fullSpeed();
        Phone.tick(60000);
        assertEquals(LEVEL_COMPLETED, Phone.getInt("state"));
        assertEquals(500, Phone.getInt("score"));
        assertTrue(Phone.frame(0).contains("Поздравляем!\nУровень пройден!\n"));

        // Before 5 s the completed box ignores 5.
        Phone.click(CarGameCanvas.KEY_NUM5);
        assertEquals(LEVEL_COMPLETED, Phone.getInt("state"));
        Phone.frame(5100);
        Phone.click(CarGameCanvas.KEY_NUM5);
        assertEquals(LEVEL_INFO, Phone.getInt("state"));
        assertEquals(2, Phone.getInt("levelIndex"));
        // The next level starts again with three lives, whatever was left, and keeps the 500
        // points.
        assertEquals(3, Phone.getInt("lives"));
        assertEquals(500, Phone.getInt("score"));

        Phone.raceAndLeave();
        assertEquals(MENU, Phone.getInt("state"));
    }

    @Test
    public void afterTheLastLevelTheFinishedBoxLeadsToTheHighScoreCheck() throws Exception {
        // Level index 9 is the last one, so passing it leads to the finished box and not to a next
        // level.
        Phone.continueAt(9);
        Phone.fullSpeed();
        Phone.tick(60000);
        assertEquals(LEVEL_COMPLETED, Phone.getInt("state"));
        Phone.frame(5100);
        Phone.click(CarGameCanvas.KEY_NUM5);
        assertEquals(GAME_FINISHED, Phone.getInt("state"));
        assertTrue(Phone.frame(0).contains("Поздравляем! \nВы успешно прошли\nвсе уровни!\n"));

        Phone.click(CarGameCanvas.KEY_NUM5);
        assertEquals(GAME_FINISHED, Phone.getInt("state")); // no key before 2 s
        Phone.frame(2100);
        Phone.click(CarGameCanvas.KEY_NUM5);
        assertEquals(MENU, Phone.getInt("state"));
        assertTrue(Phone.current() instanceof TextBox); // 500 beats the stored zeros
        assertEquals(0, SettingsStore.getContinueLevel()); // the last level passed: Continue is gone
        // Without Continue the menu holds five items: Start, Records, Help, About and Exit.
        assertEquals(5, ((byte[]) Phone.get("menuOptions")).length);
        // Puts the canvas back in place of the name box so that the next test's @Before finds the
        // menu.
        Phone.onEventThread(new Runnable() {
            public void run() {
                Phone.display().setCurrent(Phone.canvas);
            }
        });
    }
}
