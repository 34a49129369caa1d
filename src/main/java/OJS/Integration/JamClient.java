/*
 * Runs a Swing client for jamming over a network. Constructing JamClient links a MidiIoController
 * and a Network to each other and opens the Welcome profile form. When Next gets a non-null reply
 * to its INSERT, Welcome opens a PlayerList built from the returned rows and starts a 4-second
 * Timer whose events come back to Welcome with no action command. Each tick sends an UPDATE,
 * refreshes the list and takes any waiting jam request from Network, asking the user and opening a
 * Connected window if accepted. Connected turns key presses into MIDI notes that are played
 * locally and buffered on the Network, and GUI is a separate window with direct connect, transmit
 * and play controls.
 */
package OJS.Integration;

import OJS.Midi.MidiIoController;
import OJS.Midi.MidiNoteLoop;
import OJS.Network.Network;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class JamClient extends Thread {

	/**
	 * Request kinds passed as the first argument of Network.sendToServer: Welcome's Next sends
	 * INSERT, while timer ticks and PlayerList.refresh send UPDATE.
	 */
	public static final int INSERT = 0;
	public static final int UPDATE = 1;
	public static final int DELETE = 2;

	Network n;
	MidiNoteLoop m;
	MidiIoController c;

	int viewState;

	Welcome w;

	int WELCOME_WINDOW = 1;
	int PLAYER_LIST = 2;
	int CONNECTED = 3;

	/**
	 * c and n get references to each other before any window exists, so every later button and key
	 * handler can reach both; m stays null until GUI's transmit creates a loop.
	 */
	public JamClient() {
		c = new MidiIoController();
		n = new Network();
		c.setNetwork(n);
		n.setMidi(c);
		w = new Welcome(this);
	}

	/**
	 * Sleeps in half-second steps until interrupted, then prints and returns; JamMain never starts
	 * this thread.
	 */
	public void run() {
		try {
			while (true) {
				Thread.sleep(500);
			}
		} catch (InterruptedException e) {
			System.out.println("Interuppted");
		}

	}

	/**
	 * The listener is w, the Welcome built in the constructor, not one opened later by welcome().
	 * A Swing Timer's events carry a null action command by default, which is how Welcome tells
	 * ticks from button presses. Each call adds another repeating timer.
	 */
	public void startTimer() {
		new Timer(4000, w).start();
	}

	public void respond() {
		System.out.println("RESPONSE!");
	}

	public void welcome() {
		new Welcome(this);
	}

	/**
	 * Window with direct Connect, Transmit and Play controls; JamMain opens it only when the first
	 * argument is gui, and it shares the client's Network and MIDI controller with the other
	 * windows.
	 */
	static class GUI extends JFrame implements ActionListener {

		JTextField connectField;
		JTextField transmitField;
		JEditorPane displayArea;
		Synthesizer synth; // the one Transmit plays on

		final JamClient client;

		public GUI(final JamClient client) {

			this.client = client;

			setSize(300, 600);

			connectField = new JTextField();
			transmitField = new JTextField();

			// Create a button
			JButton connectButton = new JButton("Connect");
			connectButton.setActionCommand("connect");
			connectButton.addActionListener(this);

			JButton transmitButton = new JButton("Transmit");
			transmitButton.setActionCommand("transmit");
			transmitButton.addActionListener(this);

			JButton playButton = new JButton("Play");
			playButton.setActionCommand("play");
			playButton.addActionListener(this);

			JPanel content = new JPanel();
			content.setLayout(new BorderLayout());

			Container c1 = new Container();
			c1.setSize(new Dimension(this.getWidth() / 2, 20));
			c1.setLayout(new BorderLayout());
			c1.add(connectButton, BorderLayout.NORTH);
			c1.add(connectField, BorderLayout.CENTER);

			Container c2 = new Container();
			c2.setSize(new Dimension(this.getWidth() / 2, 60));
			c2.setLayout(new BorderLayout());
			c2.add(transmitButton, BorderLayout.NORTH);
			c2.add(transmitField, BorderLayout.CENTER);

			Container c4 = new Container();
			c4.setSize(new Dimension(this.getWidth() / 2, 60));
			c4.setLayout(new BorderLayout());
			c4.add(playButton, BorderLayout.NORTH);

			Container c3 = new Container();
			c3.setLayout(new BorderLayout());
			c3.add(c2, BorderLayout.WEST);
			c3.add(c1, BorderLayout.EAST);
			c3.add(c4, BorderLayout.SOUTH);

			displayArea = new JEditorPane();
			displayArea.setPreferredSize(new Dimension(this.getWidth(), 90));
			displayArea.setBackground(Color.WHITE);

			content.add(displayArea, BorderLayout.SOUTH);
			content.add(c3, BorderLayout.NORTH);

			content.validate();
			content.setVisible(true);
			this.setContentPane(content);

			this.pack();
			this.validate();
			this.setVisible(true);

			// pack sizes the frame to its preferred size, so the size is set again afterwards to
			// keep the window at 300 by 600.
			this.setSize(300, 600);

		}

		/**
		 * Closes the window and disconnects from the network.
		 */
		public void dispose() {
			// Disposing this window also disconnects the Network that the Welcome, PlayerList and
			// Connected windows share.
			super.dispose();
			System.out.println("DISPOSED!!!)");
			client.n.disconnect();
		}

		public void display(String info) {
			displayArea.setText(info);
		}

		// handles events
		public void actionPerformed(ActionEvent e) {
			if (e.getActionCommand().equals("connect")) {
				String[] x = connectField.getText().split(" ");
				if (x.length < 2) return;
				try {
					client.n.connectToPeer(x[0], Integer.valueOf(x[1]));
				} catch (NumberFormatException exp) {
					JOptionPane.showMessageDialog(this,
							"Syntax: 'IP PORT'\n" + "For example: 203.0.113.74 1024");
				}
			} else if (e.getActionCommand().equals("transmit")) {
				// Transmit thread should start here.
				try {
					// Every press stops the running MidiNoteLoop and closes its synthesizer, then
					// opens the synthesizer and replaces client.m with a new running loop; a failure
					// is shown.
					if (client.m != null) client.m.close();
					if (synth != null) synth.close();
					synth = MidiSystem.getSynthesizer();
					synth.open();
					Receiver r = synth.getReceiver();
					client.m = new MidiNoteLoop(client.n);
					client.m.setReceiver(r);
					client.m.start();
				} catch (Exception e1) {
					JOptionPane.showMessageDialog(this, "Could not transmit: " + e1.getMessage());
				}

			} else if (e.getActionCommand().equals("play")) {
				// Plays note 60 with the same steps as Connected.playNote: each message goes to
				// c.play and then to n.bufferMidi. Any exception is swallowed.
				ShortMessage onMessage = null;
				ShortMessage offMessage = null;
				try {
					try {

						onMessage = new ShortMessage();
						offMessage = new ShortMessage();
						onMessage.setMessage(ShortMessage.NOTE_ON, 0, 60, 120);
						offMessage.setMessage(ShortMessage.NOTE_OFF, 0, 60, 0);
					} catch (InvalidMidiDataException x) {

					}

					client.c.play(onMessage, -1);
					client.n.bufferMidi(onMessage, -1);
					client.c.play(offMessage, -1);
					client.n.bufferMidi(offMessage, 20);

				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Profile form shown at startup and also the listener of every timer started by startTimer, so
	 * it drives the periodic server updates and incoming-request checks.
	 */
	static class Welcome extends JFrame implements ActionListener {

		private JTextField screenname;
		private JTextField imhandle;
		private JComboBox instrument;
		private JComboBox imclient;
		/**
		 * Profile values, empty until Next copies them from the form; every timer tick sends them
		 * again with an UPDATE.
		 */
		String sn, instr, iclient, ihandle;
		/**
		 * Null until Next gets a reply, and while null the tick takes no requests and refreshes
		 * nothing.
		 */
		PlayerList pl;

		final JamClient client;

		// Welcome GUI Window begin
		public Welcome(final JamClient client) {
			super("Welcome to Online Jam Space");
			this.client = client;
			sn = "";
			instr = "";
			iclient = "";
			ihandle = "";

			// adjust window
			addWindowListener(new WindowAdapter() {
				// Closing the form ends the whole program, not just this window.
				public void windowClosing(WindowEvent e) {
					System.exit(0);
				}
			});

			// GridLayout with zero rows and one column stacks the six added components in a single
			// column.
			getContentPane().setLayout(new GridLayout(0, 1, 10, 10));

			// components
			JLabel mainlabel = new JLabel("Enter Profile");

			JPanel snpanel = new JPanel();
			JLabel snlabel = new JLabel("Screenname");
			screenname = new JTextField("", 10);
			snpanel.add(snlabel);
			snpanel.add(screenname);

			JPanel inpanel = new JPanel();
			JLabel inlabel = new JLabel("Instrument");
			String instruments[] = { "Guitar", "Keyboard", "Drums", "Bass" };
			instrument = new JComboBox(instruments);
			inpanel.add(inlabel);
			inpanel.add(instrument);

			JPanel impanel = new JPanel();
			JLabel imlabel = new JLabel("IM Client");
			String imclients[] = { "AIM", "MSN", "ICQ", "YAHOO", "IRC" };
			imclient = new JComboBox(imclients);
			impanel.add(imlabel);
			impanel.add(imclient);

			JPanel hapanel = new JPanel();
			JLabel halabel = new JLabel("IM Handle");
			imhandle = new JTextField("", 10);
			// Enter here fires an event whose command is the field's text, so it does something
			// only when that text is exactly Exit or Next.
			imhandle.addActionListener(this);
			hapanel.add(halabel);
			hapanel.add(imhandle);

			JPanel buttons = new JPanel();
			JButton exit = new JButton("Exit");
			JButton next = new JButton("Next");
			exit.addActionListener(this);
			next.addActionListener(this);
			buttons.add(exit);
			buttons.add(next);

			getContentPane().add(mainlabel);
			getContentPane().add(snpanel);
			getContentPane().add(inpanel);
			getContentPane().add(impanel);
			getContentPane().add(hapanel);
			getContentPane().add(buttons);

			setSize(300, 350);
			setVisible(true);
		}// end welcome

		public void actionPerformed(ActionEvent e) {
			// timer events carry no action command; each also takes a waiting request to jam
			if (e.getActionCommand() == null) {
				try {
					final String partner = pl == null ? null : client.n.takeRequest();
					// asked after this event, so that the timer keeps the entry alive meanwhile
					if (partner != null) SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// The modal dialog runs on the event thread. On YES, incoming_request
							// opens Connected itself, and pl.connect is then called directly, not
							// through PlayerList.actionPerformed, so only one Connected window
							// opens. connect looks up the partner's host and port in the list and
							// sends this user's screen name back.
							if (pl.incoming_request(partner)) pl.connect(partner);
						}
					});
					// The reply is discarded here. Once pl exists, refresh sends a second UPDATE
					// in the same tick and keeps that reply.
					client.n.sendToServer(JamClient.UPDATE, sn, instr, iclient, ihandle);
					if (pl != null) pl.refresh();
				} catch (Exception err) {
					System.out.println("Server Update error" + err.getMessage());
				}
			} else if (e.getActionCommand().equals("Exit")) {
				System.exit(0);
			} else if (e.getActionCommand().equals("Next")) {
				// Both text fields must be non-empty, and the combo boxes always have a selection.
				if (!(screenname.getText()).equals("") && !(imhandle.getText()).equals("")) {
					// obtain info from text fields
					sn = screenname.getText();
					instr = (String) instrument.getSelectedItem();
					iclient = (String) imclient.getSelectedItem();
					ihandle = imhandle.getText();
					try {
						// connect to server
						String[][] result = client.n.sendToServer(JamClient.INSERT, sn, instr, iclient,
								ihandle);

						if (result == null) {
							// connection failed
							JOptionPane.showMessageDialog(this, "Connection failed.  Please try again.");
						} else if (result[0][0].equals("-1")) {
							setVisible(false);
							// create new player list with info from result
							pl = new PlayerList(client, result, sn, instr, iclient, ihandle);
							client.startTimer();
						} else {
							// only remove if connection is successful
							setVisible(false);
							client.startTimer();
							// create new player list with info from result
							pl = new PlayerList(client, result, sn, instr, iclient, ihandle);
						}
					} catch (Exception ex) {
						System.out.println("Exception while connecting to server"
								+ ex.getMessage());
						JOptionPane.showMessageDialog(this, "Connection failed.  Please try again.");
					}
				} else {
					JOptionPane.showMessageDialog(this, "Please fill in all fields.");
				}
			}
		}// end actionperformed
	}// end Welcome GUI

	/**
	 * List window to show available users on the server
	 */
	static class PlayerList extends JFrame implements ActionListener {

		private MutableList people;

		/** Profile information of this user. */
		private String sn, instr, iclient, ihandle;
		/**
		 * Server rows: column 0 is the host and column 1 the port passed to connectToPeer, and
		 * column 2 is the name shown in the list.
		 */
		private String[][] userList;
		final JamClient client;

		public PlayerList(final JamClient client, String[][] userList, String sn, String instr,
				String iclient, String ihandle) {
			super("Online Jam Space");

			this.client = client;

			this.sn = sn;
			this.instr = instr;
			this.iclient = iclient;
			this.ihandle = ihandle;

			this.userList = userList;
			// adjust window
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					System.exit(0);
				}
			});

			Container content = getContentPane();
			content.setLayout(new GridBagLayout());
			GridBagConstraints g = new GridBagConstraints();
			g.fill = GridBagConstraints.BOTH;
			g.insets = new Insets(5, 5, 5, 5);

			JLabel online_users = new JLabel("Online Users:");

			// create & configure list
			people = new MutableList(this);
			// Runs before the window is shown and sends an UPDATE, so the rows passed in are
			// replaced by a fresh reply; if the request throws, the passed-in rows are kept.
			this.refresh();
			people.setFixedCellWidth(250);

			// create & configure buttons
			JButton connect = new JButton("Connect");
			JButton refresh = new JButton("Refresh");
			connect.addActionListener(this);
			refresh.addActionListener(this);

			// add components
			g.gridx = 0;
			g.gridy = 0;
			g.gridwidth = 1;
			g.gridheight = 1;
			g.weighty = 0;
			g.weightx = 0;
			getContentPane().add(online_users, g);

			g.gridx = 0;
			g.gridy = 1;
			g.gridwidth = 2;
			g.gridheight = 8;
			g.weighty = 1;
			g.weightx = 1;
			getContentPane().add(people, g);

			g.gridx = 0;
			g.gridy = 9;
			g.gridwidth = 1;
			g.gridheight = 1;
			g.weighty = 0;
			g.weightx = 0;
			getContentPane().add(connect, g);

			g.gridx = 1;
			g.gridy = 9;
			g.gridwidth = 1;
			g.gridheight = 1;
			g.weighty = 0;
			g.weightx = 0;
			getContentPane().add(refresh, g);

			// display window
			setSize(200, 500);
			setVisible(true);
		}

		public void actionPerformed(ActionEvent e) {
			if (e.getActionCommand().equals("Refresh")) {
				this.refresh();
			} else { // must be connect
				// Returns false when nothing is selected, because a null selection matches no row.
				// getSelectedValue is read again for the window title.
				if (connect((String) people.getSelectedValue())) {
					new Connected(client, sn, (String) people.getSelectedValue());
				} else {
					// indicate user is no longer on the server list
					JOptionPane.showMessageDialog(this, "Connection with "
							+ people.getSelectedValue()
							+ " could not be established.  Please try again later.");
				}
			}
		}// end actionperformed

		public boolean connect(String user) {
			// match ip number to screen name
			if (userList == null || userList[0][0].equals("-1")) return false;
			for (int i = 0; i < userList.length; i++) {
				// The first row with a matching screen name wins, and later duplicates are never
				// reached.
				if (userList[i][2].equals(user)) { // userList[i][2] = screen name
					// connect to element at i
					client.n.connectToPeer(userList[i][0], Integer.valueOf(userList[i][1]));
					// tells the chosen musician who asks: their timer takes it as a request
					client.n.send(sn);
					return true;
				}
			}
			return false;
		}

		public void refresh() {
			// Cleared before the request. If the request throws, userList keeps its previous rows
			// and the list is rebuilt from them. A null reply, or one whose first cell is -1,
			// leaves the list empty.
			people.getContents().clear();

			// get List from Server
			try {
				userList = client.n.sendToServer(JamClient.UPDATE, sn, instr, iclient, ihandle);
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}

			if (userList == null || userList[0][0].equals("-1")) return;
			for (int i = 0; i < userList.length; i++) {
				// Every row's name is appended in reply order, duplicates included.
				people.getContents().addElement(userList[i][2]);

			}
		}

		/**
		 * Blocks until the user chooses. Pressing YES matches index 0 and opens Connected. Closing
		 * the dialog returns a value that matches neither option, so result stays -1 and the
		 * request counts as refused.
		 */
		public boolean incoming_request(String potential_partner) {
			JOptionPane pane = new JOptionPane(potential_partner + " wants to jam.  Establish a connection?");
			Object[] options = new String[] { "YES", "NO"};
			pane.setOptions(options);
			JDialog dialog = pane.createDialog(new JFrame(), "Dilaog");
			dialog.setVisible(true);
			Object obj = pane.getValue();
			dialog.getOwner().dispose(); // the hidden owner frame, and with it the dialog
			int k, result = -1;
			for (k = 0; k < options.length; k++) {
				if (options[k].equals(obj)) result = k;
			}
			if (result == 0) {
				System.out.println("Yes selected.");
				new Connected(client, sn, potential_partner);
				return true;
			}
			System.out.println("No selected.");
			return false;
		}

		/**
		 * Contains list of online users. DefaultListModel needs to be exposed
		 */
		static class MutableList extends JList {

			final PlayerList list;

			/**
			 * Constructor. Tells DefaultListModel to hold strings.
			 */
			MutableList(PlayerList list) {
				super(new DefaultListModel());
				this.list = list;
			}

			/**
			 * Gets contents of list to be displayed.
			 */
			DefaultListModel getContents() {
				// The cast holds because the constructor always installs a DefaultListModel;
				// installing another model with setModel would make it throw.
				return (DefaultListModel) getModel();
			}
		}// end MutableList
	}// end playerlist

	/**
	 * Session window. Its Disconnect button disconnects the shared Network and then disposes the
	 * window. Closing it with the title bar only disposes it (DISPOSE_ON_CLOSE), and the
	 * connection stays open.
	 */
	public static class Connected extends JFrame implements ActionListener, KeyListener {
		final JamClient client;

		public Connected(final JamClient client, String me, String partner) {
			super("Jamming...");
			this.client = client;
			getContentPane().setLayout(new GridLayout(0, 1, 10, 10));

			// components
			JPanel jp1 = new JPanel();
			JLabel screenname = new JLabel("My Screenname: ");
			JLabel myname = new JLabel(me);
			jp1.add(screenname);
			jp1.add(myname);
			getContentPane().add(jp1);

			JPanel jp2 = new JPanel();
			JLabel p_label = new JLabel("My Partner's Screenname: ");
			JLabel partnername = new JLabel(partner);
			jp2.add(p_label);
			jp2.add(partnername);
			getContentPane().add(jp2);

			JPanel jp3 = new JPanel();
			JButton disconnect = new JButton("Disconnect");
			disconnect.addActionListener(this);
			jp3.add(disconnect);
			getContentPane().add(jp3);

			setDefaultCloseOperation(DISPOSE_ON_CLOSE);

			JTextField x = new JTextField("Type here to play");

			// Notes are played on key press while this field has focus; the typed characters still
			// appear in the field.
			x.addKeyListener(this);

			getContentPane().add(x);

			// adjust size
			setSize(250, 200);
			setVisible(true);

			this.getContentPane().addKeyListener(this);

		}

		/**
		 * Disconnect ends the connection to the partner and closes this window.
		 */
		public void actionPerformed(ActionEvent e) {
			if (e.getActionCommand().equals("Disconnect")) {
				System.out.println("Disconnect");
				client.n.disconnect();
				dispose();
			}
		}

		public void keyReleased(KeyEvent k) {
		}

		public void keyTyped(KeyEvent k) {
		}

		public void keyPressed(KeyEvent k) {

			// getKeyChar is case-sensitive, so Shift or Caps Lock sends these keys to the default
			// branch and no note plays. The home row a s d f g h j k l ; plays the white keys 60,
			// 62, 64, 65, 67, 69, 71, 72, 74, 76. w e t y u o p play the sharps between them: w
			// gives 61, between a's 60 and s's 62.
			switch (k.getKeyChar()) {

			case 's':
				playNote(62);
				break;

			case 'd':
				playNote(64);
				break;

			case 'f':
				playNote(65);
				break;

			case 'g':
				playNote(67);
				break;

			case 'h':
				playNote(69);
				break;

			case 'j':
				playNote(71);
				break;

			case 'k':
				playNote(72);
				break;

			case 'l':
				playNote(74);
				break;

			case ';':
				playNote(76);
				break;

			case 'a':
				playNote(60);
				break;

			case 'w':
				playNote(61);
				break;

			case 'e':
				playNote(63);
				break;

			case 't':
				playNote(66);
				break;

			case 'y':
				playNote(68);
				break;

			case 'u':
				playNote(70);
				break;

			case 'o':
				playNote(73);
				break;

			case 'p':
				playNote(75);
				break;

			default:
				break;
			}
		}

		/**
		 * Builds NOTE_ON with velocity 120 and NOTE_OFF with velocity 0 on channel 0. Each message
		 * is played through c with -1 and then buffered on n: the on message with -1, the off
		 * message with 20. setMessage rejects notes outside 0 to 127, and its exception is caught
		 * and ignored, leaving the messages as constructed. Exceptions from playing or buffering
		 * are swallowed too.
		 */
		public void playNote(int note) {
			ShortMessage onMessage = null;
			ShortMessage offMessage = null;
			try {
				try {

					onMessage = new ShortMessage();
					offMessage = new ShortMessage();
					onMessage.setMessage(ShortMessage.NOTE_ON, 0, note, 120);
					offMessage.setMessage(ShortMessage.NOTE_OFF, 0, note, 0);
				} catch (InvalidMidiDataException x) {

				}

				client.c.play(onMessage, -1);
				client.n.bufferMidi(onMessage, -1);
				client.c.play(offMessage, -1);
				client.n.bufferMidi(offMessage, 20);
			} catch (Exception e) {
			}
		}

	} // end Connected
} // End Of Program
