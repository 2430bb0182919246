/*
 * Shows a JOptionPane message dialog on the Swing event thread and blocks the caller until it is
 * closed, whatever thread calls run.
 */
package fr.bradevio;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class SynchronizedMessage implements Runnable {

  Component parent = null;
  String message = null;
  String title = null;
  int type = 0;
  Icon icon = null;

  public SynchronizedMessage(Component parent, String message, String title, int type, Icon icon) {
    this.parent = parent;
    this.message = message;
    this.title = title;
    this.type = type;
    this.icon = icon;
  }

  public void run() {
    // Off the event thread, invokeAndWait schedules this same object, so run re-enters on the
    // event thread to show the dialog; interruptions and exceptions from it are only printed.
    if (SwingUtilities.isEventDispatchThread()) {
      if (icon == null) {
        JOptionPane.showMessageDialog(parent, message, title, type);
      } else {
        JOptionPane.showMessageDialog(parent, message, title, type, icon);
      }
    } else {
      try {
        SwingUtilities.invokeAndWait(this);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }
}
