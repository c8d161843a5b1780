import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts the MIDlet M in MicroEmulator without a window and presses keys as a player does. */
final class Host {
    /**
     * Arrows, fire and soft keys arrive as these negative key codes; number keys are pressed as
     * their characters, as in press('4').
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Host() {
    }

    static void start(final String... device) {
        // Device options go first and the MIDlet class M goes last. The system class loader makes
        // the game use the same PuzzleCanvas statics the tests read.
        final String[] args = new String[device.length + 3];
        System.arraycopy(device, 0, args, 0, device.length);
        args[device.length] = "--appclassloader";
        args[device.length + 1] = "system";
        args[device.length + 2] = "M";
        Headless.main(args);
        waitFor("the main menu", () -> PuzzleCanvas.screenState == 120);
    }

    static void waitFor(final String what, final BooleanSupplier condition) {
        // The wait gives up after 20 seconds and fails with a message naming what it waited for.
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    static void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            // This is rethrown unchecked so that callers need no throws clause.
            throw new IllegalStateException(ex);
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void hold(final int key) {
        display().keyPressed(key);
    }

    static void release(final int key) {
        display().keyReleased(key);
        // The 100 ms pause lets the game's frames handle the key before a test reads its state.
        sleep(100);
    }

    /** Presses and releases a key through the host's event queue, then lets a few frames pass. */
    static void press(final int key) {
        hold(key);
        release(key);
    }

    static int selected() {
        // levelData[4] holds the main menu's selected item.
        return PuzzleCanvas.levelData[4];
    }

    /** Steps the main menu carousel to an item. */
    static void select(final int item) {
        waitFor("the main menu", () -> PuzzleCanvas.screenState == 120);
        // Seven steps make one full round of items 0 to 6, so a hidden item fails the assertion
        // instead of looping forever.
        for (int i = 0; i < 7 && selected() != item; i++) {
            press(RIGHT);
        }
        assertTrue("item " + item, selected() == item);
    }

    /** Opens a main menu item and waits for the state it leads to. */
    static void open(final int item, final int state) {
        select(item);
        press(FIRE);
        waitFor("state " + state, () -> PuzzleCanvas.screenState == state);
    }

    static void play() {
        waitFor("play", () -> PuzzleCanvas.screenState == 101 && PuzzleCanvas.gamePhase == 1);
    }

    /** Opens "new game", passes its panel with a key and waits for the shuffled board. */
    static void newGame() {
        open(1, 101);
        waitFor("the panel's lines", () -> PuzzleCanvas.panelReady);
        press(FIRE);
        play();
    }

    /** The board's tiles in row order, 0 for the blank. */
    static int[] tiles() {
        final int[] tiles = new int[16];
        for (int i = 0; i < 16; i++) {
            // Index i is column i % 4 and row i / 4; for example, i = 6 reads board[2][1].
            tiles[i] = PuzzleCanvas.board[i % 4][i / 4];
        }
        return tiles;
    }

    /** Puts the board one slide from solved, the 12 below the blank, slides it up and waits for the doors. */
    static void clearStage() {
        // The loop stops before index 15, so board[3][3] keeps this 12, and index 11 (column 3,
        // row 2) becomes the blank.
        PuzzleCanvas.board[3][3] = 12;
        for (int i = 0; i < 15; i++) {
            PuzzleCanvas.board[i % 4][i / 4] = i == 11 ? 0 : i + 1;
        }
        PuzzleCanvas.moveCol = 3;
        PuzzleCanvas.moveRow = 2;
        // UP slides the 12 up into the blank, which solves the board.
        press(UP);
        waitFor("the doors", () -> PuzzleCanvas.gamePhase == 2 && PuzzleCanvas.exitShown);
    }

    /** The left soft key after the doors, then the stage-cleared panel with its soft keys. */
    static void stagePanel() {
        press(LEFT_SOFT);
        waitFor("the stage-cleared panel", () -> PuzzleCanvas.gamePhase == 3 && PuzzleCanvas.panelReady);
    }

    static void back() {
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> PuzzleCanvas.screenState == 120);
    }
}
