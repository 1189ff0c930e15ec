/*
 * Builds a License by decoding a serial against bundled sif data. loadLicenseData strips dashes
 * and tries the enterprise sif file first, then the standard file after any LicenseException,
 * filling version, build and productCode as it goes. createLicense then builds a License from
 * those fields and sets edition, language, upgrade flag and base license according to productCode.
 * Every License built this way gets license type 2 and expiration offset 6. The three fields are
 * instance state passed between the two methods, so concurrent checks on one instance would
 * overwrite each other.
 */
package coldfusion.license;

import license.sif.core.LicenseException;
import license.sif.core.SifData;
import license.sif.core.SifReader;

import java.io.IOException;

final class SifLicenseChecker extends LicenseBase {


    /**
     * The reader type for the enterprise file; STANDARD_TYPE is used for the standard file.
     */
    private static final int ENTERPRISE_TYPE = 0xB9;
    private static final int STANDARD_TYPE = 0xBB;


    //fields filled from the sif data
  int version = 0;
  /**
   * Written by loadLicenseData and read by createLicense right after it.
   */
  int build = 0;
  int productCode = 0;

	
	/**
	 * Runs the full load and decode, keeping only the validity flag of the resulting License.
	 */
	boolean isValid( String key ) {
		return createLicense(key).isValid();
	}

    // parses the serial & returns the corresponding license
	License checkLicense(String serial) {
		return createLicense(serial);
	}
	
	
	
    /**
     * Any Throwable from loading becomes an invalid License, including a missing resource, an I/O
     * error or a decode failure.
     */
    private License createLicense(String serial) {
       
        try {
            //1. get access to all the license data from the sif file 
            loadLicenseData(serial);
        } catch(Throwable  throwable) {
            return new License(false);
        }
              
        //2. and set up the License structure with information.
        
        License license = new License(serial ,  version ,  build );
        
        // Product codes not listed keep whatever edition and language the License constructor set.
        // Upgrade codes also attach a base License built from two numbers.
        switch (productCode) {
              case 1855168 : license.setProductEdition(2);
                             license.setLanguage("ja");
                             break;
              case 1855169 : license.setProductEdition(2); break;
              case 1855170 : license.setProductEdition(2); break;
              case 1855171 : license.setProductEdition(2);
                             license.setLanguage(License.DEFAULT_LANGUAGE); break;
              case 1855173 : license.setProductEdition(2);
                             license.setLanguage("ja");
                             license.setUpgrade(true);
                             license.setBaseLicense(
                                   new License( 42 , 1 )
                             );
                             break;
              case 1855174 : license.setProductEdition(2);
                             license.setLanguage(License.DEFAULT_LANGUAGE);
                             license.setUpgrade(true);
                             license.setBaseLicense(
                                   new License( 42 , 1 )
                             );
                             break;
              case 1855177 : license.setProductEdition(2);
                             license.setLanguage("ja");
                             license.setUpgrade(true);
                             license.setBaseLicense(
                                   new License( 14 , 2 )
                             );
                             break;
              case 1855178 : license.setProductEdition(2);
                             license.setLanguage(License.DEFAULT_LANGUAGE);
                             license.setUpgrade(true);
                             license.setBaseLicense(
                                   new License( 14 , 2 )
                             );
                             break;
              case 1855179 : license.setProductEdition(2);
                             license.setLanguage("ja"); break;
              case 1855180 : license.setProductEdition(2);
                             license.setLanguage(License.DEFAULT_LANGUAGE); break;
              case 1875092 : license.setProductEdition(1);
                             license.setDevelopment(true); break;
              case 1875095 : license.setProductEdition( 1 );
                             license.setLanguage( "ja" );
                             license.setUpgrade(true);
                             license.setBaseLicense(
                                   new License( 14 , 1 )
                             );
                             break;
              case 1875096 : license.setProductEdition( 1 );
                             license.setLanguage( License.DEFAULT_LANGUAGE );
                             license.setUpgrade(true);
                             license.setBaseLicense(
                                   new License( 14 , 1 )
                             );
                             break;
              case 1875097 : license.setProductEdition( 1 );
                             license.setLanguage( "ja" );
                             break;
              case 1875098 : license.setProductEdition( 1 );
                             break;
              case 1875099 : license.setProductEdition( 1 );
                             break;
              case 1875100 : license.setProductEdition( 1 );
                             license.setLanguage( License.DEFAULT_LANGUAGE );
                             break;
              case 1875101 : license.setProductEdition( 1 );
                             license.setLanguage( "ja" );
                             break;
              case 1875102 : license.setProductEdition( 1 );
                             license.setLanguage( License.DEFAULT_LANGUAGE );
                             break;
              default:
                             break;
		}
		
		
		// Applied to every License that reaches this point, whatever its product code.
		license.setLicenseType( 2 );
        
        license.setExpirationOffset( 6 );
        
        return license;
    }
               
    /**
     * Reads the sif data for the serial, trying the enterprise file first
     * and the standard file second.
     */
    private void loadLicenseData(String serial) throws IOException, LicenseException  {

		
        // Dashes are removed first, so the sif readers only see the remaining characters.
        serial = stripDashes(serial);
        // A null or empty serial fails before any sif file is read.
        if(serial == null || serial.length() == 0) {
	       throw new LicenseException(0);
        }

        // first, assume it's enterprise and try to initialize from the enterprise sif file:
        byte[] siffile = readLicenseFile(serial, "coldfusion13_ent.sif");        
        SifReader sifReader = new SifReader( ENTERPRISE_TYPE );

        try {
            // decode throws LicenseException when the serial does not fit the enterprise data,
            // which sends control to the standard attempt below.
            SifData sifData = sifReader.decode(serial, siffile);
            build = sifData.build;
  	        
            version = sifData.version;
            productCode = (int)sifReader.getSerialInfo(serial).productCode;

    	    // A decoded version other than 13000000 counts as failure too, and throwing here also
    	    // falls through to the standard file. The fields have already been overwritten by
    	    // then.
    	    if (sifData.version != 13000000) { 
    		    throw new LicenseException(0);
    	    }
    	        	
	    } catch (LicenseException licexc) {
	        // try to decode the standard version:
            siffile = readLicenseFile(serial, "coldfusion13_std.sif");
  	        
  	        // Reached only after the enterprise attempt failed; the standard file is read and
  	        // decoded with its own reader type.
  	        SifReader stdReader = new SifReader( STANDARD_TYPE );

            try {
                SifData sifData = stdReader.decode(serial, siffile);

    	        build = sifData.build;
    	        
                version = sifData.version;
                productCode = (int)stdReader.getSerialInfo(serial).productCode;

    	        if (sifData.version != 13000000) {
    	            throw new LicenseException(0);
    	        }

 
	       } catch(LicenseException licexception) {
               // A failure here propagates to createLicense, which reports it as an invalid
               // License.
               throw licexception;
	       }
	    }		
    }
    
            
    // strips dashes from the serial string
    private String stripDashes(String ser) {
        
        // Null is passed back unchanged, so the caller's own null check still applies.
        if(ser == null) 	
    	       return ser;
    	
    	StringBuffer buf = new StringBuffer();
    	for(int i = 0; i < ser.length(); ++i) {        	   
    	    char c = ser.charAt(i);
    	    if(c != '-') 
    		       buf.append(c);
    	}
    	return buf.toString();
    }
 
}
