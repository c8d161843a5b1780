// Stand-in for the Nokia UI API's Sound, which no registry serves: it hands the sound data
// to an MMAPI player and plays and stops that player.
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class Sound {
    // Format 5 is WAV in the Nokia API, the only format the game uses.
    public static final int FORMAT_WAV = 5;

    private final Player player;

    public Sound(final byte[] data, final int type) throws java.io.IOException, MediaException {
        if (type != FORMAT_WAV) {
            throw new IllegalArgumentException("format " + type);
        }
        player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
    }

    /** Plays the sound from its start. The game plays each sound once (loop 1), a player's default. */
    public void play(final int loop) {
        try {
            player.setMediaTime(0);
            player.start();
        } catch (MediaException ex) {
            throw new IllegalStateException(ex.getMessage());
        }
    }

    public void stop() {
        try {
            player.stop();
        } catch (MediaException ex) {
            throw new IllegalStateException(ex.getMessage());
        }
    }
}
