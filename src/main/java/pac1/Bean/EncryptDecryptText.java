/*
 * Encrypts text with AES under a key fixed in the class and returns the result as Base64.
 */
package pac1.Bean;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptDecryptText
{
  /**
   * Sixteen UTF-8 bytes, so the cipher runs as AES-128.
   */
  private static final byte[] KEY = "vcs-pwd-key-2026".getBytes(StandardCharsets.UTF_8);

  // AES/ECB/PKCS5Padding with the class's key, as Base64 text: the same input always gives the same output
  public String encryptPassword(String text) throws Exception
  {
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
    // PKCS5 padding fills whole 16-byte blocks, so 6 input bytes give one block, which is 24
    // Base64 characters.
    return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
  }
}
