/*
 * Checks the launch onto the menu, and that a pause and resume keep a single game loop whose clock
 * does not go back. The game is started only once and is shared by both tests.
 */
package caltenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest {
    @Before
    public void start() throws Exception {
        if (Phone.canvas == null) Phone.start();
    }

    @Test
    public void midletShowsItsCanvasOnTheMenu() throws Exception {
        assertSame(Phone.canvas, Phone.current());
        assertEquals(2, Phone.getInt("state")); // STATE_MENU
        // Draws one frame so that the pixels below can be read.
        Phone.frame(0);
        assertEquals(0x202060, Phone.pixel(64, 40)); // the cover
        assertEquals(0xe0e0e0, Phone.pixel(64, 118)); // the menu label
    }

    @Test
    public void restoredAfterAPauseItKeepsOneLoopAndItsClock() throws Exception {
        Phone.frame(5000);
        long before = CarGameCanvas.gameTime;
        MIDletAccess host = MIDletBridge.getMIDletAccess(Caltenex.getInstance());
        host.pauseApp(); // as MicroEmulator does when its window is iconified and restored
        host.startApp();
        ((Thread) Phone.get("gameThread")).join();
        assertEquals(1, Phone.loops());
        assertTrue(CarGameCanvas.gameTime >= before);
    }
}
