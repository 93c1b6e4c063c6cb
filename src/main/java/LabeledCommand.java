/*
 * Command subclass that keeps a short title, an alternative title, a key text and a Runnable
 * beside the long title, which becomes the Command label.
 */
import javax.microedition.lcdui.Command;

final class LabeledCommand extends Command {
	private final String keyText;
	private final String shortText;
	private final String altText;

	private final Runnable action;
	
	/**
	 * Both public constructors delegate here; type and priority pass straight to Command.
	 */
	private LabeledCommand(String key, int theType, int thePriority, String shortTitle, String altTitle, String longTitle, Runnable theAction) {
		super(longTitle, theType, thePriority);
		keyText = key;
		shortText = shortTitle;
		altText = altTitle;
		
		action = null;
	}

	public LabeledCommand(String key, int theType, int thePriority, String shortTitle, String altTitle, String longTitle) {
		this(null, theType, thePriority, shortTitle, altTitle, longTitle, null);
	}
	
	/**
	 * Two-title form: the short title is kept and the alternative title is left null.
	 */
	public LabeledCommand(String shortTitle, String longTitle, int theType, int thePriority) {
		this(null, theType, thePriority, shortTitle, null, longTitle, null);
	}

	public final String getKeyText() {
		return keyText;
	}
	
	public final String getAltText() {
		return altText;
	}
	
	public final String getShortText() {
		return shortText;
	}
	
	public final Runnable getAction() {
		return action;
	}
}
