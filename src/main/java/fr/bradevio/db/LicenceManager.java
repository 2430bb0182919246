/*
 * Reads a stored licence key from user preferences at construction and parses it into limits, a
 * date and identifiers. getInstance keeps one lazily built instance. decode writes the static
 * limits and level, so every instance sees the last key decoded.
 */
package fr.bradevio.db;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.prefs.Preferences;

public class LicenceManager
{

  public static int STOCKAGE=1;
  public static int EXPLOITATION=2;
  public static int RH=3;
  public static int COMPANY_AUTHORIZED=10000;
  public static int AGENCY_AUTHORIZED=10000;
  public static int DRIVER_AUTHORIZED=10000;
  public static int EVALUATION_LEFT_DAY=10000;
  public static int UNAUTHORIZED=0;
  public static int END_EVALUATION=1;
  public static int AUTHORIZED=2;
  public static int CHECKSUM_ERROR=2;
  public static int MODULE_ACCIDENT=0;
  public static int MODULE_CONSUMPTION=1;
  
  public Date date=null;
  public static int level=4;
  public int client=0;
  public int installation=0;
  public int EVALUATION_DAY=0;
  public int authorized=UNAUTHORIZED;
  public String module=null;
  private static LicenceManager single=null;

  public static LicenceManager getInstance()
  {
	  if(single==null)
	  {
		  single=new LicenceManager();
	  }
	  return single;
  }
  
  public LicenceManager()
  {
	  Preferences p=Preferences.userRoot().node("TIMS");
	  String licence=p.get("Licence",null);
	  String activation=p.get("Activation",null);
	  // Without a stored key the defaults stay, leaving authorized at UNAUTHORIZED.
	  if(licence!=null)
		  decode(licence,activation);
  }

  public int getAuthorized()
  {
	  return authorized;
  }
  
  // key layout: level digit, length-prefixed company/agency/driver limits, date (yyMMdd), client (3 digits), installation (2 digits)
  public void decode(String cle,String activation)
  {
	  try
	  {
		  int offset=0;
		  // Trace: a key beginning 3215 gives level 3, then length 2, so COMPANY_AUTHORIZED
		  // becomes 15 and offset moves to 4.
		  level=Integer.parseInt(cle.substring(offset,offset+1));
		  offset++;
		  int companyLength=Integer.parseInt(cle.substring(offset,offset+1));
		  offset++;
		  // A zero length keeps the current limit, initially 10000.
		  if(companyLength!=0) {
	  	  COMPANY_AUTHORIZED=Integer.parseInt(cle.substring(offset,offset+companyLength));
		  }
		  offset+=companyLength;
		  int agencyLength=Integer.parseInt(cle.substring(offset,offset+1));
		  offset++;
		  if(agencyLength!=0) {
	  	  AGENCY_AUTHORIZED=Integer.parseInt(cle.substring(offset,offset+agencyLength));
		  }
		  offset+=agencyLength;
		  int driverLength=Integer.parseInt(cle.substring(offset,offset+1));
		  offset++;
		  if(driverLength!=0) {
	  	  DRIVER_AUTHORIZED=Integer.parseInt(cle.substring(offset,offset+driverLength));
		  }
		  offset+=driverLength;
		  SimpleDateFormat tmp=new SimpleDateFormat("yyMMdd");
		  // The parsed date is only stored in date; nothing in this class compares it with today.
		  date=tmp.parse(cle.substring(offset,offset+6));
		  offset+=6;
		  client=Integer.parseInt(cle.substring(offset,offset+3));
		  offset+=3;
		  installation=Integer.parseInt(cle.substring(offset,offset+2));
		  offset+=2;
	  }
	  catch(Exception ex)
	  {
		  // A malformed key prints the trace and stops, keeping the values parsed before the
		  // failing field.
		  ex.printStackTrace();
	  }
  }

  public int getApplicationLevel()
  {
	  return level;
  }

  public int getClientId()
  {
	  return client;
  }

}
