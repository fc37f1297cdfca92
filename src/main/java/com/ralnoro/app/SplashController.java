package com.ralnoro.app;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

//
//  <hr>
//  <b>Splash Screen Controller</b> - keeps track of a single splash screen
//  for the entire application.
//  <p>
//  a singleton that listens for window opens and kills the splash screen
//  when another window opens.  we will create one of these when a user
//  specifies sas.app.splash.path and will stay around until closed.
//  <hr>
//
final class SplashController implements Runnable, AWTEventListener
{
    /**
     * Single propery is <code>sas.app.splash.path</code>, a FILE or RESOURCE path that can be passed to
     * ClassLoader.getResourceAsStream( <i>path</i> ) or the java.io.File constructor.
     **/
    public static final String PROP_SPLASH_PATH = "sas.app.splash.path";

    /**
     * Set once a splash has been attempted; it is only attempted one time.
     **/
    private static boolean s_wet = false;

    /**
     * Our single global instance - non-null when a splash screen is present.   We can go back to null after that.
     * Not valid until someone calls #doSplash() or #doSplash( String ).
     **/
    private static SplashController s_instance;
    
    /**
     * If non-null, raw image bytes that we will produce a JWindow covering the image boundaries.
     **/
    private byte[] m_imageBytes;
    
    /**
     * Our new window that we will ultimately pop up.
     **/
    private JWindow m_window;

    /**
     * The toolkit back to which we registered the AWTEventListener for closeability.  Will null immediately before
     * we try to unregistere -- this way we only do it once.
     **/
    private Toolkit m_toolkitListened;
    
    /**
     * Our watcher telling us that the main thread terminated.
     **/
    private DeathKnell m_knell;
    
    /**
     * Mark this class as wet, returning whether it already was.
     **/
    private static synchronized boolean wet()
    {
        // This test-and-set is atomic under the class lock, so exactly one caller ever gets false
        // and goes on to attempt a splash.
        boolean rc = s_wet;
        
        if (!rc)
        {
            s_wet = true;
        }
        
        return rc;
    }

    /**
     * Return true if this class has registered interest in the property once before.  Might not be closed.
     **/
    private static synchronized boolean isWet()
    {
        return s_wet;
    }

    /**
     * Return the JWindow that is the splash window, else null if there is no such window.
     * <p>
     * The reason this can be null is if 1) there is no <code>-Dsas.app.splash.path=file</code>, or 2) if the
     * JVM already shows its own splash screen, or 3) if the splash has been closed.
     * <p>
     * @return  the splash window or null.
     **/
    public static JWindow getSplashWindow()
    {
        SplashController instance = getInstance();
        
        //  simple stuff.
        return (instance == null) ? null : instance.getWindow();
    }

    /**
     * Close the splash window.  This might have already been done by the time we get here, but just make sure.
     * <p>
     * Can be safely called even if not initialized.
     **/
    public static void closeSplash()
    {
        SplashController instance = getInstance();
        
        //  simple stuff.
        if (instance != null)
        {
            instance.close();
        }
    }

    /**
     * Return our single instance of this class if still present.
     **/
    static synchronized SplashController getInstance()
    {
        return s_instance;
    }

    /**
     * Save off our instance.
     **/
    private static synchronized void setInstance( SplashController s )
    {
        //  simple store.
        s_instance = s;
    }

    /**
     * Look up the location of a splash screen in <code>sas.app.splash.path</code>.
     **/
    static void doSplash()
    {
        //  wet yet?  forget trying.
        if (isWet())
        {
            return;
        }
        
        String sp = (String)java.security.AccessController.doPrivileged( new GetSystemPropertyAction( PROP_SPLASH_PATH ) );
        if (sp == null)
        {
            return;
        }
        
        doSplash( sp );
    }

