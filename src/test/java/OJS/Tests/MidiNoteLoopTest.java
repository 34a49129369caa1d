package OJS.Tests;

import junit.framework.TestCase;
import OJS.Midi.MidiNoteLoop;
import OJS.Midi.TestReceiver;
import OJS.Network.Network;

/*
 * MidiNoteLoop unit test cases: the scale loop the test window's Transmit starts
 */
public class MidiNoteLoopTest extends TestCase {

	// the synthesizer's timestamps run on its own clock, so the loop asks it to play at once
	public void testPlaysEachNoteAtOnce() throws Exception {
		TestReceiver synth = new TestReceiver();
		MidiNoteLoop loop = new MidiNoteLoop(new Network());
		loop.setReceiver(synth);
		loop.start();
		Thread.sleep(200);
		loop.close();

		assertTrue(synth.messages.size() >= 2);
		for (long time : synth.times) assertEquals(-1L, time);
	}
}
