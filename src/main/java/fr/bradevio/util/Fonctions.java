package fr.bradevio.util;

import fr.bradevio.db.DataBaseConnexion;
import fr.bradevio.db.LicenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Fonctions {

    public static String getFileChecksum(MessageDigest digest, File file) throws IOException
    {
        //Get file input stream for reading the file content
        FileInputStream fis = new FileInputStream(file);
 
        //Create byte array to read data in chunks
        byte[] byteArray = new byte[1024];
        int bytesCount = 0; 
      
        //Read file data and update in message digest
        while ((bytesCount = fis.read(byteArray)) != -1) {
            digest.update(byteArray, 0, bytesCount);
        }
 
        //close the stream; We don't need it now.
        fis.close();
         
        //Get the hash's bytes
        byte[] bytes = digest.digest();
         
        //This bytes[] has bytes in decimal format;
        //Convert it to hexadecimal format
        StringBuilder sb = new StringBuilder();
        for(int i=0; i< bytes.length ;i++)
        {
            sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
        }
         
        //return complete hash
        return sb.toString();
     }

    
    public static ArrayList<File> unzip(File updateFile) throws IOException{
    	ArrayList<File> toReturn=new ArrayList<File>();
    	ZipInputStream zis = new ZipInputStream(new FileInputStream(updateFile));
        ZipEntry ze = zis.getNextEntry();
        byte[] buffer = new byte[1024];
    	    while(ze!=null){
    	       System.out.println("unzip "+ze.getName());
    	       File newFile=new File(updateFile.getParentFile(), ze.getName());
    	       //refuse entries that would be written outside the target folder
    	       if(!newFile.getCanonicalPath().startsWith(updateFile.getParentFile().getCanonicalPath()+File.separator)){
    	    	   zis.close();
    	    	   throw new IOException("Entry outside target dir: "+ze.getName());
    	       }
    	       System.out.println(" "+newFile.exists());
    	       if(!ze.isDirectory()){
    	    	   newFile.getParentFile().mkdirs();
    	    	   newFile.createNewFile();
    	    	   FileOutputStream fos = new FileOutputStream(newFile);             
    	    	   int len;
    	    	   while ((len = zis.read(buffer)) > 0) {
    	    		   fos.write(buffer, 0, len);
    	    	   }
    	    	   fos.close();
    	    	   toReturn.add(newFile);
    	       }else{
    	    	   newFile.mkdirs();
    	       }

    	        ze = zis.getNextEntry();
    	    }
    	   
    	    zis.closeEntry();
    	    zis.close();
    	    return toReturn;
    }
    public static String getLastVersion(){
    	String toReturn=null;
    	try{
    		String clientId=URLEncoder.encode(String.valueOf(LicenceManager.getInstance().getClientId()),StandardCharsets.UTF_8.toString());
    		String company=URLEncoder.encode(DataBaseConnexion.getInstance().getCompanyName(), StandardCharsets.UTF_8.toString());
    		String phone=URLEncoder.encode(DataBaseConnexion.getInstance().getCompanyPhone(), StandardCharsets.UTF_8.toString());
    		String USER_AGENT = "Mozilla/5.0";
    		String URL="http://updates.example/tims/scripts/version.php?client_id="+clientId+"&client_name="+company+"&client_phone="+phone;
    		URL obj = new URL(URL);
    		HttpURLConnection con = (HttpURLConnection) obj.openConnection();
    		con.setRequestProperty("User-Agent", USER_AGENT);
    		int responseCode = con.getResponseCode();
    		if(responseCode!=200){
    			return "unavailable";
    		}
    		BufferedReader in = new BufferedReader(
    		        new InputStreamReader(con.getInputStream()));
    		String inputLine;
    		StringBuffer response = new StringBuffer();
     
    		while ((inputLine = in.readLine()) != null) {
    			response.append(inputLine);
    		}
    		in.close();
    		System.out.println("\nSending 'GET' request to URL : " + URL+" respond "+responseCode+" response string "+response.toString().length()+" car");
    		toReturn=response.toString();
    	}catch(Exception ex){ex.printStackTrace();}
    	System.out.println(toReturn);
    	return toReturn;
    }
    
    /**
     * Lit la valeur courant, la parse et la renvoi sous forme d'entier.
     * @return numero de version sous forme numerique
     */
    public static int getCurrentVersion(){
    	String version=DataBaseConnexion.getInstance().getConfigurationEval("software_version");
		if(version==null)return 420;
		return Integer.parseInt(version.replace(".", ""));
    }
    
    /**
     * Lit la valeur originalVersion, la parse et la renvoi sous forme d'entier.
     * @return numero de version sous forme numerique
     */
    public static int getOriginalVersion(){
    	String version=DataBaseConnexion.getInstance().getConfigurationEval("original_version");
		if(version==null)return 420;
		return Integer.parseInt(version.replace(".", ""));
    }

}
