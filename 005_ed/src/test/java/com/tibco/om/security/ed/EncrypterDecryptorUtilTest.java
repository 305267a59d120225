/*
 * Checks the cipher's ENC(...) wrapping: encrypting wraps the output, encrypting an already
 * wrapped value returns it unchanged, and decrypting works through getCipher and through a new
 * instance. Text without the wrapper passes through decrypt unchanged. The second test covers a
 * wrapped value that cannot be decrypted.
 */
package com.tibco.om.security.ed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EncrypterDecryptorUtilTest {

    @Test
    void encryptsOnceAndDecryptsBack() throws Exception {
        EncrypterDecryptorUtil cipher = EncrypterDecryptorUtil.getCipher();

        String encrypted = cipher.encrypt("s3cret");

        assertTrue(encrypted.startsWith("ENC(") && encrypted.endsWith(")"), encrypted);
        assertNotEquals("ENC(s3cret)", encrypted);
        assertEquals(encrypted, cipher.encrypt(encrypted));
        assertEquals("s3cret", cipher.decrypt(encrypted));
        assertEquals("s3cret", new EncrypterDecryptorUtil().decrypt(encrypted));
        assertEquals("plain text", cipher.decrypt("plain text"));
    }

    @Test
    void encryptedValueOfTheWrongBlockSizeComesBackWithoutItsWrapper() throws Exception {
        // "QUJD" is Base64 for three bytes, which no DES block can hold.
        assertEquals("QUJD", EncrypterDecryptorUtil.getCipher().decrypt("ENC(QUJD)"));
    }
}
