/*
 * Runs a full-screen canvas that shows one of seven digit sprites and lets the user spin it or
 * step to a neighbouring digit, with a sound-toggle screen and a quit-confirmation screen. Key and
 * pointer input both end up in handleKey, which changes screenState or starts tick counters. The
 * thread in run counts those counters down every 35 ms, swaps sprite frames and repaints, and
 * paint draws whatever screenState and the sprites now hold. A step loads the target digit's image
 * first, and the tick loop drops the old sprite when the step ends.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class GameScreen extends Canvas implements Runnable {
	
	static private SaveManager storeHelper = new SaveManager();
	static private SoundPlayer soundPlayer; 
	
	/**
	 * One slot per digit 0..6; normally only currentDigit holds a sprite, plus the target slot
	 * while a step is running.
	 */
	private Sprite digitSprites[] = new Sprite[7];
	private Sprite buttonSprite;
	private Sprite tableSprite;
	private Sprite arrowLeftSprite;
	private Sprite arrowRightSprite;
	private Sprite soundSprite;
	private Sprite quitSprite;
	
	static private Font bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	/**
	 * Frames left before the pressed arrow sprite returns to frame 0.
	 */
	private int leftArrowTicks = 0;
	private int rightArrowTicks = 0;
	static public int currentDigit = 0;
	/**
	 * Remaining ticks of a spin; 0 means the digit is at rest.
	 */
	private int spinTicks;
	/**
	 * Remaining ticks of a step to the neighbouring digit; new steps and spin starts are refused
	 * while this is nonzero.
	 */
	private int moveTicks;
	/**
	 * -1 steps to the previous digit, +1 to the next; applied when moveTicks reaches 0.
	 */
	private int moveDirection;
	
	private int removedIndex;
	
	//image values
	private Image arrowImage;
	private Image buttonImage;
	private Image digitImage;
	private Image quitImage;
	private Image endImage;
	private Image backgroundImage;
	private Image coinBackgroundImage;
	private Image soundImage;
	private Image ornamentImage;
	private Image tableImage;
	private Image okImage;
	private Image numXImage;
	private Image num6Image;
	private Image num4Image;
	
	private int okY;
	private int soundOffsetX;
	private int unusedY = 0;
	
	//positions
	private int arrowLeftX;
	private int arrowLeftY;
	private int buttonX;
	private int buttonY;
	private int arrowRightX;
	private int arrowRightY;
	private int digitX;
	private int digitY = 85;
	
	/**
	 * 0 is the digit screen, 3 the sound screen, 4 the quit confirmation; paint, run and the input
	 * handlers only act on these values.
	 */
	private int screenState = 0;
	static public int soundOn;
	
	private Thread loopThread;
	private static long lastFrameTime;
	/**
	 * 9999 marks "no game action", set whenever the key was one of the two command codes.
	 */
	private static int gameAction;
	/**
	 * Bits: 0x100 fire held, 0x200 left command, 0x400 right command, 0x4 left, 0x20 right.
	 */
	private static int keyFlags;
	private static boolean keyHeld;
	private static int lastKeyCode;
	/**
	 * Key codes handled as the left and right command keys; pointer taps on the edge strips and
	 * screen halves are mapped onto them.
	 */
	private static int keyLeftCode;
	private static int keyRightCode;
	
	static {
		new Preloader();
		soundPlayer = new SoundPlayer();
		currentDigit = 0;
		soundOn = 0;
		
		gameAction = 9999;
		keyFlags = 0;
		keyHeld = false;
		lastKeyCode = 0;
		keyLeftCode = -21;
		keyRightCode = -22;
	}
	
	public GameScreen() {
		
		
		this.setFullScreenMode(true);

		// The thread starts before the images load; run skips all work until this canvas is the
		// current displayable.
		loopThread = new Thread(this);
		loopThread.start();
				
		if (SaveManager.canLoadGame2("B")) storeHelper.saveGame2("B");
				
		try {
			digitImage = Image.createImage("/" + currentDigit + ".png");
			backgroundImage = Image.createImage("/background.png");
			coinBackgroundImage = Image.createImage("/coin_background.png");
			buttonImage = Image.createImage("/button.png");
			arrowImage = Image.createImage("/arrow.png");
			endImage = Image.createImage("/koniec.png");
			soundImage = Image.createImage("/sound.png");
			num4Image = Image.createImage("/num_4.png");
			num6Image = Image.createImage("/num_6.png");
			
			ornamentImage = Image.createImage("/tabulka_ornament.png");
			tableImage = Image.createImage("/tabulka_sprite.png");
			okImage = Image.createImage("/ok.png");
			numXImage = Image.createImage("/num_x.png");
			
			quitImage = Image.createImage("/zvuk_quit.png");
			
			
			// Digit images hold four frames side by side: 0 and 1 are resting faces, 2 and 3
			// alternate while spinning or stepping.
			digitSprites[currentDigit] = new Sprite(digitImage, digitImage.getWidth() / 4, digitImage.getHeight());
			tableSprite = new Sprite(tableImage, tableImage.getWidth()/ 2, tableImage.getHeight());
			buttonSprite = new Sprite(buttonImage, buttonImage.getWidth() / 2, buttonImage.getHeight());
			soundSprite = new Sprite(soundImage, soundImage.getWidth() / 2, soundImage.getHeight());
			arrowLeftSprite = new Sprite(arrowImage, arrowImage.getWidth() / 2, arrowImage.getHeight());
			arrowRightSprite = new Sprite(arrowImage, arrowImage.getWidth() / 2, arrowImage.getHeight());
			quitSprite = new Sprite(quitImage, quitImage.getWidth() / 2, quitImage.getHeight());
			
			arrowRightSprite.setTransform(Sprite.TRANS_MIRROR);
			
			arrowLeftX = 8;
			arrowLeftY = 296 - arrowLeftSprite.getHeight();
			// Subtraction binds tighter than the shift, so this is (240 - width) / 2, centring the
			// frame; a 100 px frame gives x = 70.
			buttonX = 240 - buttonSprite.getWidth() >> 1;
			buttonY = 300 - buttonImage.getHeight();
			// Mirrors the 8 px left margin: the right arrow's frame ends 8 px before the 240 px
			// edge.
			arrowRightX = 232 - arrowLeftSprite.getWidth();
			arrowRightY = 296 - arrowLeftSprite.getHeight();
			digitX = 240 - digitSprites[currentDigit].getWidth() >> 1;
			
						
			buttonSprite.setPosition(buttonX , buttonY);
			arrowLeftSprite.setPosition(arrowLeftX, arrowLeftY); 
			arrowRightSprite.setPosition(arrowRightX, arrowRightY);
			
			// The sprites keep their own references, so only these fields are cleared; images that
			// paint or later code still reads directly stay set.
			arrowImage = null;
			buttonImage = null;
			digitImage = null;
		}
		catch (Exception e) {
			System.out.println("nastala chyba pri vytvarani obrazku: " + e);
		}
		System.gc();
		okY = 117;
		// The sound image holds two frames, so a quarter of its width is half a frame, which
		// centres the sprite on x = 120 in paint.
		soundOffsetX = soundImage.getWidth() >> 2;
	}

	public void showNotify() {
	}

	public void paint(Graphics g) {
		
		switch (screenState) {
		case 0:
			
			
			// All drawing assumes a 240 x 300 area regardless of the real canvas size.
			g.setClip(0, 0, 240, 300);

			g.setColor(0x999999);
			g.fillRect(0, 0, 240, 300);
			
			// The coin background sits under the digit at the same position, and backgroundImage
			// is drawn both before and after the digit so it also layers over the sprite.
			g.drawImage(coinBackgroundImage, digitX, digitY , Graphics.TOP|Graphics.LEFT);
			g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
			
			digitSprites[currentDigit].setPosition(digitX , digitY);
			
			digitSprites[currentDigit].paint(g);	
			g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
			
			g.setFont(bodyFont);
			g.setColor(0x993333);
			
			buttonSprite.paint(g);
			arrowLeftSprite.paint(g);
			arrowRightSprite.paint(g);
						
			g.drawImage(num4Image, 72, arrowLeftY + 14, Graphics.TOP|Graphics.HCENTER);				
			g.drawImage(num6Image, 168, arrowRightY + 14, Graphics.TOP|Graphics.HCENTER);
			
			
			// One sprite supplies both corner labels: frame 0 at the bottom left, frame 1 flush
			// with the right edge, since half the image width is one frame.
			quitSprite.setFrame(0);
			quitSprite.setPosition(0, 300 - quitImage.getHeight());
			quitSprite.paint(g);
			
			quitSprite.setFrame(1);
			quitSprite.setPosition(240 - (quitImage.getWidth() >> 1), 300 - quitImage.getHeight());
			quitSprite.paint(g);
			
			break;
			
		case 3:
			
			g.setColor(0x000000);
			g.fillRect(0 , 0, 240, 300);
			
			g.drawImage(tableImage, 0, 280, Graphics.TOP|Graphics.LEFT);
			g.drawImage(tableImage, 240, 280, Graphics.TOP|Graphics.RIGHT);
			
			g.drawImage(okImage, 1, 285, Graphics.TOP|Graphics.LEFT);
			g.drawImage(numXImage, 240, 285, Graphics.TOP|Graphics.RIGHT);	
			
			g.setFont(bodyFont);
			g.setColor(0x000000);
			
			
			// Frame 1 shows sound on, frame 0 sound off.
			if (soundOn == 1) soundSprite.setFrame(1);
			else soundSprite.setFrame(0);
			
			soundSprite.setPosition(120 - soundOffsetX, okY);
			
			soundSprite.paint(g);
			
			break;
			
		case 4:
			

			g.setColor(0x000000);
			g.fillRect(0 , 0, 240, 300);
			
			g.drawImage(ornamentImage, 120, 100, Graphics.TOP|Graphics.HCENTER);
			
			g.drawImage(tableImage, 0, 280, Graphics.TOP|Graphics.LEFT);
			g.drawImage(tableImage, 240, 280, Graphics.TOP|Graphics.RIGHT);
			
			g.drawImage(okImage, 1, 285, Graphics.TOP|Graphics.LEFT);
			g.drawImage(numXImage, 240, 285, Graphics.TOP|Graphics.RIGHT);	
			g.drawImage(endImage, 120, okY, Graphics.TOP|Graphics.HCENTER);
						
			// The two frames of the table sprite are drawn side by side.
			tableSprite.setPosition(68, 103);
			tableSprite.setFrame(0);
			tableSprite.paint(g);
			
			tableSprite.setPosition(162, 103);
			tableSprite.setFrame(1);
			tableSprite.paint(g);
			
			break;
		
		}

		
	}

	public void run() {
		// Loops until loopThread is replaced; there is no sleep, so the loop polls the clock
		// continuously.
		while (loopThread == Thread.currentThread()) {
			long currentTime = System.currentTimeMillis();
			
			if (Display.getDisplay(MainMidlet.instance).getCurrent() != this)
				continue;

			// Logic advances at most once per 35 ms; a 50-tick spin therefore lasts at least 1.75
			// s and a 7-tick step at least 245 ms.
			if (currentTime - lastFrameTime >= 35) {

				switch (screenState)
				{
				case 0:
					if (leftArrowTicks > 0) {
						leftArrowTicks--;
					}
					else if(leftArrowTicks == 0)arrowLeftSprite.setFrame(0);

					if (rightArrowTicks > 0) {
						rightArrowTicks--;
					}
					else if (rightArrowTicks == 0) arrowRightSprite.setFrame(0);

					if (spinTicks > 0)
					{
						// Alternates frames 2 and 3 with the parity of the counter, only touching
						// the sprite when the frame changes.
						if ( digitSprites[currentDigit].getFrame() != 2 + (spinTicks % 2))
						{
							digitSprites[currentDigit].setFrame(2 + (spinTicks % 2) );
						}
						spinTicks--;
						if (spinTicks == 0)
						{							
							digitSprites[currentDigit].setFrame(RandomBit.nextBit(2));
						}				
					}

					if (moveTicks > 0) {					   
						digitSprites[currentDigit].setFrame(2 + (moveTicks % 2));
						if (moveTicks == 1) {
							
									
								removedIndex = currentDigit;
								
								// Wraps around the seven digits: 0 with direction -1 becomes 6,
								// and 6 with +1 becomes 0, matching the slot handleKey loaded.
								int nextDigit = currentDigit + moveDirection;
								if (nextDigit < 0) nextDigit = 6;
								else if (nextDigit > 6) nextDigit = 0;
								currentDigit = nextDigit;
								
								digitSprites[currentDigit].setFrame(0);
		
								// The old slot is cleared only after currentDigit moved, so paint
								// never sees a null current sprite.
								digitSprites[removedIndex] = null;
								System.gc();	
							
						}
						moveTicks--;
					}
					
					break;

				}
				
				this.repaint();
				lastFrameTime = System.currentTimeMillis();
			}		
		
		}
	}

	/**
	 * Splits the width into thirds; exactly 80, exactly 160 and anything from 240 up return -1 and
	 * trigger nothing.
	 */
	static private int zoneIndex(int x) {

		if (x < 80) return 0;
		if (x < 160 && x > 80) return 1;
		if (x < 240 && x > 160) return 2;

		return -1;
	}

	
	static private int halfIndex(int x) {

		if (x < 120) return 0;
		else return 1;  

	}

	protected void pointerReleased(int x, int y) {
		
	
		buttonSprite.setFrame(0);
		
		

	}

	protected void pointerPressed(int x, int y) {
		gameAction = 9999;

		switch (screenState)
		{
		case 0:

			// && binds tighter than ||, so this tests the left strip (0 < x < sprite width) or the
			// right strip; x = 0 is not in the left strip and falls through to zone 0.
			if (x > 0 && x < quitSprite.getWidth() || x > 240 - quitSprite.getWidth())
			{
				if (x > 0 && x < quitSprite.getWidth()) handleKey(keyLeftCode);				
				if (x > 240 - quitSprite.getWidth()) handleKey(keyRightCode);
			
				return;
			}			
			
			// Thirds map to the digit keys 4 (step back), 5 (fire) and 6 (step forward).
			if (zoneIndex(x) == 0) handleKey(KEY_NUM4);
			if (zoneIndex(x) == 1) handleKey(KEY_NUM5);
						
			if (zoneIndex(x) == 2) handleKey(KEY_NUM6);
			
			break;


		case 3:
		
			// On the two dialog screens the left half acts as the left command key and the right
			// half as the right one.
			if (halfIndex(x) == 0) handleKey(keyLeftCode);			
			if (halfIndex(x) == 1) handleKey(keyRightCode);			
						
			break;



		case 4:
			

			if (halfIndex(x) == 0) handleKey(keyLeftCode);
			
			if (halfIndex(x) == 1) handleKey(keyRightCode);
			break;
	

		}
	}

	
	
	protected void keyPressed(int keyCode) {
		
			keyHeld = true;
			lastKeyCode = keyCode;			
			gameAction = 9999;

			// Command codes skip getGameAction, so they never also count as a direction or fire.
			if (lastKeyCode != keyLeftCode && lastKeyCode != keyRightCode)
				gameAction = getGameAction(lastKeyCode);
		
			handleKey(keyCode);
				
	
	}

	

	private void handleKey(int key) {

		// The checks also match the static gameAction that keyPressed derives, not only the key
		// argument; a tap clears it first.
		if (key == KEY_NUM5 || gameAction == FIRE) {

			// Added rather than OR-ed, so repeated presses without a release accumulate.
			keyFlags += 0x100;
				
			if (screenState == 0) {
				
				if (moveTicks == 0 ) {

					// Fire on a resting digit starts a 50-tick spin; fire during a spin stops it
					// at once on a resting frame.
					if (spinTicks == 0) {
						if (soundOn == 1) soundPlayer.playAsync();
						spinTicks = 50; 
						
					}
					else {
						SoundPlayer.stopPlayer(SoundPlayer.player);
						digitSprites[currentDigit].setFrame(RandomBit.nextBit(2));
						spinTicks = 0;
					}
					
						

				}

				

				// Shows the pressed button; pointerReleased or a fire release restores frame 0.
				buttonSprite.setFrame(1);

				
			}

			return;

		}
		else {

			if (key == keyLeftCode)
			{
				keyFlags |= 0x200;
							

				switch (screenState) {

				case 0:
					
										
					screenState = 3;					
					break;

				case 3:

					// On the sound screen the left key confirms and flips soundOn; the right key
					// leaves without changing it.
					if (soundOn == 0) soundOn = 1;
					else soundOn = 0;

					screenState = 0;
					break;

				case 4:
					// Confirming on the quit screen removes the "B" record before quitting.
					storeHelper.deleteSavedGame2("B");
					MainMidlet.exitApp();
					break;


				}
			}

			else if (key == KEY_NUM4 || gameAction == LEFT) {
			
				keyFlags |= 0x4;
				keyFlags &= ~0x20;

				switch (screenState) {

				case 0:
					// The target sprite is loaded now so it exists when run advances currentDigit;
					// from digit 0 the previous one wraps to 6.
					if (moveTicks == 0 ) {
					
						leftArrowTicks = 2;
						arrowLeftSprite.setFrame(1);

						moveDirection = -1;

						
						try {
							if (currentDigit == 0 ) {
								digitImage = Image.createImage("/6.png");
								digitSprites[6] = new Sprite(digitImage, digitImage.getWidth() / 4, digitImage.getHeight());
								digitImage = null;
								System.gc();
							}
							else
							{

								digitImage = Image.createImage("/" + (currentDigit -1)  + ".png");
								digitSprites[currentDigit -1] = new Sprite(digitImage, digitImage.getWidth() / 4, digitImage.getHeight());
								digitImage = null;
								System.gc();
							}
							moveTicks = 7;
							
							if (soundOn == 1) soundPlayer.playAsync();
						}
						catch (IOException e) {
							System.out.println("nastala chyba pri vytvarani obrazku: " + e);
						}
					}
					break;

				}
			}
			else if (key == KEY_NUM6 || gameAction == RIGHT) {
			
				keyFlags |= 0x20;
				keyFlags &= ~0x4;

				switch (screenState) {

				case 0:
					if (moveTicks == 0 ) {
					
						rightArrowTicks = 2;
						arrowRightSprite.setFrame(1);

						moveDirection = 1;

						
						try {
							// From digit 6 the next one wraps to 0, matching the wrap in run.
							if (currentDigit == 6 ) {
								digitImage = Image.createImage("/0.png");
								digitSprites[0] = new Sprite(digitImage, digitImage.getWidth() / 4, digitImage.getHeight());
								digitImage = null;
								System.gc();
							}
							else
							{

								digitImage = Image.createImage("/" + (currentDigit + 1) + ".png");
								digitSprites[currentDigit + 1] = new Sprite(digitImage, digitImage.getWidth() / 4, digitImage.getHeight());
								digitImage = null;
								System.gc();
							}
							moveTicks = 7;
							
							if (soundOn == 1) soundPlayer.playAsync();
						}
						catch (IOException e) {
							System.out.println("nastala chyba pri vytvarani obrazku: " + e);
						}
					}
					break;

				}
			}
			else if (key == keyRightCode)
			{
				keyFlags |= 0x400;
					
				switch (screenState) {

				case 0:			
					
					screenState = 4;
					
					break;

				case 3:					

					screenState = 0;
					break;

				case 4:

					screenState = 0;

					break;

				}
			}
			
		}
	}

	
	protected void keyReleased(int keyCode)
	{
		try {
			// Recomputed from the released key with the same command-key exclusion as keyPressed.
			gameAction = 9999;
			if (keyLeftCode != keyCode && keyRightCode != keyCode)
				gameAction = getGameAction(keyCode);

						
			if (keyCode == KEY_NUM5 || gameAction == FIRE) {
				keyFlags &= ~0x100;

				
				buttonSprite.setFrame(0);

				keyHeld = false;

				return;
			}
			else if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
				// Releasing either direction key leaves the flags as a right press does: 0x20 set,
				// 0x4 cleared.
				keyFlags |= 0x20;
				keyFlags &= ~0x4;

				keyHeld = false;

				return;
			}
			else if (keyCode == KEY_NUM4 || gameAction == LEFT) {
				keyFlags |= 0x20;
				keyFlags &= ~0x4;			

				keyHeld = false;

				return;
			}

			keyHeld = false;
		}
		catch (Exception e)
		{
			System.out.println("keys released error: " + e);
		}
	}

	

}
