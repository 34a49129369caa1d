package OJS.Midi;

import OJS.Network.Network;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.ShortMessage;

/**
 * This class encapsulates the midi message list and packs it into
 * byte arrays for the network.
 */

public class MidiSnapShot {
    /**
     * messages and times share indices; only the first size entries count.
     */
    int MAX_NOTES = 64;
    int size = 0;
    public ShortMessage[] messages = new ShortMessage[MAX_NOTES];
    int[] times = new int[MAX_NOTES];

    public MidiSnapShot() {

    }

    /**
     * The given arrays are held directly, not copied, and size becomes their length.
     */
    public MidiSnapShot(ShortMessage[] messages, int[] times) {
        this.times = times;
        this.messages = messages;
        size = messages.length;
    }

    public void add(ShortMessage m, long t) {
        // The cast keeps only the low 32 bits of the timestamp.
        messages[size] = m;
        times[size] = (int) t;

        if (size < MAX_NOTES - 1)
            size++;
        else
            System.out.println("Truncating midimessage: More than: " + MAX_NOTES + " per 8ms interval!");
    }

    /**
     * Removes only the first message with this note number and shifts later entries down, keeping
     * their order.
     */
    public void remove(int noteNumber) {
        for (int i = 0; i < size; i++) {
            if (messages[i].getData1() == noteNumber) {
                for (int j = i; j < size - 1; j++) {
                    messages[j] = messages[j + 1];
                    times[j] = times[j + 1];
                }
                size--;
                return;
            }
        }
    }

    public int getSize() {
        return size;
    }

    public void setSize(int newValue) {
        size = newValue;
    }

    public byte[] encode() {
        // Two header bytes plus 8 per message, so 3 messages give 26 bytes; the size byte is read
        // back unsigned, 0 to 255.
        byte[] data = new byte[((size * 8) + 2)];

        /*fill the data up as follows:
        1. Packet type <-index = 0
        2. 1 byte for size of array <-index = 1
        3. Each item in the list as command,channel,data1,data2,time: 8 bytes total per item,
           starting at index 2.
        */

        data[0] = Network.MIDI_INFO_PACKET;
        data[1] = (byte) size;

        for (int i = 0; i < (size * 8); i += 8) {
            data[2 + i] = (byte) messages[i / 8].getCommand();
            data[2 + i + 1] = (byte) messages[i / 8].getChannel();
            data[2 + i + 2] = (byte) messages[i / 8].getData1();
            data[2 + i + 3] = (byte) messages[i / 8].getData2();

            // Big-endian; masking the top byte with 127 clears the sign bit, e.g. 1000 encodes as
            // 00 00 03 E8.
            data[2 + i + 4] = (byte) ((times[i / 8] >>> 24) & 127);  //MSB, Chop sign by bitmasking
            data[2 + i + 5] = (byte) ((times[i / 8] >>> 16) & 255);
            data[2 + i + 6] = (byte) ((times[i / 8] >>> 8) & 255);
            data[2 + i + 7] = (byte) ((times[i / 8]) & 255);

        }

        return data;
    }

    /**
     * Leaves this snapshot untouched and returns a new one.
     */
    public MidiSnapShot decode(byte[] data) {
        int count = 0;
        if (data != null && data.length >= 2) {
            // The header count is read unsigned and capped by the bytes present: header 5 with 20
            // bytes gives min(5, 2) = 2. Null or short data gives an empty snapshot.
            count = Math.min(data[1] & 0xFF, (data.length - 2) / 8);
        }
        ShortMessage[] messages = new ShortMessage[count];
        int[] timing = new int[count];

        for (int i = 0; i < count; i++) {
            try {
                // The stored command byte has no channel bits; the channel is passed separately.
                messages[i] = new ShortMessage();

                /*Java has no unsigned bytes, so we use and'ing here:*/
                messages[i].setMessage((data[2 + (i * 8)] & 0xFF),
                        (data[2 + (i * 8) + 1] & 0xFF),     //Channel
                        (data[2 + (i * 8) + 2] & 0xFF),     //Data byte 1
                        (data[2 + (i * 8) + 3] & 0xFF));    //Data byte 2

            } catch (InvalidMidiDataException e) {
                // A failed message leaves its slot empty, so nothing is played for it; its time is
                // still read.
                System.out.println("midi byte decoding error: " + e.getMessage());
                messages[i] = null;
            }

            /*Now get the timestamps: bitmasking is important, don't want to lead
            with Fs in the time */

            timing[i] = (data[2 + (i * 8) + 7] & 0xFF) |   //LSB
                    ((data[2 + (i * 8) + 6] & 0xFF) << 8) |  //Move up 8
                    ((data[2 + (i * 8) + 5] & 0xFF) << 16) | //Move up 16
                    ((data[2 + (i * 8) + 4] & 0xFF) << 24);  //Move up 24 -- is 1st byte

        }

        return new MidiSnapShot(messages, timing);
    }
}
