/*
 * Result listener that adds its command to the controller once a task finishes; start does nothing
 * and errors go to the controller's reportError.
 */
import javax.microedition.lcdui.Command;

final class CommandAdder implements ResultListener {
	private final AppController controller;
	private final Command command;
	
	public CommandAdder(AppController theController, Command theCommand) {
		controller = theController;
		command = theCommand;
	}

	public final void onFinish() {
		this.controller.addCommand(this.command);
	}
	
	public final void onStart() {
	}
	
	public final void onError(Exception error) {
		controller.reportError(error);
	}
}
