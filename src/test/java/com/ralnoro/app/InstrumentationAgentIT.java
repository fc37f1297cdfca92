/*
 * Starts a forked JVM with the launcher jar as both Java agent and class path and with
 * AppClassLoader as system class loader; the fixture agent main adds a jar at run time and loads a
 * class from it.
 */
package com.ralnoro.app;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The launcher jar as a Java agent with AppClassLoader as the system class loader, in a forked
 * JVM.
 */
public class InstrumentationAgentIT {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void agentAddsJarsToTheSystemClassLoader() throws Exception {
      File work = tmp.getRoot();
      TestPlugins.classJar(work, "app.jar", TestPlugins.manifest(null, null, null), new String[] { "fixture/agent" });
      TestPlugins.classJar(work, "added.jar", TestPlugins.manifest(null, null, null), new String[] { "fixture/plug" });
      // AgentMain gets the jar to add and the class to load from it as its arguments.
      String out = TestPlugins.java(work, new String[] { "-Xshare:off", "-javaagent:" + TestPlugins.LAUNCHER, "-cp", TestPlugins.LAUNCHER.getPath(),
         "-Djava.system.class.loader=com.ralnoro.app.AppClassLoader", "-Dsas.app.class.path=app.jar",
         "fixture.agent.AgentMain", "added.jar", "fixture.plug.Added" });
      // The output must show the launcher jar appended for instrumentation, the premain
      // registering, and the added class loaded by AppClassLoader before a clean exit.
      assertTrue(out, out.contains("appendToClassPathForInstrumentation():  Add jarfile to the classpath '" + TestPlugins.LAUNCHER + "'")
         && out.contains("premain():  JVM registered") && out.endsWith("loaded added by com.ralnoro.app.AppClassLoader\nexit 0"));
   }
}
