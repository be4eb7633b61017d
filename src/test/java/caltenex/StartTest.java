package caltenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
    @Test
    public void midletShowsItsCanvasOnTheMenu() throws Exception {
        Phone.start();
        assertSame(Phone.canvas, Phone.current());
        assertEquals(2, Phone.getInt("state")); // STATE_MENU
        Phone.frame(0);
        assertEquals(0x202060, Phone.pixel(64, 40)); // the cover
        assertEquals(0xe0e0e0, Phone.pixel(64, 118)); // the menu label
    }
}
