/*
 * Static helpers that connect plugin repositories, pick lists and class loaders. They build maps
 * and URL lists of selected plugins, relaunch a user main class under a new application class
 * loader, turn pick lists into request maps and sets, resolve dependency URLs for a classpath, and
 * build repository chains from directories that hold a plugins folder. Splash control and
 * loaded-plugin queries go through reflection on loaders found at run time, and results that cross
 * loaders are copied by serialization. The only shared state is a few constants, and
 * launchLocatorEntryPoint is synchronized on the class.
 */
package com.ralnoro.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.Attributes;

import javax.swing.JWindow;

/**
 * Methods that need to be public but are not part of the public API.
 */
public final class NonAPI
{

    /**
     * Returns null when the pick list cannot be read or the repository location is not a
     * directory. Otherwise it returns an insertion-ordered map from name plus separator plus
     * version string to the plugin file's URL. For example, name "a", separator "_" and version
     * "1.0" give the key "a_1.0". A duplicate key replaces the earlier URL but keeps the earlier
     * position.
     */
    public static Map
    configuratorHelper(
        File repositoryLocation, 
        URL pickListLocation,
        String idStringNameVersionSeparator
    ) throws IllegalArgumentException, RepositoryException
    {
        if (repositoryLocation == null)
        {
            throw Util.illegalNull("repositoryLocation");   //NO18N
        }
        if (pickListLocation == null)
        {
            throw Util.illegalNull("pickListLocation");      //NO18N
        }
        if (idStringNameVersionSeparator == null)
        {
            throw Util.illegalNull("idStringNameVersionSeparator");//NO18N
        }
        InputStream s = null;
        PickList pickList;
        try
        {
            // The finally block runs on both the success and the IOException path, so the opened
            // stream is handed to Util.close whether or not PickList parsing succeeds.
            s = pickListLocation.openStream();
            pickList = new PickList(s);
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            Util.close(s);
        }
        // The pick list is read first, so an unreadable pick list returns null before the
        // directory is even checked.
        if (!repositoryLocation.isDirectory())
        {
            return null;
        }

        Repository repository = Repository.
            newChain(new File[] { repositoryLocation });
        Plugin[] plugins = repository.find(pickList);
        Map rc = new LinkedHashMap();
        for (int i = 0; i < plugins.length; i++)
        {
            Plugin p = plugins[i];
            File f = p.getFile();
            // With assertions disabled, a plugin without a file is simply skipped and the loop
            // goes on.
            if (f == null)
            {
                assert false;
            }
            else
            {
                URL u = Util.toURL(f);
                // Plugins whose file gives no URL are left out of the map rather than mapped to
                // null.
                if (u != null)
                {
                    String key = p.getName() 
                        + idStringNameVersionSeparator 
                        + p.getVersion().toVersionString();
                    rc.put(key, u);
                }
            }
        }
        return rc;
    }

    /**
     * Class-level synchronization keeps two launches from interleaving the swap of the system and
     * context class loaders. The caller may be a Class or any instance, in which case its runtime
     * class is used.
     */
    public static synchronized void
    launchLocatorEntryPoint(
        Object caller, 
        String[] args
    ) throws
        ClassNotFoundException, 
        ExceptionInInitializerError, 
        Exception
    {
        if (caller == null)
        {
            throw Util.illegalNull("caller");   //NO18N
        }
        // The array is copied so that later changes to the caller's array do not reach the user
        // main, and a null array becomes an empty one.
        if (args != null)
        {
            String[] copy = new String[args.length];
            if (args.length > 0)
            {
                System.arraycopy(args, 0, copy, 0, args.length);
            }
            args = copy;
        }
        else
        {
            args = new String[0];
        }
        Class callerClass = caller instanceof Class ? (Class) caller : 
            caller.getClass();
        LaunchLocatorEntryPoint ll = new LaunchLocatorEntryPoint(callerClass);
        AppClassLoader newSys = new AppClassLoader(
            callerClass.getClassLoader(),
            ll);
        // The system, thread-context and event-queue loaders are all switched before the user main
        // class is loaded, so code that runs from main sees the new loader wherever it looks.
        Hacks.setSystemClassLoader(newSys);
        updateContextClassLoaders(newSys);
        Hacks.updateEventQueueContextClassLoader(newSys);   
        Class userMainClass = newSys.loadClass(ll.getUserMain());
        // Util.invoke reports a failure through this one-slot array instead of throwing. Errors
        // and Exceptions from the slot are rethrown as they are, and any other Throwable is
        // wrapped in a RuntimeException.
        Throwable[] rcProblem = new Throwable[1];
        Util.invoke(
            userMainClass,
            "main",                      //NO18N
            new Class[] {String[].class },
            new Object[] { args },
            void.class,
            rcProblem);
        Throwable t = rcProblem[0];
        if (t == null)
        {
            return;
        }
        if (t instanceof Error)
        {
            throw (Error) t;
        }
        if (t instanceof Exception)
        {
            throw (Exception) t;
        }
        throw new RuntimeException(t);
    }

