/*
 * Runs a seven-coin flipping screen for a 240×298 area, with a sound-settings screen and a
 * quit-confirmation screen. The constructor loads every image, builds sprites and starts a thread.
 * That thread's run loop, at most once per 35 ms, advances timers for arrow presses, coin spins
 * and slides between coins, then repaints. Key and pointer input all go through handleKey, which
 * changes the same timers, the current coin index and the screen number. Only the visible coin's
 * sprite stays loaded: a slide loads the neighbour first, and the run loop drops the old one when
 * the slide ends.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The screen field selects what paint, run and handleKey do: 0 is the coin view, 3 the sound
 * toggle, 4 the quit prompt; no other value is ever assigned.
 */
final class WheelGameCanvas extends Canvas implements Runnable {
    private static SaveManager prefs = new SaveManager();

    static {
        new Preloader();
    }

    private static SoundPlayer soundPlayer = new SoundPlayer();
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    private Image arrowImage;
   
    /**
     * Indexed by coinIndex 0..6. Only the shown coin and, during a slide, the incoming neighbour
     * hold a sprite; the other slots stay null.
     */
    private Sprite[] coinSprites = new Sprite[7];
    
    private Image coinImage;
    
    private Sprite buttonSprite;
    private Sprite tableSprite;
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
     * Ticks left in a spin; the coin alternates frames 2 and 3 while it is positive, and zero
     * means idle.
     */
    private int spinCounter;
    /**
     * Stays in 0..6 because the slide wrap in run sets it back to 0 past 6 and to 6 below 0; it is
     * also the resource name of the coin's image, as in "/3.png".
     */
    public static int coinIndex = 0;
    /**
     * Ticks left in a slide to the next coin, and the step (-1 or +1) applied to coinIndex when it
     * reaches zero.
     */
    private int slideTimer;
    private int slideDirection;
    private int previousIndex;
    /**
     * Tick countdowns that keep an arrow in its pressed frame; run resets the frame once a
     * countdown reaches zero.
     */
    private int leftPressTimer = 0;
    private int rightPressTimer = 0;
    private int screen = 0;
    /**
     * 1 means sounds play; only the left soft key on screen 3 flips it.
     */
    public static int soundOn = 0;
    private int menuY;
    /**
     * A quarter of the two-frame sound image width, which is half of one frame, used to centre the
     * sprite on x 120.
     */
    private int soundOffsetX;
    private int leftArrowX;
    private int leftArrowY;
    private int buttonX;
    private int buttonY;
    private int rightArrowX;
    private int rightArrowY;
    private int coinX;
    private int coinY = 83;
    private int unusedValue = 0;
    private Thread thread;
    /**
     * Start time of the last processed frame, used by run to space frames at least 35 ms apart.
     */
    private static long lastFrameTime;
    /**
     * Game action of the last key event, or 9999 when none applies; handleKey reads it along with
     * the raw key code.
     */
    private static int gameAction = 9999;
    /**
     * Bit set of held controls: 256 centre, 512 left soft, 4 left, 32 right, 1024 right soft.
     */
    private static int keyState = 0;
    private static boolean keyDown = false;
    private static int lastKey = 0;
    /**
     * Raw key codes handleKey compares against for the two soft keys.
     */
    private static int leftSoftKey = -6;
    private static int rightSoftKey = -7;

