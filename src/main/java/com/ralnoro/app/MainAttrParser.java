/*
 * Extracts values for a fixed set of case-insensitive keys from a manifest's main section by
 * scanning lines itself rather than building a full Manifest. The constructor lowercases the keys
 * and precompiles either a multi-key regex or a single prefix string; parseValues then walks lines
 * with one line of lookahead to join continuation lines. File and jar entry points wrap the stream
 * parser, and the jar path falls back to JarFile's own manifest parsing when the manifest is not
 * the first entry. Every result array has one slot per key, in constructor order, null where the
 * key was absent.
 */
package com.ralnoro.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
Reads the values of a fixed set of case-insensitive keys from the main
section of a manifest, either from a stream, a file or a jar file.
*/
final class MainAttrParser {

    /**
     * Rejects a null or empty array, a null element, or two keys that become equal after
     * lowercasing.
     */
    public MainAttrParser(final String[] soughtKeys) throws IllegalArgumentException {
        if (soughtKeys == null) {
            throw Util.illegalNull("soughtKeys");
        }
        if (soughtKeys.length <= 0) {
            throw Util.illegalArgument(
                    "soughtKeys",soughtKeys);
        }
        final String[] lowerKeys = new String[soughtKeys.length];
        Set lower = new HashSet();
        for (int i = 0; i < soughtKeys.length; i++) {
            String k = soughtKeys[i];
            if (k == null) {
                throw Util.illegalNull("soughtKeys["+i+']');
            }
            // Lowercasing before the duplicate check means "Foo" and "FOO" count as the same key
            // and throw.
            k = k.toLowerCase(Locale.US);
            if (!lower.add(k)) {
                throw new IllegalArgumentException(Util.format(
                    "MainAttrParser.soughtKey.dup.ex.fmt.txt", k));
            }
            lowerKeys[i] = k;
        }

        // several keys: one case-insensitive pattern with a group per key;
        // a single key: a plain case-insensitive prefix compare
        if (lowerKeys.length > 1) {
            // For keys "a" and "b" this builds "^(?:(a)|(b)): ", so group i+1 is non-negative only
            // when key i matched; a line must have the key, a colon and a space to match.
            final StringBuffer b = new StringBuffer();
            b.append("^(?:");
            for (int i = 0; i < lowerKeys.length; i++) {
                if (i > 0) b.append('|');
                b.append('(').append(lowerKeys[i]).append(')');
            }
            b.append("): ");
            m_pattern = Pattern.compile(b.toString(),Pattern.CASE_INSENSITIVE);
            m_singlePattern = null;
        }
        else {
            m_pattern = null;
            // With one key, matching is a case-insensitive prefix compare against "key: ".
            m_singlePattern = lowerKeys[0]+": ";
        }

        m_lowerKeys = lowerKeys;
    }

    public String[] getKeys() {
        return m_lowerKeys.clone();
    }

    static final String BUNDLE_CLASSPATH =
            "Bundle-ClassPath";
    static final String REQUIRE_BUNDLE =
            "Require-Bundle";
    static final String BUNDLE_SYMBOLIC_NAME =
            "Bundle-SymbolicName";
    static final String BUNDLE_NAME =
            "Bundle-Name";
    static final String BUNDLE_VERSION =
            "Bundle-Version";
    static final String FRAGMENT_HOST =
            "Fragment-Host";
    static final String BUNDLE_NATIVE_CODE =
            "Bundle-NativeCode";
    static final String SAS_CYCLE_REQUIRE_BUNDLE =
            "SAS-Cycle-Require-Bundle";
    static final String TAINTED =
            "Tainted";

    /**
     * Bytes are decoded as UTF-8 before line parsing.
     */
    public String[] parseValues(final InputStream s)
            throws IOException,IllegalArgumentException
    {
        if (s == null) {
            throw Util.illegalNull("s");
        }
        return parseValues(new BufferedReader(new InputStreamReader(
                s,Util.UTF8)));
    }
    private final String[] m_lowerKeys;// immutable

