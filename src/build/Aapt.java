/*
 * Reads the dependency list in target/aars.txt, unpacks each AAR under target/aars and extracts
 * the class files of its jars onto the main or test class path. The resource folders and manifest
 * packages of non-test AARs are added to a single aapt package run, which writes Java sources and
 * target/resources.ap_. The properties file that points the tests at them is written only after
 * that run exits with 0.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Build step run by exec-maven-plugin: unpacks the AARs listed in target/aars.txt, copies their
 * classes onto the class path, runs Debian's aapt over the app's and the AARs' resources (R for the
 * app and the libraries) and writes the properties Robolectric reads.
 */
public class Aapt {
    public static void main(String[] args) throws Exception {
        Path target = Path.of("target").toAbsolutePath();
        // The app's own res folder comes first, and aapt lets the first -S folder win when several
        // define a resource. --auto-add-overlay lets the AAR folders added later contribute
        // resources the app lacks.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", "src/main/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-S", "src/main/res"));
        List<String> packages = new ArrayList<>();
        for (String line : Files.readAllLines(target.resolve("aars.txt"))) {
            // Only the first space-separated token counts, split on colons. For
            // group:name:aar:ver:compile:/p/name.aar the name is at index 1, the version third
            // from last, the scope second from last and the file last; an extra classifier field
            // only shifts the front fields.
            String[] parts = line.trim().split(" ")[0].split(":");
            // Header lines, plain jars and lines with too few fields are skipped.
            if (parts.length < 6 || !parts[parts.length - 1].endsWith(".aar")) continue;
            boolean test = parts[parts.length - 2].equals("test");
            // Each AAR gets its own folder, e.g. target/aars/name-ver.
            Path dir = target.resolve("aars").resolve(parts[1] + "-" + parts[parts.length - 3]);
            unzip(new File(parts[parts.length - 1]), dir, null);
            Path classes = target.resolve(test ? "test-classes" : "classes");
            List<Path> jars = new ArrayList<>(List.of(dir.resolve("classes.jar")));
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (var libs = Files.list(dir.resolve("libs"))) {
                    libs.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                }
            }
            for (Path jar : jars) {
                // classes.jar can be absent from an AAR that only carries resources. Only .class
                // entries are extracted, and a later jar overwrites a same-named class taken from
                // an earlier one.
                if (Files.exists(jar)) unzip(jar.toFile(), classes, ".class");
            }
            // Test-scoped AARs contribute classes only, no resources.
            if (test) continue;
            if (Files.isDirectory(dir.resolve("res"))) {
                command.add("-S");
                command.add(dir.resolve("res").toString());
            }
            Path rTxt = dir.resolve("R.txt");
            // A non-empty R.txt means the AAR declares resources. Its manifest package then goes
            // into --extra-packages, joined with colons (e.g. a.b:c.d), so aapt writes resource
            // sources for that package too.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
            }
        }
        Files.createDirectories(target.resolve("generated-sources/r"));
        command.addAll(List.of("-J", target.resolve("generated-sources/r").toString(),
                "-F", target.resolve("resources.ap_").toString()));
        if (!packages.isEmpty()) {
            command.add("--extra-packages");
            command.add(String.join(":", packages));
        }
        // inheritIO shows aapt's output in the build log. A non-zero exit stops the build before
        // the properties file is written.
        int rc = new ProcessBuilder(command).inheritIO().start().waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed: " + rc);

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
                "android_merged_manifest=" + Path.of("src/main/AndroidManifest.xml").toAbsolutePath() + "\n"
                        + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                        + "android_custom_package=com.dradavia.video\n");
    }

    /** Extracts the entries of a zip (only those ending with suffix, when given) under dir. */
    static void unzip(File zip, Path dir, String suffix) throws IOException {
        try (ZipFile file = new ZipFile(zip)) {
            for (ZipEntry entry : java.util.Collections.list(file.entries())) {
                if (entry.isDirectory() || (suffix != null && !entry.getName().endsWith(suffix))) continue;
                Path out = dir.resolve(entry.getName()).normalize();
                // An entry whose normalized path leaves dir, such as ../x, is skipped.
                if (!out.startsWith(dir)) continue;
                Files.createDirectories(out.getParent());
                try (InputStream in = file.getInputStream(entry)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
