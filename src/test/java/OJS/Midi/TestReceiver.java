/*
 * Stands in for MidiOut's receiver so tests can read back each short message sent and its
 * timestamp from two thread-safe lists.
 */
package OJS.Midi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;

/**
 * Records what MidiOut sends, in place of the synthesizer this machine lacks.
 */
public class TestReceiver implements Receiver {
	public final List<ShortMessage> messages = new CopyOnWriteArrayList<ShortMessage>();
	public final List<Long> times = new CopyOnWriteArrayList<Long>();
	public boolean closed;

	public static TestReceiver attachTo(MidiOut out) {
		TestReceiver receiver = new TestReceiver();
		out.r = receiver;
		return receiver;
	}

	public static TestReceiver attachTo(MidiIoController controller) {
		return attachTo(controller.output);
	}

	public void send(MidiMessage message, long timeStamp) {
		// The cast throws ClassCastException for any message that is not a ShortMessage, before
		// anything is recorded.
		messages.add((ShortMessage) message);
		times.add(timeStamp);
	}

	public void close() {
		// Only sets the flag, so a test can still read both lists after close.
		closed = true;
	}
}
