/*
 * Static helpers used across the package: message lookup in a package resource bundle and the
 * argument exceptions built from it, quiet closing of streams, conversion between File and URL,
 * reflective lookup and calling of public methods, reading class path entries from a class loader,
 * and a glob search for files. The search takes a pattern through addMatchingFiles, which folds
 * its leading wildcard-free directories into a base directory. It turns the remaining directory
 * pieces into a DirPathMatcher, with "**" as a null gap, and the file name into a NameMatcher. It
 * then walks the tree with an explicit stack, asking the DirPathMatcher about each relative
 * directory path.
 */
package com.ralnoro.app;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

public final class Util {

   /**
    * Throwing here means even a reflective call cannot create an instance.
    */
   private Util() { throw new UnsupportedOperationException(); }
   
   public static final Charset UTF8 = Charset.forName("UTF-8");

   /**
    * Shared empty arrays, returned in place of allocating a new empty result on each call.
    */
   static final String[] ZERO_STRINGS = new String[0];

   static final URL[] ZERO_URLS = new URL[0];
   static final File[] ZERO_FILES = new File[0];
   
   /**
    * An empty parameter list, passed to Class.getMethod to look up a method that takes no
    * arguments.
    */
   static final Class[] VOID = new Class[0];

   /**
    * The package prefix plus "Resources", so for this class the bundle name is
    * "com.ralnoro.app.Resources".
    */
   static final String RB_NAME = getPkgRBName(Util.class);

   private static String getPkgPrefix(Object o)
      throws IllegalArgumentException
   {
      if (o==null) throw illegalNull("o");
      // Accepts either a Class or any instance; for an instance its runtime class is used.
      Class c = (o instanceof Class) ? ((Class)o) : o.getClass();
      String cname = c.getName();
      int i = cname.lastIndexOf('.');
      // The prefix keeps its trailing dot; a class in the default package gives "", so the bundle
      // name becomes plain "Resources".
      return (i>=0) ? cname.substring(0, i+1) : "";
   }

   private static String getPkgRBName(Object o)
      throws IllegalArgumentException
   {
      return getPkgPrefix(o)+"Resources";
   }

   /**
    * The bundle is looked up on each call; ResourceBundle.getBundle throws
    * MissingResourceException when no bundle of that name exists.
    */
   static ResourceBundle rb() { return ResourceBundle.getBundle(RB_NAME); }
   
   /**
    * A key missing from the bundle raises MissingResourceException rather than returning null.
    */
   static String format(String key) {
      return rb().getString(key);
   }

   static String format(String key, Object arg0) {
      // The bundle text is a MessageFormat pattern, so arg0 fills {0} and later args fill {1}, {2}
      // and {3}.
      return MessageFormat.format(rb().getString(key), arg0 );
   }

   static String format(String key, Object arg0, Object arg1) {
      return MessageFormat.format(rb().getString(key), arg0, arg1);
   }

   static String format(String key, Object arg0, Object arg1, Object arg2) {
      return MessageFormat.format(rb().getString(key), arg0, arg1, arg2);
   }

   static String format(String key, Object arg0, Object arg1, Object arg2, Object arg3) {
      return MessageFormat.format(rb().getString(key), arg0, arg1, arg2, arg3);
   }

   /**
    * The value is boxed as a Long so MessageFormat formats it as a number for the default locale.
    */
   static IllegalArgumentException illegalNegative(String paramName, long value) {
      return new IllegalArgumentException(
         MessageFormat.format(rb().getString("Util.argError.negative.ex.fmt.txt"), paramName, new Long(value))
      );
   }

   /**
    * These factories return the exception instead of throwing it, so callers write "throw
    * illegalNull(...)" and the compiler sees the branch end.
    */
   static IllegalArgumentException illegalArgument(String paramName, Object value) {
      return new IllegalArgumentException(
         format("Util.argError.ex.fmt.txt", paramName, value)
      );
   }

   static IllegalArgumentException illegalNull(String paramName) {
      return new IllegalArgumentException(
         format("Util.argError.null.ex.fmt.txt", paramName)
      );
   }

