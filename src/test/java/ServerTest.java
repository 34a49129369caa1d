/*
 * Runs the directory's Server and ServerSetup entry points against a real database named by
 * .server.conf, then checks both their printed output and the musicians table. setUp reads the six
 * config values, opens a JDBC connection and empties the table, so each test starts with no rows;
 * tearDown closes that connection. serve captures what Server.main prints for one query string.
 * The corrupted-file test instead starts ServerSetup in a separate JVM for each file, each run in
 * its own working directory.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import junit.framework.TestCase;

/**
 * The directory against the MariaDB that ./test starts, with the .server.conf of the project.
 */
public class ServerTest extends TestCase {
	private Connection db;
	private Statement sql;

	protected void setUp() throws Exception {
		String[] conf = new String[6];
		BufferedReader in = new BufferedReader(new FileReader(".server.conf"));
		// Each line is "key: value", and split with limit 2 keeps any colon inside the value. Only
		// position counts, in the order driver, server, database, table, user, password; index 3
		// goes unused here. A file shorter than six lines makes readLine return null and fails
		// with NullPointerException.
		for (int i = 0; i < 6; i++) conf[i] = in.readLine().split(":", 2)[1].trim();
		in.close();
		db = DriverManager.getConnection(conf[0] + "://" + conf[1] + "/" + conf[2], conf[4], conf[5]);
		sql = db.createStatement();
		sql.executeUpdate("delete from musicians");
	}

	protected void tearDown() throws Exception {
		db.close();
	}

	private static String serve(String query) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			// Standard output is restored in finally, so a throwing main cannot leave later tests
			// printing into this buffer.
			Server.main(new String[] {query});
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}

	private static String musician(String action, int port, String nickname) {
		return "action=" + action + "&IP=127.0.0.1&Port=" + port + "&nickname=" + nickname
				+ "&instrument=Bass&IMClient=AIM&IMHandle=h";
	}

	public void testSetupCreatesTable() throws Exception {
		// The table is dropped first, so the select proves ServerSetup recreates it with all seven
		// columns, and with no rows.
		sql.executeUpdate("drop table musicians");
		ServerSetup.main(new String[0]);
		ResultSet rs = sql.executeQuery(
				"select IP, Port, nickname, instrument, IMClient, IMHandle, lastModified from musicians");
		assertFalse(rs.next());
	}

	public void testSetupRejectsCorruptedFile() throws Exception {
		String six = "driver: a\nserver: b\ndatabase: c\ntable: d\nuser: e\npassword: f\n";
		// Three broken files: one with a key missing its colon, one with a seventh line, and one
		// with only five lines (the password line cut off).
		String[] corrupted = {six.replace("server:", "server"), six + "extra: g\n",
				six.substring(0, six.indexOf("password"))};
		File dir = new File("target/corrupted");
		dir.mkdirs();
		for (String text : corrupted) {
			FileWriter w = new FileWriter(new File(dir, ".server.conf"));
			w.write(text);
			w.close();
			// The run happens in target/corrupted so that ServerSetup reads that file. Stderr is
			// merged into stdout, so the message is found on either stream.
			Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "ServerSetup")
					.directory(dir).redirectErrorStream(true).start();
			BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String all = "";
			for (String line; (line = out.readLine()) != null;) all += line;
			assertTrue(all, all.contains("Configuration file is corrupted"));
		}
	}

	public void testInsertUpdateDelete() throws Exception {
		// The nickname decodes to "Ann & <B>". The first insert prints nothing, and the second
		// prints the other row, with &, < and > escaped as XML entities.
		assertEquals("", serve(musician("insert", 5000, "Ann%20%26%20%3CB%3E")));
		assertEquals("<Musician IP=\"127.0.0.1\" Port=\"5000\" nickname=\"Ann &amp; &lt;B&gt;\" "
				+ "instrument=\"Bass\" IMClient=\"AIM\" IMHandle=\"h\" />\t\n",
				serve(musician("insert", 5001, "Cy")));

		// The update at 5000 prints the other musician, Cy, then renames the row and stamps
		// lastModified.
		assertTrue(serve(musician("update", 5000, "Dee")).contains("nickname=\"Cy\""));
		ResultSet rs = sql.executeQuery("select nickname, lastModified from musicians where Port = 5000");
		assertTrue(rs.next());
		assertEquals("Dee", rs.getString(1));
		assertNotNull(rs.getTimestamp(2));

		// A delete needs only IP and Port.
		assertFalse(serve("action=delete&IP=127.0.0.1&Port=5001").contains("<ERROR>"));
		assertFalse(sql.executeQuery("select * from musicians where Port = 5001").next());
	}

	public void testErrors() {
		assertEquals("<ERROR>Database: User not found, couldn't update(0)</ERROR>\n",
				serve(musician("update", 5002, "Ed")));
		assertEquals("<ERROR>Database: User not found, couldn't delete(0)</ERROR>\n",
				serve("action=delete&IP=127.0.0.1&Port=5002"));
		// An unknown action is reported as action==-1.
		assertEquals("<ERROR>Query string: action==-1</ERROR>\n", serve("action=play&IP=127.0.0.1&Port=1"));
		assertTrue(serve("action=insert&IP=localhost&Port=1").startsWith("<ERROR>Query string: "));
	}

	public void testStaleRowsArePurged() throws Exception {
		serve(musician("insert", 5003, "Old"));
		serve(musician("update", 5003, "Old"));
		serve(musician("insert", 5005, "Quiet"));
		// six seconds pass for every row, the one never updated as well
		sql.executeUpdate("update musicians set lastModified = lastModified - interval 6 second");
		assertEquals("", serve(musician("insert", 5004, "New")));
	}
}
