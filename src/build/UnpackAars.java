/*
 * Takes the project base directory and two path-separated AAR lists. Each AAR is extracted into
 * its own numbered folder under target/aars, and the jars inside are copied into target/classes or
 * target/test-classes. The resource folders and manifest package names gathered from main AARs are
 * then passed to a single aapt run. After that run, the generated Manifest source is dropped and
 * the test properties are written.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Build step (run by exec-maven-plugin in generate-sources): unpacks each AAR's classes onto the class path,
 * then links the app's res/ with every AAR's res/ through aapt, writing R.java, the resources apk and the
 * properties file that Robolectric reads.
 * Arguments: basedir, main AARs (path-separated), test-only AARs (path-separated).
 */
public class UnpackAars {
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path target = base.resolve("target");
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>(List.of("com.lannorex.guggysdk"));
        int n = 0;
        // Pass 1 reads args[1] for main AARs and pass 2 reads args[2] for test-only AARs; a
        // missing argument becomes an empty list, whose one blank entry is skipped.
        for (int pass = 1; pass <= 2; pass++) {
            String list = args.length > pass ? args[pass] : "";
            for (String aar : list.split(File.pathSeparator)) {
                if (aar.isBlank() || !aar.endsWith(".aar")) continue;
                // n keeps counting across both passes, so two main AARs and one test AAR land in
                // aars/0, aars/1 and aars/2.
                Path dir = target.resolve("aars").resolve(String.valueOf(n++));
                unzip(Paths.get(aar), dir, false);
                Path out = pass == 1 ? classes : testClasses;
                List<Path> jars = new ArrayList<>();
                if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
                if (Files.isDirectory(dir.resolve("libs")))
                    try (DirectoryStream<Path> s = Files.newDirectoryStream(dir.resolve("libs"), "*.jar")) { s.forEach(jars::add); }
                // META-INF entries are skipped, and a later jar's same-named file replaces an
                // earlier one.
                for (Path jar : jars) unzip(jar, out, true);
                // Only main AARs add resources and packages; a main AAR with res/ but no
                // AndroidManifest.xml makes readString throw.
                if (pass == 1 && Files.isDirectory(dir.resolve("res"))) {
                    String manifest = Files.readString(dir.resolve("AndroidManifest.xml"));
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                    // The set ignores a package it already holds and keeps insertion order, with
                    // the seeded package first.
                    if (m.find()) packages.add(m.group(1));
                    resDirs.add(dir.resolve("res").toString());
                }
            }
        }
        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-S", base.resolve("src/main/res").toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
        // The packages joined with ':' make aapt also write an R class under each AAR package into
        // rDir.
        cmd.addAll(List.of("--extra-packages", String.join(":", packages), "-J", rDir.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit stops the build, and the message carries the full command.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
        // The sources hold their own com.nordero.chat.Manifest (the permission names); aapt's copy would clash.
        Files.deleteIfExists(rDir.resolve("com/nordero/chat/Manifest.java"));
        Path props = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(props.getParent());
        Files.writeString(props, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=com.nordero.chat\n");
    }

    static void unzip(Path zip, Path out, boolean skipMeta) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (skipMeta && e.getName().startsWith("META-INF")) continue;
                Path f = out.resolve(e.getName()).normalize();
                // An entry whose normalized path leaves out, such as ../x, is skipped.
                if (!f.startsWith(out)) continue;
                if (e.isDirectory()) { Files.createDirectories(f); continue; }
                // Parent folders are created because a file entry can come before, or without, its
                // directory entry.
                Files.createDirectories(f.getParent());
                Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
