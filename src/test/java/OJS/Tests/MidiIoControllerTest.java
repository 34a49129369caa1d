package OJS.Tests;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import javax.sound.midi.ShortMessage;

import junit.framework.TestCase;
import OJS.Midi.MidiIoController;
import OJS.Midi.MidiSnapShot;
import OJS.Midi.TestReceiver;
import OJS.Network.Network;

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

	// local notes go out on LOCAL_CHANNEL; system messages are dropped
	public void testPlay() throws Exception {
		TestReceiver out = TestReceiver.attachTo(io);
		io.play(new ShortMessage(ShortMessage.NOTE_ON, 7, 62, 90), -1);
		io.play(new ShortMessage(ShortMessage.SYSTEM_RESET), -1);

		assertEquals(1, out.messages.size());
		assertEquals(ShortMessage.NOTE_ON, out.messages.get(0).getCommand());
		assertEquals(1, out.messages.get(0).getChannel());
		assertEquals(62, out.messages.get(0).getData1());
		assertEquals(90, out.messages.get(0).getData2());
	}

	// notes from the MIDI input go into the network buffer and reach the partner
	public void testSend() throws Exception {
		DatagramSocket partner = new DatagramSocket();
		partner.setSoTimeout(2000);
		Network n = new Network();
		io.setNetwork(n);
		n.connectToPeer("127.0.0.1", partner.getLocalPort());
		io.send(new ShortMessage(ShortMessage.SYSTEM_RESET), 3);
		io.send(new ShortMessage(ShortMessage.NOTE_ON, 0, 65, 100), 3);

		MidiSnapShot snap;
		do {
			DatagramPacket packet = new DatagramPacket(new byte[256], 256);
			partner.receive(packet);
			snap = new MidiSnapShot().decode(packet.getData());
		} while (snap.getSize() == 0);
		partner.close();

		assertEquals(1, snap.getSize());
		assertEquals(65, snap.messages[0].getData1());
		assertEquals(1, snap.messages[0].getChannel());
	}

	// the test note: middle C on and off, then the output is closed
	public void testNoteTest() {
		TestReceiver out = TestReceiver.attachTo(io);
		io.noteTest();

		assertEquals(2, out.messages.size());
		assertEquals(ShortMessage.NOTE_ON, out.messages.get(0).getCommand());
		assertEquals(ShortMessage.NOTE_OFF, out.messages.get(1).getCommand());
		assertEquals(60, out.messages.get(1).getData1());
		assertTrue(out.closed);
	}
}
