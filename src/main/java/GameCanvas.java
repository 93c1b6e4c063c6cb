/*
 * Runs a full-screen 240x320 canvas that shows one of seven level sprites between two arrows and a
 * central button, with a sound screen and an exit screen behind two corner soft buttons. The
 * constructor starts a tick thread, restores currentLevel and soundEnabled from store "B", and
 * loads images. The thread then advances arrow highlights, the spin and the level slide about
 * every 100 ms, and repaints. Key presses and taps both end in handleKey, which acts on
 * screenState; SaveManager reads and writes the static currentLevel and soundEnabled directly.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class GameCanvas extends Canvas implements Runnable {
   
   private Image levelImage;
   
   /**
    * One slot per level, 0 to 6. Normally only currentLevel's sprite is built; an arrow press adds
    * the neighbour before a slide, and the slide clears the old slot so strips that are no longer
    * referenced can be collected.
    */
   private Sprite[] levelSprites = new Sprite[7];
   private Sprite buttonSprite;
   private Sprite tableSprite;
   private Image arrowImage;
   private Sprite leftArrow;
   private Sprite rightArrow;
   private Sprite soundSprite;
   private Image quitImage;
   private Sprite quitSprite;
   private Image endImage;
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
    * Ticks left in a spin, 0 when idle; the button sets 50, and a second press during a spin
    * resets it to 0.
    */
   private int spinTicks;
   
   /**
    * handleKey and run keep this in 0 to 6, wrapping at both ends; SaveManager saves and restores
    * it through this static field.
    */
   public static int currentLevel = 0;
   
   /**
    * Ticks left in a level change: an arrow sets 7, and the level switches on the tick where it
    * reads 1.
    */
   private int slideTicks;
   /**
    * -1 for left, +1 for right; added to currentLevel when the slide ends.
    */
   private int slideDirection;
   private int previousLevel;
   
   /**
    * Ticks an arrow stays on its pressed frame: a press sets 2, and run restores frame 0 once the
    * count is 0.
    */
   private int leftArrowTicks = 0;
   private int rightArrowTicks = 0;

	/**
	 * Only 0, 3 and 4 are ever assigned; paint, run, pointerPressed and handleKey all switch on
	 * it.
	 */
	private int screenState = 0;
	private static SaveManager saveManager = new SaveManager();
	

	/**
	 * 1 plays sounds, and every check here treats any other value as off; SaveManager saves and
	 * loads it with the level.
	 */
	public static int soundEnabled = 0;

	/**
	 * Layout positions set in the constructor for a 240x320 screen; levelY stays 106, and the coin
	 * background is drawn at the same spot.
	 */
	private int leftArrowX;
	private int leftArrowY;
	private int buttonX;
	private int buttonY;
	private int rightArrowX;
	private int rightArrowY;
	private int levelX;
	private int levelY = 106;

	/**
	 * run keeps looping only while this field holds the thread that is running it.
	 */
	private Thread loopThread;

   
