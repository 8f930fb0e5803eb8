package org.renritro.cli;

import org.jivesoftware.smack.packet.IQ;

/**
 * The OFSMessage class represents an OFS message, an IQ packet
 * extension. It wraps packet extensions for each OFS method.
 * <p>
 * The client uses only these: REQ_purchase_tokens, REQ_revalidate and
 * REQ_delete_spent_tokens, answered by REP_tokens_purchased,
 * REP_validation and REP_spent_tokens_deleted.
 */
public final class OFSMessage extends IQ
{
  private String m_opcode = "";

  /**
   * Written only when the IQ type is ERROR.
   */
  private int m_errcode;
  private String m_errmsg = "";

  private String m_voucher_publisher = "";
  private VoucherRequest m_vouchReq;
  /** Encrypted purge details, base64. */
  private String m_purgeDetails = "";

  /**
   * Reply contents, each encrypted to the VS and base64 encoded.
   */
  private String m_purchased = "";
  private String m_validated = "";
  private String m_purged = "";
  private boolean m_sync_pending;

  /**
   * Obtain the opcode for this message.
   * 
   * @return The current opcode.
   */
  public String getOpcode()
  {
    return m_opcode;
  }

  /**
   * Obtain the error code returned in this message.
   * 
   * @return The current error code.
   */
  public int getErrcode()
  {
    return m_errcode;
  }

  /**
   * Obtain the error message returned in this message.
   * 
   * @return The current error message.
   */
  public String getErrmsg()
  {
    return m_errmsg;
  }

  /**
   * Obtain the encrypted token purchase confirmation.
   * 
   * @return The base64 <code>purchased</code> contents.
   */
  public String getPurchased()
  {
    return m_purchased;
  }

  /**
   * Obtain the encrypted revalidation (merge) result.
   * 
   * @return The base64 <code>validated</code> contents.
   */
  public String getValidated()
  {
    return m_validated;
  }

  /**
   * Obtain the encrypted list of purged spent tokens.
   * 
   * @return The base64 <code>purged</code> contents.
   */
  public String getPurged()
  {
    return m_purged;
  }

  /**
   * Whether the OFS queued the folder updates instead of making them.
   * 
   * @return The <code>sync_pending</code> flag.
   */
  public boolean syncPending()
  {
    return m_sync_pending;
  }

  /**
   * Set the opcode value for this message.
   * 
   * @param opcode The opcode to use.
   */
  public void setOpcode(String opcode)
  {
    if((opcode != null) && (!opcode.isEmpty()))
      m_opcode = new String(opcode);
  }

  /**
   * Set the error code value for this message.
   * 
   * @param ecode The error code to set.
   */
  public void setErrcode(int ecode)
  {
    m_errcode = ecode;
  }

  /**
   * Set the error message string for this message.
   * 
   * @param emsg The error message to set.
   */
  public void setErrmsg(String emsg)
  {
    if(emsg != null)
      m_errmsg = new String(emsg);
  }

  /**
   * Set the voucher publisher the request is for.
   * 
   * @param vp The publisher's name.
   */
  public void setVoucher_publisher(String vp)
  {
    if(vp != null)
      m_voucher_publisher = new String(vp);
  }

  /**
   * Set the encrypted voucher request this message carries.
   * 
   * @param vReq The request.
   */
  public void setVouchReq(VoucherRequest vReq)
  {
    m_vouchReq = vReq;
  }

  /**
   * Set the encrypted spent token purge details.
   * 
   * @param dets The base64 details.
   */
  public void setPurgeDetails(String dets)
  {
    if(dets != null)
      m_purgeDetails = new String(dets);
  }

  /**
   * Set the encrypted token purchase confirmation.
   * 
   * @param purchased The base64 <code>purchased</code> contents.
   */
  public void setPurchased(String purchased)
  {
    m_purchased = purchased;
  }

  /**
   * Set the encrypted revalidation (merge) result.
   * 
   * @param validated The base64 <code>validated</code> contents.
   */
  public void setValidated(String validated)
  {
    m_validated = validated;
  }

  /**
   * Set the encrypted list of purged spent tokens.
   * 
   * @param purged The base64 <code>purged</code> contents.
   */
  public void setPurged(String purged)
  {
    m_purged = purged;
  }

  /**
   * Set whether the OFS queued the folder updates.
   * 
   * @param pending The <code>sync_pending</code> flag.
   */
  public void setSync_pending(boolean pending)
  {
    m_sync_pending = pending;
  }

  /** {@inheritDoc} */
  @Override
  public String getChildElementXML()
  {
    StringBuilder xml = new StringBuilder(4096);

    xml.append("<vsc_ofs xmlns=\"jabber:iq:voucher-safe#vsc-ofs\">");
    xml.append("<opcode>" + m_opcode + "</opcode>");

    if(getType() == IQ.Type.ERROR)
    {
      xml.append("<errcode>" + m_errcode + "</errcode>");
      xml.append("<errmsg>" + m_errmsg + "</errmsg>");
    }
    else if(m_opcode.equalsIgnoreCase("REQ_purchase_tokens")
        || m_opcode.equalsIgnoreCase("REQ_revalidate"))
    {
      xml.append("<voucher_publisher>" + m_voucher_publisher + "</voucher_publisher>");
      xml.append(m_vouchReq.toXML());
    }
    else if(m_opcode.equalsIgnoreCase("REQ_delete_spent_tokens"))
    {
      xml.append("<voucher_publisher>" + m_voucher_publisher + "</voucher_publisher>");
      xml.append("<purgeDetails>" + m_purgeDetails + "</purgeDetails>");
    }

    xml.append("</vsc_ofs>");

    return xml.toString();
  }
}
