/*
 * Plays a WAV resource through one shared static Player, started off the caller's thread.
 * playAsync starts a SoundStartThread unless one is still running. That thread calls the
 * synchronized playSound, which rebuilds the player from a resource stream, realises and
 * prefetches it, and starts it only once it has reached PREFETCHED. Priority decides whether a new
 * request may replace a player still held in the static field. playerUpdate is added as listener
 * to each player created here and clears the shared field when that player ends or closes.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {
    static {
        byte[] data0 = {2, 74, 58, -128, 64, 0, -13, 72, 34, -61, 76, 53, 2, -84, 34, -64, 0};
        byte[] data1 = {2, 74, 58, -128, 64, 1, 82, 72, 45, 2, 113, 73, 24, 32, -44, 18, 114, 0, 0};
        byte[] data2 = {2, 74, 58, -128, 64, 0, -46, -56, 49, 3, -112, 35, 18, -80, 0};
    }
    /**
     * Priority of the last started sound; while a player is held, a request below it is dropped.
     */
    private static int lastPriority = 0;
    private static boolean enabled = true;
    private static String soundFile;
    private static InputStream soundStream = null;
    private static int lastSoundId = -1;
    /**
     * Shared across instances; playerUpdate clears it when its media ends or it closes, and
     * GameCanvas passes it to stopPlayer.
     */
    public static Player player = null;
    private static Thread startThread = null;

	SoundPlayer() {
		player = null;
	}

	public final synchronized void playerUpdate(Player player, String eventName,
			Object eventData) {
		
		// For the shared player: end of media closes and clears it, stopped only closes it, closed
		// clears it.
		if (player == SoundPlayer.player) {
			if (eventName.compareTo("endOfMedia") == 0) {
				SoundPlayer.player.close();
				SoundPlayer.player = null;
			} else if (eventName.compareTo("stopped") == 0) {
				SoundPlayer.player.close();
			} else if (eventName.compareTo("closed") == 0) {
				SoundPlayer.player = null;
			}
		}

		if (player == null) {
			if (eventName.compareTo("endOfMedia") == 0) {
				playerLocal.close();
			} else if (eventName.compareTo("stopped") == 0) {
				playerLocal.close();
			} else if (eventName.compareTo("closed") == 0) {
				playerLocal = null;
			}
		}
	}

	private Player playerLocal;

	public final void playAsync() {

		// Drops the request while the previous start thread is alive, so at most one start is
		// pending at a time.
		if (startThread != null && startThread.isAlive()) {
			return;
		} else {
			startThread = new SoundStartThread(this,
					0, 0, 1);
			startThread.start();

			Thread.yield();

		}
	}

	private static void closeStream() {

		if (soundStream == null) {
			return;
		}

		try {
			soundStream.close();
		} catch (Throwable e) {
		}

		soundStream = null;
		System.gc();
	}

	final synchronized void playSound(int soundId, int priority) {
		if (!enabled) {
			return;
		}
		
		soundFile = soundId == 0 ? "coinoff1.wav" : "";

		closeStream();

		// The loop body runs once, since every path ends in break or return.
		again: for (;;) {
			try {

				if (player != null) {
					// Higher priorities get to override prior sounds.
					if (priority < lastPriority) {
						return;
					} else {
						Player replaced = player;
						player.stop();
						replaced.close();
						closeStream();
						soundStream = this.getClass().getResourceAsStream(
								soundFile);
						player = Manager.createPlayer(soundStream,
								"audio/x-wav");
						player.addPlayerListener(this);
						player.realize();
						player.prefetch();
					}
				}

				if (player != null && lastSoundId != soundId) {
					int state = player.getState();
					if (state == Player.PREFETCHED) {
						player.close();
					}
				}

				int playerState = -1;
				if (player == null) {
					soundStream = this.getClass().getResourceAsStream(soundFile);
					player = Manager.createPlayer(soundStream, "audio/x-wav");
					player.removePlayerListener(this);
					player.addPlayerListener(this);
					player.realize();
					player.prefetch();
				}
				playerState = player.getState();

				// Any state short of PREFETCHED drops the player and stream and returns without
				// playing.
				if (playerState != Player.PREFETCHED) {
					player = null;
					closeStream();
					return;
				}

				GameCanvas.log("soundPlayer_Player.getState()4: "
						+ player.getState());

				if (soundStream == null) {
					soundStream = this.getClass().getResourceAsStream(soundFile);
				}

				player.start();

				// Recorded only after start has succeeded.
				lastPriority = priority;
				lastSoundId = soundId;

				break;
			} catch (Throwable e) {
				System.out.println("playSound Exception ...");
				System.out.println(e.toString());
				break;
			}
		}
		closeStream();
	}

	static void stopPlayer(Player playerToStop) {

		if (playerToStop != null) {

			if (playerToStop.getState() == Player.STARTED) {
				try {
					playerToStop.stop();
				} catch (Throwable t) {
					System.out.println(t);
				}
			}
			// A null player is ignored. The stop is attempted only in STARTED, a stop failure is
			// printed, and the method then waits until the state is no longer STARTED.
			while (playerToStop.getState() == Player.STARTED) {

			}
		}

	}

	
}
