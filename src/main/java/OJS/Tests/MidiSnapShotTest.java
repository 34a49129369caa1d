package OJS.Tests;

import junit.framework.TestCase;

/*
 * MidiSnapShot unit test cases
 */

public class MidiSnapShotTest extends TestCase {
	private OJS.Midi.MidiSnapShot midiSnap;

	/**
	 * Each test gets a new MidiSnapShot built by its no-argument constructor.
	 */
	protected void setUp() throws Exception {
		super.setUp();

		// creates snapshot object
		midiSnap = new OJS.Midi.MidiSnapShot();
	}

	protected void tearDown() throws Exception {
		// clean up everything
		midiSnap = null;
		super.tearDown();
	}

}
