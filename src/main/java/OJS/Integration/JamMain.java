package OJS.Integration;

/**
 * This is the entry point of the Application.
 */
public class JamMain {

	/**
	 * The main method that is called to run the Jamspace.
	 */
	public static void main(String[] args) {
		// Constructing JamClient opens the Welcome window; run is not started, and Swing's event
		// thread keeps the program alive after main returns. The argument gui also opens the test
		// window, showing the connection information.
		JamClient client = new JamClient();
		if (args.length > 0 && args[0].equals("gui")) new JamClient.GUI(client).display(client.n.information);
	}
}
