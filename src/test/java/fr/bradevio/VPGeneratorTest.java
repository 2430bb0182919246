/*
 * Runs VPGenerator as its own process in a folder holding one update zip. It then checks that the
 * JSON it prints parses back into a descriptor carrying that zip's SHA-256 and the version number.
 */
package fr.bradevio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.bradevio.version.VersionPackage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VPGeneratorTest {

  @Test
  void printsDescriptorWithPackageChecksum(@TempDir Path dir) throws Exception {
    Path zip = dir.resolve("update-4.3.0.zip");
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
      out.putNextEntry(new ZipEntry("readme.txt"));
      out.write("4.3.0".getBytes());
    }
    // Same JDK and test classpath; the working directory is the temp folder so the generator finds
    // the zip there.
    Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "fr.bradevio.VPGenerator").directory(dir.toFile()).start();
    // Output is read to the end before waitFor, so a full pipe can't block the child.
    String json = new String(p.getInputStream().readAllBytes()).trim();
    assertEquals(0, p.waitFor());

    VersionPackage version = VersionPackage.loadFromJson(json);
    String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(zip)));
    assertEquals(sha256, version.getCheckSum());
    // 430 is the version 4.3.0 from the zip's name, written as an integer.
    assertEquals(430, version.getVersionNumber());
  }
}
