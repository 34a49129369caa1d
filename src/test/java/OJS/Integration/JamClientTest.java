/*
 * Drives JamClient end to end through its real Swing windows and network objects. Each test starts
 * from the Welcome window made in setUp and ends with tearDown disposing every window. Helpers
 * find components by type, press buttons on Swing's thread without blocking, and answer the
 * message dialogs those presses open. Because the client works on other threads, tests poll with
 * short sleeps. The two-client tests pair live instances over the loopback network, reading each
 * port back from the network's information text.
 */
package OJS.Integration;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.ShortMessage;
import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import junit.framework.TestCase;
import OJS.Midi.TestReceiver;
import OJS.Network.Network;

public class JamClientTest extends TestCase
{
    private JamClient jam;
    
    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        // The constructor opens the Welcome window, so each test starts with that frame on screen.
        jam = new JamClient();
    }
    
    @Override
    protected void tearDown() throws Exception
    {
        // Every window is disposed, not just jam's, so no frame or dialog from one test is found
        // by answer in the next.
        for (Window w : Window.getWindows()) w.dispose();
        super.tearDown();
    }
    
    public void testNextWithEmptyScreenName() throws Exception
    {
        // Only the second field is filled; the first, which register fills with the name, stays
        // empty to trigger the check.
        find(jam.w, JTextField.class).get(1).setText("handle");
        click(jam.w, "Next");
        assertEquals("Please fill in all fields.", answer(null));
        // A refused profile must not build the list of who is online.
        assertNull(jam.w.pl);
    }

    public void testRegisterSeeConnectAndBeAsked() throws Exception
    {
        JamClient dan = new JamClient();
        register(jam, "Cleo");
        register(dan, "Dan");
        final JList danList = find(dan.w.pl, JList.class).get(0);
        assertTrue(((DefaultListModel) danList.getModel()).contains("Cleo"));

        // Selection and Connect run together on Swing's thread, and invokeAndWait returns only
        // after Connect has run, so dan's peer can be checked at once.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                danList.setSelectedValue("Cleo", false);
                for (AbstractButton b : find(dan.w.pl, AbstractButton.class))
                    if (b.getText().equals("Connect")) b.doClick();
            }
        });
        assertEquals(jam.n.IP, dan.n.peerName);
        // The request shows on Cleo's side and is answered YES; her peer is set later, so the next
        // loop polls for up to 100 × 20 ms = 2 s.
        assertEquals("Dan wants to jam.  Establish a connection?", answer("YES"));
        for (int i = 0; i < 100 && jam.n.peerName == null; i++) Thread.sleep(20);
        assertEquals(dan.n.IP, jam.n.peerName);
    }

    /** Enters a profile in the Welcome window and waits for the list of who is online. */
    static void register(JamClient client, String name) throws InterruptedException
    {
        find(client.w, JTextField.class).get(0).setText(name);
        find(client.w, JTextField.class).get(1).setText(name.toLowerCase());
        click(client.w, "Next");
        // Waits up to 200 × 50 ms = 10 s for the Welcome window to build its list.
        for (int i = 0; i < 200 && client.w.pl == null; i++) Thread.sleep(50);
        assertNotNull("no list of who is online", client.w.pl);
    }

    public void testJamBetweenTwoClients() throws Exception
    {
        JamClient partner = new JamClient();
        // Receivers on each client's c record what that client plays, so the player's sound and
        // the partner's can be told apart.
        TestReceiver heardHere = TestReceiver.attachTo(jam.c);
        TestReceiver heardThere = TestReceiver.attachTo(partner.c);
        // Each side connects to the other, using the port read from the other's information.
        jam.n.connectToPeer(partner.n.IP, port(partner.n));
        partner.n.connectToPeer(jam.n.IP, port(jam.n));
        Thread.sleep(300);
        // After 300 ms connected with nothing played, the partner must have heard nothing.
        assertTrue("empty snapshots play nothing", heardThere.messages.isEmpty());

        JamClient.Connected window = new JamClient.Connected(jam, "Ann", "Bob");
        window.playNote(64);
        for (int i = 0; i < 100 && heardThere.messages.size() < 2; i++) Thread.sleep(20);

        // One note gives two messages on each side, note-on then note-off; the player hears them
        // on channel 1, the partner on channel 2.
        assertEquals(2, heardHere.messages.size());
        assertEquals(1, heardHere.messages.get(0).getChannel());
        assertEquals(2, heardThere.messages.size());
        assertEquals(ShortMessage.NOTE_ON, heardThere.messages.get(0).getCommand());
        assertEquals(64, heardThere.messages.get(0).getData1());
        assertEquals(2, heardThere.messages.get(0).getChannel());
        assertEquals(ShortMessage.NOTE_OFF, heardThere.messages.get(1).getCommand());
        assertEquals(2, heardThere.messages.get(1).getChannel());

        // both disconnect, the partner last, when nothing more arrives; then they jam again
        JamClient.Connected there = new JamClient.Connected(partner, "Bob", "Ann");
        // click does not wait, so both presses are queued before either runs; the loop then waits
        // up to 2 s for the partner's window to close.
        click(window, "Disconnect");
        click(there, "Disconnect");
        for (int i = 0; i < 100 && there.isDisplayable(); i++) Thread.sleep(20);
        assertFalse("Disconnect does not return", there.isDisplayable());
        // Reconnecting after a disconnect must work: the partner's note 67 is expected as jam's
        // third message, index 2, on channel 2.
        jam.n.connectToPeer(partner.n.IP, port(partner.n));
        partner.n.connectToPeer(jam.n.IP, port(jam.n));
        new JamClient.Connected(partner, "Bob", "Ann").playNote(67);
        for (int i = 0; i < 100 && heardHere.messages.size() < 4; i++) Thread.sleep(20);
        assertEquals(67, heardHere.messages.get(2).getData1());
        assertEquals(2, heardHere.messages.get(2).getChannel());
    }

    public void testTestWindowConnect() throws Exception
    {
        final JamClient.GUI gui = new JamClient.GUI(jam);
        DatagramSocket partner = new DatagramSocket();
        // If no datagram arrives within 2 s, receive below throws, failing the test.
        partner.setSoTimeout(2000);
        gui.connectField.setText("127.0.0.1 " + partner.getLocalPort());
        // Called directly rather than through click, so the connect runs on the test thread before
        // receive.
        gui.actionPerformed(new ActionEvent(gui, 0, "connect"));
        partner.receive(new DatagramPacket(new byte[256], 256));
        partner.close();

        // A port that is not a number must bring up the syntax message instead of connecting.
        gui.connectField.setText("127.0.0.1 port");
        click(gui, "Connect");
        assertTrue(answer(null).startsWith("Syntax: 'IP PORT'"));
    }

    /** The port a network is bound to, as its connection information shows it. */
    public static int port(Network n)
    {
        // Every digit on the first line is joined, so that line must hold no digits but the
        // port's; a first line "port 4000" gives 4000.
        return Integer.parseInt(n.information.split("\n")[0].replaceAll("\\D", ""));
    }

    /** Components of a kind under a container, in the order they were added. */
    static <T> List<T> find(Container parent, Class<T> kind)
    {
        List<T> found = new ArrayList<T>();
        // Depth-first: a match comes before the matches inside it, so get(0) and get(1) follow the
        // window's layout order.
        for (Component c : parent.getComponents()) {
            if (kind.isInstance(c)) found.add(kind.cast(c));
            if (c instanceof Container) found.addAll(find((Container) c, kind));
        }
        return found;
    }

    /** Presses the button with this label on Swing's thread, without waiting for a dialog it opens. */
    static void click(Container parent, String label)
    {
        for (final AbstractButton b : find(parent, AbstractButton.class)) {
            if (label.equals(b.getText())) {
                // invokeLater returns at once, so a modal dialog the button opens cannot block the
                // test thread, which then calls answer; only the first button with the label is
                // pressed.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() { b.doClick(); }
                });
                return;
            }
        }
        fail("no button " + label);
    }

    /** Waits for a message dialog, answers it with the option given (or closes it) and returns its message. */
    static String answer(Object option) throws InterruptedException
    {
        // Searches for any showing JDialog for up to 200 × 50 ms = 10 s.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    JOptionPane pane = find((JDialog) w, JOptionPane.class).get(0);
                    // Setting a value on the option pane closes its dialog as if that option were
                    // chosen; with no option the dialog is just disposed.
                    if (option != null) pane.setValue(option);
                    else w.dispose();
                    return String.valueOf(pane.getMessage());
                }
            }
            Thread.sleep(50);
        }
        fail("no dialog");
        // fail throws, so this return only meets Java's rule that the method return a value.
        return null;
    }
}
