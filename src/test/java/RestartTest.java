/*
 * Checks that settings and a paused game survive an exit. The test turns music off, starts a game,
 * leaves it for the menu after one second, records board, stage and clock through state, and exits
 * by item 6. It then runs this class's main in a child JVM with the same home, which reads the
 * stores, prints what it found and continues the game. The test keeps only the two report lines
 * and compares them with what it expects.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Exit, then a new start in a new JVM that keeps its record stores in the same files. */
public class RestartTest {

    private static String state() {
        return Arrays.toString(Host.tiles()) + " stage " + PuzzleCanvas.stageIndex + " time " + PuzzleCanvas.minutes
                + ":" + PuzzleCanvas.seconds;
    }

    /** The new start: reports what it read back, then continues the saved game. */
    public static void main(final String[] args) {
        Host.start("--rms", "file");
        // Expected: music false from the saved settings, and hidden 0 and item 0, with continue
        // shown and selected.
        System.out.println("music " + PuzzleCanvas.musicOn + " hidden " + PuzzleCanvas.hiddenMask + " item "
                + Host.selected());
        Host.press(Host.FIRE);
        Host.play();
        System.out.println("continued " + state());
        final int seconds = PuzzleCanvas.seconds;
        // Waiting for the clock to move shows the continued game runs; exit status 0 is what the
        // test checks.
        Host.waitFor("the clock", () -> PuzzleCanvas.seconds != seconds);
        System.exit(0);
    }

    @Test
    public void exitSavesAndANewStartReadsSettingsAndContinuesTheGame() throws Exception {
        // The record stores live in files under a new home, which the new start reads.
        final String home = Files.createTempDirectory(Paths.get("target"), "home").toAbsolutePath().toString();
        System.setProperty("user.home", home);
        Host.start("--rms", "file");
        Host.open(3, 121);
        // FIRE turns music off, the first settings row.
        Host.press(Host.FIRE);
        Host.back();
        Host.newGame();
        Host.waitFor("the clock", () -> PuzzleCanvas.seconds == 1);
        Host.press(Host.RIGHT_SOFT);
        final String saved = state();
        Host.select(6);
        Host.press(Host.FIRE);
        Host.waitFor("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != M.instance);

        final Process restart = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, "RestartTest")
                .redirectErrorStream(true).start();
        final StringBuilder lines = new StringBuilder();
        try (BufferedReader output = new BufferedReader(new InputStreamReader(restart.getInputStream()))) {
            for (String line = output.readLine(); line != null; line = output.readLine()) {
                // The child's stderr is merged into this stream, so all other output is dropped
                // here.
                if (line.startsWith("music ") || line.startsWith("continued ")) {
                    lines.append(line).append('\n');
                }
            }
        }
        assertEquals(0, restart.waitFor());
        assertEquals("music false hidden 0 item 0\ncontinued " + saved + "\n", lines.toString());
        assertTrue(saved.endsWith("time 0:1"));
    }
}
