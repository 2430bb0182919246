/*
 * Decodes one licence key and checks every field it sets: level, the three limits, expiry date,
 * client and installation.
 */
package fr.bradevio.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

class LicenceManagerTest {

  @Test
  void decodesKeyLaidOutAsDocumented() {
    LicenceManager licence = LicenceManager.getInstance();
    // level 3, company limit "12", agency limit "5", driver limit "150", 31/12/2026, client 042, installation 07
    licence.decode("3" + "212" + "15" + "3150" + "261231" + "042" + "07", null);

    assertEquals(3, licence.getApplicationLevel());
    // The limits are static fields, so decode changes state shared by every user of the class.
    assertEquals(12, LicenceManager.COMPANY_AUTHORIZED);
    assertEquals(5, LicenceManager.AGENCY_AUTHORIZED);
    assertEquals(150, LicenceManager.DRIVER_AUTHORIZED);
    // The decoded date is compared as a calendar day in the system time zone.
    assertEquals(LocalDate.of(2026, 12, 31), licence.date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    assertEquals(42, licence.getClientId());
    assertEquals(7, licence.installation);
  }
}