   /**
    * A null file passes through as null; when canonical resolution fails with IOException the
    * absolute path is used instead, which still keeps any "." or ".." parts.
    */
   static File canonical(File f) {
      if (f==null)
         return null;
      else {
         try {
            return f.getCanonicalFile();
         }
         catch (IOException e) {
            return f.getAbsoluteFile();
         }
      }
   }

   /**
    * Walks up from descendent through getParentFile, collecting names until a parent equals
    * ancestor, then joins them outermost first. With ancestor /a and descendent /a/b/c the stack
    * is [c, b] and the result is "b/c". The result is null when ancestor is not on the chain or
    * when both are equal. File.equals compares path text, so both arguments need the same form,
    * for example both canonical.
    */
   static String makeStrictRelativePath(File ancestor, File descendent) {
      List stack = new ArrayList();
      File p = descendent;
      while (p!=null && !p.equals(ancestor)) {
         stack.add(p.getName());
         p = p.getParentFile();
      }
      if (p==null || stack.isEmpty())
         return null;
      else {
         StringBuffer b = new StringBuffer();
         for (int i = stack.size() - 1; i >= 0; i--) {
            if (b.length()>0) b.append(File.separatorChar);
            b.append((String)stack.get(i));
         }
         return b.toString();
      }
   }

   static long lastMod(File f) {
      // Long.MIN_VALUE stands for "no such file", so it sorts below any real timestamp.
      if (f==null) return Long.MIN_VALUE;
      long rc = f.lastModified();
      // lastModified returns 0 both for a missing file and on error, so 0 is kept only when the
      // file exists.
      return ((rc==0) && !f.exists()) ? Long.MIN_VALUE : rc;
   }

   /**
    * Each close overload ignores a null argument and swallows the IOException from close.
    */
   static void close(InputStream s) {
      if (s==null) return;
      try {
         s.close();
      }
      catch (IOException e) { }
   }

   static void close(OutputStream s) {
      if (s==null) return;
      try {
         s.close();
      }
      catch (IOException e) { }
   }

   static void close(Reader s) {
      if (s==null) return;
      try {
         s.close();
      }
      catch (IOException e) { }
   }

   static void close(Writer s) {
      if (s==null) return;
      try {
         s.close();
      }
      catch (IOException e) { }
   }

   static void close(JarFile s) {
      if (s==null) return;
      try {
         s.close();
      }
      catch (IOException e) { }
   }

   static URL toURL(File f) {
      if (f==null) return null;
      try {
         // Going through toURI percent-encodes characters such as spaces before the URL is built.
         return f.toURI().toURL();
      }
      catch (MalformedURLException ex) {return null;}
   }

   /**
    * A "jar:" URL is accepted only when it names the whole archive (it ends in "!/"), and it is
    * unwrapped to the inner URL, whose text the URI conversion below then uses.
    */
   static File toFile(URL u) {
      if (u==null) return null;
      String spec = u.toString();
      // The "jar:" and "!/" checks both hold before the cut, so the substring below cannot run out
      // of range.
      if ("jar".equals(u.getProtocol())) {
         if (!(spec.endsWith("!/") && spec.startsWith("jar:")))
            return null;
         try {
            // Strips the four-character "jar:" and the trailing "!/", so "jar:file:/x/a.jar!/"
            // becomes "file:/x/a.jar".
            u = new URL(spec.substring(4, spec.length()-2));
            spec = u.toString();
         }
         catch (MalformedURLException e) {return null;}
      }
      if (!"file".equals(u.getProtocol()))
         return null;

      try {
         // File(URI) throws IllegalArgumentException for a URI it cannot map to a path, such as
         // one with an authority or a query. Both catch blocks then fall back to building the file
         // from the text.
         return canonical(new File(new URI(spec)));
      }
      catch (IllegalArgumentException ex) {
         // Drops only the five-character "file:" scheme and keeps the leading slashes; otherwise
         // the URL path is used as it stands, without decoding.
         if (spec.replace('\\','/').startsWith("file://"))
            return canonical(new File(spec.substring(5)));
         else
            return canonical(new File(u.getPath()));
      }
      catch (URISyntaxException ex) {
         if (spec.replace('\\','/').startsWith("file://"))
            return canonical(new File(spec.substring(5)));
         else
            return canonical(new File(u.getPath()));
      }
   }

