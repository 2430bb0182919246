/*
 * Checks a server for a newer software package, asks the user whether to install it, downloads it
 * on a background thread and moves its unpacked files into the working directory. The constructor
 * runs on the Swing event thread, decides whether an update applies and starts the download.
 * FileDownloader then fills an in-memory buffer, writes it to the temp folder and calls
 * doVersionning, which verifies the SHA-256 checksum and moves the files. The version and pg
 * fields are set before the download thread starts and are read from it afterwards. Outcomes end
 * with System.exit, with status 0 only in debug mode.
 */
package fr.bradevio;

import fr.bradevio.util.Fonctions;
import fr.bradevio.version.VersionPackage;

import java.awt.BorderLayout;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class MainUpdater {

  /**
   * Working folder under the system temp directory; it holds log.txt and the downloaded package,
   * and its name is searched for again when mapping extracted files to their destination.
   */
  private String tmpDir = System.getProperty("java.io.tmpdir") + File.separator + "TimsUpdater" + File.separator;
  /**
   * Set by the constructor before the download starts; doVersionning reads its checksum from the
   * downloader thread.
   */
  VersionPackage version;
  /**
   * Created in downloadFile just before the thread starts, so the downloader's UI updates and
   * doVersionning find it non-null.
   */
  ProgressionDialog pg;

  public MainUpdater() {
    try {
      if (!new File(tmpDir + "log.txt").exists()) {

        System.out.println("on crée " + tmpDir + "log.txt");
        new File(tmpDir).mkdirs();
        new File(tmpDir + "log.txt").createNewFile();
      }

      // Opening by file name replaces any earlier log content on each run; stdout and stderr are
      // redirected into it only while the debug property is 0, its default.
      PrintStream ps = new PrintStream(tmpDir + "log.txt");
      if (System.getProperty("debug", "0").equals("0")) {
        System.setOut(ps);
        System.setErr(ps);
      }

      System.out.println("Recherche de mise à jour TIMS");

      // A null reply or the literal "unavailable" stops the updater without showing any dialog.
      String jsonLastVersion = Fonctions.getLastVersion();
      if (jsonLastVersion == null) {
        System.exit(1);
      }
      if ("unavailable".equals(jsonLastVersion)) {
        System.out.println("pas de mise à jour disponible");
        System.exit(1);
      }

      // getString throws JSONException when the key is absent, so a payload without an "error"
      // key, or one that is not JSON, lands in the empty catch and carries on; a present "error"
      // field is logged and ends the process.
      try {
        JSONObject obj = new JSONObject(jsonLastVersion);
        String error = obj.getString("error");
        System.out.println("Erreur pour la mise à jour " + error);
        System.exit(1);
      } catch (JSONException ex) {
        // no "error" field: the payload describes a version
      }

      version = VersionPackage.loadFromJson(jsonLastVersion);

      int currentVersion = Fonctions.getCurrentVersion();

      System.out.println("Dernière version disponible sur le serveur " + version.getName() + ". Version logiciel sur le poste " + currentVersion);

      // Example: 430 on the server against 425 installed goes on to the next check; an equal or
      // lower server number exits.
      if (version.getVersionNumber() <= currentVersion) {
        System.out.println("pas de mise à jour disponible pour la " + currentVersion + " ( dernière version disponible " + version.getVersionNumber() + ")");
        System.exit(1);
      } else {

        int originalVersion = Fonctions.getOriginalVersion();
        // Second gate: the installed base version must be at least the package's minimum,
        // otherwise the user sees an error dialog before the exit.
        if (version.getMinimumOriginalVersion() > originalVersion) {
          System.out.println("La version " + originalVersion + " ne supporte pas la mise à jour " + version.getVersionNumber() + " (version originale " + version.getMinimumOriginalVersion() + " requise)");

          new SynchronizedMessage(null,
                  "Une mise à jour est disponible, mais votre version n'est pas compatible avec celle-ci. Veuillez contacter Fabrikam pour la mettre en place.",
                  "Impossible d'installer la mise à jour",
                  JOptionPane.ERROR_MESSAGE, null).run();
          System.exit(1);
        }

        System.out.println("Version " + version.getVersionNumber() + " disponible et installable sur cette version " + currentVersion + "(version originale " + originalVersion + ")");
        // Blocks until the user answers; anything but Yes, including closing the dialog, ends the
        // process.
        int option = SynchronizedOptionDialog.showConfirm(
                "Une nouvelle version est disponible, voulez-vous la télécharger ?",
                "Version " + version.getName() + " disponible");
        if (option != JOptionPane.YES_OPTION) {
          System.out.println("L'utilisateur n'a pas souhaité téléchargé la version " + version.getName());
          System.exit(1);
        } else {
          System.out.println("on télécharge...");
          downloadFile(version.getUpdatePackageUrl());
        }
      }
    } catch (Exception ex) {
      // Any failure while checking or starting the download is logged and reported with a generic
      // error dialog.
      System.out.println(ex.getMessage());
      ex.printStackTrace();
      new SynchronizedMessage(null,
              "L'outil de mise à jour automatique a rencontré une erreur, veuillez contacter Fabrikam.",
              "Impossible d'installer la mise à jour",
              JOptionPane.ERROR_MESSAGE, null).run();
      System.exit(1);
    }
  }

  /**
   * Called from the downloader thread with the file at the download destination. File.length
   * returns 0 for a missing file, so a missing package and an empty one both stop here with an
   * error dialog.
   */
  public void doVersionning(File updateFile) {
    if (updateFile == null || updateFile.length() == 0) {

      new SynchronizedMessage(null,
              "Impossible de mettre à jour, certains composants n'ont pas été trouvés. Si le problème persiste, veuillez contacter Fabrikam.",
              "Echec de la mise à jour",
              JOptionPane.ERROR_MESSAGE, null).run();

      System.exit(1);
    }

    try {
      pg.setString("Vérification des fichiers");
      // Hashes the package with SHA-256 and compares the result to the checksum in the version
      // description; a mismatch deletes the package and exits.
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      String checksum = Fonctions.getFileChecksum(md, updateFile);
      if (!checksum.equals(version.getCheckSum())) {

        new SynchronizedMessage(null,
                "Impossible de mettre à jour, le fichier téléchargé semble corrompu. Si le problème persiste, veuillez contacter Fabrikam.",
                "Echec de la mise à jour",
                JOptionPane.ERROR_MESSAGE, null).run();

        System.out.println("checksum error");
        updateFile.delete();
        System.exit(1);

      } else {
        System.out.println("checksum successfully verified (" + checksum + ")");
        pg.setString("Copie des nouveaux fichiers");

        // With debug=1 the run stops right after verification, leaving the package in the temp
        // folder; FileDownloader then reuses it on later debug runs instead of downloading again.
        if (System.getProperty("debug", "0").equals("1")) {
          System.out.println("Mode debug, les fichiers sont copiés dans" + updateFile.getAbsolutePath());
          System.exit(0);
        }

        ArrayList<File> files = Fonctions.unzip(updateFile);
        System.out.println(files.size() + " files to copy or replace");
        // Destination root is the working directory of the process.
        String defaultPath = System.getProperty("user.dir");
        boolean errors = false;
        // Each extracted path must contain TimsUpdater; the offset 12 skips those 11 letters plus
        // one separator. Example: /tmp/TimsUpdater/lib/app.jar gives lib/app.jar, moved to
        // lib/app.jar under the working directory.
        for (File file : files) {
          // path relative to the "TimsUpdater" temp folder
          String relativePath = file.getAbsolutePath().substring(
                  file.getAbsolutePath().indexOf("TimsUpdater") + 12);

          System.out.println("copy " + file.getAbsolutePath() + " to " + defaultPath + File.separator + relativePath);
          File dest = new File(defaultPath + File.separator + relativePath);
          // An existing target is deleted first because File.renameTo is not guaranteed to
          // overwrite; a failed delete sets errors, but the move is still tried. For a new target
          // the parent folders are created, and a failure there is only logged, so the move that
          // follows is what sets errors.
          if (dest.exists()) {
            if (!dest.delete()) {
              errors = true;
              System.out.println(dest.getAbsolutePath() + " : delete failed");
            }
          } else if (!dest.getParentFile().exists()) {
            System.out.println("create " + dest.getParentFile().getAbsolutePath());
            if (!dest.getParentFile().mkdirs()) {
              System.out.println(dest.getParentFile().getAbsolutePath() + " : directory creation failed");
            }
          }
          if (!file.renameTo(dest)) {
            errors = true;
            System.out.println("La copie a rencontré une erreur");
          }
        }

        // Empties the folder holding the package, which is the temp folder, keeping only log.txt.
        for (File f : updateFile.getParentFile().listFiles()) {
          if (!f.getName().equals("log.txt")) {
            f.delete();
          }
        }

        System.out.println("Fin de la mise à jour");

        // errors only picks the wording of the closing message; both branches exit with status 1.
        if (!errors) {
          new SynchronizedMessage(null,
                  "Les fichiers ont été copiés, la mise à jour de la base va être effectué, cette opération peut durer plusieurs minutes.",
                  "Fichiers copiés",
                  JOptionPane.INFORMATION_MESSAGE, null).run();
        } else {
          new SynchronizedMessage(null,
                  "Certains fichiers n'ont pu être copiés, il est possible que la mise à jour n'ai pas fonctionné.",
                  "Fichiers copiés",
                  JOptionPane.INFORMATION_MESSAGE, null).run();
        }

        System.exit(1);
      }
    } catch (Exception ex) {
      // Unexpected failures during verification or copying exit with status 2, unlike the other
      // failure paths.
      new SynchronizedMessage(null,
              "L'outil de mise à jour automatique a rencontré une erreur, veuillez contacter Fabrikam.",
              "Impossible d'installer la mise à jour",
              JOptionPane.ERROR_MESSAGE, null).run();

      ex.printStackTrace();
      System.exit(2);
    }
  }

  /**
   * The file name is the last path segment of the URL, for example .../update.zip gives update.zip
   * in the temp folder. The dialog is first shown by the downloader's first UI update, and start
   * returns at once, so the constructor finishes while the thread works.
   */
  private void downloadFile(String updatePackageUrl) throws InterruptedException, ExecutionException {
    String fileName = updatePackageUrl.substring(updatePackageUrl.lastIndexOf("/") + 1);
    FileDownloader fd = new FileDownloader(updatePackageUrl, tmpDir + fileName);
    pg = new ProgressionDialog(null, "Téléchargement en cours");
    fd.start();
  }

  /**
   * Each argument starting with debug sets the debug property to the text after '=': debug=1 gives
   * 1, and a bare debug gives debug because indexOf returns -1. The updater itself is then built
   * on the Swing event thread.
   */
  public static void main(String args[]) {
    for (String arg : args) {
      if (arg.startsWith("debug")) {
        System.setProperty("debug", arg.substring(arg.indexOf("=") + 1).trim());
      }
    }

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        new MainUpdater();
      }
    });

  }

  /**
   * Small non-modal progress window whose bar runs from 0 to 100 with a text caption; the
   * downloader reaches it through invokeLater.
   */
  class ProgressionDialog extends JDialog {

    private JProgressBar bar = null;

    public ProgressionDialog(JFrame frame, String title) {

      super(frame, title);
      // The icon is read from tims.jpg, resolved against the working directory.
      this.setIconImage(new ImageIcon("tims.jpg").getImage());
      bar = new JProgressBar();
      bar.setMinimum(0);
      bar.setMaximum(100);
      bar.setStringPainted(true);
      bar.setString("initilialisation en cours...");

      getContentPane().setLayout(new BorderLayout());
      this.getContentPane().add(bar, BorderLayout.CENTER);
      setSize(300, 100);
      setLocation(500, 200);

    }

    public void setValue(Integer newValue) {
      bar.setValue(newValue);
    }

    public void setString(String newValue) {
      bar.setString(newValue);
    }
  }

  /**
   * Background thread that fetches the whole package into memory, writes it to destination and
   * hands the file to doVersionning, where the run ends.
   */
  class FileDownloader extends Thread {

    private String url;
    private String destination;

    public FileDownloader(String url, String destination) {
      this.url = url;
      this.destination = destination;
    }

    public void run() {
      File tmp = new File(destination);

      try {
        URL myURL = new URL(url);
        System.out.println("#FileDownloader# from : " + myURL + " to : " + destination + " dans l'EDT ? " + SwingUtilities.isEventDispatchThread());
        URLConnection uc = myURL.openConnection();
        // The content length sizes the buffer below, so a response with no length (-1) aborts the
        // download.
        int FileLenght = uc.getContentLength();
        if (FileLenght == -1) {
          System.out.println("Fichier " + url + " non valide.");
          throw new IOException("Fichier " + url + " non valide.");
        }

        // A leftover package is removed before fetching, except with debug=1, where it is handed
        // to doVersionning without downloading.
        if (tmp.exists()) {
          if (System.getProperty("debug", "0").equals("1")) {
            doVersionning(tmp);
            return;
          }

          tmp.delete();
        }

        InputStream brut = uc.getInputStream();
        InputStream entree = new BufferedInputStream(brut);
        byte[] donnees = new byte[FileLenght];

        int bytesRead = 0;
        int deplacement = 0;

        // Reads until the buffer is full; an early end of stream breaks out and is then rejected
        // by the length check below. Each chunk pushes a percentage to both the bar and its
        // caption.
        while (deplacement < FileLenght) {
          bytesRead = entree.read(donnees, deplacement, donnees.length - deplacement);
          if (bytesRead == -1) {
            break;
          }
          deplacement += bytesRead;
          System.out.println("#FileDownloader#" + deplacement + " sur " + FileLenght + " téléchargé");

          // Example: 512 of 2048 bytes gives 25.0, shown as 25 on the bar and "25%" in the
          // caption.
          double per = getPercent(deplacement, FileLenght);
          majUI((int) Math.round(per));
          majUI(Math.round(per) + "%");
        }

        entree.close();

        if (deplacement != FileLenght) {
          System.out.println("#FileDownloader#Nous n'avons lu que " + deplacement + " octets au lieu des " + FileLenght + " attendus");
          throw new IOException("#FileDownloader# Nous n'avons lu que "
                  + deplacement + " octets au lieu des " + FileLenght + " attendus");
        }

        majUI(100);

        // The file is created only after the whole body is in memory, so a failed transfer leaves
        // no partial file on disk.
        try {
          tmp.createNewFile();
        } catch (IOException e) {
          System.out.println("#FileDownloader# Erreur d'I/O à la création du fichier " + destination);
          throw e;
        } catch (SecurityException e) {
          System.out.println("#FileDownloader# Erreur de sécurité à la création du fichier " + destination);
          throw e;
        }

        FileOutputStream WritenFile = new FileOutputStream(destination);
        WritenFile.write(donnees);
        WritenFile.flush();
        WritenFile.close();

      } catch (Exception ex) {
        ex.printStackTrace();
      }

      // Also reached after any exception above, which is only printed; doVersionning then reports
      // a missing or empty file, or checks whatever is at the destination.
      doVersionning(tmp);
    }

    /**
     * The division is done in float before widening to double.
     */
    private double getPercent(int done, int toDo) {
      return (float) done / toDo * 100;
    }

    /**
     * Both majUI overloads queue the change on the event thread and show the dialog on first use,
     * so the downloader's progress updates never touch Swing from its own thread.
     */
    private void majUI(final Integer value) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          if (!pg.isVisible()) {
            pg.setVisible(true);
          }
          pg.setValue(value);
        }
      });
    }

    private void majUI(final String value) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          if (!pg.isVisible()) {
            pg.setVisible(true);
          }
          pg.setString(value);
        }
      });
    }
  }
}
