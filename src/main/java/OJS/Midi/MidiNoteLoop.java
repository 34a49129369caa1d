package OJS.Midi;

import OJS.Network.Network;

import java.util.Date;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;

/**
 * Class to generate a sequence of MIDI notes (playing sequentially). It is used like a MIDI-IN.
 * It extends the thread class to ensure that the main thread isn't blocked.
 */

public class MidiNoteLoop extends Thread implements Transmitter {
    /**
     * Must be set through setReceiver before start, since run sends to it without checking.
     */
    Receiver output = null;
    Network n;

    public MidiNoteLoop(Network n) {
        this.n = n;
    }

    public void run() {

        ShortMessage onMessage = null;
        ShortMessage offMessage = null;
        int base = 50;

        // Plays base to base+8 upward; the resets below keep i at or below base+8, so the loop
        // repeats until the thread is interrupted.
        for (int i = base; i <= base + 8 && !isInterrupted(); i++) {
            try {
                onMessage = new ShortMessage();
                offMessage = new ShortMessage();

                onMessage.setMessage(
                        ShortMessage.NOTE_ON, //command
                        0,                      //channel
                        i,                      //note number
                        120);                   //velocity

                offMessage.setMessage(
                        ShortMessage.NOTE_OFF,
                        0,
                        i,
                        0);

            } catch (InvalidMidiDataException e) {
            }

            // The receiver plays both at once (-1), since its timestamps count microseconds on the
            // device's own clock; the 50 ms gap between them is the sleep. The buffer gets the
            // start time for both.
            Date s = new Date();
            output.send(onMessage, -1);
            n.bufferMidi(onMessage, s.getTime());
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // sleep clears the interrupt; set it again, so that the loop ends after the off
                interrupt();
            }
            output.send(offMessage, -1);
            n.bufferMidi(offMessage, s.getTime());

            // Checked first, so once i reaches 80 the pattern restarts from base 50.
            if (i == 80) {        //wrap back to the starting base of 50
                base = 50;
                i = 50;
            }

            // After base+8 the scale moves up a whole step: after 50 to 58, base becomes 52 and
            // the for increment makes 53 the next note.
            if (i == base + 8) {  //play the scale at a whole step above previous
                base = base + 2;
                i = base;
            }
        }

        output.close();
    }

    public void setReceiver(Receiver r) {
        output = r;
    }

    public Receiver getReceiver() {
        return output;
    }

    public void close() {
        // The loop is stopped first, so that it sends nothing to the closed receiver.
        interrupt();
        try {
            join();
        } catch (InterruptedException e) {
        }
        output.close();
    }

    private static void out(String strMessage) {
        System.out.println(strMessage);
    }
}