   /**
    * Class.getMethod finds only public methods, inherited ones included. Any lookup failure gives
    * null rather than an exception. A null or empty sig means a method with no parameters.
    */
   static Method getAccessibleMethod(Object o, String methodName, Class[] sig, boolean noInstance, Class desiredReturnType)
      throws IllegalArgumentException
   {
      if (o==null) throw illegalNull("o");
      if (methodName==null) throw illegalNull("methodName");

      if (sig==null || sig.length<=0)
         sig = VOID;
      else {
         // The signature is checked and used from a private copy, and each null element is
         // rejected with its index in the message.
         Class[] copy = new Class[sig.length];
         System.arraycopy(sig, 0, copy, 0, sig.length);
         for (int i = 0; i < sig.length; i++)
            if (copy[i]==null) throw illegalNull("sig["+i+"]");
         sig = copy;
      }

      Class cls = (o instanceof Class) ? ((Class)o) : o.getClass();

      try {
         Method m = cls.getMethod(methodName, sig);
         // With noInstance set, only static methods pass. A desired return type must be assignable
         // from the actual one, so Object accepts any reference return but not a primitive return
         // such as int.
         if (
            (!noInstance || Modifier.isStatic(m.getModifiers()))
            &&
            (desiredReturnType==null || desiredReturnType.isAssignableFrom(m.getReturnType()))
         )
         {
            return m;
         }
         else
            return null;
      }
      catch (NoSuchMethodException ex) {return null;}
      catch (SecurityException ex) {return null;}
   }

   /**
    * A Class receiver selects that class's own static methods; any other object selects public
    * methods of its runtime class. Failures of the lookup or of the call are not thrown: the
    * result is null and the cause goes into rcProblem[0] when an array is given. A method that
    * returns null looks the same except through rcProblem. Argument mismatches from Method.invoke
    * still propagate as IllegalArgumentException.
    */
   static Object invoke(Object o, String methodName, Class[] sig, Object[] args, Class desiredReturnType, Throwable[] rcProblem)
      throws IllegalArgumentException
   {
      Method m;

      // Passing "o instanceof Class" as noInstance keeps a Class receiver from matching instance
      // methods, which would need a real instance.
      m = getAccessibleMethod(o, methodName, sig, o instanceof Class, desiredReturnType);

      Object rc = null;
      Throwable t = null;

      if (m!=null) {
         try {
            rc = m.invoke(o, args);
         }
         catch (IllegalAccessException ex) {throw new IllegalStateException();}
         catch (InvocationTargetException ex) {t = ex.getCause();}
         catch (NullPointerException ex) {throw new IllegalStateException();}
         catch (ExceptionInInitializerError ex) {t = ex;}
      }
      else
         t = new NoSuchMethodException(methodName);

      if (t!=null && rcProblem!=null && rcProblem.length>0) rcProblem[0] = t;
      return rc;
   }

   /**
    * A null loader gives an empty array. A URLClassLoader gives its own URLs, and other loaders
    * are asked reflectively for a public getURLs() returning URL[], with an empty array when none
    * exists.
    */
   static URL[] getClassLoaderURLs(ClassLoader cl) {
      if (cl==null)
         return ZERO_URLS;
      else if (cl instanceof URLClassLoader)
         return copyAndRemoveNulls(((URLClassLoader)cl).getURLs());
      else if (cl.getClass().getName().equals("jdk.internal.loader.ClassLoaders$AppClassLoader")) {
         // On Java 9+ the JVM's application class loader has no getURLs(); its entries are those
         // of java.class.path.
         LinkedHashSet rc = new LinkedHashSet();
         // The LinkedHashSet drops duplicate entries while keeping class path order.
         addNewFileUrls(getPathFiles(System.getProperty("java.class.path")), rc);
         return (URL[])rc.toArray(new URL[rc.size()]);
      }
      else {
         Object rc = invoke(cl, "getURLs", null, null, URL[].class, null);
         return (rc instanceof URL[]) ? copyAndRemoveNulls((URL[])rc) : ZERO_URLS;
      }
   }

