package OJS.Network;

import OJS.Integration.JamClient;
import OJS.Midi.MidiIoController;
import OJS.Midi.MidiSnapShot;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.LinkedList;

import javax.sound.midi.ShortMessage;
import javax.swing.Timer;

/**
 * Runs the receive loop for one UDP socket, on a thread of its own each connection. Outgoing
 * MIDI is batched into snapshots by one timer, and incoming snapshots are queued and replayed by
 * another.
 */
public class Network extends Thread {

	public static byte MIDI_INFO_PACKET = 1;
	private DatagramSocket socket;
	private DatagramPacket packet;
	private MidiOutputBuffer outputBuffer;
	private MidiInputBuffer inputBuffer;
	private MidiIoController midiController;
	volatile boolean activeReceive = false;
	int port = 4445; // local port
	int peerPort; // peer port
	private String serverURL = System.getProperty("serverURL", "http://directory.example/server.cgi");
	public String IP;
	public String peerName;
	public InetAddress peer;

	public String information = "";

	public Network() {
		// try find a free port
		boolean assigned = false;
		// Tries port 4445 first and moves up one port per failure to bind; the host lookup below
		// is no failure of the port.
		while (!assigned) {
			try {
				socket = new DatagramSocket(port);
				port = socket.getLocalPort();
				assigned = true;
			} catch (Exception e) {
				port++;
			}
		}
		try {
			InetAddress localHost = InetAddress.getLocalHost();
			IP = localHost.getHostAddress();
			information = information + "Connected on port: " + port + "\n"
					+ "Host Name: " + localHost.getHostName() + "\n"
					+ "Domain name of host:" + localHost.getCanonicalHostName()
					+ "\n" + "IP address: " + IP;
		} catch (UnknownHostException e) {
			System.out.println("UnkownHost Exception!");
		}
		// Both buffers tick every 8 ms. With buffer time 8 each gets one slot, and input playback
		// waits until more than one snapshot is queued.
		outputBuffer = new MidiOutputBuffer(8, 8);
		inputBuffer = new MidiInputBuffer(8, 8, 1);
		inputBuffer.start();
	}

	public String[][] sendToServer(int event, String nickname,
			String instrument, String IMClient, String IMHandle)
			throws UnsupportedEncodingException, Exception {
		/*
		 * send request to server check on inputs: can not be empty
		 */
		if ("".equals(nickname) || "".equals(instrument) || "".equals(IMClient)
				|| "".equals(IMHandle)) {
			throw new IllegalArgumentException(
					"nickname or instrument or IMClient or IMHandle can't be empty");
		}
		// Construct parameters
		String query = "&IP=" + IP + "&Port=" + port;
		// User values are URL-encoded as UTF-8; IP and port go in unchanged.
		String param1 = "&nickname=" + URLEncoder.encode(nickname, "UTF-8")
				+ "&instrument=" + URLEncoder.encode(instrument, "UTF-8")
				+ "&IMClient=" + URLEncoder.encode(IMClient, "UTF-8")
				+ "&IMHandle=" + URLEncoder.encode(IMHandle, "UTF-8");

		// Event 0 inserts, 1 updates, and 2 deletes using only IP and port; any other value
		// throws.
		switch (event) {
		case JamClient.INSERT:
			/* insert or add */
			query = "?action=insert" + query + param1;
			break;
		case JamClient.UPDATE:
			/* update */
			query = "?action=update" + query + param1;
			break;
		case JamClient.DELETE:
			/* delete */
			query = "?action=delete" + query;
			break;
		default:
			throw new Exception("undefined event");
		}
		// --- Send Request ---
		// Send data
		URL url = new URL(serverURL + query);
		URLConnection server = url.openConnection();

		// --- Receive return value ---
		BufferedReader in = new BufferedReader(new InputStreamReader(server
				.getInputStream()));
		String inputLine;
		String result = "";

		try {
			while ((inputLine = in.readLine()) != null)
				result += inputLine;
		} finally {
			in.close();
		}
		// An empty reply returns a 1x1 array holding "-1". A reply starting with <ERROR> returns
		// null.
		if (result.length() == 0) {
			String[][] dump = new String[1][1];
			dump[0][0] = "-1";
			return dump;
		}
		if (result.substring(0, 7).equals("<ERROR>"))
			return null;

		// Records are tab-separated. In each record, the text inside the next six pairs of double
		// quotes fills its six columns.
		String[] records = result.split("\t");
		String[][] list = new String[records.length][6];
		for (int i = 0; i < records.length; i++) {
			int last = 0;
			int first = 0;
			for (int j = 0; j < 6; j++) {
				first = records[i].indexOf("\"", last + 1);
				last = records[i].indexOf("\"", first + 1);
				list[i][j] = records[i].substring(first + 1, last);
			}
		}
		return list;
	}

