package com.ralnoro.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Stack;

/**
 * Synchronizes a destination tree with a source tree, copying changed files and
 * deleting local entries that are missing from the source.
 */
class SDSSyncTraversalPath
{
    /**
     * Should we enable the deletion of files in the local directory.  We start out as
     * true, but some clients want to have some files be required and the rest not
     * deleted.
     */
    private boolean                 m_enableDestDeletion;

    /**
     * Source of 'truth'.
     */
    private SDSTraversalPath          m_source;

    /**
     * Destination of 'truth'.
     */
    private SDSDestTraversalPath      m_dest;

    /**
     * If true, normal output debug messages.
     */
    private boolean                 m_debug;

    /**
     * The latest file last mod we've seen.
     */
    private long                    m_latestSourceFileMod = Long.MIN_VALUE;

    /**
     * True if any changes whatsoever have occured.
     * <p>
     * If the source directory structure and the local directory structure
     * are the same - no changes - we will return false.
     */
    private boolean                 m_anyChanges;

    /**
     * True if any file was copied.
     * <p>
     * This value is set when a file does not match, forcing a copy.
     */
    private boolean                 m_anyCopies;

    /**
     * Stack of name iterators, one for each directory level currently being walked.
     */
    private Stack                   m_unprocessedNames = new Stack();

    /**
     * The number of times we should retry a source before giving up.
     */
    private static final int        RETRY_SOURCE_COUNT = 5;

	/**
	 * The delay times in milliseconds that we will wait between retries for
	 * a single source. If more than indicated here, the last one is repeated.
	 */
	private static final int[]		RETRY_SOURCE_DELAY_MILLIS = new int[] { 2000, 10000, 30000 };

    /**
     * Create our traversal path.
     * <p>
     * @param   pathSource          source of truth
     * @param   pathDest            destination version
     * @param   debug               if true, enable debug output
     * <p>
     * @exception   IllegalArgumentException    if path is null.
     */
    SDSSyncTraversalPath( SDSTraversalPath pathSource, SDSDestTraversalPath pathDest )
    {
        this( pathSource, pathDest, false );
    }
    SDSSyncTraversalPath( SDSTraversalPath pathSource, SDSDestTraversalPath pathDest, boolean debug )
    {
        //  nominal case.
        if (pathSource == null)     throw Util.illegalNull( "source" );
        if (pathDest == null)       throw Util.illegalNull( "dest" );
        m_enableDestDeletion = true;
    
        //  save things off.
        m_source = pathSource;
        m_dest = pathDest;
        m_debug = debug;
    }

    /**
     * Trigger a run of the sync.
     * <p>
     * @return  null if success, otw some error text.
     */
    String run()
    {
        String rc;

        // Reset all per-run state so the same instance can run again. Totals from an earlier run
        // must not leak into anyChanges(), anyCopies() or getLatestSourceMod().
        m_latestSourceFileMod = Long.MIN_VALUE;
        m_anyChanges = false;
        m_anyCopies = false;
        m_unprocessedNames = new Stack();

        //  first step.  examine what we got (might be nothing) and walk into sub.
        rc = processFirst();
        if (rc != null)
        {
            return rc;
        }

        //  for each, we then...
        while (!m_unprocessedNames.isEmpty())
        {
            rc = process();
            if (rc != null)
            {
                return rc;
            }
        }

        return null;
    }

    /**
     * Return the latest source modiciation time found in the source hierachy.
     * <p>
     * Returns Long.MIN_VALUE if no source file has been seen.
     * <p>
     * @return  as above.
     */
    long getLatestSourceMod()
    {
        return m_latestSourceFileMod;
    }

    /**
     * Return if any local versions possibly differed from source.
     * <p>
     * @return  true if we found any potential differences.
     */
    boolean anyChanges()
    {
        return m_anyChanges;
    }

    /**
     * Return if any local versions were copied from the source because size or date differed.
     * <p>
     * anyChanges() will return true if anyCopies does.
     * <p>
     * @return  true if we copied any file.
     */
    boolean anyCopies()
    {
        return m_anyCopies;
    }

