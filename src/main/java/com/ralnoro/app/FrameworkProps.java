package com.ralnoro.app;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Framework properties that are safe to access before the framework has been
 * started.  <strong>No framework methods or classes can be accessed from this
 * class!!!</strong>.
 */
class FrameworkProps {

    /* Processor and OS ID strings: */
    /**
     * String identifier for an unknown processor type or OS name in a {@code
     * framework.processor} or {@code framework.os.name} {@link Map} returned
     * by {@link #getFrameworkProps()}.
     */
    private static final String UNKNOWN = "unknown";
    /**
     * System property containing the processor/architecture name.
     */
    private static final String OS_ARCH = "os.arch";
    /**
     * System property containing the OS name.
     */
    private static final String OS_NAME = "os.name";
    /**
     * String identifying an Intel x86 or compatible processor architecture.
     */
    private static final String ARCH_X86 = "x86";
    /**
     * String identifying an Ignite processor architecture.
     */
    private static final String ARCH_IGNITE = "ignite";
    /**
     * String identifying a PowerPC processor architecture.
     */
    private static final String ARCH_POWERPC = "powerpc";
    /**
     * String identifying the OS/2 operating system.
     */
    private static final String OS_OS2 = "os2";
    /**
     * String identifying the QNX operating system.
     */
    private static final String OS_QNX = "qnx";
    /**
     * String identifying the Microsoft Windows operating system.
     */
    private static final String OS_WIN32 = "win32";

    /* Commonly used windowing system strings: */
    /**
     * String identifying the "Win32" (Microsoft Windows) windowing system.
     */
    private static final String WS_WIN32 = "win32";
    /**
     * String identifying the "GTK" (open source UNIX/Linux) windowing system.
     */
    private static final String WS_GTK = "gtk";
    /**
     * String identifying the QNX "Photon" windowing system.
     */
    private static final String WS_PHOTON = "photon";
    /**
     * String identifying the "Motif" (commercial UNIX) windowing system.
     */
    private static final String WS_MOTIF = "motif";

    /* Property keys used as fallback if not provided by the JVM system: */
    /**
     * Property key to be used as a fallback {@code framework.version} property
     * key if not already defined by the JVM through a system property.
     */
    private static final String PROP_FRAMEWORK_VERSION
            = "org.osgi.framework.version";
    /**
     * Property key to be used as a fallback {@code framework.vendor} property
     * key if not already defined by the JVM through a system property.
     */
    private static final String PROP_FRAMEWORK_VENDOR
            = "org.osgi.framework.vendor";
    /**
     * Property key to be used as a fallback {@code framework.language}
     * property key if not already defined by the JVM through a system property.
     */
    static final String PROP_LANGUAGE ="org.osgi.framework.language";
    /**
     * Property key to be used as a fallback
     * {@code framework.execution.environment} property key if not already
     * defined by the JVM through a system property.
     */
    private static final String PROP_FRAMEWORK_EXECUTION_ENVIRONMENT
            = "org.osgi.framework.executionenvironment";
    /**
     * Property key to be used as a fallback {@code framework.processor}
     * property if not already defined by the JVM through a system property.
     */
    static final String PROP_PROCESSOR = "org.osgi.framework.processor";
    /**
     * Property key to be used as a fallback {@code framework.os.name} property
     * if not already defined by the JVM through a system property.
     */
    static final String PROP_OS_NAME = "org.osgi.framework.os.name";
    /**
     * Property key to be used as a fallback {@code framework.os.version}
     * property if not already defined.  Set from {@code os.version}.
     */
    static final String PROP_FRAMEWORK_OS_VERSION
            = "org.osgi.framework.os.version";
    /**
     * Property key holding the windowing system information.
     */
    private static final String PROP_WINDOWING_SYSTEM
            = "org.osgi.framework.windowing.system";

    private static final String PROP_FRAMEWORK_SUPPORTS_REQUIRE_BUNDLE
            = "org.osgi.supports.framework.requirebundle";