    public WheelGameCanvas() {
        super.setFullScreenMode(true);
        // The thread starts before the images below load; run only works while this canvas is the
        // current Displayable.
        this.thread = new Thread(this);
        this.thread.start();

        
        // Re-sets the "B" entry when it already exists; the quit confirmation removes it before
        // exit.
        if (SaveManager.canLoadGame2("B"))
        {
          prefs.saveGame2("B");
        }
    
        try {
            
            this.coinImage = Image.createImage("/" + coinIndex + ".png");
            this.backgroundImage = Image.createImage("/background.png");
            this.coinBackgroundImage = Image.createImage("/coin_background.png");
            this.buttonImage = Image.createImage("/button.png");
            this.arrowImage = Image.createImage("/arrow.png");
            this.endImage = Image.createImage("/koniec.png");
            this.soundImage = Image.createImage("/sound.png");
            this.num4Image = Image.createImage("/num_4.png");
            this.num6Image = Image.createImage("/num_6.png");
            this.ornamentImage = Image.createImage("/tabulka_ornament.png");
            this.tableImage = Image.createImage("/tabulka_sprite.png");
            this.okImage = Image.createImage("/ok.png");
            this.numXImage = Image.createImage("/num_x.png");
            this.quitImage = Image.createImage("/zvuk_quit.png");
            // Coin images hold four equal frames side by side (0 and 1 are results, 2 and 3 the
            // spin pair), so a frame is a quarter of the width.
            this.coinSprites[coinIndex] = new Sprite(this.coinImage, this.coinImage.getWidth() / 4, this.coinImage.getHeight());
            this.tableSprite = new Sprite(this.tableImage, this.tableImage.getWidth() / 2, this.tableImage.getHeight());
            this.buttonSprite = new Sprite(this.buttonImage, this.buttonImage.getWidth() / 2, this.buttonImage.getHeight());
            this.soundSprite = new Sprite(this.soundImage, this.soundImage.getWidth() / 2, this.soundImage.getHeight());
            this.leftArrow = new Sprite(this.arrowImage, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight());
            this.rightArrow = new Sprite(this.arrowImage, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight());
            this.quitSprite = new Sprite(this.quitImage, this.quitImage.getWidth() / 2, this.quitImage.getHeight());
            // One arrow image serves both directions.
            this.rightArrow.setTransform(Sprite.TRANS_MIRROR);
            
            this.leftArrowX = 8;
            this.leftArrowY = (294 - this.leftArrow.getHeight());
            // The subtraction binds before the shift, so this centres the button: a 100-pixel-wide
            // frame gives (240 - 100) >> 1 = 70.
            this.buttonX = (240 - this.buttonSprite.getWidth() >> 1);
            this.buttonY = (298 - this.buttonImage.getHeight());
            this.rightArrowX = (232 - this.leftArrow.getWidth());
            this.rightArrowY = (294 - this.leftArrow.getHeight());
            this.coinX = (240 - this.coinSprites[coinIndex].getWidth() >> 1);
            this.buttonSprite.setPosition(this.buttonX, this.buttonY);
            this.leftArrow.setPosition(this.leftArrowX, this.leftArrowY);
            this.rightArrow.setPosition(this.rightArrowX, this.rightArrowY);
                      
            // The sprites built above keep their own references, so these fields can let go of the
            // images; quitImage is kept because paint reads its size.
            this.arrowImage = null;
            this.buttonImage = null;
            this.coinImage = null;
            
        }
        catch (Exception e) {
          System.out.println("nastala chyba pri vytvarani obrazku: " + e);
        }
        
        System.gc();
        
        this.menuY = 116;
        // For a 160-pixel sound image this is 40, and paint places the 80-pixel frame at 80..160,
        // centred on 120.
        this.soundOffsetX = (this.soundImage.getWidth() >> 2);
    }

    public final void showNotify() {
    }

    /**
     * Draws only the screen selected by the screen field.
     */
    public final void paint(Graphics graphics) {
        switch (this.screen) {
        case 0:
            // Limits drawing to the 240×298 play area that all layout numbers assume.
            graphics.setClip(0, 0, 240, 298);
            graphics.setColor(0x999999);
            graphics.fillRect(0, 0, 240, 298);
            graphics.drawImage(this.coinBackgroundImage, this.coinX, this.coinY, Graphics.TOP|Graphics.LEFT);
            graphics.drawImage(this.backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
            this.coinSprites[coinIndex].setPosition(this.coinX, this.coinY);
            this.coinSprites[coinIndex].paint(graphics);
            graphics.drawImage(this.backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
            graphics.setFont(font);
            graphics.setColor(0x993333);
            
            this.buttonSprite.paint(graphics);
            this.leftArrow.paint(graphics);
            this.rightArrow.paint(graphics);

            graphics.drawImage(this.num4Image, 72, this.leftArrowY + 14, Graphics.TOP|Graphics.HCENTER);
            graphics.drawImage(this.num6Image, 168, this.rightArrowY + 14, Graphics.TOP|Graphics.HCENTER);
            // One sprite draws both soft-key labels: frame 0 at the bottom-left corner, then frame
            // 1 at the bottom-right, where one frame is half the image width.
            this.quitSprite.setFrame(0);
            this.quitSprite.setPosition(0, 298 - this.quitImage.getHeight());
            this.quitSprite.paint(graphics);
            this.quitSprite.setFrame(1);
            this.quitSprite.setPosition(240 - (this.quitImage.getWidth() >> 1), 298 - this.quitImage.getHeight());
            this.quitSprite.paint(graphics);
            break;
        case 3:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 298);
            

            
            // The whole two-frame table image is drawn at each bottom corner, left-anchored and
            // right-anchored, behind the ok and x labels.
            graphics.drawImage(this.tableImage, 0, 278, Graphics.TOP|Graphics.LEFT);
            graphics.drawImage(this.tableImage, 240, 278, Graphics.TOP|Graphics.RIGHT);
            graphics.drawImage(this.okImage, 1, 283, Graphics.TOP|Graphics.LEFT);
            graphics.drawImage(this.numXImage, 240, 283, Graphics.TOP|Graphics.RIGHT);
            graphics.setFont(font);

            
            graphics.setColor(0);
            // Frame 1 shows sound on and frame 0 sound off, so the icon tracks soundOn on every
            // repaint.
            if (soundOn == 1)
              this.soundSprite.setFrame(1);
            else {
              this.soundSprite.setFrame(0);
            }
           
            this.soundSprite.setPosition(120 - this.soundOffsetX, this.menuY);
            this.soundSprite.paint(graphics);
            break;
         case 4:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 298);
            graphics.drawImage(this.ornamentImage, 120, 99, Graphics.TOP|Graphics.HCENTER);
            graphics.drawImage(this.tableImage, 0, 278, Graphics.TOP|Graphics.LEFT);
            graphics.drawImage(this.tableImage, 240, 278, Graphics.TOP|Graphics.RIGHT);
            graphics.drawImage(this.okImage, 1, 283, Graphics.TOP|Graphics.LEFT);
            graphics.drawImage(this.numXImage, 240, 283, Graphics.TOP|Graphics.RIGHT);
            graphics.drawImage(this.endImage, 120, this.menuY, Graphics.TOP|Graphics.HCENTER);
            
            
            // The two table frames sit side by side at x 68 and 162.
            this.tableSprite.setPosition(68, 102);
            this.tableSprite.setFrame(0);
            this.tableSprite.paint(graphics);
            this.tableSprite.setPosition(162, 102);
            this.tableSprite.setFrame(1);
            this.tableSprite.paint(graphics);
            break;
        }
    }

