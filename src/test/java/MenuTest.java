/*
 * Checks the main menu carousel and the settings, high-score, instruction and about screens in one
 * emulator started once for the class. The methods run in no fixed order, so each reaches its
 * screen through Host.select or Host.open, which wait for the main menu. The screen tests return
 * there with Host.back.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MenuTest {
    @BeforeClass
    public static void start() {
        Host.start();
    }

    @Test
    public void carouselStepsBothWaysWithWrapAroundAndSkipsContinue() {
        Host.select(1);
        Host.press(Host.RIGHT);
        assertEquals(2, Host.selected());
        // The offset's sign follows the step: plus 140 going on, minus 140 going back.
        assertEquals(140, PuzzleCanvas.slideOffset);
        Host.press(Host.LEFT);
        assertEquals(1, Host.selected());
        assertEquals(-140, PuzzleCanvas.slideOffset);
        // "continue" (0) is hidden, so the step back wraps to exit (6) and the step on to 1.
        Host.press(Host.UP);
        assertEquals(6, Host.selected());
        Host.press(Host.DOWN);
        assertEquals(1, Host.selected());
        // The keypad digits step the carousel too, '6' on and '4' back.
        Host.press('6');
        assertEquals(2, Host.selected());
        Host.press('4');
        assertEquals(1, Host.selected());
    }

    @Test
    public void settingsToggleAndAreSavedOnlyWhenChanged() throws Exception {
        Host.open(3, 121);
        assertTrue(PuzzleCanvas.musicOn && PuzzleCanvas.soundOn);
        // FIRE toggles the first row, music; after DOWN, '5' toggles the second, sound.
        Host.press(Host.FIRE);
        assertFalse(PuzzleCanvas.musicOn);
        Host.press(Host.DOWN);
        Host.press('5');
        assertFalse(PuzzleCanvas.soundOn);
        Host.back();
        // Leaving the changed settings wrote record 1 of this store with two booleans, both now
        // false.
        final RecordStore store = RecordStore.openRecordStore("XX_SETTINGS", false);
        final DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertFalse(record.readBoolean());
        assertFalse(record.readBoolean());

        RecordStore.deleteRecordStore("XX_SETTINGS");
        Host.open(3, 121);
        Host.back();
        // Opening and leaving settings without a change wrote nothing, so with the store deleted
        // no store exists and listRecordStores returns null.
        assertEquals(null, RecordStore.listRecordStores());
    }

    @Test
    public void highScoreTableShowsTenEmptySlots() {
        Host.open(2, 123);
        assertEquals(10, PuzzleCanvas.itemCount);
        // An empty slot's name is text 20, whose length is the gap between its offset and the next
        // one.
        final int emptyName = PuzzleCanvas.dataOffsets[21] - PuzzleCanvas.dataOffsets[20];
        for (int i = 0; i < 10; i++) {
            assertEquals(emptyName, PuzzleCanvas.entryLengths[i]);
            assertEquals(100000, PuzzleCanvas.entryTimes[i]);
        }
        Host.back();
    }

    @Test
    public void instructionsWrapAndScrollWithKeyRepeat() {
        Host.open(4, 124);
        assertEquals(PuzzleCanvas.dataOffsets[21], PuzzleCanvas.textStart);
        // Text 21 wraps into 35 rows of at most 156 pixels; 22 fit on the screen.
        assertEquals(35, PuzzleCanvas.itemCount);
        assertEquals(22, PuzzleCanvas.visibleCount);
        assertTrue(PuzzleCanvas.needsScroll);
        // Holding DOWN moves one row within 150 ms; the further 600 ms held let the repeat add at
        // least two more.
        Host.hold(Host.DOWN);
        Host.sleep(150);
        assertEquals(1, PuzzleCanvas.scrollPos);
        Host.sleep(600);
        Host.release(Host.DOWN);
        assertTrue(PuzzleCanvas.scrollPos >= 3);
        // The list stops at its end.
        for (int i = 0; i < 20; i++) {
            Host.press(Host.DOWN);
        }
        assertEquals(35 - 22, PuzzleCanvas.scrollPos);
        Host.press(Host.UP);
        assertEquals(35 - 23, PuzzleCanvas.scrollPos);
        Host.back();
    }

    @Test
    public void aboutTextIsCentredWithoutScrolling() {
        Host.open(5, 122);
        assertEquals(PuzzleCanvas.dataOffsets[19], PuzzleCanvas.textStart);
        assertEquals(7, PuzzleCanvas.itemCount);
        assertFalse(PuzzleCanvas.needsScroll);
        assertEquals(1, PuzzleCanvas.alignMode);
        Host.back();
    }
}
