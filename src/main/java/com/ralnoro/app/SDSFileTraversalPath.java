package com.ralnoro.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;

/**
 * SDSDestTraversalPath implementation that wraps a {@link java.io.File}.
 */
class SDSFileTraversalPath implements SDSDestTraversalPath {

  /**
   * A stack of ancestor directories. Index 0 is the root given to the constructor, and size() is
   * the depth below it.
   */
  private final List m_parents = new ArrayList();
  private File m_current;

  SDSFileTraversalPath(File f) {
    if (f == null) {
      throw Util.illegalNull("f");
    }
    m_current = f.getAbsoluteFile();
  }

  /**
   * The name is validated before the stack changes, so a rejected name leaves the path unchanged.
   */
  public void push(String name) {
    SDSImageServerConnection.validateSimpleName(name);
    m_parents.add(m_current);
    m_current = new File(m_current, name);
  }

  public void pop() throws EmptyStackException {
    int n = m_parents.size();
    if (n <= 0) {
      throw new EmptyStackException();
    }
    m_current = (File) m_parents.remove(n - 1);
  }

  public int relativeDepth() {
    return m_parents.size();
  }

  public String getPath() {
    return m_current.getPath();
  }

  File getPathFile() {
    return m_current;
  }

  /**
   * The result is "/" at the root and has no leading slash otherwise. For example, root/a/b gives
   * "a/b": parents[0] is the root and is skipped, parents[1] is "a", and current is "b".
   */
  public String getRelPath() {
    int n = m_parents.size();
    if (n <= 0) {
      return "/";
    }

    StringBuffer rc = new StringBuffer();
    // exclude parents[0], since that is the root
    for (int i = 1; i < n; i++) {
      if (rc.length() > 0) {
        rc.append('/');
      }
      rc.append(((File) m_parents.get(i)).getName());
    }
    if (rc.length() > 0) {// rc.length() now is 0 for root
      rc.append('/');
    }
    rc.append(m_current.getName());
    return rc.toString();
  }

  public void close() {// no-op
  }

  public String[] list() {
    return m_current.list();
  }

  public boolean mkdirs() {
    return m_current.mkdirs();
  }

  public boolean isDirectory() {
    return m_current.isDirectory();
  }

  public boolean isFile() {
    return m_current.isFile();
  }

  public boolean exists() {
    return m_current.exists();
  }

  public long lastModified() {
    return m_current.lastModified();
  }

  public long length() {
    return m_current.length();
  }
  public InputStream openSource() throws IOException {
    return new FileInputStream(m_current);
  }

  public OutputStream openDest() throws IOException {
    return new FileOutputStream(m_current);
  }

  public void setLastModified(long millis) {
    m_current.setLastModified(millis);
  }

  /**
   * Returns true when nothing exists at the path afterwards, including when nothing existed to
   * begin with. A directory is first tried with a plain delete, which succeeds only when it is
   * empty.
   */
  public boolean delete() {
    if (!m_current.exists()) {
      return true;
    }
    try {
      m_current.delete();
    } catch (SecurityException e) {// no-op
    }
    if (!m_current.exists()) {
      return true;
    }

    // lets do it recursively:
    if (!m_current.isDirectory()) {
      // unknown file state
      return false;
    }

    // Depth-first deletion without recursion. path holds the directories being processed, and
    // unprocessedNames[k] holds the subdirectories of path[k] not yet visited. Both lists grow and
    // shrink together.
    List path = new ArrayList();
    List/*<List<File>>*/ unprocessedNames = new ArrayList();
    path.add(m_current);
    while (!path.isEmpty()) {
      int n = path.size();
      File dir = (File) path.get(n - 1);
      List/*<File>*/ unprocessed;
      // The first visit to a directory lists it, deletes its plain files and links at once, and
      // queues its subdirectories; a link to a directory is not followed.
      if (unprocessedNames.size() < n) {
        File[] files = dir.listFiles();
        unprocessedNames.add(unprocessed = new ArrayList());
        if (files != null) {
          for (int i = 0; i < files.length; i++) {
            File f = files[i];
            if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
              unprocessed.add(f);
            } else {
              try {
                f.delete();
              } catch (SecurityException e) {// no-op
              }
            }
          }
        }
      } else {
        unprocessed = (List/*<File>*/) unprocessedNames.get(n - 1);
      }

      // assert: path.size() == unprocessedNames.size() == n
      if (unprocessedNames.size() != n) {
        assert false;
        throw new IllegalStateException("path size " + n + ", but unprocessedNames.size() " + unprocessedNames.size());
      }

      // Once all subdirectories are handled, the directory should be empty. A failed delete is
      // only detected by the final exists() check.
      if (unprocessed.isEmpty()) {
        // delete directory
        try {
          dir.delete();
        } catch (SecurityException e) {// no-op
        }
        // drop dir from path
        path.remove(n - 1);
        // drop its entry from unprocessedNames
        unprocessedNames.remove(n - 1);
      } else {
        // next element of unprocessed becomes next path element
        path.add(unprocessed.remove(unprocessed.size() - 1));
      }
    }
    return !m_current.exists();
  }
}