    /**
     * Create a splash screen, save it in this class, add AWT listener to eliminate it.
     **/
    static void doSplash( String path )
    {
        byte[] bytes;
        SplashController sc;
        Object rc;
        
        //  if no file, then bail.
        if (path == null)
        {
            return;
        }

        //  only create it once for the application.
        if (wet())
        {
            return;
        }

        //  no graphics is also bad for splashing.
        if (GraphicsEnvironment.isHeadless())
        {
            return;
        }

        //  we might be on Java 6 or later.  if so and java.awt.SplashScreen already shows a splash, we leave it be.
        String spec = (String)java.security.AccessController.doPrivileged( new GetSystemPropertyAction( "java.specification.version" ) );
        if (spec != null)
        {
            VersionSpec vspec = VersionSpec.parseVersion( spec );
            VersionSpec ONE_SIX = VersionSpec.parseVersion( "1.6" );
            assert ONE_SIX != null;
            if (vspec != null && vspec.compareTo( ONE_SIX ) >= 0)
            {
                //  is 1.6 or later (probably)
                //
                //  see if we have a SplashScreen.
                Class clsSplash = null;
                try
                {
                    clsSplash = SplashController.class.getClassLoader().loadClass( "java.awt.SplashScreen" );
                }
                catch( ClassNotFoundException | ExceptionInInitializerError cnfex )
                {
                }

                //  if we found it, ask whether the JVM is already showing a splash.
                if (clsSplash != null)
                {
                    //  bail if we got one.
                    rc = Util.invoke( clsSplash, "getSplashScreen", new Class[] {}, new Object[] {}, clsSplash, null );
                    if (rc != null)
                    {
                        return;
                    }
                }
            }
        }

        //  read from the path.
        try
        {
            bytes = getImageBytes( path );
        }
        catch( IOException ioex )
        {
            // Because the class is already marked, a failed image read is not retried on a later
            // call.
            throw new RuntimeException( ioex );
        }

        //  create it and our singleton instance, start it.
        sc = new SplashController( bytes );
        sc.createSplash();
        setInstance( sc );
    }
    
    /**
     * Fetch image bytes for the specified path, falling back to the ClassLoader if there is not a file.
     **/
    private static byte[] getImageBytes( String path ) throws IOException, ArrayIndexOutOfBoundsException, SecurityException
    {
        //  as file?
        File file = new File( path );
        InputStream stream = null;
        try
        {
            stream = new FileInputStream( file );
            long len = file.length();
            // A Java array cannot hold more than Integer.MAX_VALUE bytes.
            if (len > Integer.MAX_VALUE)
            {
                throw new ArrayIndexOutOfBoundsException( Long.toString( len ) );
            }

            byte[] imageBytes = new byte[ (int)len ];
            new DataInputStream( stream ).readFully( imageBytes );
            return imageBytes;
        }
        catch( FileNotFoundException fnf )
        {
            if (stream != null)
            {
                //  the stream should never be open when the file was not found.
                assert false;

                //  close it up.
                Util.close( stream );
                stream = null;
            }

            //  as resource?
            stream = SplashController.class.getClassLoader().getResourceAsStream( path );
            if (stream == null)
            {
                throw fnf;
            }

            //  read it.
            byte[] buffer = new byte[8192];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int n;
            // A read of 0 is treated as end of stream, just like -1.
            while ((n = stream.read( buffer )) > 0)
            {
                baos.write( buffer, 0, n );
            }
            return baos.toByteArray();
        }
        finally
        {
            Util.close( stream );
        }
    }

    /**
     * Create close ability using the specified image as the splash image.
     **/
    private SplashController( byte[] imageBytes )
    {
        if (imageBytes == null)
        {
            throw Util.illegalNull( "imageBytes" );
        }
        m_imageBytes = imageBytes;

        //  link to the main thread.
        m_knell = new DeathKnell( Thread.currentThread() );
    }

    /**
     * Return our splash window.
     **/
    public synchronized JWindow getWindow()
    {
        return m_window;
    }
    
    /**
     * Dispose our window.
     **/
    public void run()
    {
        assert EventQueue.isDispatchThread();
        
        Window w;
        
        // The window is taken and cleared under the lock, but disposed outside it. That way
        // close() and getWindow() callers are not blocked during the dispose.
        synchronized( this )
        {
            w = m_window;
            m_window = null;
        }
        
        if (w != null)
        {
            w.dispose();
        }
    }

