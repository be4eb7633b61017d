/*
 * Drives the main menu: 4 and 6 cycle the items with wrap-around, Help and About fade in with
 * their titles, and Records lists the stored pairs. Opening an item goes through the fade state,
 * INTERPHASE. Leaving with 5 fades back to the menu after about a second. All three tests share
 * one phone started for the class, so each one moves to a known item before it checks anything.
 */
package caltenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    static final int MENU = 2, INTERPHASE = 5;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** Moves to the item with 6 and opens it with 5; the block fade leads to its screen. */
    static void open(int item) throws Exception {
        while (Phone.shownItem() != item) Phone.click(CarGameCanvas.KEY_NUM6);
        Phone.click(CarGameCanvas.KEY_NUM5);
        // 5 starts the block fade first, not the item's own screen.
        assertEquals(INTERPHASE, Phone.getInt("state"));
        Phone.frame(800);
    }

    /**
     * 5 leaves the screen, and 1100 ms of frames let the fade back end on the menu.
     */
    static void backToTheMenu() throws Exception {
        Phone.click(CarGameCanvas.KEY_NUM5);
        Phone.frame(1100);
        assertEquals(MENU, Phone.getInt("state"));
    }

    @Test
    public void fourAndSixCycleTheItemsWithWrapAround() throws Exception {
        while (Phone.shownItem() != 0) Phone.click(CarGameCanvas.KEY_NUM6);
        int[] seen = new int[6];
        for (int i = 0; i != 6; i++) {
            seen[i] = Phone.shownItem();
            Phone.click(CarGameCanvas.KEY_NUM6);
        }
        // Start, Records, Help, About, Exit, and round again to Start
        assertArrayEquals(new int[] {0, 2, 1, 3, 4, 0}, seen);
        // After the loop the menu shows Records. Left twice goes Records, Start, and then wraps to
        // Exit, 4.
        Phone.click(CarGameCanvas.KEY_NUM4);
        Phone.click(CarGameCanvas.KEY_NUM4);
        assertEquals(4, Phone.shownItem());
    }

    @Test
    public void helpAndAboutFadeInAndFadeBackToTheMenu() throws Exception {
        int[] items = {1, 3};
        // The state codes for Help and About, in the same order as items.
        int[] states = {7, 3};
        String[] titles = {"Помощь:", "Об игре:"};
        for (int i = 0; i != 2; i++) {
            open(items[i]);
            assertEquals(states[i], Phone.getInt("state"));
            Phone.Screen dark = Phone.paint(0, false);
            assertTrue(dark.text.toString().contains(titles[i]));
            // The red part of the text colour shows the fade: below 0x80 at first, and 0xff once
            // 1000 ms have passed.
            assertTrue((dark.textColor >> 16) < 0x80);
            assertEquals(0xff, Phone.paint(1000, false).textColor >> 16);
            backToTheMenu();
        }
    }

    @Test
    public void recordsListTheTenStoredPairs() throws Exception {
        Vector scores = new Vector();
        for (int i = 0; i != 10; i++) {
            scores.addElement("pilot" + i);
            // Scores go down by 10 from 1000, so the list is already in descending order.
            scores.addElement(new Integer(1000 - i * 10));
        }
        SettingsStore.saveHighScores(scores);
        open(2);
        String text = Phone.frame(1000);
        for (int i = 0; i != 10; i++) {
            assertTrue(text.contains("pilot" + i + "\n" + (1000 - i * 10) + "\n"));
        }
        backToTheMenu();
    }
}
