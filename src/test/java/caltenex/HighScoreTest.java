package caltenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class HighScoreTest {
    /** Passes level 2 for 500 points, then leaves the next level through the pause menu. */
    static TextBox scoreAndLeave() throws Exception {
        Phone.continueAt(1);
        Phone.fullSpeed();
        Phone.tick(60000);
        Phone.frame(5100);
        Phone.click(CarGameCanvas.KEY_NUM5);
        Phone.raceAndLeave();
        assertEquals(500, Phone.getInt("score"));
        return (TextBox) Phone.current();
    }

    /**
     * Types the name into the box and fires enterCommand through the canvas on the event thread,
     * the way a command arrives from the phone. The canvas must then be shown again.
     */
    static void enter(final TextBox nameBox, String name) throws Exception {
        nameBox.setString(name);
        final Command enter = (Command) Phone.get("enterCommand");
        Phone.onEventThread(new Runnable() {
            public void run() {
                Phone.canvas.commandAction(enter, nameBox);
            }
        });
        assertSame(Phone.canvas, Phone.current());
    }

    @Test
    public void aBeatenScoreAsksForANameAndIsInsertedBeforeTheFirstLowerOne() throws Exception {
        Phone.start();
        // The list is in descending order. 500 falls between 600 and 450, so it takes pair 5,
        // which is elements 10 and 11, and the lowest pair is pushed off.
        int[] stored = {1000, 900, 800, 700, 600, 450, 300, 200, 100, 50};
        Vector scores = new Vector();
        for (int i = 0; i != 10; i++) {
            scores.addElement("p" + i);
            scores.addElement(new Integer(stored[i]));
        }
        SettingsStore.saveHighScores(scores);

        enter(scoreAndLeave(), "ace");
        scores = SettingsStore.loadHighScores();
        assertEquals(20, scores.size());
        assertEquals("p4", scores.elementAt(8));
        assertEquals("ace", scores.elementAt(10));
        assertEquals(new Integer(500), scores.elementAt(11));
        assertEquals("p5", scores.elementAt(12));
        assertEquals("p8", scores.elementAt(18)); // p9 drops off the list

        Phone.click(CarGameCanvas.KEY_NUM4);
        while (Phone.shownItem() != 2) Phone.click(CarGameCanvas.KEY_NUM6);
        Phone.click(CarGameCanvas.KEY_NUM5);
        // 800 ms gets past the fade into the records screen, and the next frame draws the list.
        Phone.frame(800);
        assertTrue(Phone.frame(1000).contains("ace\n500\np5\n450\n"));
        Phone.click(CarGameCanvas.KEY_NUM5);
        Phone.frame(1100);

        // An empty name is stored as noname. The 500 that ties with ace goes after it, because
        // insertion happens before the first lower score, 450, which gives elements 12 and 13.
        enter(scoreAndLeave(), "");
        scores = SettingsStore.loadHighScores();
        assertEquals("ace", scores.elementAt(10));
        assertEquals("noname", scores.elementAt(12));
        assertEquals(new Integer(500), scores.elementAt(13));
    }
}