    /* System/JVM property keys: */
    /**
     * Property containing the Java specification version.
     */
    private static final String PROP_JAVA_SPEC_VERSION
            = "java.specification.version";
    /**
     * Property naming the desktop environment, if any.
     */
    private static final String PROP_SUN_DESKTOP
            = "sun.desktop";
    /**
     * The operating system version number (from the JVM).
     */
    private static final String PROP_JAVA_OS_VERSION = "os.version";

    /* Defaults for fallback property values: */
    /**
     * Value for {@code org.osgi.framework.vendor} property.
     */
    private static final String VALUE_FRAMEWORK_VENDOR = "SAS Launcher";

    /* Statics: */
    /**
     * Cached {@link Map} returned by {@link #calcFrameworkProps()} the first
     * time {@link #getFrameworkProps()} is invoked.  Initialized to {@code
     * null}.
     */
    private static Map s_props;

    // Methods:

    /**
     * Retrieves an unmodifiable {@link Map} of framework properties.  Note that
     * these props are not the same as the JVM system properties and may or
     * may not overlap.  Form of: {@code Map<String,Object>}
     *
     * @return Map with the frameworkProperties, {@code Map<String,Object>}.
     */
    static synchronized Map getFrameworkProps() {
        // The cache is read under the class lock, so calcFrameworkProps() runs once and every
        // caller shares the same unmodifiable map. If it throws, s_props stays null and the next
        // call tries again.
        Map rc = s_props;
        if (rc == null) {
            s_props = rc = calcFrameworkProps();
        }
        return rc;
    }

