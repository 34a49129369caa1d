package OJS.Tests;

import javax.sound.midi.ShortMessage;

import junit.framework.TestCase;
import OJS.Midi.MidiIoController;

/*
 * MidiIoController unit test cases
 */
public class MidiIoControllerTest extends TestCase {
	private MidiIoController io;
	
	ShortMessage msg;

	protected void setUp() throws Exception {
		super.setUp();

		// initialize midi controller
		io = new MidiIoController();
	}

	protected void tearDown() throws Exception {
		super.tearDown();

		// clean up
		if (io != null)
			io = null;
		assertEquals(null, io);
	}

	/*
	 * Junit test cases
	 */

	// test MidiIn
	public void testMidiInput() {
		assertNotNull(io.getDefaultInput());
		assertEquals("", io.getInput()); 
		// This test might need to be "adjusted" after seeing a list of available midi input ports for the current computer
	}

	// test MidiOut
	public void testMidiOutput() {
		assertNotNull(io.getOutput());
		assertNotNull(io.getDefaultOutput());
		// Index 0 must exist, so this test needs at least one MIDI output device.
		io.changeOutput(0);
		assertNotNull(io.getOutput());
		// A false result from playTest is turned into a test failure.
		if(!io.playTest()) fail("Midi did not play test output");
	}

	
	public void testLocalInputChannel() {
		// Selects the default input first, then sets channel 9 from a string and clears it again.
		io.setDefaultInput();
		io.localInputChannel(new String("9"));
		assertTrue(io.isLocalChannelSet());
		io.removeLocalInputChannel();
		assertFalse(io.isLocalChannelSet());
	}
}
