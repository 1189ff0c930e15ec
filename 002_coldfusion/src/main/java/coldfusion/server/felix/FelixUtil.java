package coldfusion.server.felix;

import coldfusion.server.CFService;
import coldfusion.util.RB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The optional modules, kept as OSGi bundles.
 *
 * lib/installedBundles.txt names the installed modules, one a line, as
 * "name" or "name=version" ('#' starts a comment). A module's bundle is the
 * jar bundles/name-version.jar (or the only bundles/name-*.jar when no version
 * is named) in the folder beside the server root. The OSGi container keeps
 * its cache in lib/felix-cache.
 */
public class FelixUtil {

    public static boolean invokedFromClient = false;

    public static String libFolder;

    public static String CFDownloadRepositoryBaseURL;

    private static final String INSTALLED = "installedBundles.txt";

    /** name to version (or "") of each module the file names. */
    private static Map<String, String> readInstalled(File file) {
        Map<String, String> modules = new LinkedHashMap<String, String>();
        if (file == null || !file.exists()) {
            return modules;
        }
        try (BufferedReader r = new BufferedReader(new FileReader(file))) {
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                int hash = line.indexOf('#');
                if (hash >= 0) {
                    line = line.substring(0, hash);
                }
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                int eq = line.indexOf('=');
                modules.put(eq < 0 ? line : line.substring(0, eq).trim(), eq < 0 ? "" : line.substring(eq + 1).trim());
            }
        } catch (IOException e) {
            throw new IllegalStateException(RB.getString(FelixUtil.class, "FelixUtil.readfailed", file.getPath(), e.toString()), e);
        }
        return modules;
    }

    public static boolean isModuleInstalled(String name, File installedBundles) {
        return readInstalled(installedBundles).containsKey(name);
    }

    public static boolean isLambdaModuleInstalled(String name) {
        return isModuleInstalled(name, new File("/var/task/cfusion/lib/" + INSTALLED));
    }

    /** The version installedBundles.txt names for the module, or null. */
    public static String getCurrentVersionToInstall(String name) {
        String lib = CFService.getLibPath();
        String v = lib == null ? null : readInstalled(new File(lib, INSTALLED)).get(name);
        return v == null || v.length() == 0 ? null : v;
    }

    public static String getFelixCache(String lib) {
        return new File(lib, "felix-cache").getPath();
    }

    private static File getBundlesFolder(String lib) {
        return new File(new File(lib).getAbsoluteFile().getParentFile().getParentFile(), "bundles");
    }

    /** Installs the module's bundle in the server's OSGi container and starts it. */
    public static void deployBundle(String name, String version, String lib) throws Exception {
        File jar = null;
        File folder = getBundlesFolder(lib);
        if (version != null) {
            jar = new File(folder, name + "-" + version + ".jar");
        } else {
            File[] jars = folder.listFiles((d, n) -> n.startsWith(name + "-") && n.endsWith(".jar"));
            if (jars != null && jars.length == 1) {
                jar = jars[0];
            }
        }
        if (jar == null || !jar.isFile()) {
            throw new IOException(RB.getString(FelixUtil.class, "FelixUtil.nobundle", name, folder.getPath()));
        }
        if (CFService.felix == null) {
            throw new IllegalStateException(RB.getString(FelixUtil.class, "FelixUtil.nocontainer", name));
        }
        BundleContext context = CFService.felix.getBundleContext();
        String location = jar.toURI().toString();
        Bundle bundle = context.getBundle(location);
        if (bundle == null) {
            bundle = context.installBundle(location);
        }
        bundle.start();
    }

    public static void deployAXISBundle(String name, String version, String lib) throws Exception {
        deployBundle(name, version, lib);
    }

    /** Names of the jars of bundleaxis/ that the module needs; none are known here. */
    public static List<String> getAxisDependencies(String name, String version) {
        return new ArrayList<String>();
    }

    public static String getBundlesDependencyJSONData(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The modules installed during the start are added to installedBundles.txt. */
    public static void updateInstalledBundlesFile(String lib) throws IOException {
        File file = new File(lib, INSTALLED);
        Map<String, String> modules = readInstalled(file);
        if (CFService.onStartNewInstalls != null) {
            modules.putAll(CFService.onStartNewInstalls);
        }
        try (FileWriter w = new FileWriter(file)) {
            for (Iterator<Map.Entry<String, String>> i = modules.entrySet().iterator(); i.hasNext();) {
                Map.Entry<String, String> e = i.next();
                w.write(e.getValue() == null || e.getValue().length() == 0 ? e.getKey() : e.getKey() + "=" + e.getValue());
                w.write(System.lineSeparator());
            }
        }
    }

    /** The bundles folder beside the server root, as the base of the module downloads. */
    public static void initializeDownloadBaseURL(String lib, boolean local) {
        CFDownloadRepositoryBaseURL = getBundlesFolder(lib).getPath() + File.separator;
    }
}