    /**
     * Call m_source.exists(), and if not exists, then delete the destination. After that process
     * the root name.
     * <p>
     * @return  null if success, otw error.
     */
    private String processFirst()
    {
        // A missing source root still falls through to processNewName(). That call retries for
        // roughly 102 s (2 + 10 + 30 + 30 + 30 seconds) and then returns the "unknown source type"
        // error.
        if (!m_source.exists())
        {
            if (m_enableDestDeletion)
            {
                // Only the destination root is removed here. Its contents are never listed or
                // compared against the source.
                if (!m_dest.delete())
                {
                    return "Unable to delete local " + m_dest.getPath();
                }
            }
        }
        return processNewName();
    }

    /**
     * Take the last added unprocessed name and go ahead and process it.  This might
     * be a directory name, might be a file name, might be nothing (when the current
     * name is exhausted).
     * <p>
     * @return  null if success, otw error text.
     */
    private String process()
    {
        //  current level exhausted?  step back up.
        Iterator it = (Iterator)m_unprocessedNames.peek();
        // An exhausted iterator means its directory is finished. The directory's name is popped
        // from both paths, except at the root level, which was never pushed.
        if (!it.hasNext())
        {
            m_unprocessedNames.pop();
            if (!m_unprocessedNames.isEmpty())
            {
                m_source.pop();
                m_dest.pop();
            }
            return null;
        }
        
        //  inject into both paths.
        String next = (String)it.next();
        // Source and destination paths must always be pushed and popped together, or they stop
        // naming the same relative entry.
        m_source.push( next );
        m_dest.push( next );
        return processNewName();
    }

    /**
     * Process the name currently at the end of both paths.
     * <p>
     * That name could be either a directory or file.  If we find either, short
     * circut with return codes.  Otw, wait a while and re-try.
     * <p>
     * @return  null if success, otw error text.
     */
    private String processNewName()
    {
        int index;
        long millis;

        //  keep trying until we find what we're looking for.
        for( index = 0; index < RETRY_SOURCE_COUNT; index++ )
        {
            //  source is a directory?  then push.
            if (m_source.isDirectory())
            {
                return processDir();
            }

            //  source is a file?  then we're good too...
            else
            if (m_source.isFile())
            {
                // A file is a leaf, so its name is popped in the finally block whatever the
                // outcome, unless it is the root of the sync, which was never pushed. A directory
                // stays pushed until its iterator runs out in process().
                try 
                {
                    return processFile();
                }
                finally
                {
                    //  step back out of the file.
                    if (!m_unprocessedNames.isEmpty())
                    {
                        m_source.pop();
                        m_dest.pop();
                    }
                }
            }

            //  grab the next sleep delay.
            millis = RETRY_SOURCE_DELAY_MILLIS[ Math.min( index, RETRY_SOURCE_DELAY_MILLIS.length - 1 ) ];
            try
            {
                Thread.sleep( millis );
            }
            catch( InterruptedException iex )
            {
                // An interrupt ends the retries immediately with an error. The interrupt status is
                // not restored.
                return "unknown source type (not dir or file) for " + m_source.getPath() +
                    ", m_source.exists? " + m_source.exists() +
                    " (retry " + (index + 1) + " interrupted)";
            }
        }

        //  looks like there is neither a directory or a file at this level.  this is a problem...
        return "unknown source type (not dir or file) for " + m_source.getPath() +
            ", m_source.exists? " + m_source.exists();

    }

    /**
     * Make sure the destination is a directory, delete local entries missing from the
     * source, and queue the sorted source children for processing.
     */
    private String processDir()
    {
        String[] names;
        String entry;
        Set sourceSet;

        //  if present, it must be a directory.
        if (!m_dest.isDirectory())
        {
            m_anyChanges = true;
            // The results of delete() and mkdirs() are ignored. Whether the step worked is judged
            // only by the isDirectory() check below.
            m_dest.delete();
            m_dest.mkdirs();
            
            //  could not create?  we can't continue.
            if (!m_dest.isDirectory())
            {
                return "Unable to create local directory " + m_dest.getPath();
            }
        }

        //  grab our source listing.
        //
        names = m_source.list();
        if (names == null)
        {
            return "Unable to list source (null listing) " + m_source.getPath();
        }

        //  get sorted source files.
        //
        Arrays.sort(names);

        sourceSet = new LinkedHashSet();
        for( int index = 0; index < names.length; index++ )
        {
            sourceSet.add(names[index]);     // preserved the sorted traversal order
        }

        //  only delete files if asked.
        if (m_enableDestDeletion)
        {
            //  walk through the list of local files.
            names = m_dest.list();
            // If the destination cannot be listed, no deletions happen at this level and the walk
            // continues.
            if (names != null)
            {
                for( int index = 0; index < names.length; index++ )
                {
                    entry = names[index];

                    //  if not found, then it needs to be deleted.
                    if (!sourceSet.contains( entry ))
                    {
                        m_anyChanges = true;
                        // The extra entry is pushed only so that delete() can address it. It is
                        // popped straight away and never traversed.
                        m_dest.push( entry );
                        try
                        {
                            if (!m_dest.delete())
                            {
                                return "Unable to delete local " + m_dest.getPath();
                            }
                        }
                        finally
                        {
                            //  pop it off again.  we don't traverse these.
                            m_dest.pop();
                        }
                    }
                }
            }
        }

        //  walking through our source set, post process.
        m_unprocessedNames.add( sourceSet.iterator() );
        return null;
    }

