/*
 * Holds one release description (name, integer version number, minimum original version, package
 * URL and checksum) and converts it to and from JSON text. loadFromJson parses a JSON string
 * through Jettison and fills the fields through the full constructor, while toJson writes them
 * back out by string concatenation.
 */
package fr.bradevio.version;

import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class VersionPackage {

    String name=null;
    int versionNumber=0;
    int minimumOriginalVersion=0;
    String updatePackageUrl=null;
    String checkSum=null;


    /**
     * Leaves every field at its default: null for the strings, 0 for both numbers.
     */
    public VersionPackage() {

    }

    public VersionPackage(String name,int versionNumber,int minimumOriginalVersion,String updatePackageUrl,String checkSum) {
        this.name=name;
        this.versionNumber=versionNumber;
        this.minimumOriginalVersion=minimumOriginalVersion;
        this.updatePackageUrl=updatePackageUrl;
        this.checkSum=checkSum;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(int versionNumber) {
        this.versionNumber = versionNumber;
    }

    public int getMinimumOriginalVersion() {
        return minimumOriginalVersion;
    }

    public void setMinimumOriginalVersion(int minimumOriginalVersion) {
        this.minimumOriginalVersion = minimumOriginalVersion;
    }

    public String getUpdatePackageUrl() {
        return updatePackageUrl;
    }

    public void setUpdatePackageUrl(String updatePackageUrl) {
        this.updatePackageUrl = updatePackageUrl;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
    }



    /**
     * Each of the five keys must be present, since get throws JSONException on a missing one. The
     * numbers are read through toString and parseInt, so both 430 and "430" give 430, while "4.3"
     * throws NumberFormatException.
     */
    public static VersionPackage loadFromJson(String jsonObject) throws JAXBException, JSONException, XMLStreamException{
        JSONObject obj = new JSONObject(jsonObject);
        String name = obj.get("name").toString();
        String updatePackageUrl = obj.get("updatePackageUrl").toString();
        int versionNumber = Integer.parseInt(obj.get("versionNumber").toString());
        int minimumOriginalVersion = Integer.parseInt(obj.get("minimumOriginalVersion").toString());
        String checkSum = obj.get("checkSum").toString();
        VersionPackage toReturn=new VersionPackage(name,versionNumber,minimumOriginalVersion,updatePackageUrl,checkSum);
        System.out.println(toReturn);
        return toReturn;
    }

    /**
     * Keys are written unquoted and only the three string values go through JSONObject.quote for
     * escaping, so a package named v4.3 with version 430 gives
     * {name:"v4.3",versionNumber:430,...}.
     */
    public static String toJson(VersionPackage to){
        return "{name:"+JSONObject.quote(to.getName(),false)+","
                +"versionNumber:"+to.getVersionNumber()+","
                +"minimumOriginalVersion:"+to.getMinimumOriginalVersion()+","
                +"updatePackageUrl:"+JSONObject.quote(to.getUpdatePackageUrl(),false)+","
                +"checkSum:"+JSONObject.quote(to.getCheckSum(),false)
                +"}";
    }
}
