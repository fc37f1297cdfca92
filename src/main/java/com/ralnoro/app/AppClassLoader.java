package com.ralnoro.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * A class loader that uses system properties and files in
 * a JAR repository to discover its class path.
 * This class loader has an internal reference to a delegate class loader. When
 * loading classes and resources, this class loader
 * will attempt to load them locally, and, if that fails, from the delegate
 * class loader.
 */
public final class AppClassLoader
extends URLClassLoader
{

    /**
     * System Property name with a file-path delimited value that specifies
     * location of developer supplied .jar files and directories containing
     * .class files.  The locations are delimited by the platform-specific path
     * separator character value.  The key is <code>sas.app.dev.class.path</code>.
     * These files are added to the
     * classpath searched by this <code>AppClassLoader</code> <b>before</b>
     * system-defined .jar files and directories specified with 
     * {@link #PROP_SAS_CLASS_PATH} or {@link #PROP_PICK_LIST}, respectively. 
     */
    public static final String PROP_DEV_CLASS_PATH = "sas.app.dev.class.path";

    /**
     * System Property directory name with a file-path delimited value that specifies
     * location of developer supplied named directories of .jar files and directories containing
     * .class files.  The locations are delimited by the platform-specific path
     * separator character value.  The key is <code>sas.app.dev.class.dirs</code>.
     * The files in these directories are added to the
     * classpath searched by this <code>AppClassLoader</code> <b>before</b>
     * system-defined .jar files and directories specified with 
     * {@link #PROP_SAS_CLASS_PATH} or {@link #PROP_PICK_LIST}, respectively. 
     */
    public static final String PROP_DEV_CLASS_DIRS = "sas.app.dev.class.dirs";

    /**
     * System property name for the class-path of this class loader.
     * This name is <code>sas.app.class.path</code>. Its entries
     * are added to the searched classpath of this
     * <code>AppClassLoader</code> <b>after</b> files specified with 
     * {@link #PROP_DEV_CLASS_PATH} and the pick list.
     */
    public static final String PROP_SAS_CLASS_PATH = 
        "sas.app.class.path"; //$NON-NLS-1$

    /**
     * System property for the class-path for this class loader, given as
     * directories whose files are added to the class path.
     * This name is <code>sas.app.class.dirs</code>.  Its separator is the
     * platform-specific path separator.
     */
    public static final String PROP_SAS_CLASS_DIRS = 
        "sas.app.class.dirs"; //$NON-NLS-1$

    /**
     * System property name for the plugin &quot;pick list&quot; file, if used. This file is a line-oriented
     * catalog for plugin names, selected versions, etc. included with the
     * <code>AppClassLoader</code>. This name is <code>sas.app.launch.picklist</code>,
     * but the older name {@link #PROP_PICK_LIST_OLD}
     * is supported.
     */
    public static final String PROP_PICK_LIST = 
        "sas.app.launch.picklist"; //$NON-NLS-1$

    /**
     * The older name of the pick list property, used when {@link #PROP_PICK_LIST} is not set.
     * Its value is <code>sas.app.launch.config</code>.
     */
    static final String PROP_PICK_LIST_OLD = 
        "sas.app.launch.config"; //$NON-NLS-1$

    /**
     * An alias for {@link #PROP_PICK_LIST} with the same key string.
     */
    public static final String PROP_SAS_JAR_REPOSITORY_CONFIG = 
        PROP_PICK_LIST;

    /**
     * System property name for the libraries directories of this class loader,
     * used when <code>System.loadLibrary()</code> is called.
     * This name is <code>sas.app.class.lib.dirs</code>.
     * Its separator is the platform-specific path separator.
     * Libraries found here take precedence over the native libraries of the plugins
     * selected with {@link #PROP_PICK_LIST}.
     */
    public static final String PROP_SAS_CLASS_LIB_DIRS = 
        "sas.app.class.lib.dirs"; //$NON-NLS-1$


    /**
     * System property name for the file that lists the base names of the
     * &quot;Extension Java libraries&quot; kept in the parent class loader,
     * one per line. If it is not set, the resource
     * <code>/com/ralnoro/app/JavaEXTs.config</code> is read instead.
     * This name is <code>sas.ext.config</code>.
     */
    public static final String PROP_CONFIG_LOCATION = 
        "sas.ext.config"; //$NON-NLS-1$

    /**
     * System property name for the &quot;Java extension&quot; directories. This system property key
     * does <b>not</b> begin with <code>sas.</code> because it is a standard
     * Java property.
     */
    public static final String PROP_JAVA_EXT_DIRS = 
        "java.ext.dirs"; //$NON-NLS-1$

    /**
     * System property name for the OS architecture. This system property key
     * does <b>not</b> begin with <code>sas.</code> because it is the architecture of the underlying operating system,
     * typically defined when the JVM is initialized.
     */
    public static final String PROP_OS_ARCH = 
        "os.arch"; //$NON-NLS-1$

    /**
     * If true, then debug messages listing the initial class path
     * are written by this class loader.
     */
    private static final boolean DEBUG;
	static {
		boolean debug = false;
		try {
			debug = Boolean.getBoolean("com.ralnoro.app.AppClassLoader.DEBUG");
		} catch (SecurityException se) {
			debug = false;
		}
		DEBUG = debug;
	}

    /**
     * Enables passing requests through to the loader of this class
     * before this class loader is fully initialized.
     */
    static final boolean ATTEMPT_REENTRY_PASSTHROUGH = true;

    /**
     * Enables widening of the pass-through.
     */
    static final boolean ATTEMPT_REENTRY_PASSTHROUGH_WIDENING = true;




    /**
     * Conduit to <code>ClassLoader.findClass</code> of the loader of this class.
     * It is always <code>null</code>.
     */
    private static final Method s_ClassLoader_findClass = null;

    /**
     * Conduit to <code>ClassLoader.findResource</code> of the loader of this class.
     * It is always <code>null</code>.
     */
    private static final Method s_ClassLoader_findResource = null;

    /**
     * Conduit to <code>ClassLoader.findResources</code> of the loader of this class.
     * It is always <code>null</code>.
     */
    private static final Method s_ClassLoader_findResources = null;

    /**
     * If non-null, then this is the automatically cascading delegate that is
     * consulted when this class loader cannot find a class or resource.
     */
    private final ClassLoader m_delegate;

    /**
     * If non-null, then it has not yet been used to initialize the urls;
     * it is nulled when initialization starts.
     */
    private Helper m_helper;

    /**
     * If non-null, then this is a map of loaded plugin names to versions.
     */
    private Map m_loadedPluginNameVersions;

    /**
     * If non-null, then this maps native library names to the files of loaded plugins.
     */
    private Map m_pluginNativeLibs;

    /**
     * If true, then the class path and the native library map have been initialized.
     */
    private boolean m_fullyInitted;

    /**
     * Creates a class loader whose parent is built from the ancestors of the given class loader.
     * @param defAppClassLoader the default application class loader, whose parent chain supplies
     *         the extension URLs.
     */
    public AppClassLoader(java.lang.ClassLoader defAppClassLoader) {
    	this(new Helper(defAppClassLoader, null));
    }

    /**
     * Package-scope constructor that also takes a launch locator, which supplies a pick list and URLs.
     */
    AppClassLoader(java.lang.ClassLoader defAppClassLoader, LaunchLocatorEntryPoint ll) {
    	this(new Helper(defAppClassLoader, ll));
    }

    /**
     * This is a delegate constructor. It handles any needed initialization
     * before a <code>this</code> object exists.
     */
	private AppClassLoader(Helper h) {
        // The URL list starts empty and the parent comes from the Helper, so construction stays
        // cheap; the class path is added later by ensureFullyInitted.
        super(Util.ZERO_URLS, h.getParent());

        m_delegate = h.getDelegate();

        m_helper = h;
	}

	/**
	 * Force initialization to complete. To save start-up time, the initialization of this class loader
	 * is made lazy. It is triggered by finding classes or resources, or by asking for the loaded plugins.
	 * @return true if completely initialized, false if initialization has already been started elsewhere
	 *         and is not complete.
	 */
	private boolean ensureFullyInitted() {
		// The helper is taken and cleared under the lock, so exactly one thread performs
		// initialization; any other thread that arrives before it finishes sees a null helper and
		// gets false.
		Helper h;
		synchronized(this) {
			if(m_fullyInitted) {
				return true;
			}
			h = m_helper;
			if(h == null) {
				return false;
			}
			m_helper = null;
		}

		// The splash is shown outside the lock so that computing the URLs does not begin while the
		// monitor is held for that step.
		SplashController.doSplash();

		// URL computation runs under the lock, so other synchronized methods such as loadClass and
		// getLoadedPluginNames wait until the class path is complete.
		synchronized(this) {
			try {
				// getURLs must run before the two map getters are read; the getters themselves
				// also force it, because the maps are only filled while the URLs are computed.
				addURLs(h.getURLs());
				m_loadedPluginNameVersions = h.getPluginNameVersions();
				m_pluginNativeLibs = h.getPluginLibs();
				if (DEBUG) {
					System.out.println(Util.format("AppClassLoader.debug.initted.fmt.log", getClass().getName())); //$NON-NLS-1$
		            Iterator itr = h.getURLs().iterator();
		            if (itr.hasNext()) {
		            	System.out.println(Util.format("AppClassLoader.debug.initialURLs.header.log")); //$NON-NLS-1$
		            	while(itr.hasNext()) {
		            		System.out.println("\t"+itr.next()); //$NON-NLS-1$
		            	}
		            } else {
		            	System.out.println(Util.format("AppClassLoader.debug.initialURLs.none.log")); //$NON-NLS-1$
		            }
		            System.out.println();
				}
			} catch(RuntimeException re) {
				// On failure the splash is closed and the exception is rethrown. m_fullyInitted
				// stays false and the helper is already null, so every later call returns false
				// and keeps passing requests through to the loader of this class.
				SplashController.closeSplash();
				throw re;
			} catch(Error err) {
				SplashController.closeSplash();
				throw err;
			}
			// This flag is set only after the URLs and both maps are stored, so a true value means
			// every field of this loader is usable.
			m_fullyInitted = true;
		}
		return true;
	}


	/**
	 * Returns the names of the plugins loaded from the JAR repository for this class loader.
	 * @return the plugin names, or an empty array if there are none.
	 */
	public synchronized String[] getLoadedPluginNames() {
		Map nameVersions = getLoadedPluginNameVersions();
		if (nameVersions == null) {
			return Util.ZERO_STRINGS;
		}
		int n = nameVersions.size();
		if (n <= 0) {
			return Util.ZERO_STRINGS;
		}
		// The keys are copied into a new array, so callers cannot modify the map through the
		// result.
		return (String[])nameVersions.keySet().toArray(new String[n]);
	}

    /**
     * Adds the given .jar file to the class path. This is used for classpath instrumentation.
     */
    void appendToClassPathForInstrumentation(String jarfile) {
        System.out.println("com.ralnoro.app.AppClassLoader appendToClassPathForInstrumentation():  Add jarfile to the classpath '"  + jarfile + "'");
		try {
			URL url = new URL("file:///"+jarfile);
	        super.addURL(url);
		} catch (MalformedURLException exc) {
	        System.out.println("ERROR:  com.ralnoro.app.AppClassLoader appendToClassPathForInstrumentation():  jarfile '"  + jarfile + "' caused MalformedURLException: " +  exc.toString());
		}
    }

    /**
     * Simply return the mapping of plugin names to version strings. If no name
     * has a known mapping, an empty <code>Map</code> is returned.
     * @return an empty or non-empty map to plugin-version strings.
     */
    public Map getLoadedPluginNameVersions() {
    	// Asking for the loaded plugins also triggers lazy initialization. If another thread is
    	// still initializing, this call may find the map unset and return the empty map.
    	ensureFullyInitted();
        synchronized(this) {
            if (m_loadedPluginNameVersions != null) {
                int n = m_loadedPluginNameVersions.size();
                if (n > 0) {
                    // A copy is wrapped, so later changes inside this loader are not visible to
                    // the caller, and the caller cannot change the loader's map.
                    return Collections.unmodifiableMap(new HashMap(m_loadedPluginNameVersions));
                }
            }
        }
        return Collections.EMPTY_MAP;
    }

    private void addURLs(Collection urls) {
    	// null or empty collections are accepted and ignored.
    	if (urls == null || urls.isEmpty()) {
    		return;
    	}
    	Iterator itr = urls.iterator();
    	while (itr.hasNext()) {
    		URL u = (URL) itr.next();
    		if (u != null) { // Exclude nulls.
    			super.addURL(u);
    		}
    	}
    }

    /**
     * Finds the full pathname of the native code library.
     * <p>
     * If the
     * {@link #PROP_SAS_CLASS_LIB_DIRS} property is not <code>null</code>,
     * then each of its delimited directories is searched for the
     * file named by the platform-specific mapped form of the
     * <code>libname</code> parameter.  If not found there, the native libraries
     * of the loaded plugins are consulted, and then the search defined by the
     * superclass is performed.
     * </p>
     * @return the full path name, or <code>null</code> if not found.
     */
    protected String findLibrary(String libname) {
        if (libname == null) {
            // A null name is handed to the superclass unchanged, so its handling of null applies.
            return super.findLibrary(libname);
        }
        // For example, "foo" maps to "libfoo.so" on Linux and to "foo.dll" on Windows.
        String ssLibName = System.mapLibraryName(libname);
        String libProps; // Allow null to be returned.
        try {
            // The property is read with privileges. If it is denied or unset, the directory search
            // is skipped rather than failing.
            libProps = (String)AccessController.doPrivileged(new GetSystemPropertyAction(PROP_SAS_CLASS_LIB_DIRS)); //$NON-NLS-1$
        } catch (SecurityException se) {
            libProps = null;
        }
        if (libProps != null) {
            // Directories are searched in the order listed and the first regular file found wins,
            // so these directories take precedence over plugin libraries and the superclass
            // search.
            StringTokenizer tok = new StringTokenizer(libProps, File.pathSeparator);
            while(tok.hasMoreTokens()) {
                String dirPath = tok.nextToken();
                File f = new File(dirPath, ssLibName);
                if (f.isFile()) {
                    return canonicalPath(f);
                }
            }
        }

        // Try the native libraries of the loaded plugins.
        if (m_pluginNativeLibs != null) {
            // Plugin libraries are keyed by the unmapped name, unlike the directory search, which
            // uses the mapped file name.
            File f = (File)m_pluginNativeLibs.get(libname);
            if (f != null && f.isFile()) {
                return canonicalPath(f);
            }
        }
        return super.findLibrary(libname);
    }

    /**
     * The canonical path is preferred. If resolving it fails with an IOException, the absolute
     * path is returned instead, so a result is always produced.
     */
    private static String canonicalPath(File f) {
        try {
            return f.getCanonicalPath();
        } catch (IOException ioe) {
            return f.getAbsolutePath();
        }
    }

    /**
     * Finds the named class in this class loader's search path, falling back to the loader of this class.
     * @param name the fully-qualified class name
     * @throws ClassNotFoundException if neither this classloader nor the loader of this class can find the class
     * @return the class, if found
     */
    protected Class findClass(String name) throws ClassNotFoundException {
        try {
            // A false result means another thread (or a reentrant call on this thread) is still
            // initializing, so this loader's own URLs cannot be used yet.
            if (!ensureFullyInitted()) {
	            // Until initialized, pass the request through to the loader of this class.
	            ClassLoader ourCL = getClass().getClassLoader();
	            // The reflective method field is always null, so this branch never runs and the
	            // request goes straight to loadClass on the loader of this class.
	            if (s_ClassLoader_findClass != null && ourCL != null) {
	                Object[] args = new Object[] { name };
	                try {
	                    return (Class)s_ClassLoader_findClass.invoke(ourCL, args);
	                } catch (IllegalAccessException iae) { // Shouldn't happen.
	                } catch (IllegalArgumentException iae) { // Shouldn't happen.
	                } catch (InvocationTargetException ite) {
	                    Throwable t = ite.getTargetException();
	                    if (t instanceof ClassNotFoundException) {
	                        throw (ClassNotFoundException)t;
	                    }
	                } catch (NullPointerException npe) { // Shouldn't happen.
	                } catch (ExceptionInInitializerError eiie) {
	                }
	            }
	            if (ourCL != null) {
	            	// Before initialization completes, the answer comes entirely from the loader
	            	// of this class; this loader's own URLs are not searched.
	            	return ourCL.loadClass(name);
	            }
            }
            try {
            	// This loader's URLs are searched first. On a miss, the loader of this class is
            	// tried, unless this class was loaded by the bootstrap loader, in which case that
            	// loader is null and the original exception is rethrown.
            	return super.findClass(name);
            } catch(ClassNotFoundException cnfe) {
                ClassLoader ourCL = getClass().getClassLoader();
                if (ourCL == null) {
                	throw cnfe;
                }
            	return ourCL.loadClass(name);
            }
            	
        } catch(ClassNotFoundException cnfe) {
            // ClassNotFoundException is rethrown unchanged. Other checked throwables are wrapped
            // in an Error, because findClass may declare only ClassNotFoundException.
            throw cnfe;
        } catch (Throwable t) {
            if (t instanceof RuntimeException) {
            	throw (RuntimeException)t;
            }
            if (t instanceof Error) {
            	throw (Error)t;
            }
            throw new Error(t);
        }
    }

	public URL findResource(String name) {
		try {
			// This follows the same pass-through rule as findClass. Before initialization
			// completes, getResource on the loader of this class is used, which searches that
			// loader's parents as well.
			if (!ensureFullyInitted()) {
				// Until initialized, pass the request through to the loader of this class.
	            ClassLoader ourCL = getClass().getClassLoader();
	            if (s_ClassLoader_findResource != null && ourCL != null) {
	                Object[] args = new Object[] { name };
	                try {
	                    return (URL)s_ClassLoader_findResource.invoke(ourCL, args);
	                } catch (IllegalAccessException iae) { // Shouldn't happen.
	                } catch (IllegalArgumentException iae) { // Shouldn't happen.
	                } catch (InvocationTargetException ite) {
	                } catch (NullPointerException npe) { // Shouldn't happen.
	                } catch (ExceptionInInitializerError eiie) {
	                }
	            }
	            if (ourCL != null) {
	            	return ourCL.getResource(name);
	            }
            }
			// After initialization, the delegate is not consulted here; getResource adds the
			// delegate fallback.
			return super.findResource(name);
		} catch (Throwable t) {
            if (t instanceof RuntimeException) {
            	throw (RuntimeException)t;
            }
            if (t instanceof Error) {
            	throw (Error)t;
            }
            throw new Error(t);
		}
	}

	/**
     * Find <b>all</b> the resources named <code>name</code> in this class loader's search path and in the delegate, if any.
     * @param name the relative path separated by '/' of the resources.
     * @throws IOException if a problem is encountered with one of the .jar files.
     * @return an enumeration of the accessible resources.
     */
	public Enumeration findResources(String name) throws IOException {
		try {
			if (!ensureFullyInitted()) {
	            // Until initialized, pass the request through to the loader of this class.
	            ClassLoader ourCL = getClass().getClassLoader();
	            if (s_ClassLoader_findResources != null && ourCL != null) {
	                Object[] args = new Object[] { name };
	                try {
	                    return (Enumeration)s_ClassLoader_findResources.invoke(ourCL, args);
	                } catch (IllegalAccessException iae) { // Shouldn't happen.
	                } catch (IllegalArgumentException iae) { // Shouldn't happen.
	                } catch (InvocationTargetException ite) {
	                    Throwable t = ite.getTargetException();
	                    if (t instanceof IOException) {
	                        throw (IOException)t;
	                    }
	                } catch (NullPointerException npe) { // Shouldn't happen.
	                } catch (ExceptionInInitializerError eiie) {
	                }
	            }
	            if (ourCL != null) {
	            	return ourCL.getResources(name);
	            }
			}
			// Local results come first and delegate results follow, and the merge happens only
			// when both are non-empty. The merged enumeration is made read-only before it is
			// returned.
			Enumeration rc = super.findResources(name);
			if (m_delegate == null) {
				return rc;
			}
			// The Helper always sets the delegate to null, so in practice this loader's own
			// results are returned.
			Enumeration drc = m_delegate.getResources(name);
			if (!drc.hasMoreElements()) {
				return rc;
			}
			if (!rc.hasMoreElements()) {
				return drc;
			}
			IterEnum ie = new IterEnum(rc);
			ie.add(drc);
			ie.setReadOnly();
			return ie;
		} catch(IOException ioe) {
			throw ioe;
		} catch (Throwable t) {
            if (t instanceof RuntimeException) {
            	throw (RuntimeException)t;
            }
            if (t instanceof Error) {
            	throw (Error)t;
            }
            throw new Error(t);
		}
	}

	/**
	 * Finds the resource with the superclass implementation and, if it is not found
	 * and the delegate is not <code>null</code>, with the delegate.
	 * @return the resource URL, or <code>null</code> if not found.
	 */
	public URL getResource(String name) {
		// super.getResource searches the parent first and then findResource; the delegate is
		// consulted only when both miss.
		URL rc = super.getResource(name);
		if (rc == null && m_delegate != null) {
			rc = m_delegate.getResource(name);
		}
		return rc;
	}

    public Class loadClass(String name) throws ClassNotFoundException {
        return loadClass(name, false);
    }

    /**
     * This method is synchronized on the loader itself, which also serializes it with
     * ensureFullyInitted.
     */
    protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // A similar approach is taken with getResource().
        if (m_delegate == null) {
            return super.loadClass(name, resolve);
        }
        try {
            return super.loadClass(name, resolve);
        } catch (ClassNotFoundException cnfe) {
            // The fallback to the delegate ignores the resolve flag.
            return m_delegate.loadClass(name);
        }
    }

    ////////////////////////////////////////////////////////////////////
    // A delayed-initialization class  /////////////////////////////////
    ////////////////////////////////////////////////////////////////////
    private static final class Helper {

        // If not set, then this default name is used to get the resource.
        private final static String DEFAULT_EXT_INCLUDE_RESOURCE = "JavaEXTs.config";

        // Use the URLs of all ancestors of the original extension class loader.
        private final static boolean USE_ALL_EXT_ANCESTORS = true;

        /**
         * Launch locator, or <code>null</code>.
         */
        private final LaunchLocatorEntryPoint m_ll;

        /** If non-null, then this is the delimited developer class path.
         * The key for this is {@link AppClassLoader#PROP_DEV_CLASS_PATH}.
         */
        private String m_devClasspath;
        
        /** If non-null, then this is the delimited list of developer class directories.
         * The key for this is {@link AppClassLoader#PROP_DEV_CLASS_DIRS}.
         */
        private String m_devClassDirs;

        /** If non-null, then this is the delimited class path, whose files are <b>added</b>
         * after the developer entries and the pick list.
         * The key for this is {@link AppClassLoader#PROP_SAS_CLASS_PATH}.
         */
        private String m_classpath;

        /** If non-null, then this is the delimited list of class directories, whose files are <b>added</b>
         * after the developer entries and the pick list.
         * The key for this is {@link AppClassLoader#PROP_SAS_CLASS_DIRS}.
         */
        private String m_classDirs;

        /** If non-null, then this is the pick-list using a system property.
         * The key for this is {@link AppClassLoader#PROP_PICK_LIST}.
         */
        private String m_jarRepositoryPickList;

        /** If non-null, then this is the configuration for &quot;extended Java libraries&quot;.
         */
        private String m_extConfig;

        /** If non-null, then this is the Java extension directories path, used to find
         * native libraries of the extension class loader.
         */
        private String m_extDirs;

        /** If non-null, then this is the OS architecture.
         */
        private String m_osArch;

        /** The URLs of the original extension class loader chain, filtered by the include list.
         */
        private LinkedHashSet m_extURLs;
        
        /**
         * If non-null, this is the full class path calculated from the system properties,
         * the pick list and the launch locator.
         */
        private LinkedHashSet m_urls;

        /**
         * Parent class loader, an instance of {@link ExtClassLoader}.
         */
        private final ClassLoader m_parent; // Standard

        /**
         * The automatically cascading delegate, or <code>null</code>.
         */
        private final ClassLoader m_delegate;
        
        /**
         * If non-null, this is a mapping
         * of loaded plugin names to their respective versions.
         */
        private Map m_pluginNameVersions;


        /**
         * If non-null, this maps native library names of the loaded plugins to their files.
         */
        private Map m_pluginLibs;

        /**
         * The default repository, created lazily.
         */
        private Repository m_repository;

        /**
         * If true, then the {@link #m_repository} has been created.
         */
        private boolean m_repositoryCreated;

        /**
         * The input collection may be changed, because nulls are removed from it. A non-Set with
         * more than one element is first copied into a LinkedHashSet, which drops duplicates and
         * keeps their first order.
         */
        private static URL[] toURLs(Collection urls) {
            if (urls == null || urls.size() <= 0) {
                return Util.ZERO_URLS;
            }
            if (urls.size() > 1 && !(urls instanceof java.util.Set)) {
                urls = new LinkedHashSet(urls);
            }
            // Removing null is done on the collection itself, so a Set passed by the caller loses
            // its null entry.
            urls.remove(null);
            int n = urls.size();
            if (n > 0) {
                return (URL[])urls.toArray(new URL[n]);
            }
            return Util.ZERO_URLS;
        }

        /**
         * Add the non-null URLs to the <code>rc</code> argument.
         */
        private static void addURLs(URL[] urls, LinkedHashSet rc) {
            if (urls == null || urls.length <= 0) {
                return;
            }
            for (int i=0; i<urls.length; ++i) {
                URL u = urls[i];
                if (u != null) { // Exclude nulls.
                    rc.add(u);
                }
            }
        }

        /**
         * Collect the URLs of a class loader and all its ancestors, starting with the root.
         */
        private static LinkedHashSet calcUnfilteredExtURLs(ClassLoader origExtClassLoader) {
            LinkedHashSet rc = new LinkedHashSet();
            if (origExtClassLoader == null) {
                return rc;
            }
            // Loaders are collected from child to root and then walked in reverse, so URLs are
            // ordered root first. A URL that already appeared in an ancestor keeps its earlier
            // position.
            List list = new ArrayList();
            ClassLoader cl = origExtClassLoader;
            while(cl != null) {
                list.add(cl);
                cl = cl.getParent();
            }
            int n = list.size();
            for (int i=n-1; i >= 0; --i) {
                cl = (ClassLoader)list.get(i);
                addURLs(Util.getClassLoaderURLs(cl), rc);
            }
            return rc;
        }

        Helper(java.lang.ClassLoader defAppClassLoader, LaunchLocatorEntryPoint ll) {
            m_ll = ll;
            // The system properties must be read before the ext URLs and the include list are
            // computed, because both depend on m_extConfig, m_extDirs and m_osArch.
            grabSysProps();
            // defAppClassLoader must not be null. Its parent chain, not the loader itself,
            // supplies the extension URLs.
            ClassLoader origExtClassLoader = defAppClassLoader.getParent();
            m_extURLs = calcUnfilteredExtURLs(origExtClassLoader);
            Set extIncludeNames = getExtIncludeList();
            // The set is filtered in place, so the parent receives only the ext jars named in the
            // include list. An empty list leaves the parent with no URLs.
            filterExtURLs(m_extURLs, extIncludeNames);

            /* Calculate the parent class loader. */
            m_parent = new ExtClassLoader(toURLs(m_extURLs), m_extDirs, m_osArch, extIncludeNames);
            m_delegate = null;
        }


        LinkedHashSet getURLs() {
            if (m_urls != null) {
                return m_urls;
            }
            LinkedHashSet appURLs;

            try {
                appURLs = calcAppURLs();
            } catch (RepositoryException re) {
                // RepositoryException is wrapped in a RuntimeException, so ensureFullyInitted
                // closes the splash and rethrows it to the caller.
                throw new RuntimeException(re);
            }
            // The result is cached, so later calls and the map getters reuse it without reading
            // the repository again.
            m_urls = appURLs;
            return m_urls;
        }

        /**
         * Returns the delegate class loader, or <code>null</code>.
         * @return the delegate.
         */
        ClassLoader getDelegate() {
            return m_delegate;
        }


        /**
         * Returns the parent class loader.
         */
        ClassLoader getParent() {
            return m_parent;
        }

        /**
         * Return the map of plugin names to versions, if there is such a map.
         */
        Map getPluginNameVersions() {
            getURLs(); // Forces calculation of m_pluginNameVersions.
            return m_pluginNameVersions;
        }
    
        /**
         * Return the map of native library names to the files with implementation, if there is such a map.
         */
        Map getPluginLibs() {
            getURLs();
            return m_pluginLibs;
        }


        /**
         * Lazy assignment.
         */
        Repository getRepository() throws RepositoryException {
            // The flag, not a null check, records creation. A null default repository is therefore
            // requested only once.
            if (!m_repositoryCreated) {
            	m_repositoryCreated = true;
                m_repository = Repository.getDefaultRepository();
            }
            return m_repository;
        }
	

        /*
         * Reads the system properties with privileges and stores them in fields.
         */
        private void grabSysProps() {
            GetSystemPropertyAction action = new GetSystemPropertyAction(new String[] {
                    PROP_DEV_CLASS_PATH, 
                    PROP_DEV_CLASS_DIRS, 
                    PROP_SAS_CLASS_PATH,
                    PROP_SAS_CLASS_DIRS,
                    PROP_PICK_LIST, // When key and old keys are used, give priority to key.
                    PROP_PICK_LIST_OLD,
                    PROP_CONFIG_LOCATION,
                    PROP_JAVA_EXT_DIRS,
                    PROP_OS_ARCH,
            });
            AccessController.doPrivileged(action);
            String[] values = action.getValues();
            
            // The values are read back in the same order as the keys array above, so any
            // reordering must be made in both places.
            int i = 0;
            m_devClasspath = values[i++];
            m_devClassDirs = values[i++];
            m_classpath = values[i++];
            m_classDirs = values[i++];
            m_jarRepositoryPickList = values[i++];
            String oldPickListProp = values[i++];
            // The older key is used only when the newer one is unset; an empty string set on the
            // new key still wins.
            if (m_jarRepositoryPickList == null) {
                m_jarRepositoryPickList = oldPickListProp;
            }
            m_extConfig = values[i++];
            m_extDirs = values[i++];
            m_osArch = values[i++];
        }
    

        /**
         * This method calculates the URLs of the standard
         * system properties, the pick list and the launch locator.
         * It is not itself synchronized.
         * It updates <code>m_pluginNameVersions</code> and <code>m_pluginLibs</code>.
         */
        private LinkedHashSet calcAppURLs() throws IllegalArgumentException, RepositoryException {
            LinkedHashSet rc = new LinkedHashSet();

            File[] files;
            
            // Prepend developer files before any other jar repository additions and directory elements.
            Util.addNewFileUrls(Util.getPathFiles(m_devClasspath), rc);
            files = Util.getPathFiles(m_devClassDirs);
            for (int i = 0; i<files.length; i++) {
                // Only the direct children of each directory are added. If a path is not a
                // readable directory, listFiles returns null, which this Util call is expected to
                // accept.
                Util.addNewFileUrls(files[i].listFiles(), rc);
            }
            
            boolean processedPickList = false;
            if (m_jarRepositoryPickList != null) {
                // A pick list from the system property suppresses the launch locator's pick list
                // below, so at most one pick list is processed.
                PickList pickList = PickList.calcMergedPickListForSysProp(m_jarRepositoryPickList);
                processedPickList = true;
                processPickList(pickList, rc);
            }
            
            Util.addNewFileUrls(Util.getPathFiles(m_classpath), rc);
            
            files = Util.getPathFiles(m_classDirs);
            for (int i = 0; i<files.length; i++) {
                Util.addNewFileUrls(files[i].listFiles(), rc);
            }
            
            // Without a launch locator, no pick list is given when the property is unset, and the
            // plugin maps stay null.
            if (m_ll == null) {
                // Return URLs based solely on system properties.
                return rc;
            }

            
            if (!processedPickList) {
                PickList pickList = m_ll.getPickList();
                processPickList(pickList, rc);
            }
            
            addURLs(m_ll.getURLs(), rc);

            return rc;
        }

        /**
         * Both maps are reset on each call, even when the pick list is empty or no repository
         * exists, so later getters see an empty map rather than a stale one.
         */
        private void processPickList(PickList pickList, LinkedHashSet rc) throws RepositoryException {
        	m_pluginNameVersions = new HashMap();
        	m_pluginLibs = Collections.EMPTY_MAP;
            if (pickList == null || pickList.isEmpty()) {
                return;
            }
            Repository r = getRepository();
            if (r == null) {
                return;
            }
            // This call appends plugin URLs to rc and fills m_pluginNameVersions as side effects.
            Plugin[] plugins = RepositoryUtil.getClasspath(r, pickList, rc, m_pluginNameVersions);
            assert(plugins != null);

            Map libs = new HashMap();
            // The loop runs from the last plugin to the first, so the first plugin's mapping wins
            // when two plugins provide the same library name.
            for (int i=plugins.length-1; i>= 0; --i) {
                libs.putAll(plugins[i].getSelectedNativeLibs());
            }

            m_pluginLibs = libs.isEmpty()? Collections.EMPTY_MAP: Collections.unmodifiableMap(libs); 
        }

        /**
         * Keeps only the URLs whose file base name is in <code>includes</code>;
         * removes all of them if <code>includes</code> is empty.
         */
        private void filterExtURLs(Collection extURLs, Set includes) {
            if (extURLs == null || extURLs.size() <= 0) {
                return;
            }
            if (includes == null || includes.size() <= 0) {
                // A missing or empty include list removes every ext URL, rather than keeping them
                // all.
                extURLs.clear();
                return;
            }
            Iterator itr = extURLs.iterator();
            URL u;
            String s;
            int lastSlash;
            while(itr.hasNext()) {
                u = (URL)itr.next();
                if (u != null) {
                    s = u.getFile();
                    if (s != null) {
                        // Only the base name after the last '/' is compared. For example, a URL
                        // file "/jre/lib/ext/foo.jar" is kept if "foo.jar" is listed. A URL with
                        // no slash, or with a null file, is removed.
                        lastSlash = s.lastIndexOf('/');
                        if (lastSlash >= 0) {
                            if (includes.contains(s.substring(lastSlash+1))){
                                continue;
                            }
                        }
                    }
                }
                itr.remove();
            }
        }


        /**
         * Returns the set of non-empty trimmed lines read from the configured file, or,
         * if no file is configured, from the default resource.
         */
        private Set getExtIncludeList() {
            Set rc = new HashSet();
            InputStream stream = null;
            String configLocation = m_extConfig;
            try {
                // When no config file is set, the default resource must be present. Its absence is
                // raised as a FileNotFoundException, so it goes through the same error path as an
                // unreadable file.
                if (m_extConfig == null) {
                    configLocation = DEFAULT_EXT_INCLUDE_RESOURCE;
                    stream = Helper.class.getResourceAsStream(DEFAULT_EXT_INCLUDE_RESOURCE);
                    if (stream == null) {
                        throw new FileNotFoundException(DEFAULT_EXT_INCLUDE_RESOURCE);
                    }
                } else {
                    stream = new FileInputStream(configLocation);
                }
                // Lines are decoded as ISO-8859-1, one byte per character.
                BufferedReader r = new BufferedReader(new InputStreamReader(stream, "8859_1"));
                for(;;) {
                    String line = r.readLine();
                    if (line == null) {
                        break;
                    }
                    line = line.trim();
                    if (line.length() > 0) {
                        rc.add(line);
                    }
                }
            } catch (IOException ioe) {
                ResourceBundle rb = ResourceBundle.getBundle(Util.RB_NAME, Locale.getDefault(), Helper.class.getClassLoader());
                String msg = MessageFormat.format(rb.getString("AppClassLoader.ConfigLocationError.fmt.log"), configLocation); //$NON-NLS-1$
                // A missing or unreadable include list aborts construction of the class loader
                // with a localized message naming the location.
                throw new RuntimeException(msg, ioe);
            } finally {
                Util.close(stream);
            }
            return Collections.unmodifiableSet(rc);
        }

        private static class ExtClassLoader
        extends URLClassLoader
        {
            private final File[] m_extLibPath;
            private final Set m_includeNames;
            ExtClassLoader(URL[] urls, String propJavaExtDirs, String propOSArch, Set includeNames)  {
                // The parent of the ext loader depends on the "tkj.app.launch.config" property. If
                // it is unset, the parent is the parent of the loader of this class; if it is set,
                // the parent is the loader of this class itself.
                super(urls, 
                        System.getProperty("tkj.app.launch.config") == null? 
                                AppClassLoader.class.getClassLoader().getParent()
                                : AppClassLoader.class.getClassLoader()
                );
                // With no include names, library lookup in this loader falls back entirely to the
                // superclass.
                if (includeNames == null || includeNames.isEmpty()) {
                    m_extLibPath = null;
                    m_includeNames = null;
                    return;
                }
                File[] extLibPath = Util.getPathFiles(propJavaExtDirs);
                if (extLibPath.length <= 0) {
                    m_extLibPath = null;
                    m_includeNames = null;
                    return;
                }
                // Each architecture subdirectory is checked before its directory.
                if (propOSArch != null) {
                    propOSArch = propOSArch.trim();
                    if (propOSArch.length() > 0) {
                        Set s = new LinkedHashSet();
                        for (int i=0; i<extLibPath.length; ++i) {
                            File dir = extLibPath[i];
                            // Each architecture subdirectory goes just before its directory. The
                            // LinkedHashSet drops repeats, so a directory listed twice is checked
                            // only once.
                            s.add(new File(dir, propOSArch));
                            s.add(dir);
                        }
                        extLibPath = (File[])s.toArray(new File[s.size()]);
                    }
                }
                m_extLibPath = extLibPath;
                m_includeNames = includeNames;
            }
            protected String findLibrary(String libname) {
                if (libname == null || m_includeNames == null) {
                    return super.findLibrary(libname);
                }
                String mapped = System.mapLibraryName(libname);
                // The include list may name either the plain or the mapped library name. Libraries
                // not named there are left to the superclass.
                if (!m_includeNames.contains(libname) && !m_includeNames.contains(mapped)) {
                    return super.findLibrary(libname);
                }
                File[] libPath = m_extLibPath;
                int n = libPath.length;
                for (int i=0; i<n; ++i) {
                    File f = new File(libPath[i], mapped);
                    // exists is used here rather than isFile, and the path is absolute but not
                    // canonical, unlike AppClassLoader.findLibrary.
                    if (f.exists()) {
                        return f.getAbsolutePath();
                    }
                }
                return super.findLibrary(libname);
            }
        }

    }

}
