/*
 * Java agent that keeps the Instrumentation the JVM passes to premain in a static field, then uses
 * it to append jar files to the system class loader's search path; addToClasspath relies on
 * premain having run first.
 */
package com.ralnoro.app;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.jar.JarFile;

public class InstrumentationAgent {

    private static Instrumentation inst;
    
    public static void premain (String agentArgs, Instrumentation instrumentation) {
        System.out.println ( "com.ralnoro.app.InstrumentationAgent premain():  JVM registered the SMU Utilities' Instrumentation Agent" );
        inst = instrumentation;
    }

    public static void addToClasspath (URL url)
            throws IOException
    {
        System.out.println ( "com.ralnoro.app.InstrumentationAgent addToClasspath():  Adding file to the classpath: " +url );
        try {
            // The URL is turned into a URI and then a File, so it must name a local file; that jar
            // is opened and handed to the instrumentation.
            inst.appendToSystemClassLoaderSearch(new JarFile(new File(url.toURI())));
        } catch ( URISyntaxException exc ) {
            System.out.println ( "com.ralnoro.app.InstrumentationAgent addToClasspath():  URISyntaxException caught: " +exc );
            // Wrapping keeps the method's only checked exception IOException; the message carries
            // the original text but no cause is attached.
            throw new IOException ( "com.ralnoro.app.InstrumentationAgent addToClasspath():  URISyntaxException: " +exc.toString() );
        } catch ( IOException exc ) {
            System.out.println ( "com.ralnoro.app.InstrumentationAgent addToClasspath():  IOException caught: " +exc );
            throw exc;
        }
    }
}