     /**
      * Sets the context loader of every reachable thread to cl. It first climbs to the root thread
      * group, or to the highest group reachable if a SecurityException stops the climb. It then
      * walks all groups depth-first with an explicit stack. Threads whose context loader is null
      * or already cl are left alone, and threads whose change is refused by a security check are
      * skipped.
      */
     private static void
     updateContextClassLoaders(
         ClassLoader cl
     ) throws IllegalArgumentException
     {
         if (cl == null)
         {
             throw Util.illegalNull("cl"); //NO18N
         }
         ThreadGroup tg = Thread.currentThread().getThreadGroup();
         if (tg == null)
         {
             return;
         }
         try
         {
             for (;;)
             {
                 ThreadGroup p = tg.getParent();
                 if (p == null)
                 {
                     break;
                 }
                 tg = p;
             }
         }
         catch (SecurityException e)
         {
             // we might not be able to get the top level we would like, but
             // at least we have a child of the top level.
         }
 
         List stack = new ArrayList();
         stack.add(tg);
 
         // enumerate returns how many entries it copied, so a full array may mean entries were cut
         // off. For example, with 23 threads n is 23, which is not below 23, so the array doubles
         // to 46 and enumerate runs again. The grown arrays are reused for later groups.
         Thread[] threads = new Thread[23];
         ThreadGroup[] subGroups = new ThreadGroup[23];
         while (!stack.isEmpty())
         {
             tg = (ThreadGroup) stack.remove(stack.size() - 1);
             for (;;)
             {
                 // The false argument lists only this group's direct threads; subgroups are
                 // reached through the stack instead.
                 int n = tg.enumerate(threads, false);
                 if (n < threads.length)
                 {
                     for (int i = 0; i < n; i++)
                     {
                         Thread t = threads[i];
                         if (t == null)
                         {
                             continue;
                         }
                         try
                         {
                             ClassLoader ctx = t.getContextClassLoader();
                             if (ctx == null || ctx == cl)
                             {
                                 continue;
                             }
                             t.setContextClassLoader(cl);
                         }
                         catch (SecurityException e)
                         {
                         }
                     }
                     for (;;)
                     {
                         n = tg.enumerate(subGroups, false);
                         if (n < subGroups.length)
                         {
                             break;
                         }
                         subGroups = new ThreadGroup[subGroups.length * 2];
                     }
                     // Subgroups are pushed in reverse, so they are popped and visited in the
                     // order enumerate returned them.
                     for (int i = n - 1; i >= 0; i--)
                     {
                         tg = subGroups[i];
                         if (tg == null)
                         {
                             continue;
                         }
                         stack.add(tg);
                     }
                     break;
                 }
                 else
                 {
                     threads = new Thread[threads.length * 2];
                 }
             }
         }
     }

     
 
 /**
  * Passes the manifest attributes, the main class name and the launch-locator flag straight to
  * PickList.write.
  */
 public static void
 adsWritePickList(
     PickList pickList,
     Attributes attr,
     String userMainClass,
     boolean useLaunchLocator
 ) throws IllegalArgumentException
 {
     pickList.write(attr, userMainClass, useLaunchLocator);
 }

 /**
  * Clears rcMap first, then maps each request's name to its version range. When two requests share
  * a name, the later one's range wins.
  */
 public static void
 adsExtractRequests(
     PickList pickList,
     Map rcMap
 ) throws IllegalArgumentException
 {
     if (pickList == null)
     {
         throw Util.illegalNull("pickList"); //NON18N
     }
     if (rcMap == null)
     {
         throw Util.illegalNull("rcMap"); //NON18N
     }
     rcMap.clear();

     PluginRequest[] requests = pickList.getRequestsAndExcludes(null, null);
     for (int i = 0; i < requests.length; i++)
     {
         PluginRequest r = requests[i];
         rcMap.put(
             r.getName(), 
             r.getRange());
     }
 }

