/*
 * Walks the high-score path of a run in one emulator, with tests in name order carrying their
 * state. Test a clears a stage at 30 seconds and says yes, b edits a name on the grid, and c saves
 * it. Test d clears the stage that ends the run at 20 seconds, and e answers no, then misses a
 * full table.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {
    @BeforeClass
    public static void start() {
        Host.start();
    }

    /** Clears the stage at the given time. */
    private static void solveWithUpAfter(final int seconds) {
        PuzzleCanvas.secondTicking = false;
        // The clock is set straight from seconds: 30 gives 0 and 30, and 90 would give 1 and 30.
        PuzzleCanvas.minutes = seconds / 60;
        PuzzleCanvas.seconds = seconds % 60;
        Host.clearStage();
        assertNotNull(PuzzleCanvas.images[0]);
    }

    private static void nameEntry() {
        Host.waitFor("name entry", () -> PuzzleCanvas.screenState == 102);
    }

    @Test
    public void a_aClearedStageWithATableTimeAsksThenYesLeadsToNameEntry() {
        Host.newGame();
        solveWithUpAfter(30);
        Host.stagePanel();
        assertEquals(8, PuzzleCanvas.stageIndex);
        // The left soft key answers yes on the stage panel and opens name entry, state 102.
        Host.press(Host.LEFT_SOFT);
        nameEntry();
    }

    @Test
    public void b_theNameGridStopsAtItsEndsAddsUpTo88PixelsAndDeletes() {
        assertEquals(0, PuzzleCanvas.scrollPos);
        Host.press(Host.LEFT);
        Host.press(Host.UP);
        assertEquals(0, PuzzleCanvas.scrollPos);
        Host.press(Host.RIGHT);
        Host.press(Host.DOWN);
        // From cell 0, RIGHT gives 1 and DOWN adds 8, so grid rows are 8 cells wide.
        assertEquals(9, PuzzleCanvas.scrollPos);
        Host.press(Host.FIRE);
        assertEquals(1, PuzzleCanvas.inputLen);
        Host.press(Host.LEFT_SOFT);
        assertEquals(0, PuzzleCanvas.inputLen);
        // Four steps down and one right run into the grid's end, where the cursor stays on its
        // last cell, itemCount.
        for (int i = 0; i < 4; i++) {
            Host.press(Host.DOWN);
        }
        Host.press(Host.RIGHT);
        assertEquals(PuzzleCanvas.itemCount, PuzzleCanvas.scrollPos);
        Host.press(Host.UP);
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        Host.press(Host.RIGHT);
        // The last cell deletes.
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(1, PuzzleCanvas.inputLen);
        // "W" (cell 22) is 6 pixels and 1 of spacing: twelve make 83 pixels, a thirteenth 90.
        while (PuzzleCanvas.scrollPos != 22) {
            Host.press(PuzzleCanvas.scrollPos > 22 ? Host.LEFT : Host.RIGHT);
        }
        // The left soft key deletes the one character left, so the count starts at 0; the
        // thirteenth and fourteenth W are refused.
        Host.press(Host.LEFT_SOFT);
        for (int i = 0; i < 14; i++) {
            Host.press(Host.FIRE);
        }
        assertEquals(12, PuzzleCanvas.inputLen);
    }

    @Test
    public void c_doneSavesTheTimeAndTheTableLeadsToTheNextStage() throws Exception {
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor("the table", () -> PuzzleCanvas.screenState == 123);
        // The new time took the first slot, ahead of the empty slots' 100000, and only one record
        // store exists.
        assertEquals(30, PuzzleCanvas.entryTimes[0]);
        assertEquals(12, PuzzleCanvas.entryLengths[0]);
        assertEquals(100000, PuzzleCanvas.entryTimes[1]);
        assertEquals(1, javax.microedition.rms.RecordStore.listRecordStores().length);
        Host.press(Host.RIGHT_SOFT);
        Host.play();
        assertEquals(8, PuzzleCanvas.stageIndex);
    }

    @Test
    public void d_theLastStageEndsTheRunAndAFasterTimeGoesAbove() {
        solveWithUpAfter(20);
        Host.press(Host.LEFT_SOFT);
        nameEntry();
        // The stage index went from 8 to 7, and the left soft key led straight to name entry
        // without the stage panel.
        assertEquals(7, PuzzleCanvas.stageIndex);
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor("the table", () -> PuzzleCanvas.screenState == 123);
        assertEquals(20, PuzzleCanvas.entryTimes[0]);
        assertEquals(30, PuzzleCanvas.entryTimes[1]);
        Host.back();
        assertEquals(1, PuzzleCanvas.hiddenMask);
    }

    @Test
    public void e_noAndATimeThatMissesTheTableGoStraightOn() {
        Host.newGame();
        solveWithUpAfter(40);
        Host.stagePanel();
        Host.press(Host.RIGHT_SOFT);
        Host.play();
        assertEquals(8, PuzzleCanvas.stageIndex);
        // With times 0 to 9 in the table, 40 seconds is slower than every entry, so no name is
        // asked and the table is unchanged.
        for (int i = 0; i < 10; i++) {
            PuzzleCanvas.entryTimes[i] = i;
        }
        solveWithUpAfter(40);
        Host.press(Host.LEFT_SOFT);
        Host.waitFor("the table", () -> PuzzleCanvas.screenState == 123);
        assertEquals(9, PuzzleCanvas.entryTimes[9]);
    }
}
