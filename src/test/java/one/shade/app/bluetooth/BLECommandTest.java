/*
 * Checks that each useOnce call yields a command with one repeat fewer, keeping the same delay and
 * the very same data array.
 */
package one.shade.app.bluetooth;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class BLECommandTest {
    @Test
    public void useOnceCountsRepeatsDown() {
        byte[] data = {1, 2};
        // Starting from 2 repeats: second ends with 1 and third with 0.
        BLECommand second = new BLECommand(data, 200, 2).useOnce();
        BLECommand third = second.useOnce();

        assertEquals(1, second.repeats);
        assertEquals(0, third.repeats);
        assertEquals(200, third.delay);
        assertSame(data, third.data);
    }
}
