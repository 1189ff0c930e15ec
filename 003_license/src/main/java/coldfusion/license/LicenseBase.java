/*
 * Keeps a table of License objects keyed by product number, checks 24-character serial strings,
 * and offers reversible string encoding. parseLicenseKey takes digits from fixed positions in the
 * serial and passes the raw numbers to computeChecksum. Only after that does it subtract offsets
 * and apply range checks, and any rejection yields new License(false). encodeString runs
 * xorWithKey and then toHex, and decodeString reverses this with hexToString and then xorWithKey,
 * so the two orders must keep mirroring each other. readLicenseFile loads a whole classpath
 * resource for subclasses to decode.
 */
package coldfusion.license;

import license.sif.core.LicenseException;
import coldfusion.log.CFLogs;
import coldfusion.util.RB;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Description: LicenseBase holds license entries, parses license keys and
 * encodes/decodes strings with an XOR key.
 */
public class LicenseBase {
    /**
     * Maps an Integer product number to its License, and a second entry for the same product
     * replaces the first.
     */
    private Hashtable entries = null;
    
    //  XOR key used by encodeString() and decodeString().
    //
    private static final String xorKey = "4p0L@r1$";
    
    
    protected LicenseBase() {
        // Field initializers run before this body, so entries is still null here and a fresh table
        // is always created.
        if (entries == null) {
            entries = new Hashtable();
        }
    }
    
    /**
     * Stores the entry under the product number, overwriting any earlier entry for that product.
     */
    protected void addEntry(int product, int locale, int version, boolean trial) {
        entries.put(new Integer(product), new License(product, locale, version, trial));
    }
    
    protected void addDetailedEntry(int product, int locale,
    int version, String language, String country, boolean isFree,
    boolean trial, License baseLicense) {
        entries.put(new Integer(product), new License(product, locale, version, language, country, isFree, trial, baseLicense));
    }
    
    /**
     * Returns null when no entry was added for this product, so callers must check before using
     * the result.
     */
    protected License getEntry(int product) {
        Integer key = new Integer(product);
        Object object = entries.get(key);
        License targetLicense = null;
        
        if (object != null) {
            targetLicense = (License)object;
        }
        
        return targetLicense;
    }
    
    /**
     * Every rejection path returns an invalid License rather than throwing, including bad length,
     * misplaced dashes, non-digit fields, out-of-range values and a checksum mismatch.
     */
    public License parseLicenseKey(String serial) {   
        
        // A null serial is rejected here before any charAt or substring call can fail on it.
        if (serial == null || serial.length() != 24) {
			debug("Not of length 24");
            return new License(false);
        }
        
        // Dashes are expected at positions 6, 12 and 18
        for(int pos = 6; pos < 19; pos += 6) {
            if(!serial.substring(pos, pos + 1).equalsIgnoreCase("-"))
                return new License(false);
        }      

        // With entry 0 skipped, serial digits come from 1-based positions 16,15,22,21,24,20,23,
        // product digits from 11,18,17, and checksum digits from 9,10,12,14.
        int serialIndex[] = new int[8]; // Serial string index
        serialIndex[0] = 7;
        serialIndex[1] = 16;
        serialIndex[2] = 15;
        serialIndex[3] = 22;
        serialIndex[4] = 21;
        serialIndex[5] = 24;
        serialIndex[6] = 20;
        serialIndex[7] = 23;
        int productIndex[] = new int[4]; //  Product num string index
        productIndex[0] = 3;
        productIndex[1] = 11;
        productIndex[2] = 18;
        productIndex[3] = 17;
        int checkSumIndex[] = new int[5]; // Check sum string index
        checkSumIndex[0] = 4;
        checkSumIndex[1] = 9;
        checkSumIndex[2] = 10;
        checkSumIndex[3] = 12;
        checkSumIndex[4] = 14;
        char serialChars[] = new char[7];
        char productChars[] = new char[3];
        char checkSumChars[] = new char[4];
        // Index tables hold 1-based positions; their first entry is not read.
        for(int i = 1; i <= 7; i++) {
            // Subtracting 1 turns the 1-based table entry into a charAt index, so serialIndex[1] =
            // 16 reads serial.charAt(15).
            serialChars[i - 1] = serial.charAt(serialIndex[i] - 1);
        }
        for(int i = 1; i <= 3; i++) {
            productChars[i - 1] = serial.charAt(productIndex[i] - 1);
        }
        for(int i = 1; i <= 4; i++) {
            checkSumChars[i - 1] = serial.charAt(checkSumIndex[i] - 1);
        }       
 
		int serialNum;
		int productNum;
		int checkSum;
		int majorVersion;
		int minorVersion;
		int productID;

        try {
	        // A non-digit in any gathered field makes parseInt throw, and the catch below turns
	        // that into an invalid License.
	        serialNum = Integer.parseInt(new String(serialChars));
        	productNum = Integer.parseInt(new String(productChars));
        	checkSum = Integer.parseInt(new String(checkSumChars));
        	// majorVersion reads the three characters at indexes 3 to 5, and minorVersion reads
        	// the first two of them; productID is the single character at index 7.
        	majorVersion = Integer.parseInt(serial.substring(3, 6));
        	minorVersion = Integer.parseInt(serial.substring(3, 5));
        	productID = Integer.parseInt(serial.substring(7, 8));
        } catch (Exception e) {
		  	return new License(false);
        }
        
		debug("Serial num : " + serialNum + "|Product num : " + productNum + "|Check sum: " + checkSum);
		debug("Version: " + majorVersion + "|Short ver: " + minorVersion + "|Lic Code: " + productID);
        
        // The checksum uses the raw parsed numbers, so the offset subtraction below must stay
        // after this call or every comparison would change.
        long checkSumNum = computeChecksum(serialNum, productID, productNum, majorVersion);
		debug("Check Sum: " + checkSumNum);        
 
        // After these offsets, the serial must fall in 0..9000000 and the product number in 0..900
        // to pass the checks below.
        serialNum -= 739612;
        productNum -= 27;

		debug("Serial num : " + serialNum + "|Product num : " + productNum + "|Check sum: " + checkSum);
		
        if(productID < 0) {
        	return new License(false);
		}

        if(productID > 9) {
        	return new License(false);
        }
        if(majorVersion < 0) {
        	return new License(false);
        }
        
        if(majorVersion > 999) {
        	return new License(false);
        }        
       	if(serialNum < 0) {
        	return new License(false);
        }
        if(serialNum > 9000000) {
        	return new License(false);
   	    }
		if(productNum < 0) {
        	return new License(false);
    	}
        if(productNum > 900) {
        	return new License(false);
        }
 
 		// The four checksum digits taken from the serial must equal the computed value exactly.
 		if(checkSumNum != checkSum) {   // invalid license string 
        	return new License(false);
        }
        // The first three characters are passed as a separate prefix, together with the
        // offset-adjusted serial and product numbers.
        return new License(serial, serial.substring(0, 3), majorVersion, productID, serialNum, productNum);
    }
    
