package org.renritro.cli;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;

import org.jivesoftware.smack.util.StringUtils;

/**
 * The VsSecrets class holds the login secrets of one voucher safe, read from
 * the properties file <code>&lt;VSnumber&gt;.vs</code> in the key directory.
 */
public final class VsSecrets
{
  private String m_VSnumber;
  private char[] m_VoucherIndex;
  private String m_ReadCap;
  private String m_RWCap;
  private PrivateKey m_PrivKey;
  private PublicKey m_VPKey;
  private String m_Publisher;

  /**
   * Read the secrets of a voucher safe.
   * 
   * @param keyDir The directory holding the secrets files.
   * @param vsNumber The voucher safe number.
   * @throws IOException If the file can't be read or a key won't decode.
   */
  public VsSecrets(File keyDir, String vsNumber) throws IOException
  {
    Properties props = new Properties();
    FileReader in = new FileReader(new File(keyDir, vsNumber + ".vs"));
    try
    {
      props.load(in);
    }
    finally
    {
      in.close();
    }

    m_VSnumber = vsNumber;
    m_VoucherIndex = props.getProperty("voucherIndex", "").toCharArray();
    m_ReadCap = props.getProperty("readCap", "");
    m_RWCap = props.getProperty("rwCap", "");
    m_Publisher = props.getProperty("publisher", "");

    try
    {
      KeyFactory kf = KeyFactory.getInstance("RSA");
      m_PrivKey = kf.generatePrivate(new PKCS8EncodedKeySpec(
          StringUtils.decodeBase64(props.getProperty("privKey", ""))));
      m_VPKey = kf.generatePublic(new X509EncodedKeySpec(
          StringUtils.decodeBase64(props.getProperty("vpKey", ""))));
    }
    catch(GeneralSecurityException gse)
    {
      throw new IOException("Bad key in secrets of " + vsNumber, gse);
    }
  }

  /**
   * Obtain the voucher safe number.
   * 
   * @return The VS number.
   */
  public String getVSnumber()
  {
    return m_VSnumber;
  }

  /**
   * Obtain the index of the safe's SDS folder.
   * 
   * @return The folder index.
   */
  public char[] getVoucherIndex()
  {
    return m_VoucherIndex;
  }

  /**
   * Obtain the read-only capability of the safe's SDS folder.
   * 
   * @return The read cap.
   */
  public String getVouchReadCap()
  {
    return m_ReadCap;
  }

  /**
   * Obtain the read-write capability of the safe's SDS folder.
   * 
   * @return The read-write cap.
   */
  public String getVouchRWCap()
  {
    return m_RWCap;
  }

  /**
   * Obtain the safe's private key.
   * 
   * @return The RSA private key.
   */
  public PrivateKey getPrivKey()
  {
    return m_PrivKey;
  }

  /**
   * Obtain the voucher publisher's public key.
   * 
   * @return The RSA public key.
   */
  public PublicKey getVPKey()
  {
    return m_VPKey;
  }

  /**
   * Obtain the voucher publisher's name.
   * 
   * @return The publisher.
   */
  public String getPublisher()
  {
    return m_Publisher;
  }
}
