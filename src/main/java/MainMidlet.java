/*
 * Sets up the game: builds one GameScreen on first start and shows it each time the app starts or
 * resumes, and offers a static exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

  static MainMidlet instance;

  private static GameScreen gameScreen = null;

  public MainMidlet() {
    instance = this;
  }

  public void startApp() {
    // startApp runs again after a pause, so the existing screen is reused.
    if (gameScreen == null) {
      gameScreen = new GameScreen();
    }
    Display display = Display.getDisplay(instance);
    display.setCurrent(gameScreen);
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
  }

  /**
   * Relies on instance, which the constructor sets.
   */
  static void exitApp() {
    instance.destroyApp(true);
    MainMidlet.instance.notifyDestroyed();
  }
}
