/*
 * Turns the AARs in one folder into inputs a plain JVM build can use. Both modes walk the same
 * sorted list from aars(). classes merges the jar contents of every archive into one class tree.
 * aapt first wipes the work and generated-source folders, then stages each archive's res/ with
 * values XML rewritten line by line, and runs a single aapt over app and library resources. It can
 * then compare the hand-written R's ids with the R aapt wrote for the app, which must come before
 * that file is deleted.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build helper for using Android AARs from Maven without the Android Gradle plugin.
 * Runs as a single-file Java program (java AarTool.java ...), needs only the JDK (+ Debian's aapt for "aapt").
 *
 *   classes <aarDir> <outClassesDir>
 *       unzip classes.jar (and libs/*.jar) of every *.aar in aarDir into outClassesDir.
 *   aapt <manifest> <appResDir> <aarDir> <workDir> <genSrcDir> <apkOut> <frameworkResApk> [handWrittenR.java]
 *       extract res/ of every *.aar (filtering attributes aapt 10 does not know), run
 *       aapt package over app res + library res, write R.java for every library package that has
 *       resources (R.txt not empty), and the resource APK for Robolectric. The app's own R.java that
 *       aapt writes is checked against the hand-written one (ids must agree) and then dropped.
 */
public class AarTool {
    // framework attributes newer than API 29 (framework-res.apk of Debian's aapt); lines using them are dropped
    static final Pattern UNKNOWN_FRAMEWORK_ATTR = Pattern.compile(".*\"android:(lStar)\".*");

    /**
     * Matches only the opening of the tag and keeps the rest of the line, so <id name="x"/>
     * becomes <item type="id" name="x"/>.
     */
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=");

    public static void main(String[] a) throws Exception {
        // A call with no arguments fails here on a[0]; an unknown mode fails with its own name as
        // the message.
        switch (a[0]) {
            case "classes" -> classes(Path.of(a[1]), Path.of(a[2]));
            case "aapt" -> aapt(a);
            default -> throw new IllegalArgumentException(a[0]);
        }
    }