   /**
    * Returns a new array without the nulls, in the original order, or the shared empty array when
    * nothing is left. With [a, null, b, null] the first loop stops at index 1, the second loop
    * moves b to index 1 so p is 2, and the result is [a, b]. With no nulls the full copy is
    * returned.
    */
   static URL[] copyAndRemoveNulls(URL[] a) {
      if (a==null || a.length<=0)
         return ZERO_URLS;
      else {
         URL[] copy;
         // scan the array for the first null entry...
         int i;
         copy = new URL[a.length];
         for (i = 0; i < a.length; i++) {
            URL u = a[i];
            copy[i] = u;
            if (u==null) break;
         }
         if (i>=a.length)
            return copy;
         else {
            // Entries up to the first null are already in place, so p is the next free slot and
            // later non-null entries are packed behind it.
            int p = i;
            // attempt to copy only non-null entries into the
            // partial copy in progress...
            for (int j = i+1; j < a.length; j++) {
               URL u = a[j];
               if (u!=null) copy[p++] = u;
            }
            if (p<=0)
               return ZERO_URLS;
            else {
               URL[] rc = new URL[p];
               System.arraycopy(copy, 0, rc, 0, p);
               return rc;
            }
         }
      }
   }

   static File[] getPathFiles(String path) {
      if (path==null)
         return ZERO_FILES;
      else {
         // StringTokenizer skips empty entries, so with ":" as the separator "a::b" yields two
         // files, not three.
         StringTokenizer tok = new StringTokenizer(path, File.pathSeparator);
         int n = tok.countTokens();
         if (n<=0)
            return ZERO_FILES;
         else {
            File[] rc = new File[n];
            for (int i = 0; i < n; i++) {
               // Each entry is made canonical, so relative class path entries resolve against the
               // working directory.
               rc[i] = canonical(new File(tok.nextToken()));
            }
            return rc;
         }
      }
   }

   static void addNewFileUrls(File[] files, LinkedHashSet rc) {
      // A null or empty array or a null set adds nothing; files that cannot become URLs are
      // skipped.
      if (files==null || files.length<=0 || rc==null)
         return;
      for (int i=0; i<files.length; i++) {
         URL u = toURL(files[i]);
         if (u!=null) rc.add(u);
      }
   }

   /**
    * Results keep discovery order and appear only once, because the set is a LinkedHashSet.
    */
   public static File[] findMatchingFiles(File baseLoc, String pattern) {
      Set rc = new LinkedHashSet();
      addMatchingFiles(baseLoc, pattern, rc);
      int n = rc.size();
      return (n>0) ? (File[])rc.toArray(new File[n]) : ZERO_FILES;
   }

