/*
 * Shows one of seven page images (numbered 0 to 6, each a strip of four frames) with arrows that
 * flip between pages with wrap-around, a centre button that runs a spin animation ending on a
 * random face, a sound toggle screen (state 3) and an exit screen (state 4). The constructor
 * starts a thread whose run loop ticks about every 35 ms while this canvas is on screen, counting
 * down the timers and calling repaint, and paint draws whatever the current state needs. Key and
 * pointer input both end in handleKey, which changes the state and timers and loads the target
 * page's sprite before a flip starts; run then switches currentPage at the end of the flip and
 * drops the old sprite. Settings are loaded under the record name "B" at construction and saved
 * under it when leaving from the exit screen.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class FlipGameCanvas extends Canvas implements Runnable
{
	/**
	 * Static, so every instance loads and saves through the same object, always under the name
	 * "B".
	 */
	private static SaveManager settings = new SaveManager();
	private static SoundPlayer soundPlayer;
	private Image arrowImage;
	/**
	 * One slot per page number; apart from the current page, a slot is filled only by handleKey
	 * for the target of a flip, and run clears the old slot when the flip ends.
	 */
	private Sprite[] pageSprites = new Sprite[7];
	private Sprite buttonSprite;
	private Sprite tableSprite;
	private Sprite leftArrowSprite;
	private Sprite rightArrowSprite;
	private Sprite soundSprite;
	private Image quitImage;
	private Sprite quitSprite;
	private Image gameOverImage;
	private Image pageImage;
	private Image buttonImage;
	private Image ornamentImage;
	private Image tableImage;
	private Image okImage;
	private Image numXImage;
	private Image backgroundImage;
	private Image coinBackgroundImage;
	private Image soundImage;
	private Image num4Image;
	private Image num6Image;
	/**
	 * Ticks left in the spin animation; 0 means idle, and handleKey sets it to 50.
	 */
	private int animTimer;
	public static int currentPage;
	/**
	 * Ticks left in a page flip, set to 7 by handleKey; while it is nonzero, new flips and spins
	 * are ignored.
	 */
	private int pageTimer;
	/**
	 * -1 or +1, read by run when the flip ends to pick the next page.
	 */
	private int pageDirection;
	private int previousPage;
	/**
	 * Ticks left to show an arrow's pressed frame; run counts them down and then puts the arrow
	 * back to frame 0.
	 */
	private int leftArrowTimer = 0;
	private int rightArrowTimer = 0;
	/**
	 * 0 is the page view, 3 the sound screen, 4 the exit screen; paint, run, pointerPressed and
	 * handleKey all switch on these values.
	 */
	private int state = 0;
	public static int soundEnabled;
	private int okY;
	private int soundOffsetX;
	private int leftArrowX;
	private int leftArrowY;
	private int buttonX;
	private int buttonY;
	private int rightArrowX;
	private int rightArrowY;
	private int pageX;
	private int pageY = 29;
	private int pageOffsetX = 1;
	private Thread gameThread = null;
	/**
	 * Time the last tick finished, used by run to space ticks at least 35 ms apart.
	 */
	private static long lastFrameTime = 0L;
	private static Font largeFont;
	/**
	 * 9999 means no game action, so only the raw key code can match in handleKey; each key and
	 * pointer event resets it first, so a tap never reuses an action from an earlier key press.
	 */
	private static int lastGameAction;
	/**
	 * Bit flags for the keys: 0x100 fire, 0x200 left soft key, 0x400 right soft key, 0x4 left,
	 * 0x20 right.
	 */
	private static int keyFlags;
	private static boolean keyHeld;
	private static int lastKeyCode;
	private static int leftSoftKey;
	private static int rightSoftKey;

	static {
		new Preloader();
		soundPlayer = new SoundPlayer();
		largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		currentPage = 0;
		soundEnabled = 0;
		lastGameAction = 9999;
		keyFlags = 0;
		keyHeld = false;
		lastKeyCode = 0;
		leftSoftKey = -21;
		rightSoftKey = -22;
	}

	public FlipGameCanvas() {
		super.setFullScreenMode(true);
		this.gameThread = new Thread(this);
		this.gameThread.start();
		// Only reads saved settings if the "B" record can be loaded, so a first run keeps the
		// defaults from the static block.
		if (SaveManager.canLoadGame2("B")) {
			settings.loadGame2("B");
		}
		try {
			// The page shown first is whatever currentPage holds after the settings load.
			this.pageImage = Image.createImage("/" + FlipGameCanvas.currentPage + ".png");
			this.backgroundImage = Image.createImage("/background.png");
			this.coinBackgroundImage = Image.createImage("/coin_background.png");
			this.buttonImage = Image.createImage("/button.png");
			this.arrowImage = Image.createImage("/arrow.png");
			this.gameOverImage = Image.createImage("/koniec.png");
			this.soundImage = Image.createImage("/sound.png");
			this.num4Image = Image.createImage("/num_4.png");
			this.num6Image = Image.createImage("/num_6.png");
			this.ornamentImage = Image.createImage("/tabulka_ornament.png");
			this.tableImage = Image.createImage("/tabulka_sprite.png");
			this.okImage = Image.createImage("/ok.png");
			this.numXImage = Image.createImage("/num_x.png");
			this.quitImage = Image.createImage("/zvuk_quit.png");
			// Each page strip has four equal frames, and the width divided by 4 is one frame; run
			// uses frames 2 and 3 while animating and sets the resting face with
			// RandomBit.nextBit(2).
			this.pageSprites[FlipGameCanvas.currentPage] = new Sprite(this.pageImage,
					this.pageImage.getWidth() / 4, this.pageImage.getHeight());
			this.tableSprite = new Sprite(this.tableImage, this.tableImage.getWidth() / 2,
					this.tableImage.getHeight());
			this.buttonSprite = new Sprite(this.buttonImage, this.buttonImage.getWidth() / 2,
					this.buttonImage.getHeight());
			this.soundSprite = new Sprite(this.soundImage, this.soundImage.getWidth() / 2,
					this.soundImage.getHeight());
			this.leftArrowSprite = new Sprite(this.arrowImage,
					this.arrowImage.getWidth() / 2, this.arrowImage.getHeight());
			this.rightArrowSprite = new Sprite(this.arrowImage,
					this.arrowImage.getWidth() / 2, this.arrowImage.getHeight());
			this.quitSprite = new Sprite(this.quitImage,
					this.quitImage.getWidth() / 2, this.quitImage.getHeight());
			// Mirroring makes the shared arrow image point the other way.
			this.rightArrowSprite.setTransform(Sprite.TRANS_MIRROR);
			// Layout assumes a 128 by 118 area; 117 and 124 keep the arrows 1 and 4 pixels inside
			// the bottom and right edges.
			this.leftArrowX = 4;
			this.leftArrowY = 117 - this.leftArrowSprite.getHeight();
			// Subtraction binds tighter than shift, so this is (128 - width) / 2, which centres
			// the button; for example a 40-pixel frame gives 44.
			this.buttonX = 128 - this.buttonSprite.getWidth() >> 1;
			this.buttonY = 118 - this.buttonImage.getHeight();
			// Uses the left arrow's width because both arrows are cut from the same image and have
			// the same size.
			this.rightArrowX = 124 - this.leftArrowSprite.getWidth();
			this.rightArrowY = 117 - this.leftArrowSprite.getHeight();
			this.pageX = 128 - this.pageSprites[FlipGameCanvas.currentPage].getWidth() >> 1;
			this.buttonSprite.setPosition(this.buttonX, this.buttonY);
			this.leftArrowSprite.setPosition(this.leftArrowX, this.leftArrowY);
			this.rightArrowSprite.setPosition(this.rightArrowX, this.rightArrowY);
			// Source images are dropped once their sprites exist; page images are loaded again for
			// each flip.
			this.arrowImage = null;
			this.buttonImage = null;
			this.pageImage = null;
		} catch (Exception e) {
			System.out.println("nastala chyba pri vytvarani obrazku: " + e);
		}
		System.gc();
		this.okY = 56;
		// The sound image holds two frames, so a quarter of its width is half a frame; paint
		// subtracts it from 64 to centre the sprite, for example a 48-pixel image gives 12 and x =
		// 52.
		this.soundOffsetX = this.soundImage.getWidth() >> 2;
	}

	public final void showNotify() {
	}

	public final void paint(Graphics g) {
		switch (this.state) {
		case 0: {
			// Clips to the 128 by 118 layout area so sprites near the edges do not draw outside
			// it.
			g.setClip(0, 0, 128, 118);
			g.setColor(0x999999);
			g.fillRect(0, 0, 128, 118);
			g.drawImage(this.coinBackgroundImage, this.pageX, this.pageY, Graphics.TOP|Graphics.LEFT);
			g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
			this.pageSprites[FlipGameCanvas.currentPage].setPosition(this.pageX + this.pageOffsetX, this.pageY);
			this.pageSprites[FlipGameCanvas.currentPage].paint(g);
			// Drawing the background again over the page sprite leaves the page visible only
			// through the background's transparent parts.
			g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
			g.setFont(largeFont);
			g.setColor(0x993333);
			this.buttonSprite.paint(g);
			this.leftArrowSprite.paint(g);
			this.rightArrowSprite.paint(g);
			g.drawImage(this.num4Image, 39, this.leftArrowY + 5, Graphics.TOP|Graphics.HCENTER);
			g.drawImage(this.num6Image, 89, this.rightArrowY + 5, Graphics.TOP|Graphics.HCENTER);
			// One quit sprite is painted twice, frame 0 in the bottom-left corner and frame 1 in
			// the bottom-right, as labels for the two soft keys; width >> 1 is one frame.
			this.quitSprite.setFrame(0);
			this.quitSprite.setPosition(0, 118 - this.quitImage.getHeight());
			this.quitSprite.paint(g);
			this.quitSprite.setFrame(1);
			this.quitSprite.setPosition(128 - (this.quitImage.getWidth() >> 1), 118 - this.quitImage.getHeight());
			this.quitSprite.paint(g);
			break;
		}
		case 3: {
			g.setColor(0);
			g.fillRect(0, 0, 128, 118);
			g.drawImage(this.tableImage, 0, 98, Graphics.TOP|Graphics.LEFT);
			g.drawImage(this.tableImage, 128, 98, Graphics.TOP|Graphics.RIGHT);
			g.drawImage(this.okImage, 1, 103, Graphics.TOP|Graphics.LEFT);
			g.drawImage(this.numXImage, 128, 103, Graphics.TOP|Graphics.RIGHT);
			g.setFont(largeFont);
			g.setColor(0);
			// Frame 1 shows sound on and frame 0 shows it off, so the screen shows the setting
			// before the left soft key toggles it.
			if (FlipGameCanvas.soundEnabled == 1)
				this.soundSprite.setFrame(1);
			else
				this.soundSprite.setFrame(0);
			this.soundSprite.setPosition(64 - this.soundOffsetX, this.okY);
			this.soundSprite.paint(g);
			break;
		}
		case 4: {
			g.setColor(0);
			g.fillRect(0, 0, 128, 118);
			g.drawImage(this.ornamentImage, 64, 39, Graphics.TOP|Graphics.HCENTER);
			g.drawImage(this.tableImage, 0, 98, Graphics.TOP|Graphics.LEFT);
			g.drawImage(this.tableImage, 128, 98, Graphics.TOP|Graphics.RIGHT);
			g.drawImage(this.okImage, 1, 103, Graphics.TOP|Graphics.LEFT);
			g.drawImage(this.numXImage, 128, 103, Graphics.TOP|Graphics.RIGHT);
			g.drawImage(this.gameOverImage, 64, this.okY, Graphics.TOP|Graphics.HCENTER);
			// The two frames of the table sprite are placed at x 12 and 106 on either side of the
			// ornament.
			this.tableSprite.setPosition(12, 42);
			this.tableSprite.setFrame(0);
			this.tableSprite.paint(g);
			this.tableSprite.setPosition(106, 42);
			this.tableSprite.setFrame(1);
			this.tableSprite.paint(g);
			break;
		}
		}
	}

	public final void run() {
		Thread ct = Thread.currentThread();
		// Runs until gameThread is set to a different thread; the loop does not sleep and just
		// skips iterations until 35 ms have passed.
		while (this.gameThread == ct) {
			long thisFrameTime = System.currentTimeMillis();
			// Ticks only while this canvas is the displayed screen, so timers pause while another
			// screen is showing.
			if (Display.getDisplay(MainMidlet.instance).getCurrent() == this && thisFrameTime - lastFrameTime >= 35L) {
				switch (this.state) {
				case 0: {
					// An arrow timer of 2 stays positive for two ticks, and on the third tick it
					// reaches the == 0 branch, so the pressed frame shows for about three ticks.
					if (this.leftArrowTimer > 0)
						this.leftArrowTimer--;
					else if (this.leftArrowTimer == 0)
						this.leftArrowSprite.setFrame(0);
					if (this.rightArrowTimer > 0)
						this.rightArrowTimer--;
					else if (this.rightArrowTimer == 0)
						this.rightArrowSprite.setFrame(0);
					// Alternates frames 2 and 3 for 50 ticks, at least 1.75 s, then settles on a
					// face chosen by RandomBit.nextBit(2).
					if (this.animTimer > 0) {
						if (this.pageSprites[FlipGameCanvas.currentPage].getFrame() != this.animTimer % 2 + 2)
							this.pageSprites[FlipGameCanvas.currentPage].setFrame(this.animTimer % 2 + 2);
						this.animTimer--;
						if (this.animTimer == 0)
							this.pageSprites[FlipGameCanvas.currentPage].setFrame(RandomBit.nextBit(2));
					}
					// A flip started at 7 shows frames 3, 2, 3, 2, 3, 2 on the old page, and on
					// the seventh tick (pageTimer 1) it switches pages.
					if (this.pageTimer > 0) {
						this.pageSprites[FlipGameCanvas.currentPage].setFrame(this.pageTimer % 2 + 2);
						if (this.pageTimer == 1) {
							// page change finished: wrap around and release the old page's sprite
							this.previousPage = FlipGameCanvas.currentPage;
							// For example, page 6 with direction +1 gives 7, which wraps to 0;
							// page 0 with -1 gives -1, which wraps to 6.
							int nextPage = FlipGameCanvas.currentPage + this.pageDirection;
							if (nextPage < 0)
								nextPage = 6;
							else if (nextPage > 6)
								nextPage = 0;
							FlipGameCanvas.currentPage = nextPage;
							// The target sprite here was created by handleKey before pageTimer was
							// set, so the new page starts on face 0.
							this.pageSprites[FlipGameCanvas.currentPage].setFrame(0);
							this.pageSprites[this.previousPage] = null;
							System.gc();
						}
						this.pageTimer--;
					}
					break;
				}
				}
				this.repaint();
				// The time is taken after repaint, so the 35 ms gap counts from the end of each
				// tick.
				lastFrameTime = System.currentTimeMillis();
			}
		}
	}

	// maps a touch x position to one of three screen columns, -1 on a boundary
	private static int columnAt(int x) {
		if (x < 42)
			return 0;
		// Both bounds are strict, which is what leaves x = 42 and x = 85 in no column.
		if (x < 85 && x > 42)
			return 1;
		if (x < 128 && x > 85)
			return 2;
		return -1;
	}

	// maps a touch x position to the left (0) or right (1) screen half
	private static int sideAt(int x) {
		if (x < 64)
			return 0;
		return 1;
	}

	protected final void pointerReleased(int x, int y) {
		// Releasing the pointer anywhere, in any state, puts the centre button back to its
		// unpressed frame.
		this.buttonSprite.setFrame(0);
	}

	protected final void pointerPressed(int x, int y) {
		FlipGameCanvas.lastGameAction = 9999;
		switch (this.state) {
		case 0:
			// Taps within one quit-label width of either edge count as soft keys, matching the
			// labels paint draws in the bottom corners; other taps map by column to keys 4, 5 and
			// 6.
			if ((x > 0 && x < this.quitSprite.getWidth()) || x > 128 - this.quitSprite.getWidth()) {
				if (x > 0 && x < this.quitSprite.getWidth())
					this.handleKey(leftSoftKey);
				if (x > 128 - this.quitSprite.getWidth())
					this.handleKey(rightSoftKey);
			} else {
				if (columnAt(x) == 0)
					this.handleKey(KEY_NUM4);
				if (columnAt(x) == 1)
					this.handleKey(KEY_NUM5);
				if (columnAt(x) == 2)
					this.handleKey(KEY_NUM6);
			}
			break;
		case 3:
			// On the sound and exit screens the left half acts as the left soft key and the right
			// half as the right soft key.
			if (sideAt(x) == 0)
				this.handleKey(leftSoftKey);
			if (sideAt(x) == 1)
				this.handleKey(rightSoftKey);
			break;
		case 4:
			if (sideAt(x) == 0)
				this.handleKey(leftSoftKey);
			if (sideAt(x) == 1)
				this.handleKey(rightSoftKey);
		}
	}

	protected final void keyPressed(int keyCode) {
		FlipGameCanvas.keyHeld = true;
		FlipGameCanvas.lastKeyCode = keyCode;
		FlipGameCanvas.lastGameAction = 9999;
		// Soft key codes are kept out of getGameAction so they are never read as a direction or
		// fire action.
		if (FlipGameCanvas.lastKeyCode != leftSoftKey && FlipGameCanvas.lastKeyCode != rightSoftKey)
			FlipGameCanvas.lastGameAction = this.getGameAction(FlipGameCanvas.lastKeyCode);
		this.handleKey(keyCode);
	}

	private void handleKey(int key) {
		// Each branch accepts either the number key or the matching game action, so keys 4, 5 and
		// 6 and the direction keys do the same thing.
		if (key == KEY_NUM5 || FlipGameCanvas.lastGameAction == FIRE) {
			FlipGameCanvas.keyFlags += 256;
			if (this.state == 0) {
				if (this.pageTimer == 0) {
					// Fire on an idle button starts a 50-tick spin; fire during a spin stops the
					// player and lands at once on a random face, with animTimer set to 0 so run
					// does nothing more.
					if (this.animTimer == 0) {
						if (FlipGameCanvas.soundEnabled == 1)
							FlipGameCanvas.soundPlayer.playAsync();
						this.animTimer = 50;
					} else {
						SoundPlayer.stopPlayer(SoundPlayer.player);
						this.pageSprites[FlipGameCanvas.currentPage].setFrame(RandomBit.nextBit(2));
						this.animTimer = 0;
					}
				}
				// The pressed frame is shown in state 0 even during a flip; keyReleased or
				// pointerReleased resets it.
				this.buttonSprite.setFrame(1);
			}
		} else if (key == leftSoftKey) {
			keyFlags |= 0x200;
			switch (state) {
				case 0:
					this.state = 3;
					break;
				case 3:
					// On the sound screen the left soft key flips the setting and returns to the
					// page view, so each visit toggles it once.
					if (soundEnabled == 0) {
						soundEnabled = 1;
					} else {
						soundEnabled = 0;
					}

					this.state = 0;
					break;
				// Leaving from the exit screen saves the settings before exiting.
				case 4:
					settings.saveGame2("B");
					MainMidlet.exitApp();
			}
		} else if (key == KEY_NUM4 || FlipGameCanvas.lastGameAction == LEFT) {
			FlipGameCanvas.keyFlags |= 0x4;
			FlipGameCanvas.keyFlags &= ~0x20;
			switch (this.state) {
			case 0:
				// The pageTimer guard keeps one flip at a time. The target page is loaded before
				// the flip starts, wrapping from 0 to 6.
				if (this.pageTimer == 0) {
					this.leftArrowTimer = 2;
					this.leftArrowSprite.setFrame(1);
					this.pageDirection = -1;
					try {
						if (FlipGameCanvas.currentPage == 0) {
							this.pageImage = Image.createImage("/6.png");
							this.pageSprites[6] = new Sprite(this.pageImage, this.pageImage.getWidth() / 4, this.pageImage.getHeight());
							this.pageImage = null;
							System.gc();
						} else {
							this.pageImage = Image.createImage("/" + (FlipGameCanvas.currentPage - 1) + ".png");
							this.pageSprites[FlipGameCanvas.currentPage - 1] = new Sprite(this.pageImage, this.pageImage.getWidth() / 4, this.pageImage.getHeight());
							this.pageImage = null;
							System.gc();
						}
						// pageTimer is set only after the load succeeds; if it fails, no flip
						// starts, but the arrow frame and direction have already changed.
						this.pageTimer = 7;
						if (FlipGameCanvas.soundEnabled == 1)
							FlipGameCanvas.soundPlayer.playAsync();
					} catch (IOException ioexception) {
						System.out.println("nastala chyba pri vytvarani obrazku: " + ioexception);
					}
				}
				break;
			}
		} else if (key == KEY_NUM6 || FlipGameCanvas.lastGameAction == RIGHT) {
			FlipGameCanvas.keyFlags |= 0x20;
			FlipGameCanvas.keyFlags &= ~0x4;
			switch (this.state) {
			case 0:
				if (this.pageTimer == 0) {
					this.rightArrowTimer = 2;
					this.rightArrowSprite.setFrame(1);
					this.pageDirection = 1;
					try {
						// Mirror of the left case: from page 6 the flip loads page 0, otherwise
						// the next page up.
						if (FlipGameCanvas.currentPage == 6) {
							this.pageImage = Image.createImage("/0.png");
							this.pageSprites[0] = new Sprite(this.pageImage, this.pageImage.getWidth() / 4, this.pageImage.getHeight());
							this.pageImage = null;
							System.gc();
						} else {
							this.pageImage = Image.createImage("/" + (FlipGameCanvas.currentPage + 1) + ".png");
							this.pageSprites[FlipGameCanvas.currentPage + 1] = new Sprite(this.pageImage, this.pageImage.getWidth() / 4, this.pageImage.getHeight());
							this.pageImage = null;
							System.gc();
						}
						this.pageTimer = 7;
						if (FlipGameCanvas.soundEnabled == 1)
							FlipGameCanvas.soundPlayer.playAsync();
					} catch (IOException ioexception) {
						System.out.println("nastala chyba pri vytvarani obrazku: " + ioexception);
					}
				}
				break;
			}
		} else if (key == rightSoftKey) {
			FlipGameCanvas.keyFlags |= 0x400;
			switch (this.state) {
			// The right soft key opens the exit screen from the page view, and from screens 3 and
			// 4 it returns to the page view without toggling or saving.
			case 0:
				this.state = 4;
				break;
			case 3:
				this.state = 0;
				break;
			case 4:
				this.state = 0;
				break;
			}
		}
	}

	protected final void keyReleased(int keyCode) {
		try {
			FlipGameCanvas.lastGameAction = 9999;
			if (leftSoftKey != keyCode && FlipGameCanvas.rightSoftKey != keyCode)
				FlipGameCanvas.lastGameAction = this.getGameAction(keyCode);
			// Releasing fire clears the 0x100 flag and shows the button unpressed; every branch
			// sets keyHeld to false.
			if (keyCode == KEY_NUM5 || FlipGameCanvas.lastGameAction == FIRE) {
				FlipGameCanvas.keyFlags &= ~0x100;
				this.buttonSprite.setFrame(0);
				FlipGameCanvas.keyHeld = false;
			} else if (keyCode == KEY_NUM6 || FlipGameCanvas.lastGameAction == RIGHT) {
				FlipGameCanvas.keyFlags |= 0x20;
				FlipGameCanvas.keyFlags &= ~0x4;
				FlipGameCanvas.keyHeld = false;
			} else if (keyCode == KEY_NUM4 || FlipGameCanvas.lastGameAction == LEFT) {
				FlipGameCanvas.keyFlags |= 0x20;
				FlipGameCanvas.keyFlags &= ~0x4;
				FlipGameCanvas.keyHeld = false;
			} else
				FlipGameCanvas.keyHeld = false;
		} catch (Exception exception) {
			System.out.println("keys released error: " + exception);
		}
	}
}
