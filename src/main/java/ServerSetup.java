/*
 * Reads the same six-line .server.conf as Server and creates the user table if it does not already
 * exist. The constructor runs init and then setup: init fills the connection fields and builds the
 * URL, and setup opens a JDBC connection and issues one CREATE TABLE IF NOT EXISTS. The column
 * order defined here is the order Server's output relies on when it reads columns by position.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * This class is used for create a new table in the SQL database.
 * The following configuration file shall be supplied:
 * 1. .server.conf
 */
public class ServerSetup {
    /**
     * Package-private settings filled by init in file order; url is derived from driver, server
     * and db.
     */
    String driver;
    String server;
    String db;
    String table;
    String url;
    String user;
    String pass;
    
    /**
     * init must succeed first and its failures propagate to main, while setup catches and reports
     * its own.
     */
    public ServerSetup() throws Exception {
        init();							    //initiate with the configuration file
        setup();							//setup the table
    }
    
    /**
     * Same format as Server's configuration, but here a line without ':' is rejected, and fewer
     * than six lines fail the null check. The file is closed either way.
     */
    private void init() throws Exception {
    	BufferedReader br = new BufferedReader(new FileReader(new File(".server.conf")));
    	String row;
    	int t1,index=0;
    	try {
    	while ((row=br.readLine())!=null){
    		// t1 is the position of the first ':', and everything after it, trimmed, becomes the
    		// value for the field this line's index selects.
    		if ((t1=row.indexOf(":"))==-1) throw new ServerException("Configuration file is corrupted");
    		switch (index){
    			case 0: this.driver = (row.substring(t1+1)).trim(); break; 
    			case 1: this.server = (row.substring(t1+1)).trim(); break; 
    			case 2: this.db = (row.substring(t1+1)).trim(); break; 
    			case 3: this.table = (row.substring(t1+1)).trim(); break; 
    			case 4: this.user = (row.substring(t1+1)).trim(); break; 
    			case 5: this.pass = (row.substring(t1+1)).trim(); break; 
    			default: throw new ServerException("Configuration file is corrupted");
    		}
    		index++;
    	}
    	} finally {
    		br.close();
    	}
    	this.url = this.driver+"://"+this.server+"/"+this.db;
    	if (this.driver==null || this.server==null || this.db==null || this.table==null||this.url==null||this.user==null||this.pass==null) throw new ServerException("Configuration file is corrupted");
    }
    
    /**
     * Any failure, from loading the driver to running the statement, is printed with a Fatal Error
     * prefix instead of being thrown, so main still returns normally.
     */
    private void setup() {
        try {
            String query;
            Class.forName("com.mysql.jdbc.Driver").newInstance();
            Connection con = DriverManager.getConnection(this.url,
                                                         this.user, this.pass);
            query = "create table if not exists " + this.table + " " +
                    "(IP varchar(15) not null, " +
                    "Port smallint unsigned not null, " + 
                    "nickname varchar(255) not null, " +
                    "instrument varchar(255) not null, " + 
                    "IMClient varchar(255) not null, " + 
                    "IMHandle varchar(255) not null, " + 
                    "lastModified timestamp default null);";
            Statement cs = con.createStatement();
            cs.execute(query);
            System.out.println("Table " + this.table +
                               " [if not exists] has been sucessfully created");
            con.close();
        }
        catch (Exception e) {
            System.out.print("Fatal Error: "+e.getMessage());
        }
    }

    public static void main(String[] args) throws Exception {
        new ServerSetup();
    }

}
