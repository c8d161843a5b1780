import java.io.File;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest {
    @Test
    public void splashesLeadToTheMainMenuWithTheDataLoaded() throws Exception {
        Host.start();
        assertEquals(39, PuzzleCanvas.dataOffsets.length);
        assertEquals(12, PuzzleCanvas.frameStart.length);
        assertNotNull(PuzzleCanvas.images[1]);
        assertNotNull(PuzzleCanvas.images[2]);
        assertEquals(8, PuzzleCanvas.imageCount);
        // No save and no game in memory: "continue" is hidden and "new game" is selected.
        assertEquals(1, PuzzleCanvas.hiddenMask);
        assertEquals(1, PuzzleCanvas.levelData[4]);
        // Each resource that loading read, /d, the images and the samples, has been closed.
        for (final File fd : new File("/proc/self/fd").listFiles()) {
            final String path = fd.getCanonicalPath();
            assertTrue(path, !path.matches(".*/classes/(d|i[0-9]+|[0-9]\\.amr)"));
        }
    }
}
