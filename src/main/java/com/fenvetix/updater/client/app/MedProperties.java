/*
 * Loads database settings from MedProperties.txt in the base directory and builds a jTDS SQL
 * Server connection from them. load() must run before createConnection(), because createConnection
 * calls equals on domain and instance, and only load or the setters give them values. Blank or
 * missing properties fall back to the defaults. User and password found in the file are decrypted
 * with Cypher, and the default password is decrypted with OSCCypher. createConnection returns null
 * on any failure, and AccuroDetector reads that as "no site identification".
 */
package com.fenvetix.updater.client.app;

import com.optimedirect.cypher.OSCCypher;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import net.sourceforge.jtds.util.SSPIJNIClient;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MedProperties {
    private static final Log log = LogFactory.getLog(MedProperties.class);
    
    private final String DRIVER = "net.sourceforge.jtds.jdbc.Driver";
    private final String URL = "jdbc:jtds:sqlserver://";
    private static final String DATABASE_SERVER = "DATABASESERVER";
    private static final String DATABASE = "DATABASE";
    private static final String INSTANCE = "SRVINSTANCE";
    private static final String DB_USER = "DBUSER";
    private static final String DB_PASSWORD = "DBPASSWORD";
    private static final String DB_PORT = "DBPORT";
    private static final String DB_DOMAIN = "DBDOMAIN";
    private static final String DB_SSO = "DBSSO";
    
    private static final String DEFAULT_SERVER = "127.0.0.1";
    private static final String DEFAULT_DATABASE = "MedAdmin";
    private static final String DEFAULT_USER = "sa";
    private static final String DEFAULT_PASSWORD = "005c14a5601cd1e516adcea51d62dbdbda9341600354407edb6fad806394cd0b27dfcf92feb7f583b5023a17b86afd996fedcb11f211b6511acc682acc85034f2f3884435d854ef83901008d37f4131463604c17bd3f106746ad9867b0d0a162e079d29a1cbddbddb7a44d1c08bf2ba8c3ebc4f0a94d1387e3f4403b53c3a1dbde";
    private static final String DEFAULT_INSTANCE = "";
    /**
     * Any port of zero or below is left out of the URL, so "-1" lets the driver use its own port.
     */
    private static final String DEFAULT_PORT = "-1";
    private static final String DEFAULT_DOMAIN = "";
    private static final String DEFAULT_SSO = "false";
    
    private String server;
    private String database;
    private String instance;
    private String user;
    private String password;
    private int port;
    private String domain;
    private boolean sso;
            
    public MedProperties() {
    }
    
    public Connection createConnection() {
        try {
            log.debug("Creating Connection to Database");
            // Loads the driver class so that DriverManager can find a driver for the jtds URL.
            Class.forName(DRIVER);
            StringBuffer buf = new StringBuffer();
            buf.append(URL);
            buf.append(server);
            if(port > 0) {
                buf.append(":");
                buf.append(port);
            }
            buf.append("/");
            buf.append(database);
            buf.append(";appName=AccuroUpdater");
            // With SSO, no user, password or domain is added. The native SSPI client is
            // initialised first, and a failure there is only printed; the connection is still
            // attempted.
            if(isSso()) {
                try {
                    SSPIJNIClient.getInstance().invokeInitialize();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                buf.append(";user=");
                buf.append(user);
                buf.append(";password=");
                buf.append(password);
                if(!domain.equals("")) {
                    buf.append(";domain=");
                    buf.append(domain);
                }
            }
            if(!instance.equals("")) {
                buf.append(";instance=");
                buf.append(instance);
            }
            // Every exception, whether from the driver class, a null field or the connect itself,
            // is logged, and null is returned.
            return DriverManager.getConnection(buf.toString());
        } catch(Exception e) {
            log.error("Unable to connect to database.", e);
            return null;
        }
    }
    
    /**
     * A missing or unreadable file leaves prop empty, so every setting takes its default value.
     */
    public void load() {
        Properties prop = new Properties();
        File file = new File(UpdateSettings.getBaseDir(), "MedProperties.txt");
        if(file.exists()) {
            FileInputStream fis = null;
            try {
                log.debug("Reading MedProperties from " + file.getAbsolutePath());
                fis = new FileInputStream(file);
                prop.load(fis);
            } catch(Exception e) {
                log.error("Unable to read MedProperties (" + file.getAbsolutePath() + ")", e);
            } finally {
                IOUtils.closeQuietly(fis);
            }
        } else {
            //Quietish Error
            log.warn("MedProperties not avaliable. (" + file.getAbsolutePath());
        }
        //Get the server from the properties file.
        setServer(getProperty(prop, DATABASE_SERVER, DEFAULT_SERVER));

        //Get the database from the properties file.
        setDatabase(getProperty(prop, DATABASE, DEFAULT_DATABASE));
        
        setInstance(getProperty(prop, INSTANCE, DEFAULT_INSTANCE));
        
        // A DBPORT value that is not numeric makes parseInt throw out of load before the user and
        // password are set.
        setPort(Integer.parseInt(getProperty(prop, DB_PORT, DEFAULT_PORT)));
        
        setDomain(getProperty(prop, DB_DOMAIN, DEFAULT_DOMAIN));
        
        // parseBoolean enables SSO only for "true", in any case; any other text turns it off.
        setSso(Boolean.parseBoolean(getProperty(prop, DB_SSO, DEFAULT_SSO)));

        //Get the encrypted username from the properties file
        String username = getProperty(prop, DB_USER, "");
        //if the username is empty its standard sa
        if (username.equals("")) {
            setUser(DEFAULT_USER);
        } //if not decrypt
        else {
            try {
                Cypher cypher = new Cypher();
                setUser(cypher.decryptToString(username));
            } catch (Exception e) {
                // On failure the user keeps its previous value, which is null for a freshly built
                // object.
                log.error("Unable to decyrption database username.", e);
            }
        }

        //Get the encrypted password from the properties file
        String password = getProperty(prop, DB_PASSWORD, "");
        //if the password is empty use the default password
        if (password.equals("")) {
            OSCCypher cypher = new OSCCypher();
            cypher.decrypt("5551610");
            setPassword(cypher.decrypt(DEFAULT_PASSWORD));
        } //if not decrypt
        else {
            try {
                Cypher cypher = new Cypher();
                setPassword(cypher.decryptToString(password));
            } catch (Exception e) {
                log.error("Unable to decyrption database password.", e);
            }
        }
    }
    
    /**
     * Values are trimmed, so "  MedAdmin " gives "MedAdmin". A missing key or a value made only of
     * whitespace gives defaultValue.
     */
    private String getProperty(Properties props, String field, String defaultValue) {
        String v = props.getProperty(field, "").trim();
        if(v.equals("")) {
            return defaultValue;
        }  else {
            return v;
        }
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
    
    
    public boolean isSso() {
        return sso;
    }

    public void setSso(boolean sso) {
        this.sso = sso;
    }
}
