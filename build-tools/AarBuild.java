/*
 * Turns two lists of AAR paths into unpacked library folders, merged class folders, one aapt run
 * and a properties file pointing at aapt's output. main reads both lists, unpacks each runtime AAR
 * into target/classes and each test-only one into target/test-classes, and collects res folders
 * that hold files and distinct manifest packages along the way. unpack rewrites library res XML in
 * place before aapt sees it, and marks each finished folder with a .done file. aapt gets the app's
 * res first, then the library res folders in list order.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Build helper run by Maven at generate-sources: unpacks the AARs that Maven resolved (jetifying the ones
 * built on the old support library), puts their classes into the output folders, and runs Debian's aapt
 * once for the app and every library, writing the R classes, the resource apk and Robolectric's config.
 * Arguments: project folder, runtime AAR list, test AAR list (path-separator joined).
 */
public class AarBuild {
    /**
     * Passed to aapt with -I as the platform resources that the app and library resources are
     * built against.
     */
    private static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Matched against the AAR file name without its .aar suffix; a listed AAR is jetified into
     * target/jetified and that copy is unpacked instead.
     */
    private static final List<String> JETIFY = List.of("core-0.9.6.0", "commons-0.9.6.0", "library-1.4.2",
            "sectioned-recyclerview-0.5.0", "pdfium-android-1.9.0");

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        Path target = base.resolve("target");
        Set<Path> runtime = readList(Path.of(args[1]));
        Set<Path> testOnly = readList(Path.of(args[2]));
        // An AAR in both lists counts as runtime only, so its classes land once, in
        // target/classes, and its resources reach aapt.
        testOnly.removeAll(runtime);

        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        // The set keeps the list file's order, which fixes the order of the library -S arguments
        // below.
        for (Path aar : runtime) {
            Path dir = unpack(aar, target, target.resolve("classes"));
            Path res = dir.resolve("res");
            // A res folder holding only empty subfolders is left out of the aapt call.
            if (Files.isDirectory(res) && hasFiles(res)) {
                resDirs.add(res.toString());
            }
            String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
            // Each package is kept once, in first-seen order; a library with no manifest or no
            // package attribute adds none.
            if (pkg != null && !packages.contains(pkg)) {
                packages.add(pkg);
            }
        }
        // Test-only AARs give classes only; their resources and packages never reach aapt.
        for (Path aar : testOnly) {
            unpack(aar, target, target.resolve("test-classes"));
        }

        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        Path apk = target.resolve("resources.ap_");
        // -J writes the R sources under rDir and -F writes the resource apk that the properties
        // file points at.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK_RES, "-J", rDir.toString(), "-F", apk.toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        cmd.add("--extra-packages");
        // Joined with colons, for example "a.b:c.d"; with no library packages this is an empty
        // argument.
        cmd.add(String.join(":", packages));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Merged output is read to the end before waitFor, so a full pipe cannot stall aapt while
        // this waits.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            System.err.println("aapt failed:\n" + out);
            System.exit(1);
        }
        // The app keeps its own hand-written Manifest class; aapt's copy would clash with it.
        Files.deleteIfExists(rDir.resolve("com/garnoren/pcmmanager/Manifest.java"));

        // Written under test-classes so it is on the test classpath; if the app manifest has no
        // package, the value is the text null.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                        + "android_resource_apk=" + apk + "\n"
                        + "android_custom_package=" + manifestPackage(base.resolve("src/main/AndroidManifest.xml"))
                        + "\n");
    }

    private static Set<Path> readList(Path list) throws IOException {
        Set<Path> files = new LinkedHashSet<>();
        if (Files.exists(list)) {
            // The trailing newline is trimmed; blank entries are skipped, and a missing list file
            // gives an empty set.
            for (String f : Files.readString(list).trim().split(File.pathSeparator)) {
                if (!f.isEmpty()) {
                    files.add(Path.of(f));
                }
            }
        }
        return files;
    }

    /** Unpacks one AAR into target/aars (once), its jars into classes, and rewrites its res/ for aapt v1. */
    private static Path unpack(Path aar, Path target, Path classes) throws Exception {
        String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path dir = target.resolve("aars").resolve(name);
        Path done = dir.resolve(".done");
        // A marked AAR is not unpacked again, and its jars are not copied into classes again
        // either.
        if (Files.exists(done)) {
            return dir;
        }
        if (JETIFY.contains(name)) {
            Path jetified = target.resolve("jetified").resolve(name + ".aar");
            Files.createDirectories(jetified.getParent());
            Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                    false, false, true, false, false, null);
            processor.transform2(Collections.singleton(new FileMapping(aar.toFile(), jetified.toFile())), true, false);
            aar = jetified;
        }
        unzip(aar, dir);
        List<Path> jars = new ArrayList<>();
        jars.add(dir.resolve("classes.jar"));
        Path libs = dir.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (Stream<Path> s = Files.list(libs)) {
                s.filter(f -> f.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        for (Path jar : jars) {
            if (Files.exists(jar)) {
                // Jars in libs are unzipped after classes.jar, so a class they share ends up as
                // the libs copy.
                unzip(jar, classes);
            }
        }
        Path res = dir.resolve("res");
        if (Files.isDirectory(res)) {
            try (Stream<Path> s = Files.walk(res)) {
                for (Path f : (Iterable<Path>) s.filter(f -> f.toString().endsWith(".xml"))::iterator) {
                    // XML directly inside a values folder, such as values or values-v21, gets the
                    // values rewrite; layouts and other XML get the id rewrite.
                    rewrite(f, f.getParent().getFileName().toString().startsWith("values"));
                }
            }
        }
        // Created last, so a run that fails partway leaves no marker and the next run unpacks from
        // scratch.
        Files.createFile(done);
        return dir;
    }

    private static void rewrite(Path xml, boolean values) throws IOException {
        String text = Files.readString(xml);
        String out = text;
        if (values) {
            // For example, <id name="x"/> becomes <item type="id" name="x"/>.
            out = out.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            Matcher m = Pattern.compile("(?s)<declare-styleable.*?</declare-styleable>").matcher(out);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                // Only attr tags inside a declare-styleable block whose name starts with android:
                // lose their format attribute, so <attr name="android:text" format="string"/>
                // becomes <attr name="android:text"/>.
                Matcher a = Pattern.compile("<attr[^>]*name=\"android:[^>]*>").matcher(m.group());
                StringBuilder block = new StringBuilder();
                while (a.find()) {
                    a.appendReplacement(block, Matcher.quoteReplacement(a.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
                }
                a.appendTail(block);
                m.appendReplacement(sb, Matcher.quoteReplacement(block.toString()));
            }
            m.appendTail(sb);
            out = sb.toString();
        } else {
            // Turns each "@id/ reference into "@+id/, so the id is created if nothing else
            // declares it.
            out = out.replace("\"@id/", "\"@+id/");
        }
        // The file is written only when a rewrite changed it.
        if (!out.equals(text)) {
            Files.writeString(xml, out);
        }
    }

    private static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) {
            return null;
        }
        // Takes the first package="..." anywhere in the text, without parsing the XML.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    private static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.anyMatch(Files::isRegularFile);
        }
    }

    private static void unzip(Path zip, Path to) throws IOException {
        try (ZipFile zf = new ZipFile(zip.toFile())) {
            for (ZipEntry e : Collections.list(zf.entries())) {
                String n = e.getName();
                // Module descriptors, versioned classes under META-INF/versions and .SF or .RSA
                // files are not copied out.
                if (n.equals("module-info.class") || n.startsWith("META-INF/versions/") || n.endsWith(".SF")
                        || n.endsWith(".RSA")) {
                    continue;
                }
                Path out = to.resolve(n);
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    try (InputStream in = zf.getInputStream(e)) {
                        // Replacing lets several jars write the same path; the last one written
                        // wins.
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
