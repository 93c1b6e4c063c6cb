/*
 * Tests for MIDlet X that drive its canvas directly rather than through the host's event queue.
 * start must run first, since it sets midlet and canvas, and every helper reflects on canvas. The
 * helpers read the canvas's private state (level, screen, sound, spin and slide counters, sprite
 * frames) and the static player field of the game's SoundPlayer class. They also call its key,
 * pointer and paint handlers on the test thread. Anything animated or timed is awaited with
 * waitUntil, which polls until a condition holds. Saved settings are checked by reading the first
 * record of record store B.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Each test starts MIDlet X in MicroEmulator's Headless host, which loads the game's classes anew,
 * and drives the GameCanvas that X shows through its own key and pointer handlers. Key codes are
 * MicroEmulator's: 4 = 52, 5 = 53, 6 = 54, FIRE = -5, LEFT = -3, RIGHT = -4, soft keys -6 and -7.
 */
public class CoinGameTest {

	private static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, LEFT = -3, RIGHT = -4;

	private MIDlet midlet;
	private Canvas canvas;

	/** Starts X as the host does and waits until its canvas is the current displayable. */
	private void start(String rms) throws Exception {
		// The --rms argument is "memory" in every test except j8, which starts twice with "file"
		// so that a record saved by the first run is still there for the second.
		Headless.main(new String[] {"--rms", rms, "X"});
		midlet = MIDletBridge.getCurrentMIDlet();
		assertEquals("X", midlet.getClass().getName());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Display.getDisplay(midlet).getCurrent() instanceof Canvas;
			}
		});
		// Captured once, so a test that starts X again must call start again before using the
		// helpers.
		canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
	}

	private static void waitUntil(Callable<Boolean> condition) throws Exception {
		// The condition is polled every 5 ms, and the test fails once 20 seconds pass without it
		// becoming true.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	private Object get(String name) throws Exception {
		// getDeclaredField looks only at the canvas's own class, so a field declared in a
		// superclass would not be found.
		Field field = canvas.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(canvas);
	}

	private int number(String name) throws Exception {
		// Field.get boxes an int field as an Integer, which is unboxed here.
		return ((Integer) get(name)).intValue();
	}

	private int level() throws Exception {
		return number("currentLevel");
	}

	private int sound() throws Exception {
		return number("soundEnabled");
	}

	private int screen() throws Exception {
		return number("screenState");
	}

	private int frame(String sprite) throws Exception {
		return ((Sprite) get(sprite)).getFrame();
	}

	private int coinFrame() throws Exception {
		// The coin sprite shown is the element of levelSprites at index currentLevel.
		return ((Sprite[]) get("levelSprites"))[level()].getFrame();
	}

	private Player player() throws Exception {
		// SoundPlayer is loaded through the canvas's class loader because the host loads the game
		// classes anew; a copy loaded by the test's own loader would be a separate class with its
		// own static player.
		return (Player) canvas.getClass().getClassLoader().loadClass("SoundPlayer").getField("player").get(null);
	}

	private void call(String handler, Class[] types, Object[] args) throws Exception {
		Method method = canvas.getClass().getDeclaredMethod(handler, types);
		method.setAccessible(true);
		// The handler runs synchronously on the test thread, so an assertion on the next line
		// already sees its effect.
		method.invoke(canvas, args);
	}

	private void press(int key) throws Exception {
		call("keyPressed", new Class[] {int.class}, new Object[] {Integer.valueOf(key)});
	}

	private void release(int key) throws Exception {
		call("keyReleased", new Class[] {int.class}, new Object[] {Integer.valueOf(key)});
	}

	private void key(int key) throws Exception {
		press(key);
		release(key);
	}

	private void tap(int x) throws Exception {
		// Both events use y = 310. In j10, x = 60, 120 and 180 act as the left, middle and right
		// controls, while x = 10 and 230 act as the left and right soft labels.
		call("pointerPressed", new Class[] {int.class, int.class}, new Object[] {Integer.valueOf(x), Integer.valueOf(310)});
		call("pointerReleased", new Class[] {int.class, int.class}, new Object[] {Integer.valueOf(x), Integer.valueOf(310)});
	}

	private void waitForLevel(final int expected) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Requiring slideTicks to be 0 as well means a level only counts once its slide
				// has finished, not while the slide is still moving.
				return level() == expected && number("slideTicks") == 0;
			}
		});
	}

	private void waitForSpinEnd() throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// A spin counts as over only when its counter is 0 and the coin rests on frame 0
				// or 1.
				return number("spinTicks") == 0 && coinFrame() <= 1;
			}
		});
	}

	private Player waitForStartedPlayer() throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Player player = player();
				return player != null && player.getState() == Player.STARTED;
			}
		});
		return player();
	}

	private int[] recordB() throws Exception {
		RecordStore store = RecordStore.openRecordStore("B", false);
		// Takes the first id from an unfiltered, unordered enumeration, so the store must already
		// hold a record.
		byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
		store.closeRecordStore();
		DataInputStream data = new DataInputStream(new ByteArrayInputStream(record));
		// j7 expects {6, 1} after moving to coin 6 and turning sound on, so the first int is the
		// coin and the second is the sound setting.
		return new int[] {data.readInt(), data.readInt()};
	}

	@Test
	public void j1StartShowsCoinZeroOnTheCoinScreen() throws Exception {
		start("memory");
		assertEquals(0, level());
		assertEquals(0, screen());
		assertEquals(0, coinFrame());
		Image screenImage = Image.createImage(240, 320);
		// paint is called into an off-screen 240x320 image, and one pixel of that image is then
		// compared with one pixel of /0.png.
		call("paint", new Class[] {Graphics.class}, new Object[] {screenImage.getGraphics()});
		int[] shown = new int[1], coin = new int[1];
		screenImage.getRGB(shown, 0, 1, 120, 156, 1, 1);
		Image.createImage("/0.png").getRGB(coin, 0, 1, 50, 50, 1, 1);
		assertEquals(coin[0], shown[0]);
	}

	@Test
	public void j2SpinRestsOnFrameZeroOrOne() throws Exception {
		start("memory");
		// Key 5 is held down without a release, so the button sprite stays on frame 1 for the
		// whole spin.
		press(53);
		assertEquals(1, frame("buttonSprite"));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return coinFrame() >= 2;
			}
		});
		assertEquals(1, frame("buttonSprite"));
		release(53);
		assertEquals(0, frame("buttonSprite"));
		waitForSpinEnd();
	}

	@Test
	public void j3FireDuringASpinRestsTheCoinAtOnce() throws Exception {
		start("memory");
		key(FIRE);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return coinFrame() >= 2;
			}
		});
		key(FIRE);
		assertEquals(0, number("spinTicks"));
		assertTrue(coinFrame() <= 1);
	}

	@Test
	public void j4PreviousCoinWrapsFromZeroToSixAndIgnoresAStepDuringTheSlide() throws Exception {
		start("memory");
		// The RIGHT press comes during the slide to coin 6 and is ignored, so the level ends on 6
		// rather than returning to 0.
		key(52);
		assertEquals(1, frame("leftArrow"));
		key(RIGHT);
		waitForLevel(6);
		assertEquals(0, frame("leftArrow"));
		assertEquals(0, coinFrame());
	}

	@Test
	public void j5NextCoinWrapsFromSixToZeroAndIgnoresAStepDuringTheSlide() throws Exception {
		start("memory");
		key(LEFT);
		waitForLevel(6);
		key(54);
		assertEquals(1, frame("rightArrow"));
		key(LEFT);
		waitForLevel(0);
		key(RIGHT);
		waitForLevel(1);
	}

	@Test
	public void j6SoundScreenTogglesWithLeftSoftAndLeavesWithRightSoft() throws Exception {
		start("memory");
		key(LEFT_SOFT);
		assertEquals(3, screen());
		key(LEFT_SOFT);
		assertEquals(0, screen());
		assertEquals(1, sound());
		key(LEFT_SOFT);
		key(RIGHT_SOFT);
		assertEquals(0, screen());
		assertEquals(1, sound());
	}

	@Test
	public void j7QuitScreenReturnsOrSavesAndEnds() throws Exception {
		start("memory");
		key(RIGHT_SOFT);
		assertEquals(4, screen());
		key(RIGHT_SOFT);
		assertEquals(0, screen());
		// null means no record store exists, so leaving the quit screen with the right soft key
		// saved nothing.
		assertNull(RecordStore.listRecordStores());
		key(LEFT);
		waitForLevel(6);
		// Left soft twice opens the sound screen and turns sound on; then right soft opens the
		// quit screen and left soft saves and ends the MIDlet.
		key(LEFT_SOFT);
		key(LEFT_SOFT);
		key(RIGHT_SOFT);
		key(LEFT_SOFT);
		assertArrayEquals(new int[] {6, 1}, recordB());
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void j8RestartRestoresTheSavedCoinAndSound() throws Exception {
		start("file");
		// Choosing the next coin (for example 6 becomes 0) and the opposite sound setting makes
		// the restored values differ from whatever the file store held before.
		int coin = (level() + 1) % 7, soundSetting = 1 - sound();
		key(RIGHT);
		waitForLevel(coin);
		key(LEFT_SOFT);
		key(LEFT_SOFT);
		key(RIGHT_SOFT);
		key(LEFT_SOFT);
		start("file");
		assertEquals(coin, level());
		assertEquals(soundSetting, sound());
		assertEquals(0, coinFrame());
	}

	@Test
	public void j9SpinPlaysCoinoff1UntilEndOfMediaAndFireStopsIt() throws Exception {
		start("memory");
		key(LEFT_SOFT);
		key(LEFT_SOFT);
		key(53);
		Player played = waitForStartedPlayer();
		// The stub player's duration is in microseconds, so 300000 means a clip of 0.3 seconds.
		assertEquals(300000, played.getDuration());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return player() == null;
			}
		});
		// Once the clip ends, the game has closed this player and cleared SoundPlayer.player.
		assertEquals(Player.CLOSED, played.getState());
		key(FIRE); // stops the spin, whose sound has ended
		key(FIRE); // a new spin
		Player stopped = waitForStartedPlayer();
		final List events = new Vector();
		stopped.addPlayerListener(new PlayerListener() {
			public void playerUpdate(Player player, String event, Object data) {
				events.add(event);
			}
		});
		key(FIRE);
		assertEquals(Player.CLOSED, stopped.getState());
		assertTrue(events.toString(), events.contains(PlayerListener.STOPPED));
		assertFalse(events.contains(PlayerListener.END_OF_MEDIA));
		assertNull(player());
		// Joining the thread held in startThread lets the next key press happen only after the
		// thread that started the current sound has ended.
		Field starter = canvas.getClass().getClassLoader().loadClass("SoundPlayer").getDeclaredField("startThread");
		starter.setAccessible(true);
		((Thread) starter.get(null)).join();
		key(FIRE); // a spin, whose sound a step then replaces
		Player replaced = waitForStartedPlayer();
		((Thread) starter.get(null)).join();
		// A coin step during the spin replaces its sound, so the spin's player must end up closed.
		key(RIGHT);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return player() == null;
			}
		});
		assertEquals(Player.CLOSED, replaced.getState());
	}

	@Test
	public void tapsByThirdAndOnTheCornerLabelsActAsTheKeys() throws Exception {
		start("memory");
		tap(60);
		// slideDirection is -1 while sliding to the previous coin and 1 while sliding to the next.
		assertEquals(-1, number("slideDirection"));
		waitForLevel(6);
		tap(180);
		assertEquals(1, number("slideDirection"));
		waitForLevel(0);
		tap(120);
		assertTrue(number("spinTicks") > 0);
		tap(10);
		assertEquals(3, screen());
		tap(60);
		assertEquals(1, sound());
		tap(230);
		assertEquals(4, screen());
		tap(180);
		assertEquals(0, screen());
	}

	@Test
	public void aTapAfterAJoystickKeyDoesWhatWasTapped() throws Exception {
		start("memory");
		// Two FIRE presses start a spin and then stop it, so the taps that follow show that
		// pointer input still works after joystick input.
		key(FIRE);
		key(FIRE);
		tap(10);
		assertEquals(3, screen());
		tap(180);
		key(LEFT);
		waitForLevel(6);
		tap(180);
		assertEquals(1, number("slideDirection"));
		waitForLevel(0);
	}
}
