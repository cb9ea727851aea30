// The Android part of the Maven build (exec-maven-plugin, generate-sources, run from the project folder):
//   java build/Tool.java <main-scope AARs> <test-scope AARs>     (path lists in POM order)
// 1. Unpacks each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into
//    target/test-classes), so javac, kotlinc and Robolectric see them. AHBottomNavigation is built on the
//    old support library: its class names are rewritten to androidx/material ones (SUPPORT_MAP).
// 2. Copies each library's res to target/aar-res/, fixed so that Debian's aapt v1 links it (fix()).
// 3. Runs aapt once over the app res (first, so it wins) and the libraries' res: R.java for the app and for
//    every library package whose classes use their R (AARs ship no R classes) and target/resources.ap_.
// 4. Writes the test_config.properties that Robolectric's binary resource mode reads.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class Tool {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    // android.support name (a key ending in / maps a whole package; nested classes follow their outer
    // class) -> its androidx/material name, as Jetifier would map it. Only what AHBottomNavigation uses.
    static final String[][] SUPPORT_MAP = {
        {"android/support/annotation/", "androidx/annotation/"},
        {"android/support/design/widget/CoordinatorLayout", "androidx/coordinatorlayout/widget/CoordinatorLayout"},
        {"android/support/design/widget/FloatingActionButton", "com/google/android/material/floatingactionbutton/FloatingActionButton"},
        {"android/support/design/widget/Snackbar", "com/google/android/material/snackbar/Snackbar"},
        {"android/support/design/widget/TabLayout", "com/google/android/material/tabs/TabLayout"},
        {"android/support/v4/content/ContextCompat", "androidx/core/content/ContextCompat"},
        {"android/support/v4/graphics/drawable/DrawableCompat", "androidx/core/graphics/drawable/DrawableCompat"},
        {"android/support/v4/view/ViewCompat", "androidx/core/view/ViewCompat"},
        {"android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"},
        {"android/support/v4/view/ViewPropertyAnimatorCompat", "androidx/core/view/ViewPropertyAnimatorCompat"},
        {"android/support/v4/view/ViewPropertyAnimatorUpdateListener", "androidx/core/view/ViewPropertyAnimatorUpdateListener"},
        {"android/support/v4/view/WindowInsetsCompat", "androidx/core/view/WindowInsetsCompat"},
        {"android/support/v4/view/animation/LinearOutSlowInInterpolator", "androidx/interpolator/view/animation/LinearOutSlowInInterpolator"},
        {"android/support/v7/content/res/AppCompatResources", "androidx/appcompat/content/res/AppCompatResources"},
        {"android/support/v7/widget/PopupMenu", "androidx/appcompat/widget/PopupMenu"},
    };

    static Set<String> frameworkAttrs; // the android: attrs that API-29 framework-res.apk knows

    public static void main(String[] args) throws Exception {
        List<String> main = split(args[0]), all = new ArrayList<>(main);
        for (String a : split(args.length > 1 ? args[1] : "")) if (!all.contains(a)) all.add(a);
        frameworkAttrs = new HashSet<>();
        Matcher m = Pattern.compile("spec resource 0x\\w+ android:attr/(\\w+):")
                .matcher(run(true, "aapt", "dump", "resources", FRAMEWORK));
        while (m.find()) frameworkAttrs.add(m.group(1));

        Path gen = Path.of("target/generated-sources/r"), resRoot = Path.of("target/aar-res");
        deleteTree(resRoot);
        Files.createDirectories(gen);
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-J", gen.toString(),
                "-F", "target/resources.ap_", "-S", "src/main/res"));
        List<String> packages = new ArrayList<>();
        int n = 0;
        for (String aar : all) {
            boolean isMain = main.contains(aar), jetify = aar.contains("ahbottomnavigation");
            Path out = Path.of(isMain ? "target/classes" : "target/test-classes");
            try (ZipFile z = new ZipFile(aar)) {
                String pkg = "";
                ZipEntry mf = z.getEntry("AndroidManifest.xml");
                if (mf != null) {
                    Matcher p = Pattern.compile("package=\"([^\"]+)\"").matcher(text(z.getInputStream(mf).readAllBytes()));
                    if (p.find()) pkg = p.group(1);
                }
                String rRef = pkg.replace('.', '/') + "/R$";
                boolean usesR = false;
                Map<String, byte[]> res = new TreeMap<>();
                for (ZipEntry e : Collections.list(z.entries())) {
                    String name = e.getName();
                    if (e.isDirectory()) continue;
                    if (name.equals("classes.jar") || name.matches("libs/[^/]+\\.jar"))
                        usesR |= unpack(z.getInputStream(e), out, jetify, rRef);
                    else if (isMain && name.startsWith("res/") && !skipDir(name))
                        res.put(name, z.getInputStream(e).readAllBytes());
                }
                if (isMain && usesR && !pkg.isEmpty()) packages.add(pkg);
                if (!res.isEmpty()) {
                    Path dir = resRoot.resolve(String.format("%02d", n++));
                    for (Map.Entry<String, byte[]> e : fix(res).entrySet()) {
                        Path f = dir.resolve(e.getKey());
                        Files.createDirectories(f.getParent());
                        Files.write(f, e.getValue());
                    }
                    aapt.add("-S");
                    aapt.add(dir.resolve("res").toString());
                }
            }
        }
        if (!packages.isEmpty()) {
            aapt.add("--extra-packages");
            aapt.add(String.join(":", packages));
        }
        run(false, aapt.toArray(new String[0]));

        Path cfg = Path.of("target/test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + Path.of("src/main/AndroidManifest.xml").toAbsolutePath()
                + "\nandroid_resource_apk=" + Path.of("target/resources.ap_").toAbsolutePath()
                + "\nandroid_custom_package=com.zensaren.zensaren\n");
        System.out.println("Tool: " + all.size() + " AARs unpacked, " + n + " res folders linked, R for "
                + packages.size() + " library packages");
    }

    /** Copies a jar's entries under out; true when a class names the R class prefix rRef. */
    static boolean unpack(InputStream jar, Path out, boolean jetify, String rRef) throws IOException {
        boolean usesR = false;
        ZipInputStream z = new ZipInputStream(jar);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            if (e.isDirectory()) continue;
            byte[] b = z.readAllBytes();
            if (e.getName().endsWith(".class")) {
                if (jetify) b = jetify(b);
                usesR = usesR || text(b).contains(rRef);
            }
            Path f = out.resolve(e.getName());
            Files.createDirectories(f.getParent());
            Files.write(f, b);
        }
        return usesR;
    }

    /** Rewrites the class file's UTF8 constants (class names, descriptors, strings) by SUPPORT_MAP. */
    static byte[] jetify(byte[] c) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(c));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(in.readNBytes(8)); // magic, version
        int count = in.readUnsignedShort();
        out.writeShort(count);
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                case 1 -> out.writeUTF(rename(in.readUTF()));                  // Utf8
                case 5, 6 -> { out.write(in.readNBytes(8)); i++; }             // Long, Double: two slots
                case 7, 8, 16, 19, 20 -> out.write(in.readNBytes(2));          // Class, String, MethodType, Module, Package
                case 15 -> out.write(in.readNBytes(3));                        // MethodHandle
                default -> out.write(in.readNBytes(4));                        // Integer, Float, refs, NameAndType, (Invoke)Dynamic
            }
        }
        out.write(in.readAllBytes());
        return bytes.toByteArray();
    }

    static final Pattern SUPPORT = Pattern.compile("android[/.]support[/.][\\w/.$]+");

    static String rename(String s) {
        Matcher m = SUPPORT.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String name = m.group(), slashed = name.replace('.', '/'), to = null;
            for (String[] e : SUPPORT_MAP)
                if (e[0].endsWith("/") ? slashed.startsWith(e[0]) : slashed.equals(e[0]) || slashed.startsWith(e[0] + "$"))
                    to = e[1] + slashed.substring(e[0].length());
            if (to == null) System.err.println("Tool: no androidx name for " + name);
            else name = name.contains(".") ? to.replace('/', '.') : to;
            m.appendReplacement(sb, Matcher.quoteReplacement(name));
        }
        return m.appendTail(sb).toString();
    }

    /** res folders for API 30 and above (material's values-v31, color-v31 use API-31 colours). */
    static boolean skipDir(String name) {
        Matcher m = Pattern.compile("^res/[^/]*-v(\\d+)[-/]").matcher(name);
        return m.find() && Integer.parseInt(m.group(1)) >= 30;
    }

    /** A library's res rewritten into what aapt v1 with API-29 framework-res accepts. */
    static Map<String, byte[]> fix(Map<String, byte[]> res) {
        Map<String, String> macros = new HashMap<>(); // <macro> is aapt2-only: expand @macro/x inline
        Pattern macro = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");
        Map<String, String> xml = new TreeMap<>();
        for (Map.Entry<String, byte[]> e : res.entrySet()) {
            if (!e.getKey().endsWith(".xml")) continue;
            String s = text8(e.getValue());
            Matcher m = macro.matcher(s);
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
            xml.put(e.getKey(), m.replaceAll(""));
        }
        Set<String> localAttrs = new HashSet<>();
        Map<String, byte[]> out = new TreeMap<>(res);
        for (Map.Entry<String, String> e : xml.entrySet()) {
            String s = e.getValue();
            for (int i = 0; i < 5 && s.contains("@macro/"); i++) // macros may name macros
                s = Pattern.compile("@macro/([\\w.]+)").matcher(s)
                        .replaceAll(r -> Matcher.quoteReplacement(macros.getOrDefault(r.group(1), r.group())));
            if (e.getKey().startsWith("res/values")) {
                s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                     .replaceAll("(<attr name=\"android:\\w+\")\\s+format=\"[^\"]*\"", "$1")
                     .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1")
                     .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                             "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
                // android: attrs newer than API 29: a local attr in styleables (android_x), gone from styles
                s = Pattern.compile("<attr name=\"android:(\\w+)\"\\s*/>").matcher(s).replaceAll(r ->
                        frameworkAttrs.contains(r.group(1)) ? r.group()
                        : "<attr name=\"android_" + r.group(1) + "\"" + (localAttrs.add(r.group(1)) ? " format=\"float\"" : "") + "/>");
                s = Pattern.compile("<item name=\"android:(\\w+)\"[^>]*>[^<]*</item>").matcher(s).replaceAll(r ->
                        frameworkAttrs.contains(r.group(1)) ? Matcher.quoteReplacement(r.group()) : "");
            } else {
                s = s.replace("\"@id/", "\"@+id/"); // ids used before their definition
                s = Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\"").matcher(s).replaceAll(r ->
                        frameworkAttrs.contains(r.group(1)) ? Matcher.quoteReplacement(r.group()) : "");
            }
            out.put(e.getKey(), s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        return out;
    }

    static String run(boolean capture, String... cmd) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        if (!capture) pb.inheritIO();
        Process p = pb.start();
        String s = capture ? text(p.getInputStream().readAllBytes()) : "";
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
        return s;
    }

    static List<String> split(String s) {
        List<String> l = new ArrayList<>();
        for (String p : s.split(File.pathSeparator)) if (!p.isBlank()) l.add(p);
        return l;
    }

    static String text(byte[] b) { return new String(b, java.nio.charset.StandardCharsets.ISO_8859_1); }

    static String text8(byte[] b) { return new String(b, java.nio.charset.StandardCharsets.UTF_8); }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var w = Files.walk(p)) {
            for (Path f : w.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
        }
    }
}