   static void addMatchingFiles(File baseLoc, String pattern, Set rcFiles)
      throws IllegalArgumentException
   {
      if (pattern==null) throw illegalNull("pattern");
      // An empty pattern matches nothing and leaves the set unchanged.
      if (pattern.length()<=0) return;

      String npattern = pattern.replace('\\', '/').replace(File.separatorChar, '/');
      if (npattern.endsWith("/"))
         npattern += "**";

      if (baseLoc==null) baseLoc = new File(".");

      File pfile = new File(npattern);
      boolean absolute = pfile.isAbsolute();
      // A leading '/' that the platform does not count as absolute, such as one without a drive
      // letter, is dropped so the pattern becomes relative to baseLoc.
      if (!absolute && npattern.charAt(0)=='/') {
         npattern = npattern.substring(1);
         pfile = new File(npattern);
         absolute = pfile.isAbsolute();
      }

      // Without wildcards the pattern names a single path, which is added only if it is an
      // existing regular file.
      if (!NameMatcher.containsWildcards(npattern)) {
         File match = canonical(absolute ? pfile : new File(baseLoc, npattern));
         if (match.isFile())
            rcFiles.add(match);
         return;
      }

      // When the last name is "**", files are matched with "*" and the "**" stays as the innermost
      // directory piece, because p is then the whole pattern.
      NameMatcher fileNamePattern = NameMatcher.nameMatcherFor(pfile.getName());
      File p;
      if (fileNamePattern==null) {
         fileNamePattern = NameMatcher.nameMatcherFor("*");
         p = pfile;
      }
      else {
         p = pfile.getParentFile();
      }
      // An absolute pattern must leave a parent directory to search from; otherwise it is
      // rejected.
      if (p==null && absolute)
         throw illegalArgument("pattern", pattern);

      // Collects directory names innermost first. For an absolute pattern the root, whose parent
      // is null, becomes baseLoc instead of a piece.
      List pieces = new ArrayList();
      for(File nextP; p!=null; p = nextP) {
         nextP = p.getParentFile();
         if (!(absolute && nextP==null))
            pieces.add(p.getName());
         else {
            baseLoc = p;
            break;
         }
      }

      int i;
      while (!pieces.isEmpty()) {
         i = pieces.size()-1;
         String s = (String)pieces.get(i);
         if (NameMatcher.containsWildcards(s)) break;
         pieces.remove(i);
         baseLoc = new File(baseLoc, s);
      }

      baseLoc = canonical(baseLoc);
      // A base that is not an existing directory yields no matches.
      if (!baseLoc.isDirectory()) return;

      int n = pieces.size();
      NameMatcher[] dirPatterns = new NameMatcher[n];
      // Reverses the pieces back to outer-to-inner order; each "**" becomes a null entry, which
      // DirPathMatcher reads as a gap.
      for (i = 0; i < dirPatterns.length; i++) {
         dirPatterns[i] = NameMatcher.nameMatcherFor((String)pieces.get(--n));
      }
      DirPathMatcher dirPathMatcher = new DirPathMatcher(dirPatterns);

      List curPath = new ArrayList();
      List dirStack = new ArrayList();

      // Boxed copies of the codes 0 to 3, so the stack can hold a directory's match code beside
      // it.
      Integer[] CODES = new Integer[4];
      for (i = 0; i < CODES.length; i++)
         CODES[i] = new Integer(i);

      // An empty curPath stands for baseLoc itself.
      int rc = dirPathMatcher.calcDirMatch(curPath);
      if (rc==DirPathMatcher.NO) return;

      // Each directory is pushed as a code and then the File, so a pop yields the File first and
      // its code next. A null entry marks the point where the last name must leave curPath.
      dirStack.add(CODES[rc]);
      dirStack.add(baseLoc);

      File dir;
      File f;
      int dirCode, drc, pMatchingFiles;
      File[] listing;
      String fname;
      boolean file;
      boolean tested;
      boolean processFiles;
      boolean processSubDirs;

      while (!dirStack.isEmpty()) {
         dir = (File)dirStack.remove(dirStack.size()-1);
         // The null marker sits below the children of the directory that pushed it, so it is
         // reached only after all of them and keeps curPath in step with the directory being
         // listed.
         if (dir==null) {
            if (curPath.isEmpty()) {
               // Markers are pushed only together with a name, so an empty curPath here means the
               // stack is out of step.
               assert false;
               throw new IllegalStateException();
            }

            curPath.remove(curPath.size()-1);
         }
         else {
            dirCode = ((Integer)dirStack.remove(dirStack.size()-1)).intValue();
            assert dirCode!=DirPathMatcher.NO;

            // baseLoc itself adds no name to curPath, so it pushes no marker.
            if (dir!=baseLoc) {
               curPath.add(dir.getName());
               dirStack.add(null);
            }

            // Bit F_THIS_DIR of the code lets this directory's files be matched; bit
            // F_MAYBE_DESCENDENTS lets its subdirectories be explored.
            processFiles = (
               dirCode==DirPathMatcher.THIS_ONLY ||
               dirCode==DirPathMatcher.THIS_AND_MAYBE_DESCENDENTS
            );
            processSubDirs = (
               dirCode==DirPathMatcher.NOT_THIS_MAYBE_DESCENDENTS ||
               dirCode==DirPathMatcher.THIS_AND_MAYBE_DESCENDENTS
            );
            assert processFiles || processSubDirs;

            // listFiles returns null for an entry that is not a readable directory, and such an
            // entry is skipped.
            listing = dir.listFiles();
            if (listing!=null && listing.length>0) {
               // Matching files are packed into the tail of the listing array itself. Because i
               // runs downward and pMatchingFiles stays above i before each write, an entry is
               // overwritten only after it has been read, and the tail keeps listing order.
               pMatchingFiles = listing.length;
               for (i = listing.length-1; i>=0; i--) {
                  f = listing[i];
                  fname = f.getName();
                  file = false;
                  tested = false;
                  if (processFiles && fileNamePattern.matches(fname)) {
                     tested = true;
                     file = f.isFile();
                     if (file) {
                        --pMatchingFiles;
                        listing[pMatchingFiles] = f;
                        continue; // ...and drop thru to the next listing entry...
                     }
                  }
                  // The child's name is added only while the child is classified, then removed
                  // again. Children are pushed in reverse, so they are popped and walked in
                  // listing order.
                  if (processSubDirs) {
                     curPath.add(fname);
                     drc = dirPathMatcher.calcDirMatch(curPath);
                     curPath.remove(curPath.size()-1);
                     if (drc!=DirPathMatcher.NO) {
                        // An entry whose name matched but that is not a regular file is pushed
                        // without an isDirectory check; its null listing is skipped later.
                        if (!tested) file = !f.isDirectory();
                        if (!file) {
                           dirStack.add(CODES[drc]);
                           dirStack.add(f);
                        }
                     }
                  }
               } // ...end of for(int i = listing.length-1; i>=0; i--) {...

               while (pMatchingFiles<listing.length) rcFiles.add(listing[pMatchingFiles++]);
            }
         }   
      }
   }
   