    public String[] parseValues(final BufferedReader r) throws IOException {
        if (r == null) {
            throw Util.illegalNull("r");
        }
        // remaining counts keys still unfilled so the scan can stop as soon as every key has a
        // value.
        final String[] rc = new String[m_lowerKeys.length];
        int remaining = rc.length;
        String nextLine = null;
        final Matcher matcher = (m_pattern != null) ?
                m_pattern.matcher("")
                : null;
        String line;
        int lineLen;
        int whichKey;
        String value;
        StringBuffer continuedValue;
        while (true) {
            // nextLine holds the line already read while looking for continuations; it must be
            // processed before reading more, or a key line following a value would be skipped.
            if (nextLine != null) {
                line = nextLine;
                nextLine = null;
            } else if ((line = r.readLine()) == null) {
                return rc;
            }
            whichKey = -1;
            value = null;
            // A blank line ends the main section, so per-entry sections of the manifest are never
            // scanned.
            if ((lineLen = line.length()) <= 0) {
                // a blank line ends the main section
                return rc;
            }
            if (m_singlePattern == null) {
                matcher.reset(line);
                if (!matcher.lookingAt()) {
                    continue;
                }
                // Only one alternative can match, so the first group with a start offset
                // identifies the key.
                for(int i = 0; i < rc.length; i++) {
                    if (matcher.start(i + 1) >= 0) {
                        whichKey = i;
                        break;
                    }
                }
                if (whichKey < 0) {
                    continue;
                }
                value = line.substring(matcher.end());
            }
            else {
                // The line must be strictly longer than the prefix, so a key with an empty value
                // is skipped in the single-key case.
                if (lineLen <= m_singlePattern.length() ||
                        !line.regionMatches(true,0,m_singlePattern,0,
                                m_singlePattern.length())) {
                    continue;
                }
                value = line.substring(m_singlePattern.length());
                whichKey = 0;
            }
            // continuation lines start with a single space
            for(continuedValue = null; (nextLine = r.readLine()) != null
                    && nextLine.length() > 0
                    && nextLine.charAt(0) == ' ';) {
                if (continuedValue == null) {
                    continuedValue = new StringBuffer(value);
                }
                // Each continuation line loses its leading space before being appended, so "Key:
                // ab" followed by " cd" yields "abcd".
                continuedValue.append(nextLine.substring(1));
            }
            if (continuedValue != null) {
                value = continuedValue.toString();
            }
            // A repeated key overwrites the earlier value but is counted only once toward
            // remaining.
            if (rc[whichKey] == null) {
                remaining--;
            }
            rc[whichKey] = value;
            // Returns once every key is found or the reader is exhausted; otherwise the loop
            // resumes with the lookahead line.
            if (remaining <= 0 || nextLine == null) {
                return rc;
            }
        }
    }
    private final Pattern m_pattern;// immutable
    private final String m_singlePattern;// immutable

    public String[] parseValues(final File file)
            throws IllegalArgumentException {
        if (file == null) {
            throw Util.illegalNull("file");
        }
        InputStream s = null;
        try {
            return parseValues(new BufferedReader(new InputStreamReader(
                    s=new FileInputStream(file),Util.UTF8)));
        }
        catch (IOException e) {
            // Read failures are not propagated; the caller gets an all-null array of the usual
            // length.
            return new String[m_lowerKeys.length];
        }
        finally {
            Util.close(s);
        }
    }

    /**
     * Tries a streaming read first: only when the first non-directory entry is the manifest is it
     * parsed here, otherwise rc stays null.
     */
    public String[] parseValuesFromJar(final File jar,
            final boolean allowFallback)
            throws IllegalArgumentException {
        if (jar == null) {
            throw Util.illegalNull("jar");
        }
        String[] rc = null;
        FileInputStream s = null;
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(s=new FileInputStream(jar));
            ZipEntry z = zis.getNextEntry();
            while (z != null && z.isDirectory()) {
                z = zis.getNextEntry();
            }
            if (z != null) {
                // strip a leading ./ or /
                String zName = z.getName();
                if (zName.startsWith("./")) {
                    zName = zName.substring(2);
                }
                else if (zName.startsWith("/")) {
                    zName = zName.substring(1);
                }
                // the fast path only works when the manifest is the first
                // file entry
                if ("META-INF/MANIFEST.MF".equalsIgnoreCase(zName)) {
                    // The zip stream yields only the current entry's bytes, so the parser stops at
                    // the end of the manifest.
                    rc = parseValues(zis);
                }
            }
        } catch (IOException e) {
        } finally {
            Util.close(zis);
            zis = null;
            Util.close(s);
            s = null;
        }
        // Without fallback, a miss or an IOException both return an all-null array rather than
        // null.
        if (rc != null || !allowFallback) {
            return rc!=null ? rc : new String[m_lowerKeys.length];
        }

        JarFile j = null;
        try {
            // Opening with verification enabled lets JarFile locate the manifest wherever it sits
            // in the archive.
            j = new JarFile(jar,true);
            return rc = fallback(j);
        } catch (IOException e) {
            return new String[m_lowerKeys.length];
         } finally {
            Util.close(j);
         }
    }

    private Attributes.Name[] m_fallbackKeys;// lazy
    /**
     * Reads the keys through java.util.jar.Manifest; a jar without a manifest gives all nulls.
     */
    private String[] fallback(final JarFile jf)
            throws IllegalArgumentException,IOException {
        if (jf == null) {
            throw Util.illegalNull("jf");
        }
        final String[] rc = new String[m_lowerKeys.length];
        final Manifest mf = jf.getManifest();
        if (mf == null) {
            return rc;
        }
        final Attributes attr = mf.getMainAttributes();
        Attributes.Name[] fallbackKeys;
        // The Attributes.Name array is built once per parser under the lock and then reused from a
        // local copy.
        synchronized (this) {
            if ((fallbackKeys = m_fallbackKeys) == null) {
                fallbackKeys = new Attributes.Name[rc.length];
                for (int i = 0; i < rc.length; i++) {
                    fallbackKeys[i] = new Attributes.Name(m_lowerKeys[i]);
                }
                m_fallbackKeys = fallbackKeys;
            }
        }
        for (int i = 0; i < rc.length; i++) {
            // Attributes.Name compares case-insensitively, so the lowercased keys still find
            // mixed-case manifest entries.
            rc[i] = attr.getValue(fallbackKeys[i]);
        }
        return rc;
    }
}
