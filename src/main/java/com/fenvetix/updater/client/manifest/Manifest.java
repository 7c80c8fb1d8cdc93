/*
 * Builds an up-to-date release description of the update directory by loading the stored manifest,
 * pruning entries that no longer match the disk, adding unlisted files and rewriting the manifest.
 * getUpdatedManifest runs these steps in that order on one Release object, which validation
 * changes in place, so the saved copy and the returned value match. Any problem loading the stored
 * manifest falls back to an empty Release, so the directory is then described from the disk alone.
 */
package com.fenvetix.updater.client.manifest;

import com.fenvetix.updates.GeneralVersion;
import com.fenvetix.updates.ReleaseDecoder;
import com.fenvetix.updates.ReleaseEncoder;
import com.fenvetix.updates.UpdateFileFactory;
import com.fenvetix.updates.data.FilePath;
import com.fenvetix.updates.data.Release;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Maintains a manifest of the files in the update directory. The stored
 * manifest is checked against the disk and extended with any files not yet
 * listed, then written back.
 */
public class Manifest {
  private static final Log log = LogFactory.getLog(Manifest.class);
  public static final String MANIFEST_FILE = ".UpdateManifest.xml";

  private File updateDirectory;

  public Manifest(File updateDirectory) {
    this.updateDirectory = updateDirectory;
  }
  
  public Release getUpdatedManifest() {
    Release release = loadManifest();
    validateManifest(release);
    saveManifest(release);
    return release;
  }

  private void saveManifest(Release release) {
    File saveTo = new File(updateDirectory, MANIFEST_FILE);

    ReleaseEncoder encoder = new ReleaseEncoder(release, "5.5.1");
    encoder.encodeTo(saveTo);
  }

  /**
   * Returns the decoded manifest only when the file exists, decodes to a non-null result and
   * carries a spec version equal to the one saveManifest writes; every other case, decode
   * exceptions included, yields an empty Release.
   */
  private Release loadManifest() {
    File readFrom = new File(updateDirectory, MANIFEST_FILE);
    if (readFrom.isFile()) {
      ReleaseDecoder decoder = new ReleaseDecoder();
      InputStream fin = null;

      try {

        fin = new BufferedInputStream(new FileInputStream(readFrom));

        Release result = decoder.decode(fin);
        if (result == null) {
          return new Release();
        }

        // only a manifest written with the current spec version is reused
        String spec = decoder.getSpecVersion();
        if (spec != null) {
          GeneralVersion v = new GeneralVersion(spec);
          if (v.compareTo("5.5.1") == 0) {
            return result;
          }
        }

        return new Release();
      } catch (Exception e) {
        log.error("Error reading manifest: " + readFrom.getPath());
        return new Release();
      } finally {
        if (fin != null) {
          IOUtils.closeQuietly(fin);
        }
      }
    }

    return new Release();
  }

  private void validateManifest(Release release) {
    // check existence, date modified and file size! do not bother with
    // checksums.
    Set<String> existingPaths = new HashSet<String>();

    // Removal goes through the iterator so entries can be dropped from the list while it is being
    // walked.
    ListIterator<FilePath> li = release.getFiles().listIterator();
    while (li.hasNext()) {
      FilePath file = li.next();

      File f = pathToFile(file);

      boolean valid = true;
      if (!f.isFile()) {
        valid = false;
      } else if (f.lastModified() != file.getFile().getLastModified().longValue()) {
        valid = false;
      } else if (f.length() != file.getFile().getFileLength()) {
        valid = false;
      }
      if (!valid) {
        li.remove();
      } else {
        existingPaths.add(file.getRelativePath() + '/' + file.getFile().getFileName());
      }
    } 

    // The version marker and the manifest itself are added in the same relative path, '/', file
    // name form as the kept entries, in the set handed to the directory scan.
    existingPaths.add("/.update_version");
    existingPaths.add("/" + MANIFEST_FILE);

    UpdateFileFactory.addDirectoryContentsToRelease(release, updateDirectory, existingPaths, true);
  }

  private File pathToFile(FilePath path) {
    // Relative paths are stored with '/' separators; for example "lib/ext" with "a.jar" becomes
    // lib, ext, a.jar under the update directory, joined with the platform separator.
    String dirPath = path.getRelativePath().replace('/', File.separatorChar);
    return new File(updateDirectory, dirPath + File.separator + path.getFile().getFileName());
  }
}
