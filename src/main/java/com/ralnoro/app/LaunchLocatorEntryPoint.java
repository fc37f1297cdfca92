package com.ralnoro.app;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
Locates the manifest that belongs to the user {@code main()} entry-point
class, reads the user main class name and the {@link PickList} from its
main attributes, and keeps the URLs of the class loader that loaded the
entry-point class.
*/
final class LaunchLocatorEntryPoint {
    private final Class m_callerClass;
    private final Attributes m_attr;
    private final String m_userMain;
    private URL[] m_urls;

    static final Attributes.Name ATTR_NAME_USER_MAIN =
            new Attributes.Name("SAS-User-Main-Class");

    LaunchLocatorEntryPoint(final Class callerClass)
            throws RuntimeException
    {
        // find resources from the loader by which the caller class was loaded
        final ClassLoader callerCL = callerClass.getClassLoader();

        // locate the class file of the caller; resource paths must use /,
        // not File.separator
        final String selfResPath = callerClass.getName().replace('.', '/') +
                ".class";
        // A SecurityException from getResource becomes the cause of the exception thrown below.
        URL u = null;
        Throwable t = null;

        // A null loader means the bootstrap loader; no lookup is attempted then, and the missing
        // URL is reported below.
        if (callerCL != null) {
            try {
                // As per javadoc, getResource may return a null
                u = callerCL.getResource(selfResPath);
            } catch (SecurityException e) {
                t = e;
            }
        }
        if (u == null) {
            throw new RuntimeException(Util.format(
                    "LaunchLocatorEntryPoint.userManifest.ex.fmt.txt"
                    ,callerClass), t);
        }

        // when the class was loaded from a jar, take the jar's manifest
        Manifest mf = null;
        // Only jar: URLs can give the manifest through JarURLConnection; other protocols fall
        // through to the relative META-INF/MANIFEST.MF lookup.
        if ("jar".equals(u.getProtocol())) {
            try {
                final URLConnection conn = u.openConnection();
                if (conn instanceof JarURLConnection) {
                    mf = ((JarURLConnection)conn).getManifest();
                }
            } catch (IOException e) {
            }
        }

        URL uManifest;
        if (mf == null) {
            // no jar manifest: read META-INF/MANIFEST.MF relative to the
            // root of the class file's location
            final StringBuffer b = new StringBuffer();
            // ...prepend one ../ per parent path segment
            for (int i = selfResPath.split("/").length - 1;
                    i > 0; i--) {
                b.append("../");
            }
            b.append("META-INF/MANIFEST.MF");// uses / (required), not File.separator
            uManifest = null;
            InputStream s = null;
            try {
                uManifest = new URL(u, b.toString());
                mf = new Manifest(s = uManifest.openStream());
            } catch (IOException e) {
                throw new RuntimeException(Util.format(
                        "LaunchLocatorEntryPoint.userManifest.read.ex.fmt.txt"
                        ,callerClass,uManifest),e);
            } finally {
                Util.close(s);
            }
        }
        else uManifest = u;
        final Attributes attr = mf.getMainAttributes();

        final String userMain = attr.getValue(ATTR_NAME_USER_MAIN);
        if (userMain == null) {
            throw new RuntimeException(Util.format(
                    "LaunchLocatorEntryPoint.userManifest.attr.ex.fmt.txt"
                    ,uManifest,ATTR_NAME_USER_MAIN));
        }
        m_callerClass = callerClass;
        m_attr = attr;
        m_userMain = userMain;
        // Taken only after the manifest and user main class were found, so a failed lookup never
        // touches the loader's URLs.
        m_urls = Util.getClassLoaderURLs(callerCL);
    }

    // returns a copy, so callers may modify the result
    URL[] getURLs() {
        // An empty array is returned as the shared Util.ZERO_URLS rather than a copy.
        return m_urls.length > 0 ? m_urls.clone() : Util.ZERO_URLS;
    }

    String getUserMain() {
        return m_userMain;
    }

    PickList getPickList() throws RepositoryException {
        final PickList rc = new PickList(m_attr,true);
        // The constructor never yields null, so this test is always true and the parseDepsFor line
        // is never reached.
        if (rc != null) return rc;
        return RepositoryUtil.parseDepsFor(m_callerClass.getClassLoader());
    }
}
