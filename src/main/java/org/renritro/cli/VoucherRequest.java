package org.renritro.cli;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.util.StringUtils;

/**
 * The VoucherRequest class builds the <code>&lt;voucherRequest/&gt;</code> a safe
 * sends to the OFS: the details (action, signing VS, folder, inputs and
 * outputs) are signed with the VS key, the payment tokens follow the
 * signature, and the whole is encrypted to the voucher publisher.
 */
public final class VoucherRequest
{
  private String m_Action = "";
  private String m_SigningVS = "";
  private String m_FolderHash = "";
  private String m_FolderCap = "";
  /** Input vouchers, keyed by their SDS file name. */
  private HashMap<String, XMLVoucher> m_Vouchers = new HashMap<String, XMLVoucher>();
  private StringBuilder m_Outputs = new StringBuilder();
  private ArrayList<XMLToken> m_PaymentTokens = new ArrayList<XMLToken>();
  /** The details are complete and may be signed. */
  private boolean m_Initialized;
  /** The signed details, up to and including the signature. */
  private String m_SignedDetails;
  /** The encrypted request, base64. */
  private String m_Encrypted;

  /**
   * Set the request's action, split or merge.
   * 
   * @param action The action.
   */
  public void setAction(String action)
  {
    m_Action = action;
  }

  /**
   * Set the number of the VS that signs the request.
   * 
   * @param vsNumber The VS number.
   */
  public void setSigningVS(String vsNumber)
  {
    m_SigningVS = vsNumber;
  }

  /**
   * Set the index of the VS's SDS folder.
   * 
   * @param folderHash The folder index.
   */
  public void setFolderHash(String folderHash)
  {
    m_FolderHash = folderHash;
  }

  /**
   * Set the read-write capability of the VS's SDS folder.
   * 
   * @param folderCap The capability.
   */
  public void setFolderCap(String folderCap)
  {
    m_FolderCap = folderCap;
  }

  /**
   * Obtain the input vouchers, for the caller to fill.
   *
   * @return The map of SDS file name to input voucher.
   */
  public HashMap<String, XMLVoucher> getVouchers()
  {
    return m_Vouchers;
  }

  /**
   * Ask for an output voucher of the given value.
   *
   * @param value The output's value.
   * @param units The output's units.
   */
  public void addOutputValue(double value, String units)
  {
    m_Outputs.append("<output units=\"" + units + "\">" + value + "</output>");
  }

  /** Mark the details as complete. */
  public void setInitialized()
  {
    m_Initialized = true;
  }

  /**
   * Add a token that pays for the request.
   *
   * @param token The payment token.
   */
  public void addPaymentToken(XMLToken token)
  {
    m_PaymentTokens.add(token);
  }

  /**
   * Sign the details with the VS key, over the text before <code>&lt;signature&gt;</code>.
   *
   * @param key The VS private key.
   * @return Whether the details were signed.
   */
  public boolean signDetails(PrivateKey key)
  {
    if(!m_Initialized)
      return false;

    StringBuilder dets = new StringBuilder(2048);
    dets.append("<voucherRequest><action>" + m_Action + "</action><signingVS>" + m_SigningVS
        + "</signingVS><folderHash>" + m_FolderHash + "</folderHash><folderCap>" + m_FolderCap
        + "</folderCap><inputs>");

    for(String file : m_Vouchers.keySet())
      dets.append("<input file=\"" + file + "\">" + m_Vouchers.get(file).toXML() + "</input>");

    dets.append("</inputs><outputs>" + m_Outputs + "</outputs>");

    try
    {
      Signature sig = Signature.getInstance("SHA1withRSA");
      sig.initSign(key);
      sig.update(dets.toString().getBytes());
      dets.append("<signature>" + StringUtils.encodeBase64(sig.sign(), false) + "</signature>");
    }
    catch(Exception e)
    {
      return false;
    }

    m_SignedDetails = dets.toString();
    return true;
  }

  /**
   * Encrypt the signed details to the voucher publisher.
   *
   * @param key The publisher's public key.
   * @param withTokens Whether the payment tokens go along.
   * @return Whether the request was encrypted.
   */
  public boolean encryptDetails(PublicKey key, boolean withTokens)
  {
    if(m_SignedDetails == null)
      return false;

    StringBuilder req = new StringBuilder(m_SignedDetails);
    if(withTokens)
    {
      req.append("<paymentTokens>");
      for(XMLToken tok : m_PaymentTokens)
        req.append(tok.toXML());

      req.append("</paymentTokens>");
    }

    req.append("</voucherRequest>");
    m_Encrypted = EncodingUtils.makeBase64PubkeyEncStr(req.toString(), key);
    return m_Encrypted != null;
  }

  /**
   * Whether the request was encrypted.
   * 
   * @return Whether {@link #encryptDetails} succeeded.
   */
  public boolean isEncrypted()
  {
    return m_Encrypted != null;
  }

  /**
   * Obtain the element the OFS message carries.
   *
   * @return The encrypted request in a <code>&lt;voucherRequest/&gt;</code> element.
   */
  public String toXML()
  {
    return "<voucherRequest>" + m_Encrypted + "</voucherRequest>";
  }
}