/*
   screenState
   0 - novoTocalenie
   3 - zvuk
   4 - ukoncenie
*/

   
   private static long lastFrameTime;

   
   /**
    * 9999 stands for no game action, since it equals none of the Canvas action constants.
    */
   private static int lastGameAction = 9999;
   /**
    * Bit set of key state: 0x04 left, 0x20 right, 0x100 fire, 512 and 1024 for the two soft keys;
    * left and right each clear the other's bit.
    */
   private static int keyFlags = 0;
   private static int lastKeyCode = 0;
   
   /**
    * Raw key codes handled as the left and right soft keys; they are compared directly and never
    * passed to getGameAction.
    */
   private static int leftKey = -6;
   private static int rightKey = -7;

	/**
	 * The restore from store "B" runs before images load, because the first level sprite is built
	 * from the restored currentLevel. The tick thread starts earlier but does no work until this
	 * canvas is the current displayable.
	 */
	public GameCanvas() {
		super.setFullScreenMode(true);
		loopThread = new Thread(this);
		loopThread.start();

		if (SaveManager.canLoadGame2("B")) {
			saveManager.loadGame2("B");
		}

	    try {
            // Only the current level's strip is loaded here; the arrow handlers load a neighbour
            // when it is needed.
            levelImage = Image.createImage("/"+currentLevel+".png");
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

           
            // A level strip holds 4 frames side by side: 0 at rest, 2 and 3 alternating while
            // moving, and a final frame from RandomBit.nextBit(2). A 400 px wide strip gives
            // 100 px frames.
            levelSprites[currentLevel] = new Sprite(levelImage, levelImage.getWidth() / 4, levelImage.getHeight());
            // These strips hold two frames side by side, so each frame is half the image width.
            tableSprite = new Sprite(tableImage, tableImage.getWidth() / 2, tableImage.getHeight());
            buttonSprite = new Sprite(buttonImage, buttonImage.getWidth() /2, buttonImage.getHeight());
            soundSprite = new Sprite(soundImage, soundImage.getWidth() /2, soundImage.getHeight());
            leftArrow = new Sprite(arrowImage, arrowImage.getWidth() / 2, arrowImage.getHeight());
            rightArrow = new Sprite(arrowImage, arrowImage.getWidth() / 2, arrowImage.getHeight());
            quitSprite = new Sprite(quitImage, quitImage.getWidth()/2, quitImage.getHeight());
           
            // Both arrows use the same image; the right one is drawn mirrored horizontally.
            rightArrow.setTransform(Sprite.TRANS_MIRROR);
            
            // Arrows sit 8 px in from each side with their bottoms at y 315. The button is centred
            // on the bottom edge, so a 100 px wide button frame gives buttonX (240 - 100) >> 1 =
            // 70. rightArrowX uses leftArrow's width, which is the same frame width.
            leftArrowX = 8;
            leftArrowY = 315 - leftArrow.getHeight();
            buttonX = (240 - buttonSprite.getWidth()) >> 1;
            buttonY = 320 - buttonImage.getHeight();
            rightArrowX = 232 - leftArrow.getWidth();
            rightArrowY = 315 - leftArrow.getHeight();
            levelX = (240 - levelSprites[currentLevel].getWidth()) >> 1;
            
            buttonSprite.setPosition(buttonX, buttonY);
            
            leftArrow.setPosition(leftArrowX, leftArrowY);
            rightArrow.setPosition(rightArrowX, rightArrowY);
            
            
            
            // Only images that no later code reads are cleared; quitImage, tableImage, soundImage
            // and the other drawn images stay referenced by paint.
            arrowImage = null;
            buttonImage = null;
            levelImage = null;
        }
	   
    catch(Exception e) {
         System.out.println("nastala chyba pri vytvarani obrazku: "+e);
    }
    
    System.gc();
    
    messageY = 123;
    // A quarter of the sound strip's width is half of one of its two frames. A 160 px strip gives
    // 40, so the sprite is centred on x 120 and spans 80 to 160.
    soundOffsetX = soundImage.getWidth() >> 2;
	}

  

	public final void showNotify() {
	}
	
	public static void log(String txt) {
	    System.out.println(txt);
	}
	
	
	
	/**
	 * Redraws the whole screen for the current screenState on each call; any other state draws
	 * nothing.
	 */
	public final void paint(Graphics g) {
			
		switch (screenState) {
		case 0: // novoTocalenie
			
	        g.setClip(0, 0, 240, 320);
	      
	        g.setColor(0x999999);
	        g.fillRect(0, 0, 240, 320);
	      
	        // The coin background sits in the level sprite's rectangle, and backgroundImage is
	        // drawn both before and after the sprite, so any opaque part of it covers the sprite.
	        g.drawImage(coinBackgroundImage, levelX, levelY, Graphics.TOP|Graphics.LEFT);
	        
	        g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
	        
	       
	        // The position is set on every paint because the sprite in this slot changes after a
	        // slide.
	        levelSprites[currentLevel].setPosition(levelX, levelY);
	        levelSprites[currentLevel].paint(g);
	       
	        
	        g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
	        
	        g.setFont(GameCanvas.font);
	        g.setColor(0x993333);
	        
	        
	     	buttonSprite.paint(g);
	     	leftArrow.paint(g);
	     	rightArrow.paint(g);
	     	g.drawImage(num4Image, 72, leftArrowY+15, Graphics.TOP|Graphics.HCENTER);
	     	g.drawImage(num6Image, 168, rightArrowY+15, Graphics.TOP|Graphics.HCENTER);
	        
	        
	        // One sprite draws both corner buttons: frame 0 at the bottom left and frame 1 at the
	        // bottom right, where quitImage width >> 1 is one frame width. pointerPressed tests
	        // taps against the same frame width.
	        quitSprite.setFrame(0);
	        quitSprite.setPosition(0, 320 - quitImage.getHeight());
	        quitSprite.paint(g);
	        
	        quitSprite.setFrame(1);
	        quitSprite.setPosition(240 - (quitImage.getWidth() >> 1), 320 - quitImage.getHeight());
	        quitSprite.paint(g);
 
			break;
			
		case 3: // zvuk
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, 320);
			
			// The sound and exit screens share this bottom bar, with ok over the left half and
			// numX over the right, the halves pointerPressed maps to leftKey and rightKey.
			g.drawImage(tableImage, 0, 300, Graphics.TOP|Graphics.LEFT);
		    g.drawImage(tableImage, 240, 300, Graphics.TOP|Graphics.RIGHT);
		    
       g.drawImage(okImage, 1, 305, Graphics.TOP|Graphics.LEFT);
       g.drawImage(numXImage, 240, 305, Graphics.TOP|Graphics.RIGHT );
	     
	     g.setFont(GameCanvas.font);
		 g.setColor(0x000000);
		 
		 // Frame 1 when sound is on, frame 0 otherwise.
		 if (soundEnabled == 1) {
		    	 soundSprite.setFrame(1);
		    
		 } else {
			 soundSprite.setFrame(0);
		 }
		 soundSprite.setPosition(120 - soundOffsetX, messageY);
	     soundSprite.paint(g);
			
			break;

		case 4: // ukoncenie
			
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, 320);
		      
			g.drawImage(ornamentImage, 120, 106, Graphics.TOP|Graphics.HCENTER);
			
			
			g.drawImage(tableImage, 0, 300, Graphics.TOP|Graphics.LEFT);
		    g.drawImage(tableImage, 240, 300, Graphics.TOP|Graphics.RIGHT);
		     
	        g.drawImage(okImage, 1, 305, Graphics.TOP|Graphics.LEFT);
	        g.drawImage(numXImage, 240, 305, Graphics.TOP|Graphics.RIGHT );
	        
			g.drawImage(endImage, 120, messageY, Graphics.TOP|Graphics.HCENTER);
			tableSprite.setPosition(68, 109);
			tableSprite.setFrame(0);
	     	tableSprite.paint(g);
	     	
	     	tableSprite.setPosition(162, 109);
			tableSprite.setFrame(1);
	     	tableSprite.paint(g);
	     	
	     	break;
		}

	}
	
	private int messageY;

	private int soundOffsetX;

	/**
	 * Each pass sleeps 100 ms, so a tick arrives about every 100 ms; the 35 ms gap check against
	 * lastFrameTime only matters if a pass ends sooner. Only state 0 has per-tick work, but every
	 * state is repainted.
	 */
	public final void run() {
		
		while (loopThread==Thread.currentThread()) {
			
	    	try {
		           
	    		Thread.sleep(100);
	        } catch(Exception e) { }
	            
	        long millisStart = System.currentTimeMillis();
	        
	        
				// Nothing advances or repaints while another displayable is current, so the
				// animations pause.
				if (Display.getDisplay(X.instance).getCurrent()== this && millisStart - lastFrameTime >= 35) {
				
				switch (screenState) {
				case 0: //novoTocalenie

					// After a press sets 2, the arrow keeps its pressed frame for two more ticks;
					// frame 0 is then set on each tick while the count stays 0.
					if (leftArrowTicks > 0) {
						leftArrowTicks--;
					} else if (leftArrowTicks == 0) {
						leftArrow.setFrame(0);
					}
					
					if (rightArrowTicks > 0) {
						rightArrowTicks--;
					} else if (rightArrowTicks == 0) {
						rightArrow.setFrame(0);
					}
					
					// A spin lasts 50 ticks, alternating frames 3 and 2 (spinTicks % 2 + 2). When
					// it reaches zero a final frame is drawn from RandomBit.nextBit(2).
					if (spinTicks > 0) {
						// setFrame is called only when the frame actually changes.
						if (levelSprites[currentLevel].getFrame() != spinTicks % 2 + 2) {
							levelSprites[currentLevel].setFrame(spinTicks % 2 + 2);	
						}
						
						spinTicks--;
						
						if (spinTicks == 0) {
							levelSprites[currentLevel].setFrame(RandomBit.nextBit(2));

						}
					} //end spinTicks > 0
					
					
					// A slide animates the old level's sprite with frames 3 and 2 for 7 ticks. On
					// the tick where slideTicks is 1 the level changes with wraparound: from 6
					// moving +1, nextLevel 7 wraps to 0, and from 0 moving -1 it wraps to 6.
					if (slideTicks > 0) {
						levelSprites[currentLevel].setFrame(slideTicks % 2 + 2);
						
						if (slideTicks == 1) {
							previousLevel = currentLevel;
							int nextLevel = currentLevel + slideDirection;
							if (nextLevel < 0) {
								nextLevel = 6;
							} else if (nextLevel > 6) {
								nextLevel = 0;
							}
							currentLevel = nextLevel;
							
							// handleKey filled the new level's slot before the slide began, so
							// clearing the old slot leaves a single level sprite loaded.
							levelSprites[currentLevel].setFrame(0);
							levelSprites[previousLevel] = null;
							System.gc();
							
						}
						slideTicks--;
						
					}
					break;

				}
				
				this.repaint();
				// Stamped after the repaint request, so the 35 ms gap counts from the end of this
				// pass's work.
				lastFrameTime = System.currentTimeMillis();
			}
		}
		
	}

	/**
	 * Splits the width into thirds: x below 80 is zone 0, 81 to 159 is 1, and 161 to 239 is 2. An
	 * x of exactly 80 or 160, or of 240 and above, stays -1 and matches no key.
	 */
	private static int zoneOf(int pointerX) {
		int zone = -1;

		if (pointerX < 80) {
			zone = 0;
		}
		if (pointerX < 160
				&& pointerX > 80) {
			zone = 1;
		}
		if (pointerX < 240
				&& pointerX > 160) {
			zone = 2;
		}

		return zone;
	}

	/**
	 * An x below 120 is the left half 0; anything else is 1.
	 */
	private static int halfOf(int pointerX) {
		int half = 0;
		
		
		if (pointerX < 120) {
			half = 0;
		} else { half=1; }
		return half;
	}

	
	/**
	 * Any release restores the button's rest frame, whatever was pressed.
	 */
	protected final void pointerReleased(int x, int y) {
		buttonSprite.setFrame(0);
	}

	/**
	 * Only x decides a tap. On the main screen, a tap within one corner-button width of either
	 * edge acts as that soft key; elsewhere the third under the finger acts as key 4, 5 or 6. With
	 * 60 px corner frames, x 30 is leftKey, x 100 is KEY_NUM5 and x 170 is KEY_NUM6. The sound and
	 * exit screens split at x 120 into leftKey and rightKey.
	 */
	protected final void pointerPressed(int x, int y) {
	// A tap is decided by the key it maps to, not by the game action a key left behind.
	lastGameAction = 9999;

	switch (screenState) {
	case 0: //novoTocalenie
		
		if (x > 0 && x < quitSprite.getWidth()
				|| (x > 240 - quitSprite.getWidth())) {
		
		if (x > 0 && x < quitSprite.getWidth()) {
			handleKey(leftKey); //zvuk
		} 
		if (x > 240 - quitSprite.getWidth()) {
			handleKey(rightKey); //ukoncenie
		} 
		} else {
		if (zoneOf(x) == 0) { handleKey(KEY_NUM4); }
		if (zoneOf(x) == 1) { handleKey(KEY_NUM5); }
		if (zoneOf(x) == 2) { handleKey(KEY_NUM6); }
		}
		
		break;
		
	case 3: //zvuk

		if (halfOf(x) == 0) { handleKey(leftKey); }
		if (halfOf(x) == 1) { handleKey(rightKey); }
		
		break;
		
	case 4: // end
		
		if (halfOf(x) == 0) { handleKey(leftKey); }
		if (halfOf(x) == 1) { handleKey(rightKey); }
		
		break;

	}

}


	/**
	 * Soft keys skip getGameAction. Other keys also record their game action, so directional keys
	 * and fire reach the same branches as 4, 5 and 6.
	 */
	protected final void keyPressed(int keyCode) {
		lastKeyCode = keyCode;
		lastGameAction = 9999;
		if (lastKeyCode != leftKey && lastKeyCode != rightKey) {
		lastGameAction = this.getGameAction(lastKeyCode);
		}
		handleKey(keyCode);
		
	} 
	
	
	
	/**
	 * Branches are tried in order: 5 or FIRE, leftKey, 4 or LEFT, 6 or RIGHT, then rightKey, and
	 * only the first match runs. Each branch acts only in the screen states its switch lists; in
	 * other states a key changes only keyFlags.
	 */
	private void handleKey(int keyCode) {
		

		if (keyCode == KEY_NUM5 || lastGameAction == Canvas.FIRE) {
				
			keyFlags = keyFlags + 256;
			
			switch (screenState) {
			case 0: // novoTocalenie
											
				// The button is ignored during a slide. Otherwise a first press starts a 50-tick
				// spin, playing the sound when enabled, and a press during a spin stops the shared
				// player and shows a random final frame at once.
				if (slideTicks == 0) {
				if (spinTicks == 0) {
					
					 if (soundEnabled == 1) {
					    	soundPlayer.playAsync();
					    }
					spinTicks = 50;
					
				} else {
					SoundPlayer.stopPlayer(SoundPlayer.player);

					levelSprites[currentLevel].setFrame(RandomBit.nextBit(2));
					
					spinTicks = 0;
				}
				}
				
				// Pressed look; keyReleased or pointerReleased sets frame 0 again.
				buttonSprite.setFrame(1);
				break;
		
			}
		} else if (keyCode == leftKey) {
			
			keyFlags = keyFlags | 512;
			
			
			// The main screen opens the sound screen. The sound screen toggles soundEnabled
			// between 0 and 1 and returns. The exit screen saves to store "B" before calling
			// X.quit.
			switch (this.screenState) {
			case 0:
				screenState = 3;//zvuk
				break;
				
			
			case 3:
				if (soundEnabled == 0) { soundEnabled = 1; } else { soundEnabled = 0; }
				screenState = 0;
				break;

				
			case 4:
			      // Saving here lets the next construction restore the same level and sound
			      // setting.
			      saveManager.saveGame2("B");
		         
				X.quit();
				break;

			}

	
		} else if (keyCode == KEY_NUM4 || lastGameAction == Canvas.LEFT) {

			keyFlags = keyFlags | 4;
			keyFlags = keyFlags & ~0x20;
			switch (screenState) {
			case 0: // novoTocalenie
				
				// Ignored during a slide, so a second neighbour is never loaded mid-slide.
				if (slideTicks == 0) {
					leftArrowTicks = 2;
					leftArrow.setFrame(1);
				
				slideDirection = -1;
				
				try {
					// Loads the neighbour level before the slide starts, wrapping from 0 to 6.
					if (currentLevel == 0) {
						levelImage = Image.createImage("/6.png");
						
						levelSprites[6] = new Sprite(levelImage, levelImage.getWidth() / 4, levelImage.getHeight());
						levelImage = null;
						System.gc();
					} else {
					// From level 3 this loads "/2.png" into slot 2, the slot run switches to when
					// the slide ends.
					levelImage = Image.createImage("/"+(currentLevel - 1)+".png");
					levelSprites[currentLevel-1] = new Sprite(levelImage, levelImage.getWidth() / 4, levelImage.getHeight());
					levelImage = null;
					System.gc();
					}
					// Set only after the sprite is built, so a failed load leaves slideTicks 0 and
					// run never switches to an empty slot.
					slideTicks = 7;
					
					 if (soundEnabled == 1) {
					    	soundPlayer.playAsync();
					    }
				}
				
				catch(IOException e) {
					         System.out.println("nastala chyba pri vytvarani obrazku: "+e);
				}
				}
				break;
			}

		} else if (keyCode == KEY_NUM6 || lastGameAction == Canvas.RIGHT) {
	
			keyFlags = keyFlags | 32;
			keyFlags = keyFlags & ~0x04;
		
			switch (screenState) {
			case 0: // novoTocalenie
				
				if (slideTicks == 0) {
					rightArrowTicks = 2;
					rightArrow.setFrame(1);
					
				
				slideDirection = 1;
				
				
				try {
					// Mirror of the left branch: level 6 loads level 0's strip, which is where run
					// wraps to.
					if (currentLevel == 6) {
						levelImage = Image.createImage("/0.png");
						
						levelSprites[0] = new Sprite(levelImage, levelImage.getWidth() / 4, levelImage.getHeight());
						levelImage = null;
						System.gc();
					} else {
					levelImage = Image.createImage("/"+(currentLevel + 1)+".png");
					levelSprites[currentLevel+1] = new Sprite(levelImage, levelImage.getWidth() / 4, levelImage.getHeight());
					levelImage = null;
					System.gc();
					}
					slideTicks = 7;
					
					 if (soundEnabled == 1) {
					    	soundPlayer.playAsync();
					    }
				}
				
					
					catch(IOException e) {
				         System.out.println("nastala chyba pri vytvarani obrazku: "+e);
					}
				}
				
				break;
		
			}

		} else if (keyCode == rightKey) {
		
			keyFlags = keyFlags | 1024;
			
			switch (screenState) {
			case 0: // novoTocalenie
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

	/**
	 * Soft keys again skip getGameAction. Releasing 5 or fire clears bit 0x100 and restores the
	 * button frame; any exception is printed and dropped.
	 */
	protected final void keyReleased(int keyCode) {
		try {
			lastGameAction = 9999;
			if (leftKey != keyCode && rightKey != keyCode) {
			lastGameAction = this.getGameAction(keyCode);
			}
			if (keyCode == KEY_NUM5 || lastGameAction == Canvas.FIRE) {
		      keyFlags = keyFlags & ~0x100;
	
		      buttonSprite.setFrame(0);

		} else if (keyCode == KEY_NUM6 || lastGameAction == Canvas.RIGHT) {
			keyFlags = keyFlags | 0x20;
			keyFlags = keyFlags & ~0x04;
		} else if (keyCode == KEY_NUM4 || lastGameAction == Canvas.LEFT) {
			
			keyFlags = keyFlags | 0x20;
			keyFlags = keyFlags & ~0x04;
		}
		} catch(Exception e) {
			System.out.println("keys released error: "+e);
		}
	}
	
	
	static {
		// Runs once when the class is initialised, after saveManager is created and before
		// soundPlayer and font.
		new Preloader();
	}

	/**
	 * Shared by all canvases; building it sets SoundPlayer.player to null.
	 */
	private static SoundPlayer soundPlayer = new SoundPlayer();

	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	
}
