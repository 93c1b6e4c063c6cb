/*
 * Stand-in for the handset's media player, not MicroEmulator's or a device's code. It stands ahead
 * of MicroEmulator's own media classes on the test and run class paths and is not in the MIDlet
 * jar. createPlayer, the one Manager member the game calls, reads a WAV stream's length with the
 * JDK's javax.sound.sampled and returns a Player that keeps the MIDP states and sends their events
 * for that long. It plays no audio.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public final class Manager {

	private Manager() {
	}

	public static Player createPlayer(InputStream stream, String type) throws MediaException {
		try {
			AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(stream));
			long micros = (long) (audio.getFrameLength() * 1000000L / audio.getFormat().getFrameRate());
			return new SilentPlayer(type, micros);
		} catch (Exception e) {
			throw new MediaException(e.toString());
		}
	}
}
