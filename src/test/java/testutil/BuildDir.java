/*
 * Finds the build folder from the test_config.properties that the build puts on the test
 * classpath, taking the folder that holds the resource package. It falls back to target when the
 * file, the property or the read is missing.
 */
package testutil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The Maven build folder of this run (target/, or the one given with -Dbuild.dir). */
public final class BuildDir {

    private BuildDir() {
    }

    public static File get() {
        // the build writes test_config.properties with the resource package that lies in it
        try (InputStream in = BuildDir.class.getClassLoader()
                .getResourceAsStream("com/android/tools/test_config.properties")) {
            Properties p = new Properties();
            if (in != null)
                p.load(in);
            String apk = p.getProperty("android_resource_apk");
            // The folder that holds the resource package is the build folder; without the
            // property, target is used.
            return apk != null ? new File(apk).getParentFile() : new File("target");
        } catch (IOException e) {
            return new File("target");
        }
    }
}
