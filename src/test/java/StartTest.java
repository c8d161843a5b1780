import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartTest {
    @Test
    public void splashesLeadToTheMainMenuWithTheDataLoaded() {
        Host.start();
        assertEquals(39, PuzzleCanvas.dataOffsets.length);
        assertEquals(12, PuzzleCanvas.frameStart.length);
        assertNotNull(PuzzleCanvas.images[1]);
        assertNotNull(PuzzleCanvas.images[2]);
        assertEquals(8, PuzzleCanvas.imageCount);
        // No save and no game in memory: "continue" is hidden and "new game" is selected.
        assertEquals(1, PuzzleCanvas.hiddenMask);
        assertEquals(1, PuzzleCanvas.levelData[4]);
    }
}