   /**
    * Classifies a directory path relative to the base against the directory pieces, split at "**"
    * gaps into a begin part, middle groups and an end part. Each result is one of the four codes
    * built from the two flag bits.
    */
   private static final class DirPathMatcher {

      static final int F_THIS_DIR           = 0x01;
      static final int F_MAYBE_DESCENDENTS  = 0x02;

      private static final int NO                             = 0x00;
      private static final int THIS_ONLY                      = F_THIS_DIR;
      private static final int NOT_THIS_MAYBE_DESCENDENTS     = F_MAYBE_DESCENDENTS;
      private static final int THIS_AND_MAYBE_DESCENDENTS     = THIS_ONLY|NOT_THIS_MAYBE_DESCENDENTS;

      private final NameMatcher[] m_begin;
      private final NameMatcher[][] m_middle;
      private final NameMatcher[] m_end;

      /**
       * For [a, **, b, c, **, d, **, e] this yields begin [a], middle [[b, c], [d]] and end [e].
       * With no "**", begin holds every piece, possibly none; a leading "**" leaves begin null.
       */
      DirPathMatcher(NameMatcher[] dirPatterns)
         throws IllegalArgumentException
      {
         if (dirPatterns==null) throw illegalNull("dirPatterns");

         int i;

         // scan for first **, if any...
         NameMatcher[] copy = new NameMatcher[dirPatterns.length];
         System.arraycopy(dirPatterns, 0, copy, 0, dirPatterns.length);
         for (i = 0; i < copy.length; i++) if (copy[i]==null) break;
         if (i>=copy.length) {
            // no ** path elements at all!
            m_begin = copy;
            m_middle = null;
            m_end = null;
            return;
         }

         NameMatcher[] beginSubPath;

         int iFirstNull = i;
         if (i>0) {
            beginSubPath = new NameMatcher[i];
            System.arraycopy(copy, 0, beginSubPath, 0, i);
         }
         else
            beginSubPath = null;
         m_begin = beginSubPath;


         // search from back to front for the last **, if any...
         for (i = copy.length-1; i > iFirstNull; --i) if (copy[i]==null) break;
         int iLastNull = i;

         int nEndSubPath = copy.length-1-i;
         NameMatcher[] endSubPath;
         if (nEndSubPath>0) {
            endSubPath = new NameMatcher[nEndSubPath];
            System.arraycopy(copy, i+1, endSubPath, 0, nEndSubPath);
         }
         else {
            endSubPath = null;
         }
         m_end = endSubPath;

         if (iFirstNull==iLastNull) {
            // Only one ** path element, so there is no middle sub-path.
            m_middle = null;
            return;
         }

         // We found 2 or more ** path elements, and there may be others
         // in between...
         boolean prevNull;
         List middle = new ArrayList();
         List subPath = new ArrayList();
         prevNull = true;

         NameMatcher m;
         // The loop runs up to and including the last null, which flushes the final group;
         // consecutive "**" entries add no empty group because prevNull is still set.
         for (i = iFirstNull+1; i <= iLastNull; i++) {
            m = copy[i];
            if (m!=null) {
               prevNull = false;
               subPath.add(m);
            }
            else if (!prevNull) {
               prevNull = true;
               int n = subPath.size();
               if (n<=0) {
                  assert false;
                  throw new IllegalStateException();
               }
               middle.add(subPath.toArray(new NameMatcher[n]));
               subPath.clear();
            }
         }

         if (!subPath.isEmpty()) {
            assert false;
            throw new IllegalStateException();
         }
         
         int n = middle.size();
         m_middle = n<=0 ? null : (NameMatcher[][])middle.toArray(new NameMatcher[n][]);
      }

