package it.elleno.mtconsolle.controller.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Formatter;

public class SystemUtils {
	
    private static final String PRODUCT_ID="MTKE10";
    private static File licenseFile = new File(System.getProperty( "user.home")+"/elleno/mtc20.lic");
    private static File hidFile = new File(System.getProperty( "user.home")+"/elleno/mtc20.hid");
    
	//--------------------------------------------------------------------------------------------------------//
	// Restituisce l'identificativo hardware della macchina                                                    //
	//--------------------------------------------------------------------------------------------------------//		
	public static String getSystemMotherBoard_SerialNumber() {
		
		try {

			// The value comes from the HID file or from a MAC address.
			return getWindowsMotherboard_SerialNumber();
		
		} catch (Exception e) {
			System.err.println("System MotherBoard Exp : " + e.getMessage());
			return null;
		}
	}	
	
	
	//--------------------------------------------------------------------------------------------------------//
	// Restituisce l'identificativo hardware letto dal file HID o ricavato dal MAC address                     //
	//--------------------------------------------------------------------------------------------------------//		
	private static String getWindowsMotherboard_SerialNumber () {
		
		// An empty string means nothing has been found yet, which keeps the interface loop
		// running.
		String serialNumber="";
		
		try {
	
			// Verifica se esiste il file HID
			if (hidFile.exists()) {
								
				// Legge la stringa di identificazione hardware
				RandomAccessFile raf = new RandomAccessFile (hidFile, "r");
				// Only the first 100 bytes are read. trim() strips the unused zero bytes at the
				// end of the buffer.
				byte []buff = new byte[100];
				raf.read(buff);
				raf.close();
				
				serialNumber = new String (buff, "UTF8").trim();
				
				// Controlla che la stringa esista
				if (serialNumber==null)
					throw new Exception();
				
				// Se la stringa è troppo corta, assume che non sia corretta e genera un errore
				if (serialNumber.length()<10)
					throw new Exception();
			} else {
			
				Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
				// Stops at the first interface that reports a hardware address, in the order
				// getNetworkInterfaces returns them.
				while (nis.hasMoreElements() && serialNumber.length()==0) {
					if (serialNumber.length()==0) {
						NetworkInterface ni = nis.nextElement();
						
						// Salta le interfacce senza MAC address
						if (ni.getHardwareAddress()!=null) {
							// Upper case is required because bytesToHexString emits lowercase hex
							// and the next line matches only "A" to "F".
							serialNumber = bytesToHexString(ni.getHardwareAddress()).toUpperCase();;
							// Each hex letter becomes its decimal value, so the ID is digits only,
							// e.g. "0A1F" becomes "0101015".
							serialNumber=serialNumber.replaceAll("A", "10").replaceAll("B", "11").replaceAll("C", "12").replaceAll("D", "13").replaceAll("E", "14").replaceAll("F", "15");
						}
					}
				}
			}
			
		} catch (Exception e) {
			// Any failure, including an HID string shorter than 10 characters, gives a time-based
			// ID that differs on every call.
			serialNumber="QSKR"+System.currentTimeMillis();
		}
		
		// Elimina gli spazi vuoti iniziali e finali sulla stringa del seriale
		serialNumber = serialNumber.trim();
		
		// Scrive la stringa nel file di identificazione hardware
		try {
			// Se il file esiste ancora, lo cancella
			if (hidFile.exists())
				hidFile.delete();
			
			// Lo ricrea con il nuovo contenuto
			RandomAccessFile raf = new RandomAccessFile (hidFile, "rw");
			// Whatever was found is written back, even an empty string. A later call then rejects
			// an empty file as too short.
			raf.write(serialNumber.getBytes());
			raf.close();
			
		} catch (Exception e) {			
		}
		
		return serialNumber;
	}
	
	
	private static String bytesToHexString (byte[] buffer) {
		
		  // Two lowercase hex digits per byte, so {0x0A, (byte)0xFF} gives "0aff".
		  StringBuilder sb = new StringBuilder(buffer.length * 2);
		  
		  Formatter formatter = new Formatter(sb);
		  for (byte b : buffer) {
		    formatter.format("%02x", b);
		  }
		  
		  formatter.close();
		  
		  return sb.toString();
	}
	

    
	/**
	 * productId needs at least six characters. The letters a to f of the digest become its first
	 * six characters, in order. A lowercase b to f placed by an earlier replacement would be
	 * replaced again.
	 */
	public static String getEllenoActivationCode (String digest, String productId) {
        
        String ellenoActivationCode=new String (digest);
        ellenoActivationCode = ellenoActivationCode.replaceAll("a", productId.charAt(0)+"");
        ellenoActivationCode = ellenoActivationCode.replaceAll("b", productId.charAt(1)+"");
        ellenoActivationCode = ellenoActivationCode.replaceAll("c", productId.charAt(2)+"");
        ellenoActivationCode = ellenoActivationCode.replaceAll("d", productId.charAt(3)+"");
        ellenoActivationCode = ellenoActivationCode.replaceAll("e", productId.charAt(4)+"");
        ellenoActivationCode = ellenoActivationCode.replaceAll("f", productId.charAt(5)+"");
        
        String endEllenoActivationCode="";
        
        int charCounter=0;
        for (int i=0; i<ellenoActivationCode.length(); i++) {

        	endEllenoActivationCode +=ellenoActivationCode.charAt(i);
        	
        	charCounter++;
        	// A dash goes after every fourth character but never at the end. A 32-character digest
        	// gives 8 groups and 39 characters.
        	if (charCounter==4 && i!=ellenoActivationCode.length()-1){
        		charCounter = 0;
        		endEllenoActivationCode += "-";
        	}
        }
        
        return endEllenoActivationCode;
    }
    
    
    public static String generateActivationCode(String macAddress, String productId) {
    	
    	String ellenoActivationCode="";
    	
        try {
        	
            MessageDigest md = MessageDigest.getInstance("MD5");
            
            // Prima passata
            byte[] digestStep1 =  md.digest((productId+"-"+macAddress).getBytes());
            String codeStep1 = bytesToHexString (digestStep1);
            

        	// Seconda passata
        	byte []digestStep2 = md.digest(codeStep1.getBytes());
        	String codeStep2 = bytesToHexString (digestStep2);
        	// The mapping step only replaces lowercase a to f, so the digest must be lowercase
        	// here.
        	codeStep2 = codeStep2.toLowerCase();
        	ellenoActivationCode=getEllenoActivationCode(codeStep2,productId);
        	
            
        } catch (Exception e) {
            // On failure the empty string is returned.
            e.printStackTrace();
        }
    	
        return ellenoActivationCode;
    }	
    
    
    public static void storeLicense (String actCode) {
    	
    	try {

			// Se il file esiste ancora, lo cancella
			if (licenseFile.exists())
				licenseFile.delete();
			
			// Lo ricrea con il nuovo contenuto
			RandomAccessFile licFile = new RandomAccessFile (licenseFile, "rw");
			// Any failure is ignored, so the caller is never told that the license was not saved.
			licFile.write(actCode.getBytes());
			licFile.close();
			
		} catch (Exception e) {			
		}    	
    }
    
    
    