 /**
  * Rejects a null plugin, then reports the plugin's own tainted flag.
  */
 public boolean
 isTainted(
     Plugin p
 ) throws IllegalArgumentException
 {
     if (p == null)
     {
         throw Util.illegalNull("p"); //NON18N
     }
     return p.isTainted();
 }

 /**
  * Each output set that is not null is cleared before it is filled. rcExcludes is filled by
  * getRequestsAndExcludes, and rcOptional gets the names of the returned requests marked optional.
  * Passing null for either set skips that output, while the request array is still returned.
  */
 public static PluginRequest[]
 adsExtractRequests(
     PickList pickList,
     Set rcExcludes,
     Set rcOptional
 ) throws IllegalArgumentException
 {
     if (pickList == null)
     {
         throw Util.illegalNull("pickList"); //NON18N
     }
     if (rcExcludes != null)
     {
         rcExcludes.clear();
     }
     PluginRequest[] rc = pickList.getRequestsAndExcludes(null, rcExcludes);
     if (rcOptional != null)
     {
         rcOptional.clear();
         for (int i = 0; i < rc.length; i++)
         {
             PluginRequest r = rc[i];
             if (r.isOptional())
             {
                 rcOptional.add(r.getName());
             }
         }
     }
     return rc;
 }

 /**
  * Builds an exclude request that matches every version through VersionSpec.ANY.
  */
 public static PluginRequest
 adsNewExcludeRequest(
     String name
 ) throws IllegalArgumentException
 {
     return new PluginRequest(
         name, 
         VersionSpec.ANY, 
         PluginRequest.TYPE_EXCLUDE);
 }

 /**
  * Builds an optional request limited to the given range.
  */
 public static PluginRequest
 adsNewOptionalRequest(
     String name,
     VersionSpec range
 ) throws IllegalArgumentException
 {
     return new PluginRequest(
         name, 
         range, 
         PluginRequest.TYPE_OPTIONAL);
 }
     
 /**
  * Delegates to the PickList constructor with true as its second argument; the exceptions listed
  * come from that constructor.
  */
 public static PickList
 adsNewRecursivePickList(
     Collection requests
 ) throws IllegalArgumentException, ClassCastException, RepositoryException
 {
     return new PickList(requests, true);
 }

 /**
  * Canonicalizes each file, drops files for which Util.canonical yields null, and converts the
  * rest to URLs for the URL overload. A null or empty array, or one whose entries all drop out,
  * gives ZERO_URLS without touching the repository.
  */
 public static URL[]
 smcResolveDependencies(
     File[] files,
     Repository repository,
     ClassLoader filterCL
 ) throws
     IllegalArgumentException, 
     RepositoryException,
     MalformedURLException
 {
     if (repository == null)
     {
         throw Util.illegalNull("repository");
     }
     if (files == null || files.length <= 0)
     {
         return Util.ZERO_URLS;
     }
     List list = new ArrayList();
     for (int i = 0; i < files.length; i++)
     {
         File f = Util.canonical(files[i]);
         if (f == null)
         {
             continue;
         }
         // toURI().toURL() is where the declared MalformedURLException can arise.
         URL u = f.toURI().toURL();
         list.add(u);
     }
     int n = list.size();
     if (n <= 0)
     {
         return Util.ZERO_URLS;
     }
     URL[] urls = (URL[]) list.toArray(new URL[n]);
     return smcResolveDependencies(urls, repository, filterCL);
 }

