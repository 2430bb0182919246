/*
 * Resets and seeds the tims schema through the program's own DataBaseConnexion singleton, so tests
 * and code under test share one connection.
 */
package fr.bradevio;

import fr.bradevio.db.DataBaseConnexion;

import java.sql.PreparedStatement;

/** Test data in the MariaDB started by scripts/start-db.sh. */
public class TestDatabase {

  /**
   * Binds each value to the 1-based placeholders in order and runs one update.
   */
  public static void exec(String sql, Object... values) throws Exception {
    try (PreparedStatement ps = DataBaseConnexion.getInstance().getConnection().prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) {
        ps.setObject(i + 1, values[i]);
      }
      ps.executeUpdate();
    }
  }

  /**
   * Arguments come in groups of four; the table is emptied first, and a trailing partial group
   * throws ArrayIndexOutOfBoundsException.
   */
  public static void companies(Object... idNameBasePhone) throws Exception {
    exec("DELETE FROM tims.t_societe");
    for (int i = 0; i < idNameBasePhone.length; i += 4) {
      exec("INSERT INTO tims.t_societe (cle_societe, company_name, NOM_BASE, phone) VALUES (?, ?, ?, ?)",
              idNameBasePhone[i], idNameBasePhone[i + 1], idNameBasePhone[i + 2], idNameBasePhone[i + 3]);
    }
  }

  public static void setting(String name, String value) throws Exception {
    // Rows are keyed by the value column with their content in eval; a null value only deletes,
    // leaving the setting absent.
    exec("DELETE FROM tims.configuration WHERE value = ?", name);
    if (value != null) {
      exec("INSERT INTO tims.configuration (value, eval) VALUES (?, ?)", name, value);
    }
  }
}
