import java.util.Hashtable;

/**
 * Created from GameCanvas's static initialiser, so it runs once per class load.
 */
final class Preloader {
	// Instantiates commonly used classes once at startup.
	Preloader() {
		new StringBuffer();
		new Hashtable();
	}
}