    /*
     * Description: check sum algorithm
     */
    private long computeChecksum(long serial_num, long lic_code, long product_num, long version) {
        // Each of the four blocks sums weighted, truncated quotients of the inputs and keeps only
        // its last decimal digit. The blocks supply the thousands, hundreds, tens and units in
        // turn, so for non-negative inputs the result is always 0..9999, matching a four-digit
        // field.
        long check_sum = serial_num / 1000000L + 9L * (serial_num / 100000L) + serial_num / 10000L + 7L * (serial_num / 1000L) + 3L * (serial_num / 100L) + 3L * (serial_num / 10L) + serial_num / 1L;
        
        check_sum += 9L * (lic_code / 1L);
        check_sum += product_num / 100L + 9L * (product_num / 10L) + 7L * (product_num / 1L);
        check_sum += version / 100L;
        check_sum += version / 10L;
        
        // Precedence makes this (check_sum % 10) * 1000, so a running sum of 5127 becomes 7000.
        check_sum = check_sum % 10L * 1000L;
        
        long temp = serial_num / 1000000L * 3L + serial_num / 100000L + serial_num / 10000L + 3L * (serial_num / 1000L) + serial_num / 100L + 7L * (serial_num / 10L) + serial_num / 1L;
        
        temp += lic_code / 1L;
        temp += product_num / 100L + 3L * (product_num / 10L) + 9L * (product_num / 1L);
        temp += version / 100L;
        temp += version / 10L;
        temp = temp % 10L * 100L;
        check_sum += temp;
        
        temp = serial_num / 1000000L * 7L + serial_num / 100000L + serial_num / 10000L + 7L * (serial_num / 1000L) + 3L * (serial_num / 100L) + serial_num / 10L + serial_num / 1L;
        
        temp += lic_code / 1L;
        temp += product_num / 100L * 3L + 9L * (product_num / 10L) + product_num / 1L;
        temp += version / 100L;
        temp += 3L * (version / 10L);
        temp = temp % 10L * 10L;
        check_sum += temp;
        
        temp = 3L * (serial_num / 1000000L) + serial_num / 100000L + 3L * (serial_num / 10000L) + serial_num / 1000L + 7L * (serial_num / 100L) + 3L * (serial_num / 10L) + 9L * (serial_num / 1L);
        temp += lic_code / 1L;
        temp += product_num / 100L + 7L * (product_num / 10L) + product_num / 1L;
        temp += 7L * (version / 100L) + 9L * (version / 10L);
        // The last block contributes its final digit directly as the units place.
        check_sum += temp % 10L * 1L;
        return check_sum;
    }

