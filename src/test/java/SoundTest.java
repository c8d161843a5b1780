import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** On the SX1 every track is a Nokia Sound sample, so the test mixer sees all five. */
public class SoundTest {
    private static String startsAfter(final int key) {
        // Calls from earlier steps are cleared so that only this key's starts count.
        TestMixer.calls.clear();
        Host.press(key);
        return started();
    }

    private static String started() {
        final StringBuilder tracks = new StringBuilder();
        // A synchronized list must be locked by hand while it is iterated.
        synchronized (TestMixer.calls) {
            for (String call : TestMixer.calls) {
                if (call.endsWith(" start")) {
                    // A clip's number is one character, which holds for the five tracks here.
                    tracks.append(call.charAt(0));
                }
            }
        }
        return tracks.toString();
    }

    @Test
    public void tracksFollowMusicAndSoundSettings() {
        // This must be on before the start so that loading finds a line.
        TestMixer.on = true;
        Host.start("-d", "sx1/device.xml");
        // Loading plays and stops each sample once; then the menu music starts.
        assertTrue(started().endsWith("012340"));
        assertEquals("2", startsAfter(Host.RIGHT));
        Host.select(1);
        assertEquals("1", startsAfter(Host.FIRE));
        Host.waitFor("the panel's lines", () -> PuzzleCanvas.panelReady);
        Host.press(Host.FIRE);
        Host.play();
        assertEquals("3", startsAfter(Host.DOWN));
        assertEquals("3", startsAfter(Host.UP));
        // A solved board: the stage tune.
        TestMixer.calls.clear();
        Host.clearStage();
        // The slide's sound 3, then the stage tune 4.
        assertEquals("34", started());
        Host.stagePanel();
        Host.press(Host.RIGHT_SOFT);
        Host.play();
        assertEquals("0", startsAfter(Host.RIGHT_SOFT));

        // Music and sound off: the select sound of each toggle is the last one.
        Host.select(3);
        assertEquals("1", startsAfter(Host.FIRE));
        assertEquals("1", startsAfter(Host.FIRE));
        Host.press(Host.DOWN);
        assertEquals("1", startsAfter(Host.FIRE));
        // With both settings off, leaving the settings and stepping the menu start nothing.
        assertEquals("", startsAfter(Host.RIGHT_SOFT) + startsAfter(Host.LEFT));
        Host.select(0);
        assertEquals("", startsAfter(Host.FIRE));
        Host.play();
        assertEquals("", startsAfter(Host.DOWN) + startsAfter(Host.UP) + startsAfter(Host.RIGHT_SOFT));
        assertEquals(120, PuzzleCanvas.screenState);
    }
}
