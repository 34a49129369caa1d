/*
 * Checks that building a MidiIn with no MIDI input device reports the lack on standard output, and
 * that setting a receiver and closing afterwards still run without throwing.
 */
package OJS.Tests;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import junit.framework.TestCase;
import OJS.Midi.TestReceiver;

/*
 * MidiIn unit test class
 */

public class MidiInTest extends TestCase {
	private OJS.Midi.MidiIn midiIn;
	private ByteArrayOutputStream printed = new ByteArrayOutputStream();

	protected void setUp() throws Exception {
		super.setUp();

		PrintStream stdout = System.out;
		System.setOut(new PrintStream(printed, true));
		try {
			// creates in object
			midiIn = new OJS.Midi.MidiIn();
		} finally {
			// Restored in finally, so a constructor that throws does not leave later tests
			// printing into the buffer.
			System.setOut(stdout);
		}
	}

	protected void tearDown() throws Exception {
		// clean up everything
		midiIn = null;
		super.tearDown();
	}

	public void testNoInputDeviceAttachesNothing() {
		assertTrue(printed.toString().contains("No MIDI input device found"));
		midiIn.setReceiver(new TestReceiver());
		midiIn.close();
	}
}
