package org.renritro.cli;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Static helpers for the safe's encrypted strings and XML text. An encrypted
 * string is the base64 of: the length of the RSA-wrapped AES key, that key,
 * the AES IV, and the AES/CBC ciphertext of the UTF-8 plaintext.
 */
public final class EncodingUtils
{
  private static final String M_KeyCipher = "RSA/ECB/PKCS1Padding";
  private static final String M_DataCipher = "AES/CBC/PKCS5Padding";
  private static final int M_IvLength = 16;

  private EncodingUtils() {}

  /**
   * Encrypt a string to a public key, under a fresh AES key.
   *
   * @param plain The text to encrypt.
   * @param key The recipient's RSA public key.
   * @return The base64 encrypted string, or null on failure.
   */
  public static String makeBase64PubkeyEncStr(String plain, PublicKey key)
  {
    try
    {
      KeyGenerator kg = KeyGenerator.getInstance("AES");
      kg.init(128);
      SecretKey aesKey = kg.generateKey();

      Cipher rsa = Cipher.getInstance(M_KeyCipher);
      rsa.init(Cipher.WRAP_MODE, key);
      byte[] wrapped = rsa.wrap(aesKey);

      Cipher aes = Cipher.getInstance(M_DataCipher);
      aes.init(Cipher.ENCRYPT_MODE, aesKey);
      byte[] data = aes.doFinal(plain.getBytes("UTF-8"));

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(wrapped.length);
      out.write(wrapped);
      out.write(aes.getIV());
      out.write(data);
      out.flush();

      return StringUtils.encodeBase64(bytes.toByteArray(), false);
    }
    catch(Exception e)
    {
      return null;
    }
  }

  /**
   * Decrypt a string made by {@link #makeBase64PubkeyEncStr}.
   *
   * @param b64 The base64 encrypted string.
   * @param key The recipient's RSA private key.
   * @return The plaintext, or null on failure.
   */
  public static String getStrFromBase64PubkeyEnc(String b64, PrivateKey key)
  {
    try
    {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(
          StringUtils.decodeBase64(b64)));
      byte[] wrapped = new byte[in.readInt()];
      in.readFully(wrapped);
      byte[] iv = new byte[M_IvLength];
      in.readFully(iv);
      byte[] data = in.readAllBytes();

      Cipher rsa = Cipher.getInstance(M_KeyCipher);
      rsa.init(Cipher.UNWRAP_MODE, key);
      SecretKeySpec aesKey = (SecretKeySpec) rsa.unwrap(wrapped, "AES", Cipher.SECRET_KEY);

      Cipher aes = Cipher.getInstance(M_DataCipher);
      aes.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv));

      return new String(aes.doFinal(data), "UTF-8");
    }
    catch(Exception e)
    {
      return null;
    }
  }

  /**
   * Parse XML text into its root element.
   *
   * @param xml The XML text.
   * @return The root element, or null when the text won't parse.
   */
  public static Element buildElement(String xml)
  {
    try
    {
      return DocumentHelper.parseText(xml).getRootElement();
    }
    catch(DocumentException de)
    {
      return null;
    }
  }
}