    /**
     * Runs until thread no longer refers to this thread. It polls continuously and does work only
     * when at least 35 ms have passed since lastFrameTime.
     */
    public final void run()
    {
      Thread current = Thread.currentThread();
      while (this.thread == current) {
        long now = System.currentTimeMillis();
        if ((Display.getDisplay(MainMidlet.instance).getCurrent() == this) && (now - lastFrameTime >= 35L)) {
          switch (this.screen) {
          case 0:
            // After a press the timer counts 2, 1, 0; at 0 the arrow returns to frame 0 and stays
            // there every later tick.
            if (this.leftPressTimer > 0)
              this.leftPressTimer -= 1;
            else if (this.leftPressTimer == 0) {
              this.leftArrow.setFrame(0);
            }
            if (this.rightPressTimer > 0)
              this.rightPressTimer -= 1;
            else if (this.rightPressTimer == 0) {
              this.rightArrow.setFrame(0);
            }
            // A spin of 50 shows frame 2 (50 % 2 + 2), then 3, then 2 and so on; when the counter
            // reaches 0, RandomBit.nextBit(2) chooses the resting frame. That is at least 50 × 35
            // ms = 1.75 s.
            if (this.spinCounter > 0) {
              if (this.coinSprites[coinIndex].getFrame() != this.spinCounter % 2 + 2) {
                this.coinSprites[coinIndex].setFrame(this.spinCounter % 2 + 2);
              }
              this.spinCounter -= 1;
              if (this.spinCounter == 0) {
                this.coinSprites[coinIndex].setFrame(RandomBit.nextBit(2));
              }
            }
            // This runs after the spin step, so during a slide its frame wins each tick. From 7
            // the coin shows 3, 2, 3, ... for seven ticks before the index changes.
            if (this.slideTimer > 0) {
              this.coinSprites[coinIndex].setFrame(this.slideTimer % 2 + 2);
              if (this.slideTimer == 1) {
                this.previousIndex = coinIndex;
                // Example: index 0 with direction -1 becomes -1 and wraps to 6; index 6 with +1
                // becomes 7 and wraps to 0. The new slot was loaded by handleKey when the slide
                // began.
                int nextIndex = coinIndex + this.slideDirection;
                if (nextIndex < 0)
                  nextIndex = 6;
                else if (nextIndex > 6) {
                  nextIndex = 0;
                }
                coinIndex = nextIndex;
                this.coinSprites[coinIndex].setFrame(0);
                // Releases the old coin's sprite so only one coin image stays in memory between
                // slides.
                this.coinSprites[this.previousIndex] = null;
                System.gc();
              }
              this.slideTimer -= 1;
            }
            break;
          }
          repaint();

          lastFrameTime = System.currentTimeMillis();
        }
      }
    }

