package com.ralnoro.app;

import java.io.IOException;
import java.io.InputStream;
import java.util.EmptyStackException;

/**
 * A read-only cursor over a tree of directories and files: names are pushed to step down and
 * popped to step back up, and the entry at the cursor is queried or read.
 */
interface SDSTraversalPath {

   void push(String name);

   /**
    * Throws EmptyStackException at the starting path, where nothing has been pushed.
    */
   void pop() throws EmptyStackException;

   /** The number of names pushed below the starting path. */
   int relativeDepth();

   /**
    * The full path at the cursor, including the starting path, unlike getRelPath.
    */
   String getPath();

   /** The path below the starting path, or "/" at the starting path. */
   String getRelPath();

   void close();

   /** The names in the directory at the cursor, or null when it cannot be listed. */
   String[] list();

   boolean isDirectory();

   boolean isFile();

   boolean exists();

   long lastModified();

   long length();

   InputStream openSource() throws IOException;
}
