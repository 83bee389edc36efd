// Merges the classes of each AAR (classes.jar and libs/*.jar) into one class folder, and writes an R class per
// AAR package from its R.txt. Usage: java MergeAars.java <aar dir> <class output dir> <R source output dir>
// The packages whose resources the main build links with aapt get their R classes from there instead.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class MergeAars {
    // AARs' R.txt files give 0x0 for their ids; each (type, name) gets one non-zero id shared by all packages,
    // as an app's merged R does, so that code using them as view tag keys works.
    static final Map<String, Integer> IDS = new HashMap<>();
    static final Map<String, Integer> TYPES = new HashMap<>();
    static final Set<String> LINKED = Set.of("androidx.media3.ui", "androidx.work", "androidx.customview.poolingcontainer");

    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args[1]), rOut = Paths.get(args[2]);
        try (DirectoryStream<Path> aars = Files.newDirectoryStream(Paths.get(args[0]), "*.aar")) {
            for (Path aar : aars) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    String pkg = null, rTxt = null;
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            unpackJar(zip.getInputStream(e), out);
                        } else if (n.equals("AndroidManifest.xml")) {
                            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, e));
                            if (m.find()) pkg = m.group(1);
                        } else if (n.equals("R.txt")) {
                            rTxt = read(zip, e);
                        }
                    }
                    if (pkg != null && rTxt != null && !rTxt.isBlank() && !LINKED.contains(pkg)) writeR(pkg, rTxt, rOut);
                }
            }
        }
    }

    static String read(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    static void unpackJar(InputStream jar, Path out) throws IOException {
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("module-info.class") || n.endsWith("/module-info.class")
                    || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
            Path target = out.resolve(n);
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void writeR(String pkg, String rTxt, Path rOut) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : rTxt.split("\n")) {
            String[] p = line.trim().split(" ", 4);
            if (p.length < 4) continue;
            StringBuilder b = types.computeIfAbsent(p[1], k -> new StringBuilder());
            if (p[0].equals("int[]")) {
                b.append("        public static int[] ").append(p[2]).append(" = ").append(p[3]).append(";\n");
            } else {
                String value = p[3];
                if (!p[1].equals("styleable") && value.equals("0x0")) {
                    int type = TYPES.computeIfAbsent(p[1], k -> TYPES.size() + 1);
                    int id = IDS.computeIfAbsent(p[1] + "/" + p[2], k -> 0x7e000000 | (type << 16) | IDS.size());
                    value = "0x" + Integer.toHexString(id);
                }
                b.append("        public static int ").append(p[2]).append(" = ").append(value).append(";\n");
            }
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((t, b) -> src.append("    public static final class ").append(t).append(" {\n").append(b).append("    }\n"));
        src.append("}\n");
        Path file = rOut.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, src);
    }
}