      int calcDirMatch(List curPath) throws IllegalArgumentException {
         if (curPath==null) throw illegalNull("curPath");

         int psize = curPath.size();
         int iPathStart, iPathEnd, i, nPathRemaining, iSubPath;
         NameMatcher matcher;
         NameMatcher[] subPath;

         // An empty begin array occurs only without any "**", so only the base directory itself
         // matches.
         if (m_begin!=null) {
            if (m_begin.length==0) {
               // It is a zero length sub-path!  That should mean that the base
               // location and the current path being considered are the same.
               // So any match requires an empty path!
               return psize==0 ? THIS_ONLY : NO;
            }
            if (psize==0)
               // we have non-zero sub-path, but an empty actual path...
               // so evaluate to "not this, but possibly descendents"...
               return NOT_THIS_MAYBE_DESCENDENTS;
            // Compares only the prefix the path and begin share; a mismatch there can never be
            // repaired deeper down.
            for (i = Math.min(m_begin.length,psize)-1; i>=0; i--) {
               if (!m_begin[i].matches((String)curPath.get(i))) return NO;
            }
            if (psize<m_begin.length)
               // fewer actual path elements than the initial sub-path elements;
               // so just evalueate to "not this, but possibly descendents"...
               return NOT_THIS_MAYBE_DESCENDENTS;
            else if (m_middle==null && m_end==null) {
               // no ** path elements; only a path of exactly the
               // initial sub-path's length evaluates to "this only"...
               return psize==m_begin.length ? THIS_ONLY : NO;
            }
            // Later parts are matched only after the begin part, so they cannot reuse its
            // elements.
            iPathStart = m_begin.length;
         }
         else
            iPathStart = 0;

         // The end part must match the last path elements. When it does not, or the path is too
         // short, a deeper path still might, so descent continues. With [a, **, e], the path [a,
         // x] gives NOT_THIS_MAYBE_DESCENDENTS and [a, x, e] gives THIS_AND_MAYBE_DESCENDENTS.
         if (m_end!=null) {
            if (m_end.length<=0) {
               assert false;
               throw new IllegalStateException();
            }
            nPathRemaining = psize-iPathStart;
            if (nPathRemaining<m_end.length)
               return NOT_THIS_MAYBE_DESCENDENTS;

            iPathEnd = psize;
            for (i = m_end.length-1; i>=0; i--) {
               matcher = m_end[i];
               if (!matcher.matches((String)curPath.get(--iPathEnd)))
                  return NOT_THIS_MAYBE_DESCENDENTS;
            }
         }
         else
            iPathEnd = psize;

         // Middle groups are matched in order at their leftmost position, each search starting
         // after the previous match and ending before the end part.
         if (m_middle!=null) {
            if (m_middle.length<=0) {
               assert false;
               throw new IllegalStateException();
            }

            for (iSubPath = 0; iSubPath < m_middle.length; iSubPath++) {
               subPath = m_middle[iSubPath];
               if (subPath==null || subPath.length<=0) {
                  assert false;
                  throw new IllegalStateException();
               }
               iPathStart = matchSubPath(curPath, subPath, iPathStart, iPathEnd);
               if (iPathStart<0) return NOT_THIS_MAYBE_DESCENDENTS;
            }
         }

         // Once a "**" is present, a matching path can always gain matching descendants, so the
         // result keeps both bits.
         return THIS_AND_MAYBE_DESCENDENTS;
      }