    /**
     * Splits the width into thirds for keys 4, 5 and 6. x exactly 80 or 160 matches no branch and
     * returns -1, so such a tap does nothing.
     */
    private static int touchColumn(int x) {
        if (x < 80) {
            return 0;
        }
        if ((x < 160) && (x > 80)) {
            return 1;
        }
        if ((x < 240) && (x > 160)) {
            return 2;
        }
        return -1;
    }
    
    private static int touchHalf(int x) {
        if (x < 120) {
            return 0;
        }
        return 1;
    }

    /**
     * Any release returns the centre button to its unpressed frame, whichever screen is shown.
     */
    protected final void pointerReleased(int x, int y) {
        this.buttonSprite.setFrame(0);
    }

    protected final void pointerPressed(int x, int y) {
        gameAction = 9999;
        switch (this.screen) {
        case 0:
            // A tap within one quit-frame width of either edge acts as the matching soft key;
            // other taps go to the three columns.
            if (((x > 0) && (x < this.quitSprite.getWidth())) || (x > 240 - this.quitSprite.getWidth()))
            {
              if ((x > 0) && (x < this.quitSprite.getWidth())) {
                handleKey(leftSoftKey);
              }
             
              if (x > 240 - this.quitSprite.getWidth()) {
                handleKey(rightSoftKey);
              }
            } else {
              if (touchColumn(x) == 0)
              {
                handleKey(KEY_NUM4);
              }
              if (touchColumn(x) == 1)
              {
                handleKey(KEY_NUM5);
              }
              if (touchColumn(x) == 2) {
                handleKey(KEY_NUM6);
              }
            }
            break;
        case 3:
            if (touchHalf(x) == 0) {
              handleKey(leftSoftKey);
            }
            
            if (touchHalf(x) == 1) {
              handleKey(rightSoftKey);
            }
            
            break;
        case 4:
          if (touchHalf(x) == 0) {
            handleKey(leftSoftKey);
          }
          
          if (touchHalf(x) == 1) {
            handleKey(rightSoftKey);
          }
          
          break;
        }
    }

    /**
     * Records the key, then derives its game action. The soft keys are skipped so they never count
     * as FIRE, LEFT or RIGHT, and gameAction stays 9999 for them.
     */
    protected final void keyPressed(int keyCode) {
        keyDown = true;
        lastKey = keyCode;
        gameAction = 9999;
        if ((lastKey != leftSoftKey) && (lastKey != rightSoftKey)) {
            gameAction = getGameAction(lastKey);
        }
        
        handleKey(keyCode);
    }
    
