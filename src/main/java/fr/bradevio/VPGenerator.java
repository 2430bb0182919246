/*
 * Builds a version description for a package zip in the working directory: it hashes the zip with
 * SHA-256, the same algorithm doVersionning checks, wraps the name, numbers, download address and
 * checksum in a VersionPackage and prints its JSON to stdout.
 */
package fr.bradevio;

import fr.bradevio.util.Fonctions;
import fr.bradevio.version.VersionPackage;

import java.io.File;
import java.security.MessageDigest;

public class VPGenerator {
  
  public static void main(String[] args){
    try{
      String file = "update-4.3.0.zip";
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      String checksum = Fonctions.getFileChecksum(md, new File(file));
      VersionPackage to = new VersionPackage("4.3.0",430, 0,"http://updates.example/update-4.3.0.zip", checksum);
      
      String json = VersionPackage.toJson(to);
      System.out.println(json);
    }catch(Exception ex){
      ex.printStackTrace();
    }
  }
}
