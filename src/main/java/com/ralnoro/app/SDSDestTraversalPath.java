package com.ralnoro.app;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A traversal path that can also be written: the destination of a sync.
 */
interface SDSDestTraversalPath extends SDSTraversalPath {

   boolean mkdirs();

   /**
    * Writes the entry at the cursor.
    */
   OutputStream openDest() throws IOException;

   /**
    * Takes milliseconds, the unit lastModified returns.
    */
   void setLastModified(long millis);

   /** Deletes the entry at the cursor, a directory with its contents; true when nothing is left. */
   boolean delete();
}
