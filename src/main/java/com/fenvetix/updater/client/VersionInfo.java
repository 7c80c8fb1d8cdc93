/*
 * Records which path and version of each product is installed, kept as one line per product in a
 * file under the update base directory. getCurrentVersionInfo parses that file into a map keyed by
 * product name, and saveVersions rewrites it from a collection using each entry's toString. The
 * Release constructor builds an entry from a release's product name, path name and version text. A
 * saved entry reads back only if none of its three fields contains whitespace, because each line
 * must split into exactly three tokens.
 */
package com.fenvetix.updater.client;

import com.fenvetix.updater.client.app.UpdateSettings;
import com.fenvetix.updates.data.Release;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;

public class VersionInfo {
    private static final String VersionFilePath = ".update_version";
    /**
     * matches() needs the whole line to be three whitespace-free tokens split by whitespace:
     * "app\tstable\t1.2" is accepted, while a blank line or a four-token line is skipped.
     */
    private static final Pattern LinePattern = Pattern.compile("(\\S+)\\s+(\\S+)\\s+(\\S+)");
    private String product;
    private String path;
    private String version;
    
    public VersionInfo() { }
    
    public VersionInfo(Release r) {
        setProduct(r.getPath().getProduct().getProductName());
        setPath(r.getPath().getPathName());
        setVersion(r.getVersion().toString());
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
    
    /**
     * This is the exact line saveVersions writes, and the tabs satisfy the \s+ separators of
     * LinePattern.
     */
    public String toString() {
        return String.format("%s\t%s\t%s", product, path, version);
    }
    
    /**
     * A missing file gives an empty map. A later line for the same product replaces an earlier
     * one. On a read error the trace is printed and the entries parsed so far are still returned.
     */
    public static Map<String, VersionInfo> getCurrentVersionInfo() {
        Map<String, VersionInfo> version = new HashMap<String, VersionInfo>();
        File versionFile = new File(UpdateSettings.getBaseDir(), VersionFilePath);
        if(versionFile.isFile()) {
            LineIterator i = null;
            try {
            i = FileUtils.lineIterator(versionFile);
            while(i.hasNext()) {
                String line = i.nextLine();
                Matcher m = LinePattern.matcher(line);
                if(m.matches()) {
                    VersionInfo v = new VersionInfo();
                    v.setProduct(m.group(1));
                    v.setPath(m.group(2));
                    v.setVersion(m.group(3));
                    version.put(v.getProduct(), v);
                }
            }
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                // Runs on both success and error so the file handle is released.
                LineIterator.closeQuietly(i);
            }
        }
        return version;
    }
    
    public static void saveVersions(Collection<VersionInfo> versions) {
        try {
            File versionFile = new File(UpdateSettings.getBaseDir(), VersionFilePath);
            // writeLines puts each element's toString() on its own line and replaces the file's
            // old contents; a failure is only printed, and the caller is not told.
            FileUtils.writeLines(versionFile, versions);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