    /**
     * Checks run in a fixed order: centre (key 5 or FIRE), left soft, left (key 4 or LEFT),
     * right (key 6 or RIGHT), right soft. Only the first match acts, so a key that matches two
     * rules only does the earlier one.
     */
    private void handleKey(int key) {
        
        //STREDNE TLACIDLO
        if ((key == KEY_NUM5) || (gameAction == FIRE)) {
            // Adds 256 rather than OR-ing it in, so repeated presses without a release carry into
            // higher bits.
            keyState += 256;
            
            switch (this.screen) {          
            case 0:
              // The centre key is ignored while sliding; otherwise it starts a 50-tick spin or, if
              // one is running, stops it at once with a random resting frame.
              if (this.slideTimer == 0) {
                if (this.spinCounter == 0) {
                  //RANDOM ANIMACIA
                  if (soundOn == 1) soundPlayer.playAsync();
                  this.spinCounter = 50;
                }
                else {
                  //ZASTAVIME ANIMACIU
                  SoundPlayer.stopPlayer(SoundPlayer.player);
                  // Stopping picks the result here rather than waiting for run to count down.
                  this.coinSprites[coinIndex].setFrame(RandomBit.nextBit(2));
                  this.spinCounter = 0;
                }
              }
              
              // Shows the pressed button frame until a pointer release or a centre-key release
              // resets it.
              this.buttonSprite.setFrame(1);
             
              break;  
            default:
            }        
            
        } else if (key == leftSoftKey) {
          //LAVY SOFTKEY
          keyState |= 512;
          
          switch (this.screen) {
          case 0:
            // The left soft key opens the sound screen from 0. On screen 3 it toggles sound and
            // returns to 0. On screen 4 it confirms quitting.
            this.screen = 3;
            break;
          case 3:
            if (soundOn == 0)
              soundOn = 1;
            else {
              soundOn = 0;
            }
           
              this.screen = 0;
            
            break;
          case 4:
            // Removes the "B" preference before MainMidlet.exitApp().
            prefs.deleteSavedGame2("B");
            MainMidlet.exitApp();
            break;
          }
          
        } else  if ((key == KEY_NUM4) || (gameAction == LEFT)) {
          //LAVE TLACIDLO - VLAVO
          keyState = (keyState | 0x4) & ~0x20;
          
          switch (this.screen) {
          case 0:
            
            // A new slide is accepted only after the current one ends. The direction is set before
            // the neighbour image loads, the timer once it has loaded.
            if (this.slideTimer == 0) {
              this.leftPressTimer = 2;
              this.leftArrow.setFrame(1);
              this.slideDirection = -1;
              try {
                // The left neighbour of coin 0 is coin 6, matching the wrap run applies when the
                // slide ends.
                if (coinIndex == 0) {
                  this.coinImage = Image.createImage("/6.png");
                  this.coinSprites[6] = new Sprite(this.coinImage, this.coinImage.getWidth() / 4, this.coinImage.getHeight());
                  this.coinImage = null;
                  System.gc();
                } else {
                  this.coinImage = Image.createImage("/" + (coinIndex - 1) + ".png");
                  this.coinSprites[(coinIndex - 1)] = new Sprite(this.coinImage, this.coinImage.getWidth() / 4, this.coinImage.getHeight());
                  this.coinImage = null;
                  System.gc();
                }
                this.slideTimer = 7;
                // The sound plays only if the image load above did not throw.
                if (soundOn == 1) soundPlayer.playAsync();
              }
              catch (IOException e) {
                System.out.println("nastala chyba pri vytvarani obrazku: " + e);
              }          
            }
       
            break;
          case 3:
            break;
          case 4:
            break;
          }
          
          
          
        } else  if ((key == KEY_NUM6) || (gameAction == RIGHT)) {
          //PRAVE TLACIDLO - VPRAVO
          keyState = (keyState | 0x20) & ~0x4;
          
          switch (this.screen) {
          case 0:
            
            if (this.slideTimer == 0) {
              this.rightPressTimer = 2;
              this.rightArrow.setFrame(1);
              this.slideDirection = 1;
              try {
                // The right neighbour of coin 6 is coin 0; otherwise coinIndex + 1 is loaded.
                if (coinIndex == 6) {
                  this.coinImage = Image.createImage("/0.png");
                  this.coinSprites[0] = new Sprite(this.coinImage, this.coinImage.getWidth() / 4, this.coinImage.getHeight());
                  this.coinImage = null;
                  System.gc();
                } else {
                  this.coinImage = Image.createImage("/" + (coinIndex + 1) + ".png");
                  this.coinSprites[(coinIndex + 1)] = new Sprite(this.coinImage, this.coinImage.getWidth() / 4, this.coinImage.getHeight());
                  this.coinImage = null;
                  System.gc();
                }
                this.slideTimer = 7;
                if (soundOn == 1) soundPlayer.playAsync();
              }
              catch (IOException e)
              {
                System.out.println("nastala chyba pri vytvarani obrazku: " + e);
              }
              
            }

            break;
          case 3:
            break;
          case 4:
            break;
          }
          
        } else  if (key == rightSoftKey) {
          //PRAVY SOFTKEY
          keyState |= 1024;
          // The right soft key opens the quit prompt from 0 and returns to 0 from screens 3 and 4.
          switch (this.screen) {
          case 0:
            this.screen = 4;
            break;
          case 3:
              this.screen = 0;
            break;
          case 4:
            this.screen = 0;
 
            break;
          }
          
        } 
    }

    /**
     * Re-derives the game action the same way as keyPressed. Every branch clears keyDown, and only
     * the centre key also clears its bit and resets the button frame.
     */
    protected final void keyReleased(int keyCode) {
      try {
        gameAction = 9999;
        if ((keyCode != leftSoftKey) && (keyCode != rightSoftKey)) {
          gameAction = getGameAction(keyCode);
        }
     
        if ((keyCode == KEY_NUM5) || (gameAction == FIRE)) {
          // Clears only the centre bit.
          keyState &= ~256;
          
          this.buttonSprite.setFrame(0);
          keyDown = false;
      
        }
        else if ((keyCode == KEY_NUM6) || (gameAction == RIGHT)) {
          keyState = (keyState | 0x20) & ~0x4;
          
          keyDown = false;
          
        }
        else if ((keyCode == KEY_NUM4) || (gameAction == LEFT)) {
          keyState = (keyState | 0x20) & ~0x4;
          
          keyDown = false;
        }
        else
        {
          keyDown = false;
        }
      }
      catch (Exception e) {
        System.out.println("keys released error: " + e);
      }
    }
}