    /**
     * On entry is required to have a non-null imageBytes.  It will be nulled upon
     * completion to reduce memory garbage.
     * <p>
     * It is already assumeed that it is ok to be creating a frame.
     **/
    private void createSplash()
    {
        JWindow splash;
        Container contentPane;
    
        byte[] imageBytes;
        synchronized( this )
        {
            //  already closed?  then don't show anything.
            if (m_imageBytes == null)
            {
                // If the image bytes are already gone, close() ran before we got here. Nothing is
                // shown.
                close();
                return;
            }
            
            imageBytes = m_imageBytes;
            m_imageBytes = null;
        
            //  create the window and listen for window events.
            m_window = splash = new JWindow();
            // The listener is registered under the same lock close() uses, so close() always sees
            // m_toolkitListened and unregisters it.
            m_toolkitListened = Toolkit.getDefaultToolkit();
            m_toolkitListened.addAWTEventListener( this, AWTEvent.WINDOW_EVENT_MASK );
        }
        
        //  content touchers.
        contentPane = splash.getContentPane();
        contentPane.setLayout( new BorderLayout() );
        contentPane.add( new JLabel( new ImageIcon( imageBytes ) ), BorderLayout.CENTER );
    
        //  place in the middle of the desktop.
        GraphicsEnvironment genv = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Point cp = genv.getCenterPoint();
        // pack() must run before the size is read for centering. For example, a centre of
        // (960,540) and a 400x300 window give a location of (760,390).
        splash.pack();
        splash.setLocation( cp.x - splash.getWidth() / 2, cp.y - splash.getHeight() / 2 );
        splash.setVisible( true );
    }
    
    /**
     * Watch window events so that we can turn off the splash window when another window
     * opens or when our own window is closed.
     **/
    public void eventDispatched( AWTEvent event )
    {
        int id;
        Window w;
        
        //  nothing to do if we've been closed already.
        Window ourSplash = getWindow();
        // Once closed, events from other windows are ignored.
        if (ourSplash == null)
        {
            return;
        }
    
        //  check the current window id and see if it matches ours.  if so,
        //  then close our window.
        id = event.getID();
        if (id == WindowEvent.WINDOW_OPENED)
        {
            w = ((WindowEvent)event).getWindow();
            
            //  some other window opened?  then close the splash.
            if (w != ourSplash)
            {
                close();
            }
        }
            
        //  closed?  if it is our splash, clean up.
        else
        if (id == WindowEvent.WINDOW_CLOSED)
        {
            w = ((WindowEvent)event).getWindow();
            
            if (w == ourSplash)
            {
                close();
            }
        }
    }

    /**
     * Turn off the splash window.  Safe to call more than once.
     **/
    synchronized void close()
    {
        //  nuke our instances interest.
        setInstance( null );
        
        //  nuke our image bytes.
        m_imageBytes = null;
        
        //  stop listening for window events.
        if (m_toolkitListened != null)
        {
            m_toolkitListened.removeAWTEventListener( this );
            m_toolkitListened = null;
        }
        
        //  nuke our thread completely.
        if (m_knell != null)
        {
            m_knell.cancel();
            m_knell = null;
        }
    
        //  redirect the removal to that thread if we're not there already.
        if (m_window != null)
        {
            // Swing windows must be disposed on the event dispatch thread. Off that thread, run()
            // does the work later, so m_window stays non-null and isClosed() stays false until
            // then.
            if (EventQueue.isDispatchThread())
            {
                m_window.dispose();
                m_window = null;
            }
            else
            {
                SwingUtilities.invokeLater( this );
            }
        }
    }

    /**
     * Return if we've been closed or not.
     *
     * @return  true if we've called close().
     **/
    synchronized boolean isClosed()
    {
        // This is true only once both the image bytes and the window are released. A close that is
        // still waiting on the event thread reads as not closed.
        return ((m_imageBytes == null) && (m_window == null));
    }

    /**
     * Watches the main thread and closes the splash when it ends.
     **/
    private class DeathKnell implements Runnable
    {
        /**
         * Reference to the main thread.
         **/
        private WeakReference m_refWatchedThread;
        
        /**
         * Reference to the watchdog thread, the one that waits on the main thread.
         **/
        private WeakReference m_refWatchdogThread;

