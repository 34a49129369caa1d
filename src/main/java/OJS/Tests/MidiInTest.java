package OJS.Tests;

import junit.framework.TestCase;

/*
 * MidiIn unit test class
 */

public class MidiInTest extends TestCase {
	private OJS.Midi.MidiIn midiIn;

	/**
	 * Builds a fresh MidiIn before each test, so tests share no state.
	 */
	protected void setUp() throws Exception {
		super.setUp();

		// creates in object
		midiIn = new OJS.Midi.MidiIn();
	}

	protected void tearDown() throws Exception {
		// clean up everything
		midiIn = null;
		super.tearDown();
	}
}
