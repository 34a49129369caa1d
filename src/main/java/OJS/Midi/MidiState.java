package OJS.Midi;

import javax.sound.midi.ShortMessage;

/**
 * Keeps a MidiSnapShot of the current notes to check incoming note ons/offs
 * against notes already in the same state.
 */
public class MidiState {
    MidiSnapShot currentState = new MidiSnapShot();

    public boolean add(ShortMessage m) {
        // Only an entry with the same note number and the same command decides: true when both are
        // NOTE_OFF, false when both are NOTE_ON. No match gives false, and m is never stored.
        for (int i = 0; i < currentState.size; i++) {
            if (m.getData1() == currentState.messages[i].getData1()) {
                //Then we have matching notes
                if (m.getCommand() == ShortMessage.NOTE_ON &&
                        (currentState.messages[i].getCommand() == ShortMessage.NOTE_ON)) {
                    return false;
                }
                if (m.getCommand() == ShortMessage.NOTE_OFF &&
                        (currentState.messages[i].getCommand() == ShortMessage.NOTE_OFF)) {
                    return true;
                }

            }

        }
        return false;
    }

}