    /**
     * If XOR or hex conversion throws a RuntimeException, the caller receives the input unchanged
     * instead of an encoded value.
     */
    public static String encodeString( String val )
    {
        String encoded;
        
        try {
            String xorValue = xorWithKey( val );
            encoded = toHex( xorValue );
        }
        catch( RuntimeException e ) {
            encoded = val;
        }
        return encoded;
    }
    
    /**
     * Expects hex pairs as produced by toHex. A pair that is not hex makes Integer.decode throw
     * NumberFormatException, which propagates to the caller.
     */
    public static String decodeString( String val )
    {
        String xorValue = hexToString( val );
        String decoded = xorWithKey( xorValue );
        return decoded;
    }
    
    private static String repeatKey( int len )
    {
        String repKey;
        
        String key = xorKey;
        // One extra repetition guarantees at least len characters before trimming. For example,
        // len 10 with an 8-character key gives 2 repetitions, 16 characters, cut to 10.
        int numReps = len / key.length() + 1;
        repKey = "";
        for( int i = 0; i < numReps; i++ )
        {
            repKey += key;
        }
        repKey = repKey.substring( 0, len );
        return repKey;
    }
    
    private static String hexToString( String hexString )
    {
        String retString; 
        
        //  Reused buffer holding "0x" followed by two hex digits.
        //
        char[] buf = new char[4];
        buf[0] = '0';
        buf[1] = 'x';
        
        //  Each byte is represented by two hex chars.
        //
        int numBytes = hexString.length() / 2;
        // An odd trailing character is dropped by the integer division.
        byte[] bytes = new byte[numBytes];
        for(int i = 0; i < numBytes; i++) {
            buf[2] = hexString.charAt(i * 2);
            buf[3] = hexString.charAt((i * 2) + 1);
            // The "0x" prefix makes Integer.decode read the pair as hex, and the cast keeps the
            // low 8 bits, so pairs 80 to ff become negative bytes.
            byte b = (byte) (Integer.decode(new String(buf)).intValue());
            bytes[i] = b;
        }
        // The bytes become characters through the platform default charset.
        retString = new String(bytes);
        return retString;
        
    }
    
    private static String xorWithKey(String val)
    {
        String retVal = "";
        
        int  strLen = val.length();
        String key = repeatKey( strLen );
        byte[] bytes = new byte[strLen]; 
        
        for( int i = 0; i < strLen; i++ ) 
        {
            char c = val.charAt( i );
            char k = key.charAt( i );
            // Only the low 8 bits of each XOR survive the byte cast, so characters above 255 lose
            // their high bits.
            byte xb = (byte) (c ^ k);
            bytes[i] = xb;
        }
        // The result is built with the platform default charset, the same as in hexToString.
        retVal = new String ( bytes );
        return retVal;
    }
    
    private static String toHex( String inStr )
    {
        StringBuffer hex = new StringBuffer ();
        int inStrLen = inStr.length() ;
        //
        //  NOTE: Remember that Integer.toHexString() does not 
        //  return leading zeros. EX: Integer.toHexString (15)
        //  will return the single char string "f" and that 
        //  'Integer.toHexString (0)' also returns just "0", 
        //  not "00". Consequently getting a two char string
        //  from a single-digit value needs a literal zero "0" 
        //  to be prepended.
        //
        for( int i = 0; i < inStrLen; i++ ) 
        {
            char cb = inStr.charAt(i);
            int intRep = (int)cb;
            // A character above 255 yields more than two hex digits, which are appended unpadded,
            // so the output is then not two digits per character.
            String hexChars = Integer.toHexString (intRep);
            if (hexChars.length() == 1)
                hex.append("0");
            hex.append (hexChars);
        }
        return hex.toString() ;
    }

	// Debug hook; does nothing here.
	protected void debug(String s) {
	}

    /**
     * Reads the whole resource named by siffileName, resolved relative to this class, into one
     * byte array.
     */
    protected byte[] readLicenseFile(String serialNumber, String siffileName) throws IOException, LicenseException {
		
        InputStream is = this.getClass().getResourceAsStream(siffileName);
        DataInputStream dis = new DataInputStream(is);
        byte[] bytes = null;
        
        try {
            if(dis != null) {
                // The value from available() is taken as the full resource length, and readFully
                // then fills exactly that many bytes or throws.
                bytes = new byte[dis.available()];
                dis.readFully(bytes);
            }
        } catch(IOException ioexception) {
            // Logs the failure and then rethrows it, so callers still see the IOException.
            CFLogs.SERVER_LOG.error(RB.getString(this, "LicenseService.message.decode.siffile-error", String.valueOf(15)));
            throw ioexception;
        } finally {
            if(dis != null)
                try {
                    dis.close();
                } catch(IOException ioexception1) {}
        }
        return bytes;
    }
}
