/*
 * Plays one game in an emulator started once for the class, with tests run in name order, each
 * starting from the state the one before left. The first opens a new game and checks the shuffle.
 * The next slides tiles and undoes them. Then the clock is pushed into minute 1, and the game is
 * left for the menu twice, by soft key and by interruption, each time resuming the same board.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    @BeforeClass
    public static void start() {
        Host.start();
    }

    @Test
    public void a_newGameShowsThePanelThenTheCoverThenAShuffledSolvableBoard() {
        Host.open(1, 101);
        Host.waitFor("the panel's lines", () -> PuzzleCanvas.panelReady);
        assertTrue(PuzzleCanvas.panelX <= 6 && PuzzleCanvas.lineDrawn && PuzzleCanvas.showTitle);
        assertEquals(0, PuzzleCanvas.gamePhase);
        Host.press(Host.FIRE);
        assertTrue(PuzzleCanvas.outroActive);
        Host.play();
        // Host.tiles reads board[column][row] in row order, so index 15 is the bottom-right cell
        // and index 11 the cell above it.
        final int[] tiles = Host.tiles();
        assertEquals(0, tiles[15]);
        // Solvable with the blank in the last row: the tiles' inversions are even.
        int inversions = 0;
        // Only indices 0 to 14 are counted, since index 15 holds the blank; a board with just 14
        // and 15 swapped would count 1 and fail.
        for (int i = 0; i < 15; i++) {
            for (int j = i + 1; j < 15; j++) {
                inversions += tiles[i] > tiles[j] ? 1 : 0;
            }
        }
        assertEquals(0, inversions % 2);
        // A count of zero is the solved board, so this shows the shuffle moved tiles.
        assertTrue(inversions > 0);
        Host.waitFor("the first second", () -> PuzzleCanvas.seconds == 1);
    }

    @Test
    public void b_keysSlideTheTileNextToTheBlankAndNothingAtAnEdge() {
        final int[] before = Host.tiles();
        // With the blank at column 3, row 3 there is no tile below it to slide up or to its right
        // to slide left, so the board stays as it was.
        Host.press(Host.UP);
        Host.press(Host.LEFT);
        assertArrayEquals(before, Host.tiles());
        Host.press(Host.DOWN);
        // The tile above the blank slides down into it.
        assertEquals(before[11], PuzzleCanvas.board[3][3]);
        assertEquals(0, PuzzleCanvas.board[3][2]);
        assertEquals(1, PuzzleCanvas.moveDir);
        // Row 3 gives a target y of 3 * 44 + 16 = 148.
        assertEquals(3 * 44 + 16, PuzzleCanvas.targetY);
        assertEquals(3, PuzzleCanvas.blankCol);
        assertEquals(3, PuzzleCanvas.blankRow);
        Host.press(Host.RIGHT);
        assertEquals(before[10], PuzzleCanvas.board[3][2]);
        assertEquals(0, PuzzleCanvas.board[2][2]);
        assertEquals(3, PuzzleCanvas.moveDir);
        // '4' slides before[10] from column 3 back to column 2, then '2' lifts before[11] from row
        // 3 back to row 2, undoing both slides.
        Host.press('4');
        Host.press('2');
        assertArrayEquals(before, Host.tiles());
    }

    @Test
    public void c_theTimerCountsSecondsIntoMinutes() {
        // From 59 the next tick must carry into minute 1 and restart the seconds.
        PuzzleCanvas.seconds = 59;
        Host.waitFor("a minute", () -> PuzzleCanvas.minutes == 1);
        // At most 1 allows one further tick between the carry and this check.
        assertTrue(PuzzleCanvas.seconds <= 1);
    }

    @Test
    public void d_theRightSoftKeyLeavesForTheMenuAndContinueResumes() {
        final int[] board = Host.tiles();
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor("the main menu", () -> PuzzleCanvas.screenState == 120);
        // With a game in progress nothing is hidden, and continue, item 0, is selected.
        assertEquals(0, PuzzleCanvas.hiddenMask);
        assertEquals(0, Host.selected());
        final int minutes = PuzzleCanvas.minutes;
        Host.press(Host.FIRE);
        Host.play();
        assertArrayEquals(board, Host.tiles());
        assertEquals(minutes, PuzzleCanvas.minutes);
    }

    @Test
    public void e_anInterruptionReturnsToTheMenuWithTheGameKept() {
        final int[] board = Host.tiles();
        final Display display = Display.getDisplay(M.instance);
        // Showing another screen, as a call would, hides the canvas; the game sets its way back to
        // the menu before the canvas is shown again.
        display.setCurrent(new Form("call"));
        Host.waitFor("the way to the menu", () -> PuzzleCanvas.nextState == 120);
        display.setCurrent(PuzzleCanvas.instance);
        Host.waitFor("the main menu", () -> PuzzleCanvas.screenState == 120);
        assertTrue(PuzzleCanvas.playing);
        assertEquals(0, Host.selected());
        Host.press(Host.FIRE);
        Host.play();
        assertArrayEquals(board, Host.tiles());
        assertFalse(PuzzleCanvas.animating);
    }
}
