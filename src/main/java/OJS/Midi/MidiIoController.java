/*
 * Wires MIDI input to playback and to the network. The constructor prints the device list, then
 * opens one output and two inputs. The first input's messages go straight to the output, and the
 * second input's messages come to this object. Acting as a receiver, this object moves each
 * non-system short message onto the local channel and hands it, with its timestamp, to the network
 * buffer, so setNetwork must be called before the second input delivers anything. Incoming
 * snapshots are played on the remote channel through the same output.
 */
package OJS.Midi;

import OJS.Network.Network;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;

public class MidiIoController implements Receiver {
    /**
     * Shared by the first input, play, noteTest and sendSnapShot.
     */
    MidiOut output = null;
    Transmitter input = null;
    Transmitter input2 = null;
    Network n = null;
    /**
     * False makes MidiOut search for the wavetable device by name instead of opening the default
     * synthesizer.
     */
    boolean useDefaultSynth = false;           //flag for use of default or Wavetable
    /**
     * ShortMessage channels are zero-based, so 1 and 2 are the second and third MIDI channels;
     * local and remote notes are kept apart by channel.
     */
    int LOCAL_CHANNEL = 1;
    int REMOTE_CHANNEL = 2;

    public MidiIoController() {
        listDevices();
        output = new MidiOut(useDefaultSynth);
        input = new MidiIn();
        input2 = new MidiIn();
        // Both MidiIn objects scan the same device list and take the first usable input, so both
        // may end up reading the same device.
        input.setReceiver(output);//out 1
        input2.setReceiver(this);    //out 2
    }

    public void noteTest() {

        ShortMessage onMessage = null;
        ShortMessage offMessage = null;

        try {
            onMessage = new ShortMessage();
            offMessage = new ShortMessage();

            out("setting on message...");
            onMessage.setMessage(
                    ShortMessage.NOTE_ON, //command
                    0,                      //channel
                    60,                     //note number is middle c
                    120);                   //velocity

            out("set off message...");
            offMessage.setMessage(
                    ShortMessage.NOTE_OFF,
                    0,
                    60,
                    0);

            out("set on message...");
            out("On Msg: " + onMessage.getStatus() + " " + onMessage.getData1() + " " + onMessage.getData2());
            out("Off Msg: " + offMessage.getStatus() + " " + offMessage.getData1() + " " + offMessage.getData2());

        } catch (InvalidMidiDataException e) {
        }


        // MidiOut.send moves this channel-0 note onto LOCAL_CHANNEL; -1 means no timestamp, so the
        // 100 ms sleep sets the note length.
        out("sending on message...");
        output.send(onMessage, -1);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {

        }
        out("sending off message...");
        output.send(offMessage, -1);

        output.close();
    }


    public static void listDevices() {
        out("Available MIDI Devices:");
        MidiDevice.Info[] aInfos = MidiSystem.getMidiDeviceInfo();
        for (int i = 0; i < aInfos.length; i++) {
            try {
                MidiDevice device = MidiSystem.getMidiDevice(aInfos[i]);
                // The maximum counts are -1 for unlimited, so any nonzero value counts as
                // supported.
                boolean bAllowsInput = (device.getMaxTransmitters() != 0);
                boolean bAllowsOutput = (device.getMaxReceivers() != 0);
                out(i + "  "
                        + (bAllowsInput ? "IN " : "   ")
                        + (bAllowsOutput ? "OUT  " : "     ") + aInfos[i].getName()
                        + ", " + aInfos[i].getVendor()
                        + ", " + aInfos[i].getVersion()
                        + ", " + aInfos[i].getDescription());
            } catch (MidiUnavailableException e) {
                // device is obviously not available...
            }
        }
        if (aInfos.length == 0) {
            out("[No devices available]");
        }
    }

    public void sendSnapShot(MidiSnapShot s) {
        // Snapshot times are absolute, and each send gets the gap from the previous message,
        // measured from 0 for the first: times 10, 25, 40 are sent as 10, 15, 15.
        int time = 0;
        for (int i = 0; i < s.size; i++) {
            output.SendRemote(s.messages[i], s.times[i] - time);
            time = s.times[i];
        }
    }


    public void play(ShortMessage message, long t) {

        ShortMessage s = null;
        if (message instanceof ShortMessage) {
            // getCommand masks the status with 0xF0, so every system status from 0xF0 to 0xFF
            // compares equal here and is dropped.
            if ((message.getCommand() & 0xFF) == 0xF0) {
                //system messages are ignored
            } else {
                try {
                    s = new ShortMessage();
                    // Only the command and data bytes are kept; the channel is replaced by
                    // LOCAL_CHANNEL.
                    s.setMessage(message.getCommand(),
                            LOCAL_CHANNEL,
                            message.getData1(),
                            message.getData2());
                    output.send(s, t);

                } catch (InvalidMidiDataException e) {
                }
            }
        }
    }

    public void setNetwork(Network n) {
        this.n = n;
    }

    /**
     * The inputs are closed before the output so that no message is passed on to a closed
     * receiver.
     */
    public void close() {
        input.close();
        input2.close();
        output.close();
    }

    public void send(MidiMessage message, long t) {
        ShortMessage s = null;
        if (message instanceof ShortMessage) {
            if ((((ShortMessage) message).getCommand() & 0xFF) == 0xF0) {
                //system messages are ignored
            } else {
                try {
                    s = new ShortMessage();
                    s.setMessage(((ShortMessage) message).getCommand(),
                            LOCAL_CHANNEL,
                            ((ShortMessage) message).getData1(),
                            ((ShortMessage) message).getData2());
                    // The network gets the rewritten message and the device timestamp unchanged; n
                    // stays null until setNetwork is called.
                    n.bufferMidi(s, t);

                } catch (InvalidMidiDataException e) {
                }
            }
        }
    }

    private static void out(String strMessage) {
        System.out.println(strMessage);
    }
}
