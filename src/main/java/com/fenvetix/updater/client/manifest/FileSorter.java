/*
 * Orders file paths case-insensitively by relative directory first, then by file name, so entries
 * in one directory sort together by name.
 */
package com.fenvetix.updater.client.manifest;

import com.fenvetix.updates.data.FilePath;

import java.util.Comparator;

public class FileSorter implements Comparator<FilePath> {
  public int compare(FilePath o1, FilePath o2) {
    int c1 = o1.getRelativePath().compareToIgnoreCase(o2.getRelativePath());
    if (c1 != 0) {
      return c1;
    }
    return o1.getFile().getFileName().compareToIgnoreCase(o2.getFile().getFileName());
  }
}
