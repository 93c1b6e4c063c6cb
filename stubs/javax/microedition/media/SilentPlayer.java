/*
 * Stand-in for the handset's media player (see Manager): a Player that keeps the MIDP states and
 * sends "started", "stopped", "endOfMedia" and "closed" to its listeners. A started player sends
 * "endOfMedia" after the clip's own length and is PREFETCHED again. It plays no audio.
 */
package javax.microedition.media;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

final class SilentPlayer implements Player {

	private final String type;
	private final long duration;
	private final Vector listeners = new Vector();
	private int state = UNREALIZED;
	private Timer timer;

	SilentPlayer(String type, long duration) {
		this.type = type;
		this.duration = duration;
	}

	public void realize() {
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public void prefetch() {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public void start() {
		prefetch();
		synchronized (this) {
			if (state != PREFETCHED) {
				return;
			}
			state = STARTED;
			timer = new Timer(true);
			timer.schedule(new TimerTask() {
				public void run() {
					if (leave(STARTED, PREFETCHED)) {
						send(PlayerListener.END_OF_MEDIA, new Long(duration));
					}
				}
			}, duration / 1000);
		}
		send(PlayerListener.STARTED, new Long(0));
	}

	public void stop() {
		if (leave(STARTED, PREFETCHED)) {
			send(PlayerListener.STOPPED, new Long(0));
		}
	}

	public void deallocate() {
		leave(PREFETCHED, REALIZED);
	}

	public void close() {
		int from = getState();
		if (from != CLOSED && leave(from, CLOSED)) {
			send(PlayerListener.CLOSED, null);
		}
	}

	/** Moves from one state to another and cancels the end-of-media timer; false if not in from. */
	private synchronized boolean leave(int from, int to) {
		if (state != from) {
			return false;
		}
		state = to;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		return true;
	}

	private void send(String event, Object data) {
		Object[] targets = listeners.toArray();
		for (int i = 0; i < targets.length; i++) {
			((PlayerListener) targets[i]).playerUpdate(this, event, data);
		}
	}

	public synchronized int getState() {
		return state;
	}

	public long getDuration() {
		return duration;
	}

	public String getContentType() {
		return type;
	}

	public void addPlayerListener(PlayerListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	public void removePlayerListener(PlayerListener listener) {
		listeners.removeElement(listener);
	}

	public long setMediaTime(long now) {
		return 0;
	}

	public long getMediaTime() {
		return TIME_UNKNOWN;
	}

	public void setLoopCount(int count) {
	}

	public Control[] getControls() {
		return new Control[0];
	}

	public Control getControl(String name) {
		return null;
	}
}