    public static boolean verifyLicense (String actCode) {

    	String reaCode=generateActivationCode(getSystemMotherBoard_SerialNumber(), PRODUCT_ID);
    	// This is an exact, case-sensitive match. A null actCode throws NullPointerException.
    	if (reaCode.compareTo(actCode)==0)
    		return true;
    	else
    		return false;
    }
     
    
    public static boolean hasSoftwareLicense () {
    	
    	boolean licensed=false;

    	try {
    		
            // Recupera il percorso del file di servizio
        	File sfolder = new File(System.getProperty("user.home")+"/Elleno");
        	if (!sfolder.exists())
        		sfolder.mkdir();	        	   		
    		
			// Legge la stringa di licenza
        	RandomAccessFile licFile = new RandomAccessFile (licenseFile, "r");
        	byte []buff = new byte[100];
        	// rb is -1 for an empty file. Fewer than two bytes counts as unlicensed.
        	int rb = licFile.read(buff);
			licFile.close();
			
			// Se il numero di byte letti è maggiore di uno
			if (rb>1) {
	        	// Converte da Array di byte a stringa
	        	String actCode = new String (buff, "UTF8").trim();	        	

	        	// Genera il codice di attivazione a partire dal seriale della macchina
	        	String reaCode=generateActivationCode(getSystemMotherBoard_SerialNumber(), PRODUCT_ID);
	        	if (actCode.compareTo(reaCode)==0)
	        		licensed=true;
	        	else {
	        		// A license that does not match is deleted, so later checks also fail until a
	        		// new code is stored.
	        		licenseFile.delete();
	        		licensed=false;
	        	}
			} else
				licensed=false;
    	} catch (Exception e) {
    		licensed=false;
    	}
		
		return licensed;		
    }
}
