package OJS.Midi;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;

/**
 * Class to abstract away MIDI ins for our purposes here.
 */
public class MidiIn implements Transmitter {
    /**
     * Holds the first device that can transmit and is not a sequencer or synthesizer; t is the
     * transmitter taken from it.
     */
    MidiDevice device = null;
    MidiDevice.Info[] deviceInfo = null;
    Transmitter t = null;


    public MidiIn() {
        deviceInfo = MidiSystem.getMidiDeviceInfo();
        if (deviceInfo == null) {
            out("wasn't able to retrieve MidiDevice info");
            System.exit(1);
        }

        out("obtained midi device list");
        for (int i = 0; i < deviceInfo.length; i++) {
            // Each pass overwrites device, and the first usable input ends the scan with break.
            try {
                //Get the next device
                device = MidiSystem.getMidiDevice(deviceInfo[i]);

                //Do not open MIDI-IN that are sequencers or synthesizers
                if (device instanceof Sequencer ||
                        device instanceof Synthesizer ||
                        device.getMaxTransmitters() == 0) {
                    // Sequencers and synthesizers can report transmitters too, so they are
                    // excluded; a getMaxTransmitters of -1 means unlimited and passes.
                    device = null;
                    continue;
                }

                //If we got this far then we have a legitimate MIDI-in
                out("MIDI IN port " + deviceInfo[i].getName());

                //Open it if needed and take its transmitter; we are finished.
                if (device.isOpen()) {
                    out("device is already open");
                    t = device.getTransmitter();
                    break;
                } else {
                    // Only a closed device is opened here; an already open one is used as it is.
                    device.open();
                    t = device.getTransmitter();
                    break;
                }
            } catch (MidiUnavailableException e) {
                //Device unavailable, so we continue with the next one.
                device = null;
            }
        }

        if (device == null) {
            out("No MIDI input device found");
        }
    }

    public void setReceiver(Receiver r) {
        // With no input found, t is null and the receiver is simply not attached.
        if (t != null) {
            t.setReceiver(r);
        }
    }

    public Receiver getReceiver() {
        return t.getReceiver();
    }

    public void close() {
        // The transmitter is closed before its device.
        if (t != null) {
            t.close();
        }
        if (device != null) {
            device.close();
        }
    }

    private static void out(String strMessage) {
        System.out.println(strMessage);
    }
}