 /**
  * Null URLs are dropped and dependencies are parsed from the rest. Whatever getClasspath adds to
  * the ordered set comes first, and the original URLs are appended after it, so duplicates keep
  * their first position. For example, originals [A] with dependency entries [D1, A] give [D1, A].
  */
 public static URL[]
 smcResolveDependencies(
     URL[] urls, 
     Repository repository, 
     ClassLoader filterCL
 ) throws IllegalArgumentException, RepositoryException
 {
     if (repository == null)
     {
         throw Util.illegalNull("repository");
     }
     if (urls == null || urls.length <= 0)
     {
         return Util.ZERO_URLS;
     }
     List origURLs = new ArrayList();
     for (int i = 0; i < urls.length; i++)
     {
         URL u = urls[i];
         if (u == null)
         {
             continue;
         }
         origURLs.add(u);
     }
     if (origURLs.isEmpty())
     {
         return Util.ZERO_URLS;
     }
     LinkedHashSet rc = new LinkedHashSet();
     PickList deps = RepositoryUtil.parseDepsForURLs(origURLs, false);
     if (!deps.isEmpty())
     {
         Map usedPluginNameVersions = null;
         // The filter loader is queried by reflection, so any loader class offering
         // getLoadedPluginNameVersions works. Its map is copied and passed on only when it is
         // non-empty; otherwise null is passed.
         if (filterCL != null)
         {
             Map loadedPluginNameVersions = (Map) Util.invoke(
                 filterCL,
                 "getLoadedPluginNameVersions",
                 Util.VOID,
                 null,
                 Map.class,
                 null);
             if (loadedPluginNameVersions != null &&
                 !loadedPluginNameVersions.isEmpty())
             {
                 usedPluginNameVersions = new HashMap(
                     loadedPluginNameVersions);
             }
         }
         RepositoryUtil.getClasspath(
             repository,
             deps,
             rc,
             usedPluginNameVersions);
     }
     rc.addAll(origURLs);
     return (URL[]) rc.toArray(new URL[rc.size()]);
 }

 /**
  * Returns null for a null loader, a non-Map result, or a map that is not Serializable. An empty
  * map becomes the shared immutable Collections.EMPTY_MAP. Any other map is returned as a
  * serialized copy rather than the loader's own instance.
  */
 public static Map
 smcGetLoadedPluginVersions(
     ClassLoader classLoader
 )
 {
     if (classLoader == null)
     {
         return null;
     }
     Object o = Util.invoke(
         classLoader,
         "getLoadedPluginNameVersions",           //NO18N
         ZERO_CLASSES,        
         ZERO_OBJECTS,        
         Map.class,
         null);
     if (!(o instanceof Map) )
     {
         return null;
     }
     Map m = (Map) o;
     if (m.isEmpty())
     {
         return Collections.EMPTY_MAP;
     }
     // This check comes after the empty check, so an empty map that is not serializable still
     // yields EMPTY_MAP rather than null.
     if (!(o instanceof Serializable))
     {
         return null;
     }
     Object converted = crossClassLoaderBoundary((Serializable) o);
     return converted instanceof Map ? (Map) converted : null;
 }

 /**
  * Writes the object to a byte array and reads it back. The copy's classes are resolved by
  * ObjectInputStream on this side rather than taken from the object that was passed in. Any IO,
  * cast, security or class-not-found failure, or a result that is not Serializable, gives null.
  */
 static Serializable
 crossClassLoaderBoundary(
     Serializable o
 )
 {
     if (o == null)
     {
         return null;
     }
     try
     {
         ByteArrayOutputStream os = new ByteArrayOutputStream();
         ObjectOutput out = new ObjectOutputStream(os);
         out.writeObject(o);
         // Closing flushes the object stream, so the byte array holds the complete object before
         // it is read back.
         out.close();
         ByteArrayInputStream is = new ByteArrayInputStream(
             os.toByteArray());
         ObjectInput in = new ObjectInputStream(is);
         Object rc = in.readObject();
         return rc instanceof Serializable ? (Serializable) rc : null;
     }
     catch (IOException e)
     {
     }
     catch (ClassCastException e)
     {
     }
     catch (SecurityException e)
     {
     }
     catch (ClassNotFoundException e)
     {
     }
     return null;
 }

     /**
      * Command line entry point. With <code>-install</code> the default
      * repository is reindexed; with <code>-test</code> the locations of the
      * default repository and its ancestors are printed.
      */

    public static void
    main(
        String[] args
    )
    {
        // Exactly one or two arguments are accepted, and the option is taken from args[0]; any
        // option other than -install or -test is rejected with UnsupportedOperationException.
        if (args == null)
        {
            throw Util.illegalNull("args"); //NO18N
        }
        if (args.length < 1 || args.length > 2)
        {
            throw Util.illegalArgument("args.length",//NO18N
                new Integer(args.length));
        }
        boolean test = false;
        String option = args[0];
        if (!"-install".equals(option) && //NO18N
            !"-test".equals(option)) //NO18N
        {
            throw new UnsupportedOperationException(
                Util.format("NonAPI.main.unsupportedOperation.fmt.log", option));
        }
        if ("-test".equals(option)) //NO18N
        {
            test = true;
        }
        Repository repository;
        
        try
        {
            repository = Repository.getDefaultRepository();
        }
        catch (RepositoryException e)
        {
            // A repository that cannot be opened prints its message and ends the process with
            // status 2. The return after exit keeps repository definitely assigned for the code
            // below.
            System.err.println(e.getMessage());
            System.exit(2);
            return;
        }

        // The -test option prints the default repository and then each parent up the chain until
        // getParent returns null, and exits with status 0.
        if (test)
        {
            System.out.println(
                "repository loc " + repository.getLocation());   //NO18N
            for (
                Repository p = repository.getParent(); 
                p != null; 
                p = p.getParent())
            {
                System.out.println(
                    "ancestor repository loc " + p.getLocation()); //NO18N
            }
            System.exit(0);
            return;
        }

        repository.reindex(Long.MAX_VALUE);
    }

