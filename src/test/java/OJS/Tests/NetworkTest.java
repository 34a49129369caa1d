/*
 * Checks Network against a live directory and a live peer. Two instances register, and each reads
 * the other's row back as a string array. By the assertions, that array holds IP, port, nickname,
 * instrument, IM client and handle.
 */
package OJS.Tests;

import junit.framework.TestCase;
import OJS.Integration.JamClient;
import OJS.Integration.JamClientTest;
import OJS.Network.Network;

/*
 * Network unit test cases; the directory is the one ./test starts, named by -DserverURL.
 */
public class NetworkTest extends TestCase {

	public void testSendToServerThroughDirectory() throws Exception {
		Network a = new Network();
		Network b = new Network();
		a.sendToServer(JamClient.INSERT, "Ann", "Bass", "AIM", "ann");
		String[] ann = null;
		// b inserts after a, so the rows its insert returns should include a's row.
		for (String[] row : b.sendToServer(JamClient.INSERT, "Bo & Co", "Drums", "ICQ", "bo")) {
			if (row[2].equals("Ann")) ann = row;
		}
		a.sendToServer(JamClient.DELETE, "Ann", "Bass", "AIM", "ann");
		b.sendToServer(JamClient.DELETE, "Bo & Co", "Drums", "ICQ", "bo");

		assertNotNull(ann);
		assertEquals(a.IP, ann[0]);
		assertTrue(Integer.valueOf(ann[1]) >= 4445);
		assertEquals("Bass", ann[3]);
		assertEquals("AIM", ann[4]);
		assertEquals("ann", ann[5]);
		// a's row was deleted above, so an update of it must come back null.
		assertNull(a.sendToServer(JamClient.UPDATE, "Ann", "Bass", "AIM", "ann"));
	}

	public void testRequestToJam() throws Exception {
		Network asked = new Network();
		long start = System.currentTimeMillis();
		// With nothing queued, takeRequest must return null within half a second rather than
		// block.
		assertNull(asked.takeRequest());
		assertTrue(System.currentTimeMillis() - start < 500);

		Network asking = new Network();
		asking.connectToPeer("127.0.0.1", JamClientTest.port(asked));
		asking.send("Ann");
		Thread.sleep(100);
		assertEquals("Ann", asked.takeRequest());
		// what waits now are the empty MIDI snapshots the connected network sends
		assertNull(asked.takeRequest());
	}
}