        /**
         * Set if we've been canceled.
         **/
        private boolean m_cancel;
        
        /**
         * Start watching the main thread.
         *
         * @param   mainThread      non-null main thread to link.
         *
         * @exception   IllegalArgumentException    when mainThread is null.
         **/
        DeathKnell( Thread mainThread )
        {
            Thread watchdogThread;
            
            //  parameter edit.
            if (mainThread == null)
            {
                throw Util.illegalNull( "mainThread" );
            }
            
            //  main thread already gone?  then close right away.
            if (!mainThread.isAlive())
            {
                // close() runs before m_knell is assigned, so it cannot cancel this watcher. The
                // watcher still starts and then finds the controller already closed.
                close();
            }
            
            //  save it as a weak reference.
            m_refWatchedThread = new WeakReference( mainThread );
            
            //  build our thread, make it a daemon, then start it.
            watchdogThread = new Thread( this, "mainWatcher" );
            try
            {
                // As a daemon, the watcher never keeps the JVM alive by itself. A failure to set
                // this is ignored.
                watchdogThread.setDaemon( true );
            }
            catch( IllegalThreadStateException | SecurityException etex )
            {
            }
            watchdogThread.start();
        }

        /**
         * Blow off our watchdog thread if it still exists.
         **/
        public synchronized void cancel()
        {
            Thread watchdogThread;
            
            //  blow off our thread.
            m_cancel = true;

            //  if we won't be able to go to the thread, then its easy.
            if (m_refWatchdogThread == null)
            {
                return;
            }
            
            //  if the thread does not exist any more, then just empty the reference.
            watchdogThread = (Thread)m_refWatchdogThread.get();
            if ((watchdogThread == null) || (!watchdogThread.isAlive()))
            {
                m_refWatchdogThread = null;
                return;
            }
                    
            //  blam.  the watchdog thread will nuke the reference when its done.
            try
            {
                // The interrupt wakes join() in run(). The loop there then sees m_cancel and
                // returns.
                watchdogThread.interrupt();
                m_refWatchdogThread = null;
            }
            catch( SecurityException sex )
            {
                //  if we get a security exception, then we can't really do much.  allow the watch dog to be held.
            }
        }

        /**
         * Wait for the main thread to end, then close the splash.
         **/
        public void run()
        {
            Thread mainThread;
    
            //  grab our main thread or bail.
            synchronized( this )
            {
                // The reference is taken once and cleared, so a second run() returns immediately.
                WeakReference refWatchedThread = m_refWatchedThread;
                m_refWatchedThread = null;

                //  if the reference is null, then we've been canceled already.
                if (refWatchedThread == null)
                {
                    return;
                }
                
                //  get the thread from its reference.  er, bail if that was null.
                mainThread = (Thread)refWatchedThread.get();
                if (mainThread == null)
                {
                    return;
                }
                
                //  if we've been canceled, then we're also empty.
                if (m_cancel)
                {
                    return;
                }
                
                //  remember ourselves as the watchdog thread.
                if (m_refWatchdogThread == null)
                {
                    m_refWatchdogThread = new WeakReference( Thread.currentThread() );
                }
                else
                {
                    assert false;
                }
            }
            
            //  wait for the main thread to finish.
            try
            {
                while (true)
                {
                    //  if we're told to cancel, bail right away.
                    synchronized( this )
                    {
                        if (m_cancel)
                        {
                            return;
                        }
                    }
                    
                    //  if the splash is closed or has been closed, it may not be worth it anymore.
                    if (SplashController.this.isClosed())
                    {
                        return;
                    }
                    
                    //  cross our fingers and wait.
                    try
                    {
                        // join() returns only when the main thread has ended. Interrupts are
                        // swallowed and the checks above run again.
                        mainThread.join();
                        break;
                    }
                    catch( InterruptedException iex )
                    {
                    }
                }
            }
            finally
            {
                //  kill off our reference.
                synchronized( this )
                {
                    m_refWatchedThread = null;
                    m_refWatchdogThread = null;
                }
            }
            
            //  the main thread is done; close the splash.
            SplashController.this.close();
        }
    }
}
