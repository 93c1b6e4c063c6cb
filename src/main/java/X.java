/*
 * MIDlet entry point that keeps itself in a static field, shows one GameCanvas and lets quit() end
 * the application through that field.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class X extends MIDlet
{
    public X()
    {
        instance = this;
    }

    public void startApp()
    {
        Display display = Display.getDisplay(instance);
        // startApp can run again after a pause, so the existing canvas and its game state are
        // reused.
        if (canvas == null)
            canvas = new GameCanvas();
        display.setCurrent(canvas);
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean flag)
    {
    }

    /**
     * Fails with a NullPointerException if called before an X has been constructed.
     */
    static void quit()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    static X instance = null;
    private static GameCanvas canvas = null;
}
