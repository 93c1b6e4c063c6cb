/**
 * Thread that sleeps 5 ms, then calls its SoundPlayer's playSound with sound id 0 and priority 1,
 * both set in the constructor.
 */
final class SoundStartThread extends Thread {
		private final SoundPlayer mySound;
		private final int soundId;
		private final int priority;

		SoundStartThread(final SoundPlayer theSound, int theId, int thePriority, int delayMilliseconds) {
			this.soundId = 0;
			this.priority = 1;
			
			mySound = theSound;
		}

		public final void run() {

			try {
				Thread.sleep(5);
			} catch (Exception e) {
			}

			mySound.playSound(soundId, priority);
		}
	}