	public void disconnect() {
		// The receive loop ends at its next timeout, and so lets go of the socket.
		activeReceive = false;
		socket.disconnect();
	}

	public boolean connectToPeer(InetAddress address) {
		peer = address;
		// This overload always uses peer port 4444 and does not start the receive thread.
		socket.connect(address, 4444);
		peerPort = 4444;
		System.out.println("Connected?" + socket.isConnected());
		outputBuffer.start();
		return socket.isConnected();
	}

	public void connectToPeer(String address, int port) {
		try {
			// Does nothing once connected. A host that cannot be resolved is dropped without
			// notice.
			if (!socket.isConnected()) {
				peerName = address;
				peer = InetAddress.getByName(address);
				System.out.println(address);
				socket.connect(peer, port);
				peerPort = port;
				System.out.println("Connected?" + socket.isConnected());
				// Connect must come first, because the receive loop runs only while the socket is
				// connected.
				receive();
				outputBuffer.start();
			}
		} catch (UnknownHostException e) {
		}
	}

	public void send(String data) {
		if (socket.isConnected()) {
			DatagramPacket datagram = new DatagramPacket(data.getBytes(), data
					.getBytes().length, peer, peerPort);
			try {
				socket.send(datagram);
			} catch (IOException e) {
				System.out.println("IOException while sending");
			}
		}
	}

	public void send(byte[] bytes) {
		if (socket.isConnected()) {
			DatagramPacket datagram = new DatagramPacket(bytes, bytes.length, peer,
					peerPort);
			try {
				socket.send(datagram);
			} catch (IOException e) {
				System.out.println("IOException while sending");
			}
		}
	}

	/**
	 * While the socket is not connected, takes one waiting datagram without blocking. One that is
	 * not a MIDI packet is a request to jam and its text the requester's screen name; otherwise
	 * null.
	 */
	public String takeRequest() {
		if (socket.isConnected()) return null;
		DatagramPacket request = new DatagramPacket(new byte[256], 256);
		try {
			socket.setSoTimeout(1);
			socket.receive(request);
			if (request.getData()[0] != MIDI_INFO_PACKET)
				return new String(request.getData(), 0, request.getLength());
		} catch (IOException e) {
			// nothing waiting
		} finally {
			try {
				socket.setSoTimeout(0);
			} catch (IOException e) {
			}
		}
		return null;
	}

	public void receive() {
		// A thread of its own each time, since a Thread can be started only once.
		if (!activeReceive) {
			new Thread(this).start();
		} else {
			System.out.println("Thread Already Active");
		}
	}

