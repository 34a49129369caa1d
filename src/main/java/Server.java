/*
 * Handles one request given as a single query-string argument. It validates and decodes the
 * string, then inserts, updates or deletes the caller's row, keyed by IP and Port. It then purges
 * rows not refreshed within six seconds and prints every other row as a <Musician .../> line. The
 * constructor runs init, processQuery, setupDB, execute and output in that order, and each step
 * reads fields the earlier ones filled: database settings, then action and query, then the
 * connection. Any failure stops the chain and prints one <ERROR>...</ERROR> line tagged by
 * exception kind.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Server {
    /**
     * Positions of each value in query after parsing, matching the order of the insert and update
     * name lists; a delete query holds only the IP and PORT positions.
     */
    private final int IP = 0;
    private final int PORT = 1;
    private final int NICKNAME = 2;
    private final int INSTRUMENT = 3;
    private final int IMCLIENT = 4;
    private final int IMHANDLE = 5;


    /**
     * Action codes equal each name's index in actions, so the match loop in processQuery can store
     * the loop index directly.
     */
    private final int INSERT = 0;
	private final int UPDATE = 1;
	private final int DELETE = 2;
	
	/**
	 * Attribute names for output: entry i from 1 to 6 labels result column i, and entry 0 is never
	 * printed.
	 */
	private final String[] argv = {"action","IP","Port","nickname","instrument","IMClient","IMHandle"};
	private final String[] insert= {"IP","Port","nickname","instrument","IMClient","IMHandle"};
	private final String[] update= {"IP","Port","nickname","instrument","IMClient","IMHandle"};
	private final String[] delete= {"IP","Port"};

	private final String[] actions={"insert","update","delete"};
	
	/**
	 * Stays -1 until processQuery matches a known action name; if it is still -1 after the match
	 * loop, the request is rejected.
	 */
	private int action = -1;
	private String[] query;
	
	private String DB_Driver;
    private String DB_Server;
    private String DB_DB;
    private String DB_Table;
    private String DB_URL;
    private String DB_User;
    private String DB_Pass;
    
    
    /**
     * Both are in seconds; their sum, 6, is the age at which execute purges a row.
     */
    private long timeInterval;
    private long timeAllowance;

	private Connection con;
    private Statement statement;
    
	public Server() throws Exception{}
	
    public Server(String queryString){
    	try {
    		init();						//read DB server side configuration from .server.conf
    		processQuery(queryString);
    		setupDB();
    		timeInterval = 5;		//tuples older than timeInterval + timeAllowance seconds are deleted
    		timeAllowance = 1;
    		execute();					//modify DB (insert/update/delete)
    		output();					//return all the active users excluding itself
		} catch (SQLException e) {
			// Database failures, including the not-found cases raised by update and delete, are
			// printed with the vendor error code in parentheses.
			System.out.println("<ERROR>"+"Database: "+e.getMessage()+"("+e.getErrorCode()+")"+"</ERROR>");
		} catch (ServerException e) {
			System.out.println("<ERROR>"+"Query string: "+e.getMessage()+"</ERROR>");
		} catch (Exception e) {
			System.out.println("<ERROR>"+"Others: "+e.getMessage()+"</ERROR>");
		} finally {
			// closing the connection closes its statements too
			try { if (con != null) con.close(); } catch (SQLException e) {}
		}
    }
    
    /**
     * Six lines in fixed order: driver, server, database, table, user, password. The value is the
     * trimmed text after the first ':'. A seventh line is rejected. Fewer lines leave the
     * remaining fields null. The file is closed either way.
     */
    private void init() throws Exception {
    	BufferedReader br = new BufferedReader(new FileReader(new File(".server.conf")));
    	String row;
    	int index=0;
    	try {
    	while ((row=br.readLine())!=null){
    		switch (index){
    			// Only the first ':' separates key from value, so "driver: jdbc:mysql" yields
    			// jdbc:mysql; a line with no ':' keeps the whole trimmed line.
    			case 0: DB_Driver = (row.substring(row.indexOf(":")+1)).trim();break; 
    			case 1: DB_Server = (row.substring(row.indexOf(":")+1)).trim();break; 
    			case 2: DB_DB = (row.substring(row.indexOf(":")+1)).trim();break; 
    			case 3: DB_Table = (row.substring(row.indexOf(":")+1)).trim();break; 
    			case 4: DB_User = (row.substring(row.indexOf(":")+1)).trim();break; 
    			case 5: DB_Pass = (row.substring(row.indexOf(":")+1)).trim();break; 
    			default: throw new ServerException("Configuration file is corrupted");
    		}
    		index++;
    	}
    	} finally {
    		br.close();
    	}
    	DB_URL = DB_Driver+"://"+DB_Server+"/"+DB_DB;
    }
    
    /**
     * Fills action and query from the raw string, and throws ServerException through
     * incomingQueryError at the first deviation from the expected layout.
     */
    private void processQuery(String querystring) throws ServerException, UnsupportedEncodingException {
        String[] temp, temp3; // first level integrity check
        String[][] temp2; // second level structural check

        // first level check
        temp = querystring.split("&");
        // Splitting on '&' may yield at most seven parts: the action plus up to six named values.
        if (temp.length<1 || temp.length>this.argv.length) incomingQueryError("temp.length<1 || temp.length>argv.length");
        temp3 = temp[0].split("=");
        // The first parameter must be named action, and its value must equal one of the names in
        // actions exactly, case included.
        if (!temp3[0].equals("action")) incomingQueryError("equals(\"action\")");
        for (int i=0;i<this.actions.length;i++){
        	// "action=" has no value and so matches no action
        	if (temp3.length>1 && temp3[1].equals(this.actions[i])) this.action = i; 
        }
        if (action == -1) incomingQueryError("action==-1");
        
        // Every later part must be name=value with a non-empty value: "nickname=" splits into one
        // piece and a value containing '=' into three, and both are rejected.
        temp2 = new String[temp.length-1][2];
        for (int i=0;i<temp2.length;i++){
        	temp3 = temp[i+1].split("=");
        	if (temp3.length!=2) incomingQueryError("temp3.length!=2");
        	temp2[i][0] = temp3[0];
        	temp2[i][1] = temp3[1];
        }

        // second level check
        switch (action){
        	case INSERT: checkInsert(temp2);break;
        	case UPDATE: checkUpdate(temp2);break;
        	case DELETE: checkDelete(temp2);break;    
        	default: break;
        }

        this.query = new String[temp2.length];
        for (int i=0; i<this.query.length;i++){
        	this.query[i]=temp2[i][1];
        }
        //third level check
        if (!this.query[IP].matches("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}")) incomingQueryError("!this.query[IP].matches(\"[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\")");
        //decode the URL-encoded fields
        if (action==INSERT||action==UPDATE) {
        	// Decoding runs after splitting, so an encoded %26 or %3D inside a value survives
        	// parsing; delete queries carry no such fields.
        	query[NICKNAME] = URLDecoder.decode(query[NICKNAME],"UTF-8");
        	query[INSTRUMENT] = URLDecoder.decode(query[INSTRUMENT],"UTF-8");
        	query[IMCLIENT] = URLDecoder.decode(query[IMCLIENT],"UTF-8");
        	query[IMHANDLE] = URLDecoder.decode(query[IMHANDLE],"UTF-8");
        }
    }
    
    /**
     * Each check method compares the parsed names with its expected list, first by count and then
     * position by position.
     */
    private void checkInsert (String[][] temp2){
        if (temp2.length!=this.insert.length) incomingQueryError("temp2.length!=insert.length");
        for (int i=0; i<temp2.length;i++){
        	if (!temp2[i][0].equals(this.insert[i])) incomingQueryError("!temp2[i][0].equals(insert[i])");
        }
    }  

    private void checkUpdate(String[][] temp2){
        if (temp2.length!=this.update.length) incomingQueryError("temp2.length!=update.length");
        for (int i=0; i<temp2.length;i++){
        	if (!temp2[i][0].equals(this.update[i])) incomingQueryError("!temp2[i][0].equals(update[i])");
        }
    } 
    
    private void checkDelete(String[][] temp2){
        if (temp2.length!=this.delete.length) incomingQueryError("temp2.length!=delete.length");
        for (int i=0; i<temp2.length;i++){
        	if (!temp2[i][0].equals(this.delete[i])) incomingQueryError("!temp2[i][0].equals(update[i])");
        }
    }
    
    private void incomingQueryError(String cause) {
        throw new ServerException(cause);
    }
    
	/**
	 * Must run after init, which supplies the URL and credentials; the plain Statement it creates
	 * is reused for the purge and passed to insert, update and delete.
	 */
	private void setupDB() throws Exception {
		Class.forName("com.mysql.jdbc.Driver").newInstance();
        con = DriverManager.getConnection(this.DB_URL, this.DB_User, this.DB_Pass);
        statement = con.createStatement();
	}
	
    /**
     * Looks up the caller's row by IP and Port first; whether any row came back, via rs.next(),
     * selects the branch inside each action.
     */
    private void execute() throws Exception{
    	String sql;
    	ResultSet rs;
 		sql="select * from "+this.DB_Table+" where IP = ? and Port = ?";
 		PreparedStatement ps = con.prepareStatement(sql);
 		ps.setString(1, this.query[IP]);
 		ps.setString(2, this.query[PORT]);
		rs = ps.executeQuery();
		switch (action) {
		case INSERT: insert(statement, rs.next()); break;
		case UPDATE: update(statement, rs.next()); break;
		case DELETE: delete(statement, rs.next()); break;
		default: break;
		}
		//recycle the out dated tuples
		sql="delete from "+this.DB_Table+" where unix_timestamp(lastModified) + "+(this.timeInterval+this.timeAllowance)+" <= unix_timestamp(now());";
        // Removes rows whose lastModified is at least six seconds old: a row stamped at second 100
        // is purged by any request at second 106 or later. If the action throws, this purge does
        // not run.
        statement.executeUpdate(sql);
		rs.close();
    }
    
    /**
     * An insert for an existing IP and Port becomes an update, so repeating an insert refreshes
     * the row instead of adding a second one.
     */
    private void insert(Statement statement, boolean exist) throws SQLException{
    	if (exist) update(statement, true);
    	else {
    		String sql;
    		String temp = null;
    		// Builds "IP, Port, nickname, instrument, IMClient, IMHandle"; lastModified is set to now,
    		// so that the purge removes the row once it is no longer updated.
    		for (int i=0;i<insert.length;i++){
    			if (temp==null) temp=insert[i];
    			else temp+=", "+insert[i];
    		}
	 		sql="insert into "+DB_Table+"("+temp+", lastModified) "+
	 				" values (?, ?, ?, ?, ?, ?, now())";
	 		PreparedStatement ps = statement.getConnection().prepareStatement(sql);
	 		ps.setString(1, query[IP]);
	 		ps.setString(2, query[PORT]);
	 		ps.setString(3, query[NICKNAME]);
	 		ps.setString(4, query[INSTRUMENT]);
	 		ps.setString(5, query[IMCLIENT]);
	 		ps.setString(6, query[IMHANDLE]);
	 		ps.executeUpdate();
    	}
    }

    /**
     * Overwrites the four descriptive fields and refreshes lastModified, which keeps the row out
     * of the purge; a missing row raises SQLException, reported as a database error.
     */
    private void update(Statement statement, boolean exist) throws SQLException{
    	String sql;
    	if (exist){
        	sql=	"update "+DB_Table+" set " +
        			"nickname = ?, " +
        			"instrument = ?, " +
       				"IMClient = ?, " +
       				"IMHandle = ?, " +
       				"lastModified = now() " +
        			"where IP = ? and Port = ?";
        	PreparedStatement ps = statement.getConnection().prepareStatement(sql);
        	ps.setString(1, query[NICKNAME]);
        	ps.setString(2, query[INSTRUMENT]);
        	ps.setString(3, query[IMCLIENT]);
        	ps.setString(4, query[IMHANDLE]);
        	ps.setString(5, query[IP]);
        	ps.setString(6, query[PORT]);
    		ps.executeUpdate();
    	}
 		else throw new SQLException("User not found, couldn't update");
    }

    /**
     * Like update, a missing row is reported as an SQLException rather than ignored.
     */
    private void delete(Statement statement, boolean exist) throws SQLException{
		String sql;
		if (exist) {
			sql = 	"delete from "+DB_Table+" " +
					"where IP = ? and "+
		 			"Port = ?";
			PreparedStatement ps = statement.getConnection().prepareStatement(sql);
			ps.setString(1, query[IP]);
			ps.setString(2, query[PORT]);
			ps.executeUpdate();
		}
		else throw new SQLException("User not found, couldn't delete");
    }

    /**
     * Opens a connection of its own and prints every row except the caller's; a row is kept when
     * either IP or Port differs, so another port on the same IP is listed.
     */
    private void output() throws Exception {
 		Connection con = DriverManager.getConnection(this.DB_URL, this.DB_User, this.DB_Pass);
 		String sql;
 		sql="select * from "+this.DB_Table+" where IP != ? or Port != ?";
 		PreparedStatement statement = con.prepareStatement(sql);
 		statement.setString(1, this.query[IP]);
 		statement.setString(2, this.query[PORT]);
 		ResultSet rs = statement.executeQuery();
 		while (rs.next()) {
 			System.out.print("<Musician ");
 			for (int i=1;i<argv.length;i++){
 				// Columns are read by position, so this depends on the first six columns being IP,
 				// Port, nickname, instrument, IMClient, IMHandle, as ServerSetup creates them;
 				// lastModified is not printed.
 				System.out.print(argv[i]+"="+"\""+escapeXml(rs.getString(i))+"\""+" ");
 			}
 			System.out.println("/>\t");
 		}
 		rs.close();
 		statement.close();
 		con.close();
    }
    
    /**
     * Replaces the five XML-special characters with entities, so a<b"c becomes a&lt;b&quot;c; a
     * null column stays null and prints as the text null.
     */
    private static String escapeXml(String value) {
    	if (value == null) return null;
    	StringBuilder sb = new StringBuilder(value.length());
    	for (int i = 0; i < value.length(); i++) {
    		char c = value.charAt(i);
    		switch (c) {
    			case '&': sb.append("&amp;"); break;
    			case '<': sb.append("&lt;"); break;
    			case '>': sb.append("&gt;"); break;
    			case '"': sb.append("&quot;"); break;
    			case '\'': sb.append("&apos;"); break;
    			default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }
    
    /**
     * Expects the whole query string as its only argument; any other argument count prints an
     * Others error.
     */
    public static void main (String[] args){
    	try {
    		if (args.length==1) new Server(args[0]);
    		else throw new IllegalArgumentException("No parameter list");
		} catch (Exception e) {
			System.out.println("<ERROR>"+"Others: "+e.getMessage()+"</ERROR>");
		}
    	
    }
}
