package com.tibco.om.security.ed;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.codec.binary.Base64;

/**
 * General Purpose: Encrypts and decrypts strings with a password based
 * symmetric cipher.
 * 
 * Processing Logic: encrypted text has the form "ENC(...)", where the part
 * between "ENC(" and ")" is the Base64 encoded cipher text.
 * EncrypterDecryptorUtil.getCipher() will initiate the cipher.
 * encrypt() will encrypt the passed string. decrypt() will decrypt the
 * passed string, by first checking if it's encrypted or not; if it's not
 * (String does not start with "ENC(") then it will return back the same
 * string, else it will decrypt it.
 */

public class EncrypterDecryptorUtil {

    public static String CIPHER_ALGORITHM = "PBEWithMD5AndDES";

    private Cipher ecipher;

    private Cipher dcipher;

    private static EncrypterDecryptorUtil cipher;

    static AFFLogger logger = AFFLoggerFactory.getLogger(EncrypterDecryptorUtil.class);

    private static final String ENC = "ENC";

    /**
     * Intialization salt
     **/
    private byte[] salt = {(byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04, (byte) 0x05, (byte) 0x06, (byte) 0x07,
            (byte) 0x08};

    /**
     * Iteration count
     **/
    private int iterationCount = 23;

    /**
     * To get the Singleton for this class
     * 
     * @return instance of this class
     * @throws Exception
     */
    public static EncrypterDecryptorUtil getCipher() throws Exception {

        if (cipher == null) {
            cipher = new EncrypterDecryptorUtil("PASSPHRASE_PLACEHOLDER");
        }

        return cipher;
    }

    public EncrypterDecryptorUtil() throws Exception {

        if (cipher == null) {
            cipher = new EncrypterDecryptorUtil("PASSPHRASE_PLACEHOLDER");
        }
        ecipher = cipher.ecipher;
        dcipher = cipher.dcipher;

    }

    /**
     * Constructor Method
     * 
     * @param passPhrase
     * @throws Exception
     *             This exception will be thrown if failed to initialize cipher.
     */
    private EncrypterDecryptorUtil(String passPhrase) throws Exception {
        try {

            // Key spec for the pass phrase
            KeySpec keySpec = new PBEKeySpec(passPhrase.toCharArray(), salt, iterationCount);

            // key which can be used in PBE Cipher
            SecretKey key = SecretKeyFactory.getInstance(CIPHER_ALGORITHM).generateSecret(keySpec);

            // Prepare the parameter to the ciphers
            AlgorithmParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);

            // Create the ciphers
            ecipher = Cipher.getInstance(CIPHER_ALGORITHM);

            dcipher = Cipher.getInstance(CIPHER_ALGORITHM);

            // Initialize ciphers with key and parameters
            ecipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);

            dcipher.init(Cipher.DECRYPT_MODE, key, paramSpec);

        } catch (Exception exception) {

            throw exception;
        }
    }

    /**
     * Encrypts the <code>str</code> using the cipher
     * 
     * @param str
     * @return encrypted string
     * @throws UnsupportedEncodingException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public String encrypt(String str) throws Exception {

    	String methodSignature = "encrypt(String)";

        try {

            // Can not double encrypt the string

            try {

                // Check if string has been encrypted already
                String decodedStr = decrypt(str);

                if (!decodedStr.equals(str)) {

                    if (logger.isInfoEnabled()) {
                        logger.debug(null, methodSignature, null,
                                "+++++ String is already encrypted; can not double encrypt it. Returning the same.",
                                new Object[0]);
                    }

                    // Return the String whose encryption is being attempted.
                    // Can
                    // not double encrypt already encrypted String.
                    return str;

                }

            } catch (Exception exception) {

                // In case of exception, just go ahead and attempt encrypt

            }

            // UTF-8 encode the String
            byte[] utf8 = str.getBytes("UTF8");

            // Encrypt
            byte[] enc = ecipher.doFinal(utf8);

            // Base64 encode the cipher text
            return "ENC(" + new String(Base64.encodeBase64(enc), "UTF-8") + ")";

        } catch (Exception exception) {

            throw exception;

        }
    }

    /**
     * Decrypts the <code>ecrStr</code> if string is encrypted, else does
     * nothing.
     * 
     * @param ecrStr
     * @return decrypted_string
     * @throws Exception
     */
    public String decrypt(String ecrStr) throws Exception {

    	String methodSignature = "decrypt(String)";
        
        if (ecrStr == null || ecrStr.trim().equals("")) {
            return ecrStr;
        }

        // In case the String is not encrypted, but plain text, then
        // just return it without decrypting.
        if (!ecrStr.startsWith("ENC(")) {
            return ecrStr;
        }

        try {

            // trim string to remove ENC( and )
            int start = ENC.length() + 1;

            ecrStr = ecrStr.substring(start, ecrStr.length() - 1);

            byte[] base64 = ecrStr.getBytes(Charset.forName("UTF-8"));

            byte[] enc = Base64.decodeBase64(base64);

            byte[] utf8 = dcipher.doFinal(enc);

            // Encode bytes to utf-8 to get a string
            return new String(utf8, "UTF-8");

        } catch (BadPaddingException bpException) {

            if (logger.isDebugEnabled()) {
                logger.debug(null, methodSignature, null,
                        "+++++ Padding error while trying to decrypt.",
                        new Object[0]);
            }

            throw new Exception(bpException);

        } catch (IllegalBlockSizeException ibsException) {

            if (logger.isDebugEnabled()) {
                logger.debug(null, methodSignature, null,
                        "+++++ Illegal block size error while trying to decrypt. This means string being decrypted is in plain text. Returning the input string as it is.",
                        new Object[0]);
            }

            return ecrStr;

        } catch (UnsupportedEncodingException ueException) {
            
            throw new Exception(ueException);
            
        } catch (IOException ioException) {
            
            throw new Exception(ioException);
            
        }
    }

    public String getAlgorithm() {
        return ecipher.getAlgorithm();
    }

}
