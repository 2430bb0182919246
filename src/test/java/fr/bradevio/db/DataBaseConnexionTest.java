/*
 * Checks DataBaseConnexion against seeded data: company details, configuration lookups, the list
 * of company databases, raw queries and escaping.
 */
package fr.bradevio.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import fr.bradevio.TestDatabase;

import java.util.List;

import org.junit.jupiter.api.Test;

class DataBaseConnexionTest {

  @Test
  void readsCompanyConfigurationAndDatabases() throws Exception {
    // The company with key 1 is inserted second, so the expected name doesn't come from insertion
    // order.
    TestDatabase.companies(2, "Transports Durand", "tims_durand", "0299887766",
            1, "Transports Martin", "tims_martin", "0102030405");
    TestDatabase.setting("software_version", "4.2.0");
    TestDatabase.setting("original_version", null);
    DataBaseConnexion db = DataBaseConnexion.getInstance();

    assertEquals("Transports Martin", db.getCompanyName());
    assertEquals("0102030405", db.getCompanyPhone());
    assertEquals("4.2.0", db.getConfigurationEval("software_version"));
    // original_version was deleted, so a missing setting must read as null.
    assertNull(db.getConfigurationEval("original_version"));
    // Sorted because the order getDbList returns isn't asserted.
    assertEquals(List.of("tims_durand", "tims_martin"), db.getDbList().stream().sorted().toList());
    assertEquals(List.of("Transports Martin", "Transports Durand"),
            db.getResult("SELECT company_name FROM tims.t_societe ORDER BY cle_societe"));
  }

  @Test
  void addSlashesEscapesQuotesAndBackslashes() {
    DataBaseConnexion db = DataBaseConnexion.getInstance();
    // As Java literals: the input l'agence \ nord must become l\'agence \\ nord, each quote and
    // backslash preceded by a backslash.
    assertEquals("l\\'agence \\\\ nord", db.addSlashes("l'agence \\ nord"));
    assertEquals("", db.addSlashes(null));
  }
}
