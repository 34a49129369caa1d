/*
 * Stand-in, not part of the program: the wavetable synthesizer that MidiOut looks for by name.
 * It makes no sound; each receiver prints every short message it is sent on one line.
 */
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Patch;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;
import javax.sound.midi.VoiceStatus;

public class WavetableStandIn implements Synthesizer {
    private final MidiDevice.Info info = new StandInDeviceProvider.Info(
            "Microsoft GS Wavetable Synth (stand-in)", "prints the notes it is sent");
    private boolean open;

    static class PrintingReceiver implements Receiver {
        public void send(MidiMessage message, long timeStamp) {
            if (!(message instanceof ShortMessage)) return;
            ShortMessage m = (ShortMessage) message;
            String command = m.getCommand() == ShortMessage.NOTE_ON ? "NOTE_ON"
                    : m.getCommand() == ShortMessage.NOTE_OFF ? "NOTE_OFF"
                    : "command 0x" + Integer.toHexString(m.getCommand());
            System.out.println("wavetable stand-in: " + command + " channel " + m.getChannel()
                    + " note " + m.getData1() + " velocity " + m.getData2());
        }

        public void close() {
        }
    }

    public MidiDevice.Info getDeviceInfo() { return info; }
    public void open() { open = true; }
    public void close() { open = false; }
    public boolean isOpen() { return open; }
    public long getMicrosecondPosition() { return -1; }
    public int getMaxReceivers() { return -1; }
    public int getMaxTransmitters() { return 0; }
    /**
     * Each call gives a new PrintingReceiver that getReceivers never lists, whereas Java Sound's
     * software synthesizer lists its open receivers.
     */
    public Receiver getReceiver() { return new PrintingReceiver(); }
    public List<Receiver> getReceivers() { return new ArrayList<Receiver>(); }
    public Transmitter getTransmitter() { return null; }
    public List<Transmitter> getTransmitters() { return new ArrayList<Transmitter>(); }

    public int getMaxPolyphony() { return 0; }
    public long getLatency() { return 0; }
    /**
     * No channels are offered, unlike Java Sound's software synthesizer, which offers sixteen.
     */
    public MidiChannel[] getChannels() { return new MidiChannel[0]; }
    public VoiceStatus[] getVoiceStatus() { return new VoiceStatus[0]; }
    public boolean isSoundbankSupported(Soundbank soundbank) { return false; }
    public boolean loadInstrument(Instrument instrument) { return false; }
    public void unloadInstrument(Instrument instrument) { }
    public boolean remapInstrument(Instrument from, Instrument to) { return false; }
    public Soundbank getDefaultSoundbank() { return null; }
    public Instrument[] getAvailableInstruments() { return new Instrument[0]; }
    public Instrument[] getLoadedInstruments() { return new Instrument[0]; }
    public boolean loadAllInstruments(Soundbank soundbank) { return false; }
    public void unloadAllInstruments(Soundbank soundbank) { }
    public boolean loadInstruments(Soundbank soundbank, Patch[] patchList) { return false; }
    public void unloadInstruments(Soundbank soundbank, Patch[] patchList) { }
}
