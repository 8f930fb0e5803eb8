package org.renritro.cli;

import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Hashtable;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The OFSListener class processes OFSMessage packets received from the OFS server.
 */
public final class OFSListener implements PacketListener
{
  /**
   * Filters are kept per packet ID. The listener stays registered on the OFS connection only while
   * at least one ID is pending.
   */
  private VoucherShell m_Appl;
  private Hashtable<String, PacketIDFilter> m_FilterMap;

  /**
   * Instantiates a new OFSListener object.
   *
   * @param appl The plugin manager for this listener.
   */
  public OFSListener(VoucherShell appl)
  {
    m_Appl = appl;
    m_FilterMap = new Hashtable<String, PacketIDFilter>();
  }

  /** {@inheritDoc} */
  @Override
  public void processPacket(Packet packet)
  {
    if(!(packet instanceof OFSMessage))
    {
      m_Appl.log().error("Non-OFSMessage packet received, with XML: " + packet.toXML());
      removeFilter(packet.getPacketID());
      return;
    }

    OFSMessage thisMsg = (OFSMessage) packet;
    String opcode = thisMsg.getOpcode();

    // keep the lastActivity timestamp up to date
    m_Appl.getVsState().setLastActivity(thisMsg);

    if(opcode.equalsIgnoreCase("REP_tokens_purchased"))
    {
      m_Appl.getCommandProcessor().getBuyTokensProcessor().processPurchTokenReply(thisMsg);
    }
    else if(opcode.equalsIgnoreCase("REP_validation"))
    {
      processValidation(thisMsg);
    }
    else
    {
      m_Appl.log().error("Unrecognized OFS reply opcode " + opcode
          + ", XML: " + packet.toXML());
    }

    removeFilter(packet.getPacketID());
  }

  /**
   * Finish a merge: check the VP's signature on the merged voucher, put it in
   * place of the committed vouchers, and record the committed tokens as spent.
   * 
   * @param rep The REP_validation reply, or an error standing in for one.
   */
  private void processValidation(OFSMessage rep)
  {
    String err = "Could not merge vouchers";
    if(rep.getType() == IQ.Type.ERROR)
    {
      err += ", code " + rep.getErrcode() + ": " + rep.getErrmsg();
      m_Appl.log().error(err);
      if(!m_Appl.scriptMode())
        System.err.println(err);

      return;
    }

    VsSecrets secrets = m_Appl.getLoginSecrets();
    String decVal = EncodingUtils.getStrFromBase64PubkeyEnc(rep.getValidated(),
        secrets.getPrivKey());
    XMLVoucher voucher;
    String file;

    try
    {
      Element valElt = (decVal == null) ? null : EncodingUtils.buildElement(decVal);
      if(valElt == null)
        throw new DocumentException("reply would not decrypt or parse");

      voucher = XMLVoucher.getVoucherRep(valElt.element("voucher"));
      file = XMLVoucher.field(valElt, "voucherFile");

      // the VP signs the text before its signature
      Signature vpSig = Signature.getInstance("SHA1withRSA");
      vpSig.initVerify(secrets.getVPKey());
      vpSig.update(decVal.substring(0, decVal.lastIndexOf("<signature")).getBytes());
      if(!vpSig.verify(StringUtils.decodeBase64(XMLVoucher.field(valElt, "signature"))))
        throw new DocumentException("invalid VP signature on reply");
    }
    catch(DocumentException | GeneralSecurityException e)
    {
      err += ", " + e.getMessage();
      m_Appl.log().error(err, e);
      if(!m_Appl.scriptMode())
        System.err.println(err);

      return;
    }

    VoucherTableModel vtm = m_Appl.getVoucherModel();
    vtm.removeVouchers(vtm.getCommittedVouchers());
    vtm.addVoucher(voucher, file);

    TokenTableModel ttm = m_Appl.getTokenModel();
    ArrayList<XMLToken> paid = ttm.getCommittedTokens();
    for(XMLToken tok : paid)
      m_Appl.getSpentTokenCache().recordToken(tok, secrets.getVSnumber());

    ttm.removeTokens(paid);
  }

  /**
   * Add a new Filter to this listener.
   * 
   * @param ID The identifier for the new filter.
   * @param filter The filter instance.
   */
  public synchronized void addFilter(String ID, PacketIDFilter filter)
  {
    if((ID == null) || (ID.isEmpty()) || (filter == null) || m_FilterMap.containsKey(ID))
      return;

    m_FilterMap.put(ID, filter);

    resetConnFilter();
  }

  /**
   * Remove the Filter specified by the given ID.
   * 
   * @param ID The ID of the filter to remove.
   */
  public synchronized void removeFilter(String ID)
  {
    if((ID == null) || (ID.isEmpty()) || !m_FilterMap.containsKey(ID))
      return;

    m_FilterMap.remove(ID);

    resetConnFilter();
  }

  /**
   * Re-register this listener on the shell's OFS connection with an OrFilter of the pending IDs;
   * adding it again replaces its registration in place, and it is removed only when none is left.
   */
  private synchronized void resetConnFilter()
  {
    OrFilter of = new OrFilter();

    for(PacketIDFilter filt : m_FilterMap.values())
      of.addFilter(filt);

    XMPPConnection conn = m_Appl.getOFSConnection();
    if(m_FilterMap.isEmpty())
      conn.removePacketListener(this);
    else
      conn.addPacketListener(this, of);
  }
}
