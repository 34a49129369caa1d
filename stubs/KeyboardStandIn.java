/*
 * Stand-in, not part of the program: a MIDI keyboard. Once open it reads standard input, and
 * each line holding a note number sends NOTE_ON (velocity 100) then NOTE_OFF for that note to
 * the receivers of all its transmitters.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;

public class KeyboardStandIn implements MidiDevice {
    private final MidiDevice.Info info = new StandInDeviceProvider.Info(
            "MIDI keyboard (stand-in)", "plays the note numbers typed on standard input");
    private final List<Transmitter> transmitters = new CopyOnWriteArrayList<Transmitter>();
    private Thread reader;

    class KeyTransmitter implements Transmitter {
        private Receiver receiver;
        public void setReceiver(Receiver r) { receiver = r; }
        public Receiver getReceiver() { return receiver; }
        public void close() { transmitters.remove(this); }
    }

    public MidiDevice.Info getDeviceInfo() { return info; }

    public synchronized void open() {
        if (reader != null) return;
        reader = new Thread("keyboard stand-in") {
            public void run() {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                try {
                    for (String line; (line = in.readLine()) != null;) {
                        try {
                            int note = Integer.parseInt(line.trim());
                            play(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 100));
                            play(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0));
                        } catch (NumberFormatException e) {
                        } catch (InvalidMidiDataException e) {
                            System.out.println("not a note: " + line);
                        }
                    }
                } catch (IOException e) {
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    private void play(ShortMessage m) {
        for (Transmitter t : transmitters) {
            if (t.getReceiver() != null) t.getReceiver().send(m, -1);
        }
    }

    /**
     * Nothing happens here: the reader thread keeps running and isOpen stays true. A MidiDevice,
     * by contrast, reports isOpen false once closed.
     */
    public void close() { }
    public boolean isOpen() { return reader != null; }
    public long getMicrosecondPosition() { return -1; }
    public int getMaxReceivers() { return 0; }
    public int getMaxTransmitters() { return -1; }
    public Receiver getReceiver() { return null; }
    public List<Receiver> getReceivers() { return new ArrayList<Receiver>(); }

    public Transmitter getTransmitter() {
        Transmitter t = new KeyTransmitter();
        transmitters.add(t);
        return t;
    }

    public List<Transmitter> getTransmitters() { return new ArrayList<Transmitter>(transmitters); }
}
