import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts the MIDlet M in MicroEmulator without a window and presses keys as a player does. */
final class Host {
    private Host() {
    }

    static void start() {
        Headless.main(new String[] {"--appclassloader", "system", "M"});
        waitFor("the main menu", () -> PuzzleCanvas.screenState == 120);
    }

    static void waitFor(final String what, final BooleanSupplier condition) {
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
            throw new IllegalStateException(ex);
        }
    }

    /** Presses and releases a key through the host's event queue, then lets a few frames pass. */
    static void press(final int key) {
        final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
        sleep(150);
    }
}