    /**
     * Sorting fixes the archive order on every run, which decides which archive wins when two
     * write the same class file and the order of the -S folders; a missing folder gives an empty
     * list.
     */
    static List<Path> aars(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    static void classes(Path aarDir, Path out) throws IOException {
        // Maps each .kotlin_module entry to the AAR that supplied it, because a second copy would
        // silently overwrite the first in the merged tree; a duplicate inside one AAR (classes.jar
        // and a libs jar) also stops the run.
        Map<String, String> kotlinModules = new HashMap<>();
        int n = 0;
        for (Path aar : aars(aarDir)) {
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String name = e.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        try (ZipInputStream in = new ZipInputStream(z.getInputStream(e))) {
                            for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                                // Each jar's manifest would overwrite the previous one's, and
                                // directories are made on demand below, so both are skipped.
                                if (c.isDirectory() || c.getName().equals("META-INF/MANIFEST.MF")) continue;
                                if (c.getName().endsWith(".kotlin_module")) {
                                    String prev = kotlinModules.put(c.getName(), aar.getFileName().toString());
                                    if (prev != null)
                                        throw new IllegalStateException(c.getName() + " in both " + prev + " and " + aar);
                                }
                                // Normalizing before startsWith rejects entries such as ../x that
                                // would land outside out.
                                Path t = out.resolve(c.getName()).normalize();
                                if (!t.startsWith(out)) throw new IOException("bad entry " + c.getName());
                                Files.createDirectories(t.getParent());
                                Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
                            }
                        }
                    }
                }
            }
            // Counts every archive opened, even one that holds no jar.
            n++;
        }
        System.out.println("[AarTool] unpacked classes of " + n + " AARs into " + out);
    }

    /**
     * Returns the first package="..." anywhere in the text, or null; <manifest package="a.b">
     * gives "a.b".
     */
    static String manifestPackage(byte[] manifest) {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(manifest, StandardCharsets.UTF_8));
        return m.find() ? m.group(1) : null;
    }

    static void aapt(String[] a) throws Exception {
        Path manifest = Path.of(a[1]), appRes = Path.of(a[2]), aarDir = Path.of(a[3]), work = Path.of(a[4]);
        Path gen = Path.of(a[5]), apk = Path.of(a[6]), framework = Path.of(a[7]);
        Path handR = a.length > 8 ? Path.of(a[8]) : null;
        // Wiping first keeps resources and R files of archives removed since the last run from
        // lingering.
        deleteTree(work);
        deleteTree(gen);
        Files.createDirectories(work);
        Files.createDirectories(gen);
        Files.createDirectories(apk.getParent());
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        int dropped = 0;
        for (Path aar : aars(aarDir)) {
            // foo-1.0.aar is staged under work/foo-1.0.
            String base = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dst = work.resolve(base);
            boolean hasRes = false;
            String pkg = null;
            boolean hasSymbols = false;
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String name = e.getName();
                    if (e.isDirectory()) continue;
                    if (name.equals("AndroidManifest.xml")) pkg = manifestPackage(z.getInputStream(e).readAllBytes());
                    else if (name.equals("R.txt")) hasSymbols = !new String(z.getInputStream(e).readAllBytes()).isBlank();
                    else if (name.startsWith("res/")) {
                        hasRes = true;
                        Path t = dst.resolve(name).normalize();
                        Files.createDirectories(t.getParent());
                        byte[] data = z.getInputStream(e).readAllBytes();
                        // Only values XML is rewritten; every other res/ file is copied byte for
                        // byte.
                        if (name.startsWith("res/values") && name.endsWith(".xml")) {
                            String s = new String(data, StandardCharsets.UTF_8);
                            StringBuilder sb = new StringBuilder();
                            for (String line : s.split("\n", -1)) {
                                // The whole line goes, so an item such as <item
                                // name="android:lStar">?attr/x</item> must sit on one line to be
                                // removed; dropped counts lines, not files.
                                if (UNKNOWN_FRAMEWORK_ATTR.matcher(line).matches()) { dropped++; continue; }
                                // aapt2 shorthand <id name="x"/> is unknown to aapt 1
                                sb.append(ID_TAG.matcher(line).replaceAll("<item type=\"id\" name=")).append('\n');
                            }
                            data = sb.toString().getBytes(StandardCharsets.UTF_8);
                        }
                        Files.write(t, data);
                    }
                }
            }
            if (hasRes) resDirs.add(dst.resolve("res").toString());
            // A package gets an R only when its R.txt has a non-blank body and its manifest names
            // a package; the TreeSet removes duplicates and sorts them.
            if (hasSymbols && pkg != null) packages.add(pkg);
        }
        String appPkg = manifestPackage(Files.readAllBytes(manifest));
        // aapt already writes the app's R from the -M manifest, so the app package is kept out of
        // --extra-packages.
        packages.remove(appPkg);
        // -m writes R.java under package folders inside -J; --non-constant-id makes the ids
        // non-final; --auto-add-overlay lets later -S folders add resources the app's own res/
        // lacks, the app's folder coming first.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--non-constant-id",
                "--auto-add-overlay", "--no-version-vectors",
                "-M", manifest.toString(), "-I", framework.toString(),
                "-J", gen.toString(), "-F", apk.toString(), "-S", appRes.toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        // Every extra package gets an R holding the same ids as the app's table, joined as
        // "a.b:c.d".
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        System.out.println("[AarTool] " + resDirs.size() + " library res dirs, dropped " + dropped
                + " lines with unknown framework attrs, R for: " + packages);
        // The command is saved before aapt runs so the failure message can point at it.
        Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed, command in " + work.resolve("aapt-command.txt"));
        // com.x.app resolves to gen/com/x/app/R.java, the folder -m creates.
        Path genAppR = gen.resolve(appPkg.replace('.', '/')).resolve("R.java");
        if (handR != null) {
            checkIds(handR, genAppR);
            // Runs only after checkIds returns, so a mismatch leaves aapt's R in place to inspect;
            // deleting it keeps a second R class for the app out of the build.
            Files.delete(genAppR);
        }
    }

    /** every "type.name = 0x..." of the hand-written R that res/ holds must have the same id in aapt's R;
     *  the ones that no job uses are not in res/ and are only listed. */
    static void checkIds(Path hand, Path generated) throws IOException {
        Map<String, String> want = ids(Files.readString(hand)), got = ids(Files.readString(generated));
        List<String> bad = new ArrayList<>(), absent = new ArrayList<>();
        want.forEach((k, v) -> {
            // Ids are compared ignoring case, so 0x7F0B0001 equals 0x7f0b0001.
            if (!got.containsKey(k)) absent.add(k);
            else if (!v.equalsIgnoreCase(got.get(k))) bad.add(k + " wanted " + v + " got " + got.get(k));
        });
        if (!bad.isEmpty()) throw new IllegalStateException("resource ids differ from " + hand + ":\n  " + String.join("\n  ", bad));
        System.out.println("[AarTool] " + (want.size() - absent.size()) + " ids of " + hand.getFileName()
                + " match the resource table; not in res/: " + absent);
    }

    /**
     * The last "class X" seen names the group of each "int name = 0x..." after it, so "class
     * string {" then "int app_name=0x7f0b0001;" gives string.app_name. Only hex values count, so
     * int[] arrays and decimal styleable indexes are skipped.
     */
    static Map<String, String> ids(String java) {
        Map<String, String> r = new TreeMap<>();
        String cls = null;
        for (String line : java.split("\n")) {
            Matcher c = Pattern.compile("class\\s+(\\w+)").matcher(line);
            if (c.find()) cls = c.group(1);
            Matcher f = Pattern.compile("int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+)").matcher(line);
            if (f.find() && cls != null) r.put(cls + "." + f.group(1), f.group(2));
        }
        return r;
    }

    /**
     * Reverse order lists a/b/c before a/b before a, so each folder is empty when deleted; a
     * missing path is a no-op.
     */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }
}