    /**
     * Copy the source file to the destination unless size and date already match.
     */
    private String processFile()
    {
        byte[] bytes;
        int read;
        OutputStream out;
        InputStream in;
        long destFileLastModified;
        boolean success;
        long sourceFileLastModified;
                      
        //  we do our best to compare dates.  lets see.
        sourceFileLastModified = m_source.lastModified();
        // The latest time is tracked even for files that are skipped as unchanged, so it reflects
        // the whole source tree.
        m_latestSourceFileMod = Math.max( m_latestSourceFileMod, sourceFileLastModified );
        
        //  a directory is in the way of the file.
        if (m_dest.isDirectory())
        {
            //  nuke the whole thing.
            m_anyChanges = true;
            // Once the directory is deleted, control falls through to the copy below, which
            // recreates the entry as a file.
            if (!m_dest.delete())
            {
                return "Unable to delete local directory " + m_dest.getPath();
            }
        }
        else
        if (m_dest.isFile())
        {
            //  yes, they are both files.  if the size and date match (which will be assured of moved files) then we
            //  can safely skip.
            destFileLastModified = m_dest.lastModified();
            long sourceLength = m_source.length();
            long destLength = m_dest.length();
            // Equality is exact on both values. A file is skipped only when its length and its
            // modification time both match.
            if ((destFileLastModified == sourceFileLastModified) &&
                (destLength == sourceLength))
            {
                return null;
            }

            //  not the same?  well then its a copy.
        }
        // This point is reached when the destination is missing, was a directory, or differs in
        // size or time.
        m_anyChanges = true;
        m_anyCopies = true;

        //  grab it.
        if (m_debug)
        {
            System.out.println( "copying " + m_source.getRelPath() );
        }

        //  copy the contents.
        bytes = new byte[8192];
        in = null;
        out = null;
        success = false;
        try
        {
            try
            {
                in = m_source.openSource(); 
                out = m_dest.openDest();
    
                // read() may return 0 without ending the stream. Only a negative value ends the
                // loop.
                while (true)
                {
                    read = in.read( bytes );
                    if (read < 0)
                    {
                        break;
                    }
    
                    //  write it out...
                    if (read > 0)
                    {
                        out.write( bytes, 0, read );
                    }
                }
                
                //  flush and set the date on the destination file.
                out.flush();
                // The stream is closed before the time is set, so a later flush cannot touch the
                // modification time. Setting out to null stops the finally block from closing it
                // again.
                Util.close( out );
                out = null;
                // Setting the destination's time to the source's is what lets the next run skip
                // this file by comparing times.
                m_dest.setLastModified( sourceFileLastModified );
                assert m_dest.lastModified() == sourceFileLastModified;

                //  if we get here, we succeeded.
                success = true;

                //  we're done.
                return null;
            }
            catch( IOException ioex )
            {
                return "unable to copy " + m_source.getPath() + 
                                " to " + m_dest.getPath() + ": " + ioex.getMessage();
            }
        }
        finally
        {
            //  close off the copy if we opened it.
            Util.close( out );
    
            //  close the source too.
            Util.close( in );
            
            //  if this copy didn't work, get rid of it.
            if (!success)
            {
                // Any failure, including a runtime exception, removes the partial destination. A
                // half-written file therefore never passes the size and date check later.
                m_dest.delete();                
            }
        }
    }
}
