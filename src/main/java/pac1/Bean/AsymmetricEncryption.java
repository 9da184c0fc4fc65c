/*
 * Turns a Base64 PKCS#8 key text into an RSA private key, then uses it to decrypt Base64 RSA
 * PKCS#1 v1.5 ciphertext back to UTF-8 text.
 */
package pac1.Bean;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class AsymmetricEncryption
{
  // The key file's text: the Base64 of a PKCS#8 RSA private key, line breaks allowed
  public PrivateKey getPrivateKeyByStringKey(String key) throws Exception
  {
    // The MIME decoder skips line breaks and other non-Base64 characters, so a wrapped key file
    // still decodes.
    byte[] encoded = Base64.getMimeDecoder().decode(key.trim());
    return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
  }

  public String decryptText(String cipherText, PrivateKey key) throws Exception
  {
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.DECRYPT_MODE, key);
    return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
  }
}
