/*
 * Checks MidiSnapShot's byte form: encoding then decoding keeps each message's command, channel
 * and data bytes, and decoding reads no more messages than the bytes actually present hold.
 */
package OJS.Tests;

import java.util.Arrays;

import javax.sound.midi.ShortMessage;

import junit.framework.TestCase;
import OJS.Midi.MidiSnapShot;

/*
 * MidiSnapShot unit test cases
 */

public class MidiSnapShotTest extends TestCase {
	private OJS.Midi.MidiSnapShot midiSnap;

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

	public void testEncodeThenDecode() throws Exception {
		midiSnap.add(new ShortMessage(ShortMessage.NOTE_ON, 3, 64, 120), 1000);
		// Two quite different times, one large, so that comparing the encodings below also covers
		// how times are carried.
		midiSnap.add(new ShortMessage(ShortMessage.NOTE_OFF, 3, 64, 0), 70000);

		MidiSnapShot back = midiSnap.decode(midiSnap.encode());

		assertEquals(2, back.getSize());
		assertEquals(ShortMessage.NOTE_ON, back.messages[0].getCommand());
		assertEquals(3, back.messages[0].getChannel());
		assertEquals(64, back.messages[0].getData1());
		assertEquals(120, back.messages[0].getData2());
		assertEquals(ShortMessage.NOTE_OFF, back.messages[1].getCommand());
		// the times travel in the bytes: the same bytes come out again
		assertTrue(Arrays.equals(midiSnap.encode(), back.encode()));
	}

	public void testSizeByteCappedByBytesPresent() throws Exception {
		midiSnap.add(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 100), 5);
		byte[] data = midiSnap.encode();
		// Byte 1 is the size byte that Network's receive loop also tests; claiming 200 messages
		// while only one is present must still decode exactly one.
		data[1] = (byte) 200;

		assertEquals(1, midiSnap.decode(data).getSize());
		// A lone type byte with no size byte decodes to an empty snapshot rather than failing.
		assertEquals(0, midiSnap.decode(new byte[] {1}).getSize());
	}
}
