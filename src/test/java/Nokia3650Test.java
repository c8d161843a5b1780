/*
 * Starts the emulator with the Nokia 3650 device, which the game detects as device kind 1, then
 * steps the menu with that keypad's '3' and '9' and opens its own instructions, text 22.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class Nokia3650Test {
    @Test
    public void usesTheNokia3650KeysAndInstructions() {
        Host.start("-d", "nokia3650/device.xml");
        assertEquals(1, PuzzleCanvas.deviceKind);
        // 3 steps back and 9 on, which the default key table leaves unmapped.
        Host.press('3');
        assertEquals(6, Host.selected());
        Host.press('9');
        Host.press('9');
        Host.press('9');
        assertEquals(3, Host.selected());
        Host.press('9');
        Host.press('5');
        Host.waitFor("the instructions", () -> PuzzleCanvas.screenState == 124);
        assertEquals(PuzzleCanvas.dataOffsets[22], PuzzleCanvas.textStart);
    }
}