    /**
     * Same as the three-argument form with devLookThrough set to false.
     */
    public static Repository
    newRepositoryChain(
        File base,
        String relativeLocationsPath
    ) throws IllegalArgumentException, RepositoryException
    {
        return newRepositoryChain(base, relativeLocationsPath, false);
    }

    /**
     * Splits the trimmed path on ':' and ';' and resolves each entry against the canonical base.
     * Each entry must hold a plugins directory, either directly or under an eclipse subdirectory.
     * The chain is built from the directories that contain plugins, in path order.
     */
    public static Repository
    newRepositoryChain(
        File base,
        String relativeLocationsPath,
        boolean devLookThrough
    ) throws IllegalArgumentException, RepositoryException
    {
        if (base == null)
        {
            throw Util.illegalNull("base");             //NO18N
        }
        if (relativeLocationsPath == null)
        {
            throw Util.illegalNull("relativeLocationsPath");    //NO18N
        }
        StringTokenizer tok = new StringTokenizer(
            relativeLocationsPath.trim(),
            ":;");                                      //NO18N
        int n = tok.countTokens();
        // A blank path has no tokens and is rejected as an illegal argument.
        if (n <= 0) 
        {
            throw Util.illegalArgument(
                "relativeLocationsPath",               //NO18N
                relativeLocationsPath);
        }
        File b = Util.canonical(base);
        File[] eclipseDirs = new File[ n ];
        for (int i = 0; i < n; i++)
        {
            String relPath = tok.nextToken().trim();
            // StringTokenizer yields no empty tokens, but a whitespace-only entry trims to empty.
            // For example, "a ; ;b" gives the tokens "a ", " " and "b", and the second is
            // rejected.
            if (relPath.length() <= 0)
            {
                throw Util.illegalArgument(
                    "relativeLocationsPath", //NO18N
                    relativeLocationsPath);
            }

            // Some samples for understanding what follows:
            //
            // base               relPath        eplugins
            // -----------------------------------------------------------
            // D:/my/eclipse      .              D:/my/eclipse/plugins
            // D:/my/eclipse      eclipse        D:/my/eclipse/eclipse/plugins
            // D:/my/eclipse12    ../eclipse32   D:/my/eclipse32/eclipse/plugins

            File loc = new File(b, relPath);
            File plugins = new File(loc, "plugins");
            boolean pdir = plugins.isDirectory();

            // Fall back to an "eclipse" subdirectory holding the plugins.

            if (!pdir)
            {
                // The eclipse subdirectory is used only when its own plugins folder exists; then
                // loc moves down to it.
                File eclipse = new File(loc, "eclipse");
                if (eclipse.isDirectory())
                {
                    File plugins2 = new File(eclipse, "plugins");
                    if (plugins2.isDirectory())
                    {
                        loc = eclipse;
                        plugins = plugins2;
                        pdir = true;
                    }
                }
            }

            // An entry with neither layout stops the whole chain with a RepositoryException that
            // names the missing plugins path.
            if (!pdir)
            {
                throw new RepositoryException(
                    Util.format(
                        "NonAPI.nonDir.ex.fmt.txt", //NO18N
                        plugins));
            }
            // The stored directory is the one containing plugins, not the plugins directory
            // itself.
            eclipseDirs[i] = loc;
        }
        return PluginsDirRepository.newChain(eclipseDirs, devLookThrough);
    }

    /**
     * Shared empty arrays for reflective calls that take no parameters.
     */
    private static final Object[] ZERO_OBJECTS = new Object[0];
    private static final Class[] ZERO_CLASSES = new Class[0];

