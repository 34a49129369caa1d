package OJS.Midi;

import java.io.File;

import javax.sound.midi.Instrument;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;

/**
 * Class to abstract away the task of finding a MIDI out device -- this uses either
 * the Microsoft GS Wavetable or the default synthesizer.
 * <p/>
 * If you encounter this and are having difficulty, you may need to check that
 * your java sound config has the right mix.
 */
public class MidiOut implements Receiver {
    /**
     * Only one of synth and device is set, depending on the constructor flag; close handles
     * either.
     */
    Synthesizer synth = null;
    Receiver r = null;
    int LOCAL_CHANNEL = 1;
    int REMOTE_CHANNEL = 2;
    MidiDevice device = null;
    MidiDevice.Info[] deviceInfo = null;

    public MidiOut(boolean useDefaultSynth) {

        // Without the flag, the first device whose name contains the wavetable name is used
        // (lastIndexOf != -1 is a contains test). If none matches, r stays null and nothing is
        // played.
        if (!useDefaultSynth) {
            deviceInfo = MidiSystem.getMidiDeviceInfo();
            if (deviceInfo == null) {
                out("wasn't able to retrieve MidiDevice info");
                System.exit(1);
            }

            out("obtained midi device list");
            for (int i = 0; i < deviceInfo.length; i++) {
                try {
                    //Use the Microsoft GS Wavetable synthesizer
                    if (deviceInfo[i].getName().lastIndexOf("Microsoft GS Wavetable") != -1) {
                        device = MidiSystem.getMidiDevice(deviceInfo[i]);
                        out("MIDI Synthesizer: " + deviceInfo[i].getName());
                        // An already open device is reused; otherwise it is opened before its
                        // receiver is taken.
                        if (device.isOpen()) {
                            out("device is already open");
                            r = device.getReceiver();
                            return;
                        } else {
                            device.open();
                            r = device.getReceiver();
                            return;
                        }
                    }

                } catch (MidiUnavailableException e) {
                    //We just keep going here..
                }
            }

        } else {
            // An exception here leaves r null if it happens before getReceiver; see below.
            try {
                synth = MidiSystem.getSynthesizer();
                synth.open();

                Instrument[] instr = synth.getAvailableInstruments();
                if (instr == null) {
                    // When the synthesizer reports no instruments, a soundbank file is read from
                    // the working directory.
                    instr = MidiSystem.getSoundbank(
                            new File("soundbank-min.gm"))
                        .getInstruments();
                    System.out.println("Loading default sound bank");
                }
                r = synth.getReceiver();
                out("MIDI Synthesizer: " + synth.getDeviceInfo().getName());
            } catch (Exception e) {
            }
        }
        if (r == null) {
            out("No MIDI output device found");
        }
    }

    public void close() {
        if (r != null) {
            // The receiver is closed before the synthesizer or device that supplied it.
            r.close();
        }
        if (synth != null) {
            synth.close();
        }
        if (device != null) {
            device.close();
        }
    }

    public void send(MidiMessage message, long t) {
        if (message instanceof ShortMessage) {
            // getCommand drops the channel nibble, so all system messages read as 0xF0 and are
            // skipped.
            if ((((ShortMessage) message).getCommand() & 0xFF) == 0xF0) {
                //system messages are ignored
            } else {
                try {
                    ShortMessage s = new ShortMessage();
                    s.setMessage(((ShortMessage) message).getCommand(),
                            LOCAL_CHANNEL,
                            ((ShortMessage) message).getData1(),
                            ((ShortMessage) message).getData2());
                    if (r != null) r.send(s, t);
                } catch (InvalidMidiDataException e) {
                }

            }
        }
    }

    /**
     * Same as send, except the channel is forced to REMOTE_CHANNEL, so snapshot notes sent through
     * here stay apart from local input.
     */
    public void SendRemote(MidiMessage message, long t) {
        if (message instanceof ShortMessage) {
            if ((((ShortMessage) message).getCommand() & 0xFF) == 0xF0) {
                //system messages are ignored
            } else {
                try {
                    ShortMessage s = new ShortMessage();
                    s.setMessage(((ShortMessage) message).getCommand(),
                            REMOTE_CHANNEL,
                            ((ShortMessage) message).getData1(),
                            ((ShortMessage) message).getData2());
                    if (r != null) r.send(s, t);
                } catch (InvalidMidiDataException e) {
                }

            }
        }
    }

    private static void out(String strMessage) {
        System.out.println(strMessage);
    }
}
