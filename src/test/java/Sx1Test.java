/*
 * Starts the emulator with the SX1 device, detected as device kind 2, and opens the instructions
 * with its keys, which show text 23.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class Sx1Test {
    @Test
    public void usesTheSx1KeysAndInstructions() {
        Host.start("-d", "sx1/device.xml");
        assertEquals(2, PuzzleCanvas.deviceKind);
        // The SX1 keypad maps as the default one: 4 and 2 step back, 8 and 6 on, and 5 selects.
        Host.press('4');
        assertEquals(6, Host.selected());
        Host.press('2');
        assertEquals(5, Host.selected());
        // '8' steps on from 5 to 6, and four presses of '6' wrap past the hidden item 0 to 4.
        Host.press('8');
        Host.press('6');
        Host.press('6');
        Host.press('6');
        Host.press('6');
        assertEquals(4, Host.selected());
        Host.press('5');
        Host.waitFor("the instructions", () -> PuzzleCanvas.screenState == 124);
        assertEquals(PuzzleCanvas.dataOffsets[23], PuzzleCanvas.textStart);
    }
}