      /**
       * Returns the index just after the first match at or after iPathStart, or -1 if none fits
       * before iPathEnd. Subpath [b] in path [a, x, b, e] with start 1 and end 3 matches at 2 and
       * returns 3.
       */
      private static int matchSubPath(List curPath, NameMatcher[] subPath, int iPathStart, int iPathEnd) {
         int maxBegin = iPathEnd-subPath.length;
         for (; iPathStart<=maxBegin; iPathStart++)
            if (isMatchAt(curPath, subPath, iPathStart))
               return iPathStart+subPath.length;
         return -1;
      }

      private static boolean isMatchAt(List curPath, NameMatcher[] subPath, int iPathStart) {
         for (int i = 0; i < subPath.length; i++) {
            if (!subPath[i].matches((String)curPath.get(iPathStart+i)))
               return false;
         }
         return true;
      }
      
   }

   private static final class NameMatcher {

      static boolean containsWildcards(String s) {
         if (s==null || s.length()<=0)
            return false;
         // Only '*' and '?' count as wildcards.
         return (s.indexOf('*')>=0) || (s.indexOf('?')>=0);
      }

      private final Pattern m_regex;
      private final String m_pattern;
      private final boolean m_bRegex;

      /**
       * An empty pattern is rejected. A pattern without wildcards is compared literally; otherwise
       * '*' becomes ".*", '?' becomes '.', and the listed characters are escaped, so "a?.txt"
       * compiles to "a.\.txt".
       */
      NameMatcher(String pattern) {
         if (pattern==null) throw illegalNull("pattern");
         if (pattern.length()<=0) throw illegalArgument("pattern", pattern);

         m_pattern = pattern;

         if (!containsWildcards(m_pattern)) {
            m_regex = null;
            m_bRegex = false;
            return;
         }
         else {
            StringBuffer regex = new StringBuffer();

            int n = pattern.length();
            char c;
            for (int i = 0; i < n; i++) {
               c = pattern.charAt(i);
               switch(c) {
                  case '*': {
                     regex.append(".*");
                     break;
                  }
                  case '?': {
                     regex.append('.');
                     break;
                  }
                  case '.':
                  case '\\':
                  case '|':
                  case '(':
                  case ')':
                  case '{':
                  case '[':
                  case '^':
                  case '$':
                  case '+': {
                     regex.append('\\').append(c);
                     break;
                  }
                  default: {
                     regex.append(c);
                     break;
                  }
               }
            }
            
            m_regex = Pattern.compile(regex.toString());
            m_bRegex = true;
         }
      }

      boolean matches(String s) {
         if (s==null) return false;

         // Matcher.matches requires the whole name to match, so "*.txt" accepts "a.txt" but not
         // "a.txt.bak". Comparison is case-sensitive and a null name never matches.
         return m_bRegex ? m_regex.matcher(s).matches() : m_pattern.equals(s);
      }

      static NameMatcher nameMatcherFor(String pattern) {
         // "**" yields null, which callers read as a gap of any depth rather than as a name.
         return "**".equals(pattern) ? null : new NameMatcher(pattern);
      }

   }

}
