/*
 * Unpacks the compiled classes of each AAR found directly in the folder given as the first
 * argument into the folder given as the second. main opens every entry of that folder as a zip and
 * passes the stream of each wanted jar to unzip, which copies that jar's files out without writing
 * the jar to disk. An existing file is replaced, so when jars share a class name the last one
 * unpacked wins, and Files.list gives no fixed order.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: unpacks the classes of every AAR in a folder (classes.jar and libs/*.jar) into a
 * classes folder, since Maven puts no AAR on a class path. Run as: java ExtractAars.java AARS OUT
 */
public class ExtractAars {
    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args[1]);
        try (Stream<Path> aars = Files.list(Paths.get(args[0]))) {
            // The cast lets a for-each walk the stream, so the IOException of ZipFile can leave
            // main, which a lambda given to forEach could not throw.
            for (Path aar : (Iterable<Path>) aars::iterator) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry jar : Collections.list(zip.entries())) {
                        // Only the top-level classes.jar and jars directly under libs/ match; a
                        // jar one folder deeper under libs/ is skipped.
                        if (jar.getName().equals("classes.jar") || jar.getName().matches("libs/[^/]+\\.jar")) {
                            unzip(zip.getInputStream(jar), out);
                        }
                    }
                }
            }
        }
    }

    private static void unzip(InputStream jar, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                Path target = out.resolve(entry.getName());
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                Files.createDirectories(target.getParent());
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
