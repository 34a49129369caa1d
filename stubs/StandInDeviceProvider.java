/*
 * Stand-in, not part of the program: offers the two MIDI devices this machine lacks, the
 * wavetable synthesizer (WavetableStandIn) and a MIDI keyboard (KeyboardStandIn). Registered in
 * META-INF/services; on the class path only when the client is started with stubs.
 */
import javax.sound.midi.MidiDevice;
import javax.sound.midi.spi.MidiDeviceProvider;

public class StandInDeviceProvider extends MidiDeviceProvider {
    static final MidiDevice[] DEVICES = { new WavetableStandIn(), new KeyboardStandIn() };

    public MidiDevice.Info[] getDeviceInfo() {
        MidiDevice.Info[] infos = new MidiDevice.Info[DEVICES.length];
        for (int i = 0; i < DEVICES.length; i++) infos[i] = DEVICES[i].getDeviceInfo();
        return infos;
    }

    public MidiDevice getDevice(MidiDevice.Info info) {
        for (MidiDevice device : DEVICES) {
            if (device.getDeviceInfo().equals(info)) return device;
        }
        throw new IllegalArgumentException("not offered here: " + info);
    }

    /** Device info with a name; the constructor of MidiDevice.Info is protected. */
    static class Info extends MidiDevice.Info {
        Info(String name, String description) {
            super(name, "stand-in", description, "1.0");
        }
    }
}
