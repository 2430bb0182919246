/*
 * Shows a yes/no warning dialog and keeps the chosen button index in option for the caller to
 * read. showConfirm builds one from a message and a title, runs it on the calling thread and
 * returns the answer; run itself does no thread switching.
 */
package fr.bradevio;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class SynchronizedOptionDialog implements Runnable {

  private Object message = null;
  private String title = null;
  private Icon icon = null;
  private Object[] options = null;
  /**
   * Holds the result of the last run; it stays 0 until run is called.
   */
  public int option = 0;

  public SynchronizedOptionDialog(Object message, String title) {
    this.message = message;
    this.title = title;
  }

  public SynchronizedOptionDialog(Object message, String title, Object[] options) {
    this.message = message;
    this.title = title;
    this.options = options;
  }

  public SynchronizedOptionDialog(Object message, String title, Icon icon, Object[] options) {
    this.message = message;
    this.title = title;
    this.icon = icon;
    this.options = options;
  }

  public SynchronizedOptionDialog(Component parent, Object message, String title, Icon icon, Object[] options) {
    this.message = message;
    this.title = title;
    this.icon = icon;
    this.options = options;
  }

  public void run() {
    // With options null, JOptionPane shows its standard Yes and No buttons; closing the window
    // returns CLOSED_OPTION.
    option = JOptionPane.showOptionDialog(null, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, icon, options, null);
  }

  public int getOption() {
    return option;
  }

  public static int showConfirm(String message, String title) {
    SynchronizedOptionDialog sod = new SynchronizedOptionDialog(message, title);
    sod.run();
    return sod.getOption();
  }
}
