/*
 * Runs MainUpdater end to end against a real update flow. Static setup builds a two-entry zip
 * package and records its SHA-256. It then starts the stub server in a separate JVM on a free
 * port, routes HTTP through it as a proxy, seeds the database, and installs a SecurityManager that
 * records exit codes instead of exiting. Each test publishes a version.json descriptor with a
 * chosen minimum original version and checksum, starts the updater, and answers its Swing dialogs
 * by polling the open windows. It then waits for the recorded exit and checks the install and
 * download folders.
 */
package fr.bradevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.bradevio.version.VersionPackage;

import java.awt.Window;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Permission;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs MainUpdater against MariaDB and the stubs/ update server, answering its dialogs. */
class MainUpdaterTest {

  /** Thrown where the program calls System.exit, so that nothing after that call runs. */
  static class Exit extends Error {
  }

  /**
   * Written by whichever thread calls System.exit and read by the polling test thread; a
   * copy-on-write list lets both do so without locking.
   */
  static final List<Integer> exits = new CopyOnWriteArrayList<>();
  /**
   * The real streams, kept so closeWindows can restore them if the program replaced them.
   */
  static final PrintStream out = System.out;
  static final PrintStream err = System.err;
  static Process server;
  static Path site;
  static String checksum;

  @TempDir
  Path dir;
  Path install;

