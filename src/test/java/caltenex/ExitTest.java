/*
 * Selects Exit by wrapping left from the first menu item, then checks that pressing 5 removes the
 * MIDlet's context from MicroEmulator's bridge.
 */
package caltenex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitOnTheMenuEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.click(CarGameCanvas.KEY_NUM4); // wraps round to Exit
        assertNotNull(MIDletBridge.getMIDletContext(Caltenex.getInstance()));
        Phone.press(CarGameCanvas.KEY_NUM5);
        assertNull(MIDletBridge.getMIDletContext(Caltenex.getInstance()));
    }
}
