/*
 * Thread that closes its connection, output and input through AppController helpers, in that
 * order; assign the fields before start.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

final class HttpWorker extends Thread {
	OutputStream output;
	InputStream input;
	
	HttpConnection connection;
	
	public final void run() {
		AppController.closeConnection(connection);
		AppController.closeOutput(output);
		AppController.closeInput(input);
	}
}