  @BeforeAll
  static void startServer(@TempDir Path folder) throws Exception {
    site = folder;
    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(site.resolve("update-4.3.0.zip")))) {
      zip.putNextEntry(new ZipEntry("readme.txt"));
      zip.write("4.3.0".getBytes());
      zip.putNextEntry(new ZipEntry("plugins/export.txt"));
      zip.write("export".getBytes());
    }
    // Lower-case hex digest of the whole zip; publish passes it, or a different value, as the
    // descriptor's checksum.
    checksum = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(site.resolve("update-4.3.0.zip"))));
    int port;
    // Binding port 0 lets the OS pick a free port, which is released at once so the stub server
    // can bind it.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    // Launches the stub as a single source file with the same JDK, serving the temp folder on the
    // chosen port.
    server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "stubs/UpdateServer.java", site.toString(), String.valueOf(port)).inheritIO().start();
    // Retries the connection every 100 ms and gives up on the 302nd failure, about 30 seconds.
    for (int i = 0; ; i++) {
      try (Socket s = new Socket("127.0.0.1", port)) {
        break;
      } catch (Exception notYet) {
        if (i > 300) {
          throw notYet;
        }
        Thread.sleep(100);
      }
    }
    // The descriptor's download URL names a host that is never contacted; with this proxy every
    // plain HTTP request the updater makes reaches the stub instead.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(port));
    TestDatabase.companies(1, "Transports Martin", "tims", "0102030405");
    TestDatabase.setting("software_version", "4.2.0");
    TestDatabase.setting("original_version", null);
    // Grants every permission except exit, which is recorded and then thrown as an Error so that
    // catch (Exception) blocks in the program don't swallow it.
    System.setSecurityManager(new SecurityManager() {
      public void checkPermission(Permission perm) {
      }

      public void checkExit(int status) {
        exits.add(status);
        throw new Exit();
      }
    });
  }

  @AfterAll
  static void stopServer() {
    System.setSecurityManager(null);
    server.destroy();
  }

  @BeforeEach
  void workingFolders() throws Exception {
    // Cleared so each test sees only its own exit codes.
    exits.clear();
    install = Files.createDirectory(dir.resolve("install"));
    // Downloads go under java.io.tmpdir, which is where the tests look for TimsUpdater; user.dir
    // is the install folder the package is copied into.
    System.setProperty("java.io.tmpdir", dir.toString());
    System.setProperty("user.dir", install.toString());
  }

  @AfterEach
  void closeWindows() throws Exception {
    System.setOut(out);
    System.setErr(err);
    SwingUtilities.invokeAndWait(() -> {
      for (Window w : Window.getWindows()) {
        w.dispose();
      }
    });
  }

  /**
   * Publishes version 4.3.0, number 430, with the given compatibility floor and checksum.
   */
  static void publish(int minimumOriginalVersion, String sum) throws Exception {
    Files.writeString(site.resolve("version.json"), VersionPackage.toJson(
            new VersionPackage("4.3.0", 430, minimumOriginalVersion, "http://updates.example/update-4.3.0.zip", sum)));
  }

  /** Waits for the dialog of that title, checks its message and answers it. */
  static void answer(String title, String message, int option) throws Exception {
    // Polls for up to 300 rounds of 100 ms.
    for (int i = 0; i < 300; i++) {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog d && d.isShowing() && title.equals(d.getTitle())) {
          // Assumes the dialog was built by JOptionPane, whose pane is the first child of the
          // content pane.
          JOptionPane pane = (JOptionPane) d.getContentPane().getComponent(0);
          assertTrue(pane.getMessage().toString().contains(message), pane.getMessage().toString());
          assertEquals(List.of(), exits, "the program has stopped while " + title + " shows");
          // Setting the value on the event thread closes the dialog and hands that option back to
          // the program.
          SwingUtilities.invokeAndWait(() -> pane.setValue(option));
          return;
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no dialog " + title);
  }

  static void awaitExit() throws InterruptedException {
    // Doesn't fail by itself; callers assert on exits afterwards.
    for (int i = 0; i < 300 && exits.isEmpty(); i++) {
      Thread.sleep(100);
    }
  }

  static void startAndSayYes() throws Exception {
    MainUpdater.main(new String[0]);
    answer("Version 4.3.0 disponible", "voulez-vous la télécharger", JOptionPane.YES_OPTION);
  }

  /** Answers the last dialog, after which the program must exit with 1. */
  static void answerAndAwaitExit(String title, String message, int option) throws Exception {
    answer(title, message, option);
    awaitExit();
    assertEquals(List.of(1), exits);
  }

  @Test
  void yesDownloadsAndCopiesPackageOverLeftoverOne() throws Exception {
    // A truncated leftover package sits where the download goes, so the download must replace it
    // rather than reuse it.
    publish(0, checksum);
    Files.createDirectories(dir.resolve("TimsUpdater"));
    Files.writeString(dir.resolve("TimsUpdater/update-4.3.0.zip"), "interrompu");
    startAndSayYes();
    answerAndAwaitExit("Fichiers copiés", "Les fichiers ont été copiés", JOptionPane.OK_OPTION);
    assertEquals("4.3.0", Files.readString(install.resolve("readme.txt")));
    assertEquals("export", Files.readString(install.resolve("plugins/export.txt")));
    // The downloaded zip is removed after copying, leaving only the log.
    assertEquals(List.of("log.txt"), List.of(dir.resolve("TimsUpdater").toFile().list()));
  }

  @Test
  void corruptPackageCopiesNothingIsDeletedAndExits() throws Exception {
    // A checksum that can't match the package, so verification must fail.
    publish(0, "0".repeat(64));
    startAndSayYes();
    answerAndAwaitExit("Echec de la mise à jour", "corrompu", JOptionPane.OK_OPTION);
    assertEquals(0, install.toFile().list().length);
    assertEquals(List.of("log.txt"), List.of(dir.resolve("TimsUpdater").toFile().list()));
  }

  @Test
  void closedQuestionInstallsNothing() throws Exception {
    publish(0, checksum);
    MainUpdater.main(new String[0]);
    // Closing the question dialog counts as refusal: the program exits with 1 without installing.
    answerAndAwaitExit("Version 4.3.0 disponible", "voulez-vous la télécharger", JOptionPane.CLOSED_OPTION);
    assertEquals(0, install.toFile().list().length);
  }

  @Test
  void tooOldOriginalVersionStopsBeforeQuestion() throws Exception {
    // The floor is 430 while original_version is unset, so the update is refused before the
    // download question appears.
    publish(430, checksum);
    MainUpdater.main(new String[0]);
    answerAndAwaitExit("Impossible d'installer la mise à jour", "pas compatible", JOptionPane.OK_OPTION);
    for (Window w : Window.getWindows()) {
      assertFalse(w.isShowing(), "dialog after the error");
    }
  }
}
