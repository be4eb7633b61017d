/*
 * Checks Rect's half-open bounds: a 5 by 4 rect at (10, 20) holds x 10 to 14 and y 20 to 23, but
 * not 15, 24, 9 or 19.
 */
package caltenex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RectTest {
    @Test
    public void holdsItsLeftAndTopEdgesButNotItsRightAndBottom() {
        Rect rc = new Rect(10, 20, 5, 4);
        assertTrue(rc.contains(10, 20));
        assertTrue(rc.contains(14, 23));
        assertFalse(rc.contains(15, 20));
        assertFalse(rc.contains(10, 24));
        assertFalse(rc.contains(9, 20));
        assertFalse(rc.contains(10, 19));
    }
}
