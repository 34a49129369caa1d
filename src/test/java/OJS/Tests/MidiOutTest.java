/*
 * Checks MidiOut's channel routing: a local send arrives on channel 1 and a remote send on channel
 * 2, whatever channel the message was built with, while a system message sent as remote never
 * reaches the receiver.
 */
package OJS.Tests;

import javax.sound.midi.ShortMessage;

import junit.framework.TestCase;
import OJS.Midi.TestReceiver;

/*
 * MidiOut unit test case
 */
public class MidiOutTest extends TestCase {
	private OJS.Midi.MidiOut midiOut;

	protected void setUp() throws Exception {
		super.setUp();

		// creates out object
		midiOut = new OJS.Midi.MidiOut(false);
	}

	protected void tearDown() throws Exception {
		// clean up everything
		midiOut = null;
		super.tearDown();
	}

	public void testLocalAndRemoteChannels() throws Exception {
		TestReceiver receiver = TestReceiver.attachTo(midiOut);
		midiOut.send(new ShortMessage(ShortMessage.NOTE_ON, 5, 60, 100), -1);
		midiOut.SendRemote(new ShortMessage(ShortMessage.NOTE_OFF, 5, 61, 0), -1);
		// TIMING_CLOCK is a system message, so only two of the three sends arrive.
		midiOut.SendRemote(new ShortMessage(ShortMessage.TIMING_CLOCK), -1);

		assertEquals(2, receiver.messages.size());
		// The NOTE_ON was built on channel 5 but comes out on channel 1.
		assertEquals(1, receiver.messages.get(0).getChannel());
		assertEquals(60, receiver.messages.get(0).getData1());
		assertEquals(ShortMessage.NOTE_OFF, receiver.messages.get(1).getCommand());
		assertEquals(2, receiver.messages.get(1).getChannel());
	}
}
