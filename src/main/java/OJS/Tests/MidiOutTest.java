package OJS.Tests;

import junit.framework.TestCase;

/*
 * MidiOut unit test case
 */
public class MidiOutTest extends TestCase {
	private OJS.Midi.MidiOut midiOut;

	/**
	 * Builds a fresh MidiOut before each test, so tests share no state.
	 */
	protected void setUp() throws Exception {
		super.setUp();

		// creates out object
		midiOut = new OJS.Midi.MidiOut();
	}

	protected void tearDown() throws Exception {
		// clean up everything
		midiOut = null;
		super.tearDown();
	}
}
