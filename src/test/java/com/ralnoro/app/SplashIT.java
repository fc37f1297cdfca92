package com.ralnoro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The splash screen of sas.app.splash.path, shown while AppClassLoader builds the class path;
 * needs a display (the build runs under xvfb-run).
 */
public class SplashIT {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void splashShowsUntilTheApplicationOpensAWindowOrEnds() throws Exception {
      // Without a display the splash cannot show, so the test is skipped rather than failed.
      assumeFalse("no display", GraphicsEnvironment.isHeadless());
      File work = tmp.getRoot();
      ImageIO.write(new BufferedImage(120, 60, BufferedImage.TYPE_INT_RGB), "png", new File(work, "splash.png"));
      TestPlugins.classJar(work, "app.jar", TestPlugins.manifest(null, null, null), new String[] { "fixture/splash" });
      // Making AppClassLoader the system class loader lets it show the splash while it builds the
      // class path. app.jar and splash.png are found relative to the working folder.
      String[] args = { "-Xshare:off", "-Djava.awt.headless=false", "-cp", TestPlugins.LAUNCHER.getPath(), "-Djava.system.class.loader=com.ralnoro.app.AppClassLoader",
         "-Dsas.app.class.path=app.jar", "-Dsas.app.splash.path=splash.png", "fixture.splash.SplashMain", "frame" };
      // When the application opens a window the splash is closed.
      assertEquals("splash showing true\nsplash closed true\nexit 0", TestPlugins.java(work, args));
      args[args.length - 1] = "close";
      assertEquals("splash showing true\nsplash closed true\nexit 0", TestPlugins.java(work, args));
      // When main ends the splash closes, or its window would keep the JVM from exiting.
      args[args.length - 1] = "end";
      assertEquals("splash showing true\nexit 0", TestPlugins.java(work, args));
      // Forcing headless must suppress the splash without stopping the application.
      args[1] = "-Djava.awt.headless=true";
      assertEquals("splash showing false\nexit 0", TestPlugins.java(work, args));
   }
}
