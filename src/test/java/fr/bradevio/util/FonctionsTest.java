/*
 * Covers two Fonctions behaviours: the version fallback when the setting is missing, and unzip
 * refusing entries that would escape the target folder.
 */
package fr.bradevio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.bradevio.TestDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FonctionsTest {

  @Test
  void currentVersionFallsBackTo420WithoutSetting() throws Exception {
    // Deleting the setting forces the fallback; 420 is 4.2.0 as an integer.
    TestDatabase.setting("software_version", null);
    assertEquals(420, Fonctions.getCurrentVersion());
  }

  @Test
  void unzipRefusesEntryOutsideItsFolder(@TempDir Path dir) throws Exception {
    // The zip sits in a subfolder so an entry named ../evil.txt would land in the temp root.
    File zip = dir.resolve("pkg").resolve("update.zip").toFile();
    zip.getParentFile().mkdirs();
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      out.putNextEntry(new ZipEntry("../evil.txt"));
      out.write("x".getBytes());
    }
    assertThrows(IOException.class, () -> Fonctions.unzip(zip));
    // Besides throwing, unzip must not have written the file outside its folder.
    assertFalse(dir.resolve("evil.txt").toFile().exists());
  }
}
