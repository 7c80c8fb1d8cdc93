/*
 * Decides whether Accuro is running for this installation. When the database yields a
 * SiteIdentification, it broadcasts a type -1 message through a MessageEngine and waits one second
 * for handleMessage to see a type -2 reply. When no identification is available, it falls back to
 * tasklist on Windows and returns false on other systems. replyReceived is written by the message
 * callback and read by the calling thread, which is why it is volatile. Any Throwable ends in
 * false.
 */
package com.fenvetix.updater.client.app;

import com.fenvetix.communication.Message;
import com.fenvetix.communication.MessageEngine;
import com.fenvetix.communication.MessageHandler;
import com.fenvetix.communication.MulticastCommunication;
import com.fenvetix.communication.SiteIdentification;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AccuroDetector implements MessageHandler {
    private final Log log = LogFactory.getLog(getClass());
    
    /**
     * Finds a tasklist CSV row whose first field is Accuro.exe, with or without quotes and in any
     * case: "\"ACCURO.EXE\",\"1234\",..." matches.
     */
    private Pattern ACCURO_LINE_PATTERN = Pattern.compile("^\"?Accuro\\.exe\"?,", Pattern.CASE_INSENSITIVE);
    
    private volatile boolean replyReceived;
    
    public boolean detectAccuro(MedProperties props) {
        // Cleared first so that a reply left over from an earlier call cannot count for this one.
        replyReceived = false;
        try {
            Connection conn = props.createConnection();
            SiteIdentification id = null;
            if(conn != null) {
                // Only the identification is needed, so the connection is closed straight after it
                // is read. A null connection leaves id null and leads to the process-list path.
                id = SiteIdentification.populateFromConnection(conn);
                try {
                    conn.close();
                } catch (SQLException ex) {
                    log.error("Error closing connection to database.", ex);
                }
            }
            if(id == null) {
                if(System.getProperty("os.name").contains("Windows")) {
                    String lookupProcess = "tasklist /fi \"Imagename eq Accuro.exe\" /fo csv /nh";
                    List<String> lines;
                    try {
                        Process p = Runtime.getRuntime().exec(lookupProcess);
                        lines = IOUtils.readLines(p.getInputStream());
                    } catch (IOException ex) {
                        log.warn("Unable to detect running Accuros.", ex);
                        return false;
                    }
                    // Any matching row is enough here, whatever directory it runs from, unlike the
                    // message path, which compares the apply directory.
                    for(String line: lines) {
                        if(ACCURO_LINE_PATTERN.matcher(line).find()) {
                            return true;
                        }
                    }
                }
            } else {
                // The engine is started before the query goes out so that a reply can reach
                // handleMessage.
                MessageEngine engine = new MessageEngine(id, this, MulticastCommunication.getLocalInstance());
                engine.start();
                
                Message msg = new Message(-1);
                engine.sendMessage(msg);
                try {
                    // This fixed one-second wait is the only window in which a reply can set
                    // replyReceived before it is returned.
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    //ignore error
                }
                // A reply that arrives after the one-second sleep is not counted.
                return replyReceived;
            }
            return false;
        } catch(Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Only type -2 replies count. A reply with content counts only when that content equals the
     * apply directory's absolute path, ignoring case ("C:\\Accuro" matches "c:\\accuro"). An empty
     * reply counts for any installation. Returns null in every case.
     */
    public Message handleMessage(Message message) {
        if(message.getMessageType() == -2) {
            if(message.getLength() > 0) {
                String directory = message.getContentAsString();
                File myDir = UpdateSettings.getApplyDir();
                if(myDir.getAbsolutePath().equalsIgnoreCase(directory)) {
                    replyReceived = true;                                   
                }
            } else {
                replyReceived = true;
            }
        }
        return null;
    }
}
