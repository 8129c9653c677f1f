/*
 * Build-time helper run by Maven (exec-maven-plugin, phase generate-sources) with the JDK's
 * single-file source launcher:  java tools/AndroidResources.java key=value ...
 *
 * It does what AGP would do for a Robolectric unit-test build, without the Android SDK:
 *  1. explodes every AAR that maven-dependency-plugin copied to target/aar-files/{main,test};
 *  2. unzips each AAR's classes.jar (+ libs/*.jar) into target/classes (main AARs) or
 *     target/test-classes (test-only AARs): those folders are always on Maven's classpaths;
 *  3. merges assets (libraries first, the app's src/main/assets wins);
 *  4. runs Debian's aapt v1 against framework-res.apk (API 29): app res first (wins), then each
 *     library res as an overlay (--auto-add-overlay); R.java for the app package plus an R class for every
 *     library package (--extra-packages, then thinned, see thinLibraryR), and the binary resource APK
 *     target/resources.ap_ (resources.arsc + compiled XML + AndroidManifest.xml + assets/);
 *  5. writes target/test-classes/com/android/tools/test_config.properties, the classpath file
 *     Robolectric's DefaultManifestFactory reads (android_merged_manifest, android_resource_apk,
 *     android_custom_package).
 * Needs only the JDK and the Debian packages aapt + android-framework-res.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidResources {
    static final Map<String, String> opt = new LinkedHashMap<>();

    static String o(String key, String def) { return opt.getOrDefault(key, def); }
    static Path p(String key, String def) { return Paths.get(o(key, def)).toAbsolutePath().normalize(); }

    public static void main(String[] args) throws Exception {
        for (String a : args) {
            // The key ends at the first '=', so a value may itself contain '='.
            int i = a.indexOf('=');
            if (i < 0) throw new IllegalArgumentException("expected key=value, got " + a);
            // If a key is given twice, the last value wins.
            opt.put(a.substring(0, i), a.substring(i + 1));
        }
        String pkg = o("package", null);
        if (pkg == null) throw new IllegalArgumentException("package=... is required");
        Path target = p("target", "target");
        Path manifest = p("manifest", "src/main/AndroidManifest.xml");
        Path res = p("res", "src/main/res");
        Path assets = p("assets", "src/main/assets");
        // These defaults follow the target given on the command line unless they are overridden
        // themselves.
        Path classes = p("classes", target + "/classes");
        Path testClasses = p("testClasses", target + "/test-classes");
        Path gen = p("gen", target + "/generated-sources/aapt");
        Path apk = p("apk", target + "/resources.ap_");
        Path frameworkRes = p("frameworkRes", "/usr/share/android-framework-res/framework-res.apk");
        String aapt = o("aapt", "aapt");

        if (!Files.isRegularFile(frameworkRes))
            fail(frameworkRes + " is missing: apt-get install -y aapt android-framework-res");

        // 1+2. explode AARs, put their classes on the classpath (first removing what the previous run put there,
        //      so a dropped or re-versioned library leaves no stale classes without `mvn clean`)
        List<Path> mainAars = explode(p("aars", target + "/aar-files/main"), target.resolve("aar/main"));
        List<Path> testAars = explode(p("testAars", target + "/aar-files/test"), target.resolve("aar/test"));
        unzipJarsTracked(mainAars, classes, target.resolve("aar/classes-main.lst"));
        unzipJarsTracked(testAars, testClasses, target.resolve("aar/classes-test.lst"));

        // 3. merged assets
        Path mergedAssets = target.resolve("merged-assets");
        // The folder is cleared so that assets removed since the last run disappear.
        deleteTree(mergedAssets);
        Files.createDirectories(mergedAssets);
        for (Path d : mainAars) copyTree(d.resolve("assets"), mergedAssets);
        copyTree(assets, mergedAssets);

        // manifest copy: inject package= if the manifest has none (AGP 7+ "namespace"), expand ${applicationId}
        String m = Files.readString(manifest, StandardCharsets.UTF_8).replace("${applicationId}", pkg);
        // DOTALL lets the match cover a manifest start tag split over several lines. The package
        // is only injected when no package attribute is already present.
        if (!Pattern.compile("<manifest\\b[^>]*\\spackage\\s*=", Pattern.DOTALL).matcher(m).find())
            m = m.replaceFirst("<manifest\\b", "<manifest package=\"" + pkg + "\"");
        Path mergedManifest = target.resolve("merged-manifest/AndroidManifest.xml");
        Files.createDirectories(mergedManifest.getParent());
        Files.writeString(mergedManifest, m, StandardCharsets.UTF_8);

        // 4. aapt
        Set<String> extraPackages = new TreeSet<>();
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "--custom-package", pkg,
                "-I", frameworkRes.toString(), "-M", mergedManifest.toString()));
        // The app res folder is added before any library folder, so the app's resources win.
        if (Files.isDirectory(res)) { cmd.add("-S"); cmd.add(res.toString()); }
        for (Path d : mainAars) {
            Path r = d.resolve("res");
            // Empty library res folders are not passed to aapt. Only library resources are
            // sanitized, never the app's own.
            if (Files.isDirectory(r) && hasFiles(r)) { sanitizeValues(r); cmd.add("-S"); cmd.add(r.toString()); }
            String libPkg = manifestPackage(d.resolve("AndroidManifest.xml"));
            // a library needs its own R class if it has resources or an R.txt (it may use its deps' resources)
            Path rTxt = d.resolve("R.txt");
            boolean needsR = (Files.isRegularFile(rTxt) && Files.size(rTxt) > 0) || Files.isDirectory(r);
            // The app's own package is skipped because its R is already generated. The TreeSet
            // removes duplicates and keeps the --extra-packages order stable.
            if (libPkg != null && needsR && !libPkg.equals(pkg)) extraPackages.add(libPkg);
        }
        cmd.addAll(List.of("-A", mergedAssets.toString()));
        if (!extraPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extraPackages)); }
        // Clearing gen removes the R classes of libraries dropped since the last run.
        deleteTree(gen);
        Files.createDirectories(gen);
        // Deleting the APK first means a failed aapt run cannot leave the previous APK behind.
        Files.deleteIfExists(apk);
        cmd.addAll(List.of("-J", gen.toString(), "-F", apk.toString()));
        run(cmd);
        // Any value other than "true" (case-insensitive) keeps aapt's full library R copies.
        if (Boolean.parseBoolean(o("thinLibraryR", "true"))) thinLibraryR(gen, pkg, extraPackages);

        // 5. Robolectric build-system config (classpath resource com/android/tools/test_config.properties)
        Properties props = new Properties();
        props.setProperty("android_merged_manifest", mergedManifest.toString());
        props.setProperty("android_resource_apk", apk.toString());
        props.setProperty("android_custom_package", pkg);
        Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        // Properties.load(InputStream) reads ISO 8859-1, so the file is written in that charset.
        try (Writer w = Files.newBufferedWriter(cfg, StandardCharsets.ISO_8859_1)) {
            props.store(w, "generated by tools/AndroidResources.java");
        }
        System.out.println("[android] " + mainAars.size() + " main AARs, " + testAars.size()
                + " test AARs, R packages: " + pkg + " + " + extraPackages.size() + " libraries -> " + apk);
    }

    /**
     * aapt --extra-packages writes a full copy of the app's R (~2 MB of Java each) for every library package,
     * which costs ~10 s of javac and more of kotlinc. Instead make the app's R inner classes non-final and
     * replace each library R by subclasses of them: the JVM resolves a static field through superclasses
     * (JVMS 5.4.3.2), so library bytecode (getstatic androidx/appcompat/R$attr.colorPrimary) and source
     * references still work. Only reflection with getDeclaredField() on a library R would see the difference
     * (thinLibraryR=false restores the full copies).
     */
    static void thinLibraryR(Path gen, String pkg, Collection<String> libPkgs) throws IOException {
        // aapt's -m option puts R.java under a folder per package segment, e.g. com.example.app
        // gives com/example/app/R.java.
        Path appR = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        String r = Files.readString(appR, StandardCharsets.UTF_8);
        List<String> inner = new ArrayList<>();
        // The inner class names must be collected before the next line rewrites "final class",
        // because after that this pattern no longer matches.
        Matcher mm = Pattern.compile("public static final class (\\w+) \\{").matcher(r);
        while (mm.find()) inner.add(mm.group(1));
        // The app's inner R classes must be non-final, or the library R subclasses generated below
        // would not compile.
        Files.writeString(appR, r.replace("public static final class ", "public static class "), StandardCharsets.UTF_8);
        for (String lib : libPkgs) {
            StringBuilder sb = new StringBuilder("/* generated by tools/AndroidResources.java: resources of " + lib
                    + " are those of the app R */\npackage " + lib + ";\n\npublic final class R {\n    private R() {}\n");
            for (String c : inner)
                sb.append("    public static final class ").append(c).append(" extends ").append(pkg).append(".R.")
                  .append(c).append(" {\n        private ").append(c).append("() {}\n    }\n");
            // This overwrites the full R copy that aapt wrote for the library at the same path.
            Files.writeString(gen.resolve(lib.replace('.', '/')).resolve("R.java"), sb.append("}\n").toString(),
                    StandardCharsets.UTF_8);
        }
    }

    static void fail(String msg) { System.err.println("[android] ERROR: " + msg); System.exit(1); }

    static void run(List<String> cmd) throws IOException, InterruptedException {
        Process pr;
        try {
            // With inheritIO, aapt's errors show up in the Maven log and no output pipe can fill
            // and block it.
            pr = new ProcessBuilder(cmd).inheritIO().start();
        } catch (IOException e) {
            fail("cannot run " + cmd.get(0) + " (" + e.getMessage() + "): apt-get install -y aapt android-framework-res");
            // fail never returns, but this return is needed so the compiler knows pr is assigned.
            return;
        }
        int rc = pr.waitFor();
        if (rc != 0) fail("aapt failed with exit code " + rc + ": " + String.join(" ", cmd));
    }

    /** Unzips every *.aar of dir into out/<aar name without .aar>; returns those folders, sorted. */
    static List<Path> explode(Path dir, Path out) throws IOException {
        deleteTree(out);
        List<Path> result = new ArrayList<>();
        if (!Files.isDirectory(dir)) return result;
        List<Path> aars;
        try (Stream<Path> s = Files.list(dir)) {
            // Sorting fixes the order, and that order decides which AAR's class, asset or resource
            // wins a clash.
            aars = s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            String name = aar.getFileName().toString();
            // The name without its 4-character ".aar" suffix is used, e.g. core-1.9.0.aar becomes
            // core-1.9.0.
            Path d = out.resolve(name.substring(0, name.length() - 4));
            unzip(aar, d, e -> true);
            result.add(d);
        }
        return result;
    }

    static void unzipJarsTracked(List<Path> aarDirs, Path dest, Path list) throws IOException {
        // This first deletes what the previous run wrote, then unzips again, so a class shared by
        // both runs is simply written again. Emptied directories stay behind.
        if (Files.isRegularFile(list)) {
            for (String rel : Files.readAllLines(list, StandardCharsets.UTF_8))
                if (!rel.isEmpty()) Files.deleteIfExists(dest.resolve(rel));
        }
        // A TreeSet drops duplicate paths written by several jars and keeps the list file sorted.
        Set<String> written = new TreeSet<>();
        for (Path d : aarDirs) written.addAll(unzipJars(d, dest));
        Files.createDirectories(list.getParent());
        // The list is written even when it is empty, so the next run deletes nothing it did not
        // write.
        Files.write(list, written, StandardCharsets.UTF_8);
    }

    static List<String> unzipJars(Path aarDir, Path dest) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.isRegularFile(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
        Path libs = aarDir.resolve("libs");
        if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
            s.filter(f -> f.toString().endsWith(".jar")).sorted().forEach(jars::add);
        }
        List<String> written = new ArrayList<>();
        // Every jar is unzipped into the same shared folder, so the jar manifest, multi-release
        // entries and module-info.class are skipped rather than kept from whichever jar came last.
        for (Path j : jars) written.addAll(unzip(j, dest, e -> !e.equals("META-INF/MANIFEST.MF")
                && !e.startsWith("META-INF/versions/") && !e.equals("module-info.class")));
        return written;
    }

    static List<String> unzip(Path zip, Path dest, java.util.function.Predicate<String> keep) throws IOException {
        List<String> written = new ArrayList<>();
        Files.createDirectories(dest);
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path f = dest.resolve(e.getName()).normalize();
                // If an entry's normalized path leaves dest, the whole run aborts.
                if (!f.startsWith(dest)) throw new IOException("bad zip entry " + e.getName() + " in " + zip);
                // Directory entries are created even when keep rejects their name. They are never
                // listed in written, so the tracked-class cleanup never removes them.
                if (e.isDirectory()) { Files.createDirectories(f); continue; }
                if (!keep.test(e.getName())) continue;
                Files.createDirectories(f.getParent());
                Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
                written.add(dest.relativize(f).toString());
            }
        }
        return written;
    }

    /**
     * aapt2-era libraries (e.g. constraintlayout 2.x) redeclare framework attrs with a format inside
     * declare-styleable (<attr format="float" name="android:alpha"/>); aapt v1 rejects that with
     * 'Attribute "android:alpha" has already been defined'. The format of an android: attr is fixed by
     * the framework anyway, so drop it.
     */
    static final Pattern ANDROID_ATTR_WITH_FORMAT = Pattern.compile("<attr(\\s[^>]*?)?\\sformat=\"[^\"]*\"([^>]*?)>");
    static void sanitizeValues(Path res) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            // Only XML files whose direct parent folder starts with "values" are checked, e.g.
            // values/attrs.xml or values-v21/styles.xml.
            files = s.filter(f -> f.getParent().getFileName().toString().startsWith("values")
                    && f.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        for (Path f : files) {
            String x = Files.readString(f, StandardCharsets.UTF_8);
            Matcher mm = ANDROID_ATTR_WITH_FORMAT.matcher(x);
            StringBuilder sb = new StringBuilder();
            boolean changed = false;
            while (mm.find()) {
                String all = mm.group();
                String repl = all;
                // Only android: attrs lose their format. An attr the library defines itself keeps
                // it.
                if (all.matches("(?s)<attr\\s[^>]*\\bname=\"android:[^\"]+\".*"))  {
                    repl = all.replaceFirst("\\sformat=\"[^\"]*\"", "");
                    changed = true;
                }
                // quoteReplacement is needed because the matched tag may contain $ or \, which
                // appendReplacement would otherwise treat as group references.
                mm.appendReplacement(sb, Matcher.quoteReplacement(repl));
            }
            mm.appendTail(sb);
            // Files are only rewritten when something changed. The edits are made in target/aar
            // copies, which explode recreates on every run.
            if (changed) Files.writeString(f, sb.toString(), StandardCharsets.UTF_8);
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.isRegularFile(manifest)) return null;
        // The lazy match takes the first package attribute in the manifest start tag.
        Matcher mm = Pattern.compile("<manifest\\b[^>]*?\\spackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL)
                .matcher(Files.readString(manifest, StandardCharsets.UTF_8));
        return mm.find() ? mm.group(1) : null;
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : (Iterable<Path>) s::iterator) {
                Path t = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(t);
                else Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order deletes children before their parent directories.
            for (Path f : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(f);
        }
    }
}