    /**
     * Only the class name is kept. The class is loaded again by name through another loader, so
     * the controller reached is the one that loader defines.
     */
    private static final String SPLASH_CONTROLLER_CLASS_NAME = 
        SplashController.class.getName();

    /**
     * Returns null when no loader is found or the reflective result is not a JWindow.
     */
    public static JWindow
    getSplashWindow()
    {
        ClassLoader cl = getOriginalSystemClassLoader();
        if (cl == null)
        {
            return null;
        }
        Object rc = invokeStatic(
            cl, 
            SPLASH_CONTROLLER_CLASS_NAME,
            "getSplashWindow",
            ZERO_CLASSES,
            ZERO_OBJECTS,
            JWindow.class,
            null);
        return rc instanceof JWindow ? (JWindow) rc : null;
    }

    /**
     * Uses the same loader lookup as getSplashWindow. The return value is ignored and no problem
     * slot is passed, so failures are not reported.
     */
    public static void
    closeSplash()
    {
        ClassLoader cl = getOriginalSystemClassLoader();
        if (cl == null)
        {
            return;
        }
        invokeStatic(
            cl, 
            SPLASH_CONTROLLER_CLASS_NAME,
            "closeSplash",
            ZERO_CLASSES,
            ZERO_OBJECTS,
            null,
            null);
    }

    /**
     * Loads the class by name from cl and returns null if that fails. When a slot is given, the
     * cause is left in rcProblem[0]. Otherwise the static method is called through Util.invoke
     * with the Class as target.
     */
    static Object
    invokeStatic(
        ClassLoader cl,
        String className,
        String methodName,
        Class[] sig,
        Object[] args,
        Class desiredReturnType,
        Throwable[] rcProblem
    )
       throws IllegalArgumentException
    {
        Class c = loadClass(cl, className, rcProblem);
        if (c == null)
        {
            return null;
        }
        return Util.invoke(
            c,
            methodName,
            sig,
            args,
            desiredReturnType, 
            rcProblem);
    }

    /**
     * Only ClassNotFoundException and ExceptionInInitializerError are caught. Each is stored in
     * the first slot of rcProblem when that array is non-null and non-empty, and null is returned.
     * Other throwables propagate.
     */
    private static Class
    loadClass(
        ClassLoader cl,
        String className,
        Throwable[] rcProblem
    ) throws IllegalArgumentException
    {
        if (cl == null)
        {
            throw Util.illegalNull("cl");       //NO18N
        }
        if (className == null)
        {
            throw Util.illegalNull("className");//NO18N
        }
        Throwable t = null;
        try
        {
            return cl.loadClass(className);
        }
        catch (ClassNotFoundException e)
        {
            t = e;
        }
        catch (ExceptionInInitializerError e)
        {
            t = e;
        }
        if (t != null && rcProblem != null && rcProblem.length > 0)
        {
            rcProblem[0] = t;
        }
        return null;
    }

    /**
     * Tries the system loader, then this class's loader, then the thread context loader, and
     * returns null only when all three are unavailable.
     */
    private static ClassLoader
    getOriginalSystemClassLoader()
    {
        ClassLoader cl = null;
        try
        {
            cl = ClassLoader.getSystemClassLoader();
        }
        catch (SecurityException e)
        {
            //ignore
        }
        catch (IllegalStateException e)
        {
            // unlikely but we'll pave over it
        }
        catch (Error e)
        {
        } 

        if (cl == null)
        {
            try
            {
                cl = NonAPI.class.getClassLoader();
            }
            catch (SecurityException e)
            {
                // ignore
            }
            if (cl == null)
            {
                try
                {
                    cl = Thread.currentThread().getContextClassLoader();
                }
                catch (SecurityException e)
                {
                    // ignore
                }
                if (cl == null)
                {
                    return null;
                }
            }
        }

        // Walk up through the loaders that loaded each class loader's class.

        try
        {
            // Each step moves from a loader to the loader that defined its class, stopping when
            // that is null. For example, if the system loader is an instance of a class defined by
            // loader L, and L's class has no defining loader, the result is L.
            for (;;)
            {
                ClassLoader src = cl.getClass().getClassLoader();
                if (src == null)
                {
                    return cl;
                }
                cl = src;
            }
        }
        catch (SecurityException e)
        {
        } 
        // Reached only when a SecurityException interrupts the climb; the highest loader reached
        // so far is returned.
        return cl;
    }
}