	public void run() {
		activeReceive = true;
		// Datagrams longer than 256 bytes are cut to fit the buffer. A fresh array per datagram
		// means the array passed to enqueue is never reused.
		packet = new DatagramPacket(new byte[256], 256);
		while (socket.isConnected() && activeReceive) {
			try {
				// waits at most 100 ms, so that disconnect, which waits for a receive under way,
				// is not held up when nothing arrives
				socket.setSoTimeout(100);
				socket.receive(packet);
				byte[] data = packet.getData();
				// Only packets whose first byte is MIDI_INFO_PACKET and whose second byte is
				// positive are queued; the rest are dropped.
				if (data[0] == MIDI_INFO_PACKET && data[1] > 0) {
					inputBuffer.enqueue(data);
				}
			} catch (SocketTimeoutException e) {
				continue;
			} catch (IOException e) {
				System.out.println("IOException while receiving");
				return;
			}
			packet = new DatagramPacket(new byte[256], 256);
		}
		activeReceive = false;
	}

	public void sendSnapShot(MidiSnapShot snap) {
		if (socket.isConnected()) {
			DatagramPacket datagram = new DatagramPacket(snap.encode(), snap
					.encode().length, peer, peerPort);
			try {
				socket.send(datagram);
			} catch (IOException e) {
				System.out.println("IOException while sending");
			}
		}
	}

	// sending messages to output buffer
	public void bufferMidi(ShortMessage m, long t) {
		outputBuffer.enqueue(m, t);
	}

	public void setMidi(MidiIoController c) {
		midiController = c;
	}

	class MidiOutputBuffer implements ActionListener {
		int type;
		int bufferSlots;
		MidiSnapShot current = new MidiSnapShot();
		int snapTime;

		public MidiOutputBuffer(int bufferTime, int snapTime) {
			// Gives at least one slot; for example, 20 ms over 8 ms snapshots gives 2 after
			// integer division. snapTime must not be zero.
			if (bufferTime < snapTime)
				bufferSlots = 1;
			else
				bufferSlots = bufferTime / snapTime;
			current = new MidiSnapShot();
			this.snapTime = snapTime;
		}

		public void enqueue(ShortMessage m, long t) {
			current.add(m, t);
		}

		Timer timer;

		public void start() {
			// one timer, however often the network connects
			if (timer == null) timer = new Timer(snapTime, this);
			timer.start();
		}

		/**
		 * Each tick sends the snapshot, even when it is empty, then reuses it by resetting its
		 * size.
		 */
		public void actionPerformed(ActionEvent evt) {
			sendSnapShot(current);
			current.setSize(0);
		}

	}

	class MidiInputBuffer implements ActionListener {
		LinkedList queue;
		int type;
		int BUFFER_SIZE;
		MidiSnapShot[] snaps;
		int bufferSlots;
		MidiSnapShot current = new MidiSnapShot();
		int snapTime;

		public MidiInputBuffer(int bufferTime, int snapTime, int buf) {
			BUFFER_SIZE = buf;
			if (bufferTime < snapTime)
				bufferSlots = 1;
			else
				bufferSlots = bufferTime / snapTime;
			snaps = new MidiSnapShot[bufferSlots];
			this.snapTime = snapTime;
			queue = new LinkedList();
		}

		// synchronized with actionPerformed: the receive thread adds while Swing's timer takes
		public synchronized void enqueue(byte[] data) {
			queue.add(current.decode(data));
		}

		public void start() {
			new Timer(snapTime, this).start();
		}

		/**
		 * Playback starts only when more than BUFFER_SIZE snapshots wait and the head is not
		 * empty. An empty head is swapped for a new snapshot at the tail. Below the threshold,
		 * empty snapshots are added to build the queue up.
		 */
		public synchronized void actionPerformed(ActionEvent evt) {
			// check to see if theres enough buffer time
			// if so -> dequeue and get messages to play
			// else -> keep playing empty snapshots
			if (queue.size() > BUFFER_SIZE
					&& ((MidiSnapShot) queue.getFirst()).getSize() >= 1) {
				current = (MidiSnapShot) queue.removeFirst();
				midiController.sendSnapShot(current);
				return;
			} else if (queue.size() > BUFFER_SIZE) {
				queue.removeFirst();
				queue.add(new MidiSnapShot());
			} else {
				queue.add(new MidiSnapShot());
			}
		}

	}

}
