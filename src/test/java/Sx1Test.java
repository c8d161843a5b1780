import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class Sx1Test {
    @Test
    public void usesTheSx1KeysAndInstructions() {
        Host.start("-d", "sx1/device.xml");
        assertEquals(2, PuzzleCanvas.deviceKind);
        // The SX1 table: 5 steps back, 7 on and 6 selects.
        Host.press('5');
        assertEquals(6, Host.selected());
        Host.press('7');
        Host.press('7');
        Host.press('7');
        Host.press('7');
        assertEquals(4, Host.selected());
        Host.press('6');
        Host.waitFor("the instructions", () -> PuzzleCanvas.screenState == 124);
        assertEquals(PuzzleCanvas.dataOffsets[23], PuzzleCanvas.textStart);
    }
}
