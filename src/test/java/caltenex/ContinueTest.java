/*
 * Checks that passing a level stores progress and puts Continue, menu item 11, at the head of the
 * menu, and that Continue starts a race at the stored level with a score of zero. The first test
 * runs on the phone started once for the class. The second builds fresh canvases, whose menus come
 * from the stored progress. menu reads the private menuOptions array by reflection.
 */
package caltenex;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class ContinueTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    static byte[] menu(CarGameCanvas canvas) throws Exception {
        Field field = CarGameCanvas.class.getDeclaredField("menuOptions");
        field.setAccessible(true);
        return (byte[]) field.get(canvas);
    }

    @Test
    public void aPassedLevelIsStoredAndContinueStartsThere() throws Exception {
        assertEquals(0, menu(Phone.canvas)[0]); // Start first: no progress stored yet
        Phone.startRace(0);
        Phone.fullSpeed();
        // Each barrel hit of type 1 is worth 20 here, so ten of them make the 200 points that
        // level one asks for.
        for (int i = 0; i != 10; i++) Phone.runInto("barrels", 1);
        assertEquals(200, Phone.getInt("levelScore"));
        Phone.fullSpeed();
        Phone.tick(60000);
        assertEquals(14, Phone.getInt("state"));
        // The stored value is the index of the next level, 1, and not the one just passed.
        assertEquals(1, SettingsStore.getContinueLevel());

        // The completed box takes keys only after 5 s, so 5100 ms are painted before 5 is clicked.
        Phone.frame(5100);
        Phone.click(CarGameCanvas.KEY_NUM5);
        Phone.raceAndLeave();
        Phone.display().setCurrent(Phone.canvas); // past the name box
        assertEquals(11, menu(Phone.canvas)[0]); // Continue first

        Phone.startRace(11);
        assertEquals(0, Phone.getInt("state"));
        assertEquals(1, Phone.getInt("levelIndex"));
        // Continue keeps the level but not the score from before.
        assertEquals(0, Phone.getInt("score"));
    }

    @Test
    public void afterARestartTheMenuListsContinueWhileProgressIsStored() throws Exception {
        SettingsStore.setContinueLevel((byte) 3);
        assertEquals(11, menu(new CarGameCanvas())[0]); // as the MIDlet builds it
        SettingsStore.setContinueLevel((byte) 0);
        assertEquals(0, menu(new CarGameCanvas())[0]);
    }
}