    /**
     * Determines if any of the strings in {@code targets} matches one or more
     * values in the {@code framework.os.name} property.
     *
     * @param targets Names of OS to look for.
     *
     * @param frameworkProps unmodifiable {@link Map} of framework props.  Form
     * of {@code Map<String,Object>}.
     *
     * @return True if this OS is one of the targeted OSes.  False if not.
     *
     * @throws IllegalArgumentException if {@code targets} is non-empty and
     * {@code frameworkProps} is {@code null}.
     */
    static boolean matchesOsName (String[] targets, Map frameworkProps) {
        // Null or empty targets return false before the map is looked at, so a null map is only
        // rejected when there is something to match.
        if ((targets == null) || (targets.length <= 0)) {
            return false;
        }

        // getStringArray() throws IllegalArgumentException for a null map and wraps a single
        // String value as a one-element array.
        String[] osNames = getStringArray(PROP_OS_NAME, frameworkProps);
        if ((osNames == null) || (osNames.length <= 0)) {
            return false;
        }

        // Normalize the OS name.  Note use of set because some names
        // may be added two or more times:
        Set normOsNames = new HashSet();
        // Each name adds its lowercase form plus any normalized names. For example, "Windows XP"
        // yields "windows xp", "windowsxp" and "win32".
        for (int i = 0; i < osNames.length; i++) {
            String name = osNames[i];
            if (name == null) {
                continue;
            }
            // Blank entries add nothing, and a target that trims to "" can never match.
            name = name.trim();
            if (name.length() <= 0) {
                continue;
            }
            // Effectively add a lowercase form + normalize form if one exists:
            normOsNames.add(name.toLowerCase());
            addNormalizeOsNames(name, normOsNames);
        }

        // See if any targets match a normalized name:
        for (int i = 0; i < targets.length; i++) {
            String t = targets[i];
            if (t == null) {
                continue;
            }
            // Targets are trimmed and lowercased the same way, so matching ignores case and
            // surrounding whitespace.
            if (normOsNames.contains(t.trim().toLowerCase())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Determines if any of the strings in {@code targets} matches one or more
     * values in the framework {@code processor} property.
     *
     * @param targets Processor key names to look for.
     *
     * @param frameworkProps unmodifiable {@link Map} of framework props, form
     * of: {@code Map<String,Object>}.
     *
     * @return True if this processor is one of the targeted processors in
     * {@code targets}.  False if not.
     *
     * @throws IllegalArgumentException if {@code targets} is non-empty and
     * {@code frameworkProps} is {@code null}.
     */
    static boolean matchesProcessor(String[] targets, Map frameworkProps) {
        if ((targets == null) || (targets.length <= 0)) {
            return false;
        }

        String[] procs = getStringArray(PROP_PROCESSOR, frameworkProps);
        if ((procs == null) || (procs.length <= 0)) {
            return false;
        }

        // Extract processors, normalize and match.

        // Normalize the names as processors.  Note use of set because some names
        // may get added several times:
        Set normProcs = new HashSet();
        // For example, "i686" adds "i686" and "x86". A name the normalizer does not know, such as
        // "amd64", adds only itself.
        for (int i = 0; i < procs.length; i++) {
            String name = procs[i];
            if (name == null) {
                continue;
            }
            name = name.trim();
            if (name.length() <= 0) {
                continue;
            }
            // Effectively add a lowercase form + normalize if one exists:
            normProcs.add(name.toLowerCase());
            String normed = normalizeProcessor(name);
            if (normed == null) {
                continue;
            }
            normed = normed.trim();
            if (normed.length() <= 0) {
                continue;
            }
            normProcs.add(normed.toLowerCase());
        }

        // Match normalized processors against targets:
        for (int i = 0; i < targets.length; i++) {
            String t = targets[i];
            if (t == null) {
                continue;
            }
            if (normProcs.contains(t.trim().toLowerCase())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Worker for a lazy initialization of {@link #s_props}.  Looks at system
     * properties to retrieve things like:
     * <ul>
     *   <li>{@code framework.execution.environment} - Version/profile
     *       information about the Java platform.</li>
     *   <li>{@code framework.os.name} - Name(s) of the operating
     *       system.</li>
     *   <li>{@code framework.processor} - Architecture of the
     *       processor.</li>
     *   <li>{@code framework.os.version} - Version of the
     *       operating system.</li>
     *   <li>{@code framework.windowing.system} - The windowing
     *       system, if any, used by this JVM.</li>
     * </ul>
     * No framework methods or classes can be accessed from this method!!!
     *
     * @return Unmodifiable {@link Map} of framework properties safe to access
     * before the core framework is started.  The {@code Map}'s keys are
     * property names; values are either of {@link String} type, {@code
     * String[]} type or {@link Boolean} type.  If there is no value available
     * for a property, the property is absent from the map.
     */
    private static Map calcFrameworkProps() {
        // Take a snapshot of the system props, with privileges if possible:
        Properties sysProps = (Properties) AccessController.doPrivileged(
                new PrivilegedAction() {
                    // A denied read yields null. lowercase(null) then returns an empty map, so
                    // every fallback below is still filled in.
                    public Object run() {
                        try {
                            return System.getProperties();
                        } catch (SecurityException notUsed) {}
                        return null;
                    }
                }
        );
        // Copy the system props into a map with lowercased keys:
        Map rc = lowercase(sysProps);

        // Add default values to rc for any fallback we need:

        if (!rc.containsKey(PROP_FRAMEWORK_VERSION)) {
            // OSGi v1.3:
            rc.put(PROP_FRAMEWORK_VERSION, "1.3");
        }

        // These checks run against the lowercased copy, so a system property with this name in any
        // case overrides the default.
        if (!rc.containsKey(PROP_FRAMEWORK_VENDOR)) {
            rc.put(PROP_FRAMEWORK_VENDOR, VALUE_FRAMEWORK_VENDOR);
        }


        // The default locale can report an empty language. The property is then left absent rather
        // than set to "".
        if (!rc.containsKey(PROP_LANGUAGE)) {
            String s = Locale.getDefault().getLanguage();
            if (s!=null && s.trim().length()>0) {
                rc.put(PROP_LANGUAGE,s);
            }
        }

        // Calculate this value only if not provided:

        if (!rc.containsKey(PROP_FRAMEWORK_EXECUTION_ENVIRONMENT)) {
            // Values copied by lowercase() come from getProperty(), so they are Strings or null
            // and this cast holds.
            String s = (String) rc.get(PROP_JAVA_SPEC_VERSION);
            if (s != null) {
                VersionSpec v = VersionSpec.parseVersion(s);
                if (v != null) {
                    // Add J2SE-1.n for all n from 2 up to the minor
                    // version of "java.specification.version":
                    if ((v.getMajor() == 1) && (v.getMinor() >= 2)) {
                        // For example, a spec version of "1.5" gives
                        // "J2SE-1.2,J2SE-1.3,J2SE-1.4,J2SE-1.5". A version whose major part is not
                        // 1 adds nothing.
                        StringBuffer b = new StringBuffer();
                        int n = v.getMinor();
                        for (int i = 2; i <= n; i++) {
                            if (b.length() > 0) {
                                b.append(',');
                            }
                            b.append("J2SE-1.").append(i);
                        }
                        rc.put(PROP_FRAMEWORK_EXECUTION_ENVIRONMENT, b.toString());
                    }
                }
            }
        }

        // framework.processor:
        if (!rc.containsKey(PROP_PROCESSOR)) {
            // A processor could be one of the following:
            // 68k, arm, alpha, ignite, mips, parisc, powerpc, sh4, sparc, s390,
            // v850e, x86.
            String s = calcProcessor(rc);
            // calcProcessor() never returns null, so this key is always present afterwards, as
            // "unknown" if nothing was recognized.
            rc.put(PROP_PROCESSOR, s);
        }

        // framework.os.version
        if (!rc.containsKey(PROP_FRAMEWORK_OS_VERSION)) {
            // os.version is copied unchanged. The property stays absent when the JVM reports none.
            Object o = rc.get(PROP_JAVA_OS_VERSION);
            if (o != null) {
                rc.put(PROP_FRAMEWORK_OS_VERSION, o);
            }
        }

        // framework.os.name:
        if (!rc.containsKey(PROP_OS_NAME)) {
            // calcOsName() always returns a String or String[], with "unknown" when no name is
            // recognized.
            rc.put(PROP_OS_NAME, calcOsName(rc));
        }

        // framework.windowing.system:
        if (!rc.containsKey(PROP_WINDOWING_SYSTEM)) {
            // This must run after framework.os.name has been set, because the guess reads that key
            // from rc.
            Object o = guessWindowingSystem(rc);
            if (o != null) {
                rc.put(PROP_WINDOWING_SYSTEM, o);
            }
        }

        // requireBundle support
        if (!rc.containsKey(PROP_FRAMEWORK_SUPPORTS_REQUIRE_BUNDLE)) {
            // The value is a Boolean, not a String, so getStringArray() returns null for this key.
            rc.put(PROP_FRAMEWORK_SUPPORTS_REQUIRE_BUNDLE, Boolean.TRUE);
        }

        // Ensure immutability:
        return Collections.unmodifiableMap(rc);
    }

    /**
     * Calculates a {@code framework.processor} property value from the
     * contents of the passed-in {@code frameworkProps} map.
     *
     * @see #PROP_PROCESSOR
     * @see #ARCH_IGNITE
     * @see #ARCH_POWERPC
     * @see #ARCH_X86
     * @see #OS_ARCH
     * @see #UNKNOWN
     *
     * @param frameworkProps {@link Map}, form of: {@code Map<String,Object>},
     * the {@code Map} of properties being constructed from the JVM's {@link
     * System#getProperties() properties}.  Must be non-<code>null</code>.
     *
     * @return {@link String} containing the value for {@code framework.processor},
     * or the value of {@link #UNKNOWN} if it could not be determined.
     */
    private static String calcProcessor(Map frameworkProps) {
        // See list above for {@code framework.processor} "standard" values.

        // Assume UNKNOWN default and add guesses to this normalizer:
        Object o = frameworkProps.get(OS_ARCH);
        // A missing or non-String os.arch gives "unknown".
        if (!(o instanceof String)) {
            return UNKNOWN;
        }
        String s = normalizeProcessor((String) o);
        // An unrecognized architecture gives "unknown" rather than the raw os.arch text. For
        // example, "amd64" becomes "unknown".
        return (s != null) ? s.toLowerCase() : UNKNOWN;
    }

    /**
     * Normalizes the passed-in processor string if possible.
     *
     * @param s {@link String} containing a candidate processor name to use for
     * the {@code framework.processor} FrameworkProperty.
     *
     * @return {@link String} containing the normalized processor, or {@code
     * null} if {@code s} is {@code null}, effectively empty or could not be
     * normalized.
     */
    private static String normalizeProcessor (String s) {
        // The code below is *NOT* perfect.
        if (s == null) {
            return null;
        }
        // Trimming and lowercasing happen first, so every test below sees only lowercase text.
        s = s.trim().toLowerCase();
        int len = s.length();
        if (len <= 0) {
            return null;
        }

        // Is the string identical to a generic/"standard" processor name?
        // Return if so:
        if (s.matches("(68k|arm|alpha|ignite|mips|parisc|powerpc|"
                + "sh4|sparc|s390|v850e|x86)"))
        {
            // matches() needs the whole string to be one of these names, so "arm64" does not pass
            // here.
            return s;
        }

        // x86 check:
        if (s.indexOf("pentium") >= 0) {
            // Assume Intel x86 compatible.
            return ARCH_X86;
        }
        // Pattern i\d86 means "'i', followed by a 0-9 character,
        // then followed by '86'", e.g. i386, i686:
        if (Pattern.compile("i\\d86").matcher(s).find()) {
            // Assume Intel x86 compatible.
            return ARCH_X86;
        }

        // Ignite check.  Quick and dirty test:
        if (s.indexOf("psc1k")  >= 0) {
            return ARCH_IGNITE;
        }

        // Case-insensitive on "power" or "ppc":
        if ("power".equalsIgnoreCase(s) || "ppc".equalsIgnoreCase(s)) {
            // Only the exact names "power" and "ppc" map to powerpc.
            return ARCH_POWERPC;
        }

        // No clear sign what this is.  Return null to signal caller to
        // use original name or a default value:
        return null;
    }

    /**
     * Generates and returns a reasonable {@code framework.os.name} string from
     * the JVM {@code os.name} property.
     *
     * @param frameworkProps {@link Map} holding the {@code os.name} property.
     *
     * @return Object representing the {@code framework.os.name}.  Could be a
     * {@link String} or {@code String[]}.  Returns the value of {@link
     * #UNKNOWN} if a value could not be assigned for some reason.  If an array
     * is returned, the array values are all names of our f.o.n.
     */
    private static Object calcOsName (Map frameworkProps) {
        Object o = frameworkProps.get(OS_NAME);
        if (!(o instanceof String)) {
            return UNKNOWN;
        }

        // Insertion order is kept. Because a Windows subtype is added before "win32", "Windows 98"
        // gives {"windows98", "win32"}.
        Set set = new LinkedHashSet();
        if (!addNormalizeOsNames((String) o, set)) {
            return UNKNOWN;
        }

        // Return a String[] if size > 1, otherwise the only value
        // in set.  set is guaranteed to be non-empty because of how
        // addNormalizeOsNames() functions.
        int n = set.size();
        if (n <= 0) {
            return UNKNOWN;
        }
        if (n == 1) {
            // A single name is returned as a plain String; for example, "Linux" gives "linux".
            return set.iterator().next();
        }
        return set.toArray(new String[n]);
    }

    /**
     * Normalizes the passed-in OS name, if possible and adds all normalized
     * names to the passed-in {@link Collection}.  Note in the case of some OS
     * names, the collection will receive more than one name added to it.
     *
     * @param s {@link String} containing the OS name from the {@code
     * framework.os.name} property, which may or may not be part of the final
     * valued for the {@code framework.os.name} property..
     *
     * @param rc {@link Collection} to hold {@link String}s from the result of
     * the normalization process.  Must be {@code nonull}.
     *
     * @return True if some normalization was done and at least one normalized
     * name was added to {@code rc}.  Note that this means that true can be
     * returned if just matching the {@code lowercase(s)} form of a possible OS
     * name candidate.
     */
    private static boolean addNormalizeOsNames (String s, Collection rc) {
        // The assert only runs with -ea. Without it, a null rc fails with NullPointerException at
        // rc.add().
        assert(rc != null);
        if (s == null) {
            return false;
        }

        s = s.trim().toLowerCase();
        int len = s.length();
        if (len <= 0) {
            return false;
        }

        // Most OS names are 1-2 words long.  That would be Windows xxx or
        // *nix something.  This method will not handle z/OS or OS/390.
        String out = null;  // Shortcut and set to return out if non-null.

        // matches() needs the whole trimmed, lowercased name, so "SunOS" gives "sunos", but a name
        // with spaces falls through to the substring tests below.
        if (s.matches("(aix|digitalunix|freebsd|hpux|irix|linux|macos|netware|"
                + "openbsd|netbsd|os2|qnx|solaris|sunos|vxworks)"))
        {
            // One word generic names like AIX, DigitalUNIX, Linux, MacOS,
            // NetWare, Solaris, SunOS, vxworks, etc...
            // Add the name as-is and be done.
            out = s;
        }
        else if (s.indexOf("os/2") >= 0) {
            // Canonical OS/2 name:
            out = OS_OS2;
        }
        else if (s.indexOf("procnto") >= 0) {
            // QNX kernel name:
            out = OS_QNX;
        }
        else if (s.indexOf("win") >= 0) {
            // Windows names come as one word names (windows), space
            // separated names ("windows nt") and programmatic names (win32).
            out = OS_WIN32;

            // Loop through Windows versions, looking for something like 95:
            StringTokenizer tok = new StringTokenizer("xp 2000 ce nt 98 95");
            // Subtypes are tried in this order, and the first one found is the only one added.
            String subType;
            Pattern p;
            while (tok.hasMoreTokens()) {
                subType = tok.nextToken().toLowerCase();
                // The pattern accepts "win" or "windows", with or without one space, before the
                // subtype. For example, it finds "win98", "windows 98" and "windowsnt".
                p = Pattern.compile("win(dows)? ?" + subType);
                if (p.matcher(s).find()) {
                    // Use concatenated form, e.g. "windowsxp":
                    rc.add("windows" + subType);
                    break;
                }
            }
        }

        // No ability to guess what the OS name should be:
        if (out == null) {
            // A false return always leaves rc unchanged.
            return false;
        }

        // Add to collection:
        rc.add(out.toLowerCase());
        return true;
    }

    /**
     * Attempts to determine which windowing system, if any, is used by this
     * JVM.  Output suitable for assignment into the {@code
     * framework.windowing.system} System property/Framework property.
     *
     * @param frameworkProps Properties to consider when guessing the windowing
     * system.  Must be {@code nonull}.
     *
     * @return One or more {@link String}s describing the windowing system, or
     * {@code null} if this method determined that no windowing system
     * name for the {@code framework.windowing.system}
     * property should be provided.
     *
     * @throws IllegalArgumentException if {@code frameworkProps} == {@code
     * null}.
     */
    private static Object guessWindowingSystem(Map frameworkProps) {
        assert(frameworkProps != null);

        // sun.desktop is read from the lowercased map, so the key must stay lowercase.
        String[] sunDesktop = getStringArray(PROP_SUN_DESKTOP, frameworkProps);
        String[] osNames = getStringArray(PROP_OS_NAME, frameworkProps);

        // Windows is checked first, so a "win" desktop or OS name wins over every later guess.
        // find() matches "win" anywhere in a value.
        if (findMatchProp("win", sunDesktop)
                || findMatchProp("win", osNames))
        {
            // Windows yields two names, {"win32", "windows"}, so the property becomes an array.
            return new String[]{WS_WIN32, "windows"};
        }
        if (findMatchProp("gnome", sunDesktop)) {
            // GNOME uses GTK.
            return WS_GTK;
        }
        if (findMatchProp("qnx", osNames)) {
            return WS_PHOTON;
        }
        // Otherwise make a reasonable guess for commercial UNIX and Linux:
        if (findMatchProp("(aix|hpux|linux|solaris)", osNames)) {
            return WS_MOTIF;
        }

        // Returning null leaves framework.windowing.system absent, for example for "macos".
        return null;
    }


    /**
     * Utility method which runs through the strings in {@code values} and looks
     * for one which, if converted to lowercase, can be matched by the
     * expression pattern/regex in {@code valueRegex}.
     *
     * @param valueRegex {@link String} containing a non-null pattern/regex used
     * to match against the lowercased versions of the values in {@code
     * values}.  Must be non-<code>null</code>.
     *
     * @param values Array of {@link String}s, each of which is lowercased
     * then matched against the pattern in {@code valueRegex}.  Note {@code null}
     * or empty array both cause a {@code false} return value.
     *
     * @return {@code true} if one of the lowercased values in {@code values}
     * matched the pattern in {@code valueRegex}.  Returns {@code false} otherwise.
     *
     * @throws NullPointerException (unchecked exception) if {@code
     * valueRegex}, the value match pattern or regular expression, is {@code
     * null}.
     */
    private static boolean findMatchProp (String valueRegex, String[] values) {
        if (values == null) {
            return false;
        }
        // The pattern is compiled on every call, and find() matches substrings.
        Pattern p = Pattern.compile(valueRegex);
        for (int i = 0; i < values.length; i++) {
            String v = values[i];
            if (v == null) {
                continue;
            }
            // Only the values are lowercased, so patterns must be written in lowercase.
            if (p.matcher(v.toLowerCase()).find()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Convenience method that retrieves a property key's value and normalizes
     * it as a {@link String}[].
     *
     * @param propKey the property key to find.
     *
     * @param frameworkProps {@link Map} holding the {@link #getFrameworkProps()}
     * value.  Must be non-<code>null</code>.
     *
     * @return {@code null} if the value is {@code null}, empty or not a
     * {@link String} or {@code String[]}.  Otherwise will return the value of
     * the key as a {@code String[]}.
     *
     * @throws IllegalArgumentException if {@code frameworkProps} is {@code null}.
     */
    static String[] getStringArray(String propKey, Map frameworkProps)
            throws IllegalArgumentException
    {
        if (frameworkProps == null) {
            // The null-map check comes before the key check, so a null map throws even when the
            // key is null.
            throw Util.illegalNull("frameworkProps");
        }
        if (propKey == null) {
            return null;
        }
        Object o = frameworkProps.get(propKey);
        if (o instanceof String) {
            return new String[] { (String) o };
        }
        if (o instanceof String[]) {
            String[] rc = (String[]) o;
            // An empty array is treated as absent. A non-empty array is returned as the stored
            // object itself.
            return (rc.length > 0) ? rc : null;
        }
        return null;
    }

    /**
     * Copies the passed-in {@link Properties} object into a {@link Map} with
     * lowercased keys.
     *
     * @param p {@link Properties} to copy to the returned {@link Map}.  Can be
     * {@code null}.  Note this object should be considered immutable during the
     * execution of this method.
     *
     * @return {@link Map} with the same key/value entries as {@code p}, except
     * that all keys have been lowercased for normalization purposes.  Where
     * keys collide, a key that was already lowercase wins.
     */
    private static Map lowercase(Properties p) {
        Map rc = new HashMap();
        if (p == null) {
            return rc;
        }
        // This set holds the lowercased keys whose current value came from a key that was not
        // already lowercase.
        Set lowercased = new HashSet();
        String s;
        for (Enumeration e = p.propertyNames(); e.hasMoreElements(); ) {
            s = (String) e.nextElement();
            if (s == null) {
                continue;
            }
            String lower = s.toLowerCase();
            if (!s.equals(lower)) {
                // A mixed-case key never replaces a value set by an exactly lowercase key. For
                // example, "Foo" and "foo" give foo's value in either order.
                if (rc.containsKey(lower) && !lowercased.contains(lower)) {
                    continue;
                }
                lowercased.add(lower);
            }
            else {
                // An exactly lowercase key always overwrites and marks the entry as owned by it.
                // Between two mixed-case keys, the later one wins.
                lowercased.remove(lower);
            }
            // propertyNames() and getProperty() both include the Properties defaults.
            rc.put(lower, p.getProperty(s));
        }
        return rc;
    }
}
