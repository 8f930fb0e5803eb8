package org.renritro.cli;

import java.util.ArrayList;
import java.util.Hashtable;

import org.dom4j.DocumentException;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.renritro.cli.parser.FetchParser;
import org.renritro.cli.parser.ListParser;
import org.renritro.cli.parser.PaymentParser;
import org.renritro.cli.parser.PickupParser;
import org.renritro.cli.parser.ProcessCommand;
import org.renritro.cli.parser.RemoveParser;

/**
 * The SDSListener class processes SDSMessage packets received from the SDS server.
 */
public final class SDSListener implements PacketListener
{
  /**
   * Filters are kept per packet ID. The listener stays registered on the connection only while at
   * least one ID is pending.
   */
  private VoucherShell m_Appl;
  private XMPPConnection m_SDSConn;
  private Hashtable<String, PacketIDFilter> m_FilterMap;
  
  /**
   * Instantiates a new SDSListener object.
   *
   * @param appl The plugin manager for this listener.
   */
  public SDSListener(VoucherShell appl)
  {
    m_Appl = appl;
    m_FilterMap = new Hashtable<String, PacketIDFilter>();
  }
  
  /** {@inheritDoc} */
  @Override
  public void processPacket(Packet packet)
  {
    // A packet of another type is logged and its ID filter dropped, so no further packets with
    // that ID reach this listener.
    if(!(packet instanceof SDSMessage))
    {
      m_Appl.log().error("Non-SDSMessage packet received, with XML: " + packet.toXML());
      removeFilter(packet.getPacketID());
      return;
    }

    SDSMessage thisMsg = (SDSMessage) packet;
    String opcode = thisMsg.getOpcode();

    // keep the lastActivity timestamp up to date
    VsState stateObj = m_Appl.getVsState();
    // This runs before the error check, so error replies also count as activity.
    stateObj.setLastActivity(thisMsg);
    
    ProcessCommand procer = m_Appl.getCommandProcessor();
    
    // see if it's an error
    if(thisMsg.getType() == IQ.Type.ERROR)
    {
      // Its ID filter is removed before the handlers, since a failed list below logs out and drops
      // the connection.
      removeFilter(packet.getPacketID());
      // Error replies go to the same handlers as successes where one exists. A failed voucher or
      // token list ends the session.
      m_Appl.log().error("Got an error: code " + thisMsg.getErrcode() + ", "
          + thisMsg.getErrmsg());
      
      // Opcodes are compared ignoring case, here and in the success path.
      if(opcode.equalsIgnoreCase("REP_payment_stored"))
      {
        PaymentParser pp = procer.getPaymentProcessor();
        pp.processPmtStoreReply(thisMsg);
      }
      else if(opcode.equalsIgnoreCase("REP_receipt_stored"))
      {
        PickupParser pp = procer.getPickupProcessor();
        pp.processRctStoreReply(thisMsg, null, null);
      }
      else if(opcode.equalsIgnoreCase("REP_payment_deleted"))
      {
        FetchParser fp = procer.getFetchProcessor();
        // false tells the fetch processor the deletion failed; the success path passes true.
        fp.confirmPaymentDeletion(false);
      }
      else if(opcode.equalsIgnoreCase("REP_receipts_deleted"))
      {
        RemoveParser rp = procer.getRemoveProcessor();
        // The deletion list is passed on as the server sent it, even in an error reply.
        rp.confirmReceiptDeletions(thisMsg.getReceipt_del_list());
      }
      else if(opcode.equalsIgnoreCase("REP_voucher_list"))
      {
        // fatal error condition
        m_Appl.log().error("Cannot list vouchers in voucher safe, code "
            + thisMsg.getErrcode() + ", " + thisMsg.getErrmsg() + "; logging out");
        m_Appl.doLogout();
      }
      else if(opcode.equalsIgnoreCase("REP_token_list"))
      {
        // fatal error condition            
        m_Appl.log().error("Cannot list tokens in voucher safe, code "
            + thisMsg.getErrcode() + ", " + thisMsg.getErrmsg() + "; logging out");
        m_Appl.doLogout();
      }
      else
      {
        m_Appl.log().error("SDS error reply, code " + thisMsg.getErrcode()
            + ", " + thisMsg.getErrmsg());
      }
      
      return;
    }
    
    // handle list REPs first
    if(opcode.equalsIgnoreCase("REP_voucher_list"))
    {
      Hashtable<String, String> vouchers = thisMsg.getVoucher_list();
        
      m_Appl.log().debug("Got REP_voucher_list " + vouchers.size() + " vouchers");
      
      ListParser lp = procer.getListProcessor();
      lp.recordVouchers(vouchers);
    }
    else if(opcode.equalsIgnoreCase("REP_token_list"))
    {
      ArrayList<String> tokens = thisMsg.getToken_list();
      
      m_Appl.log().debug("Got REP_token_list " + tokens.size() + " tokens");
      
      // This counts only tokens that parsed, so it equals parsedTokens.size() when passed to
      // recordTokens. A failed token leaves it unchanged, so the logged index is the number parsed
      // so far.
      int tCnt = 0;
      
      ArrayList<XMLToken> parsedTokens = new ArrayList<XMLToken>(tokens.size());

      for(String tokStr: tokens)
      {
        XMLToken tok = null;

        try
        {
          tok = XMLToken.getTokenRep(tokStr, false);
          tCnt++;
          parsedTokens.add(tok);
        }
        catch(DocumentException de)
        {
          // don't keep
          m_Appl.log().error("Token index " + tCnt + " would not parse!");
        }
      }

      ListParser lp = procer.getListProcessor();
      lp.recordTokens(parsedTokens, tCnt);
    }
    else if(opcode.equalsIgnoreCase("REP_payment_list"))
    {
      ListParser lp = procer.getListProcessor();
      lp.recordPayments(thisMsg.getPayment_list());
    }
    else if(opcode.equalsIgnoreCase("REP_receipt_list"))
    {
      ListParser lp = procer.getListProcessor();
      lp.recordReceipts(thisMsg.getReceipt_list());
    }
    else if(opcode.equalsIgnoreCase("REP_payment_stored"))
    {
      PaymentParser pp = procer.getPaymentProcessor();
      pp.processPmtStoreReply(thisMsg);
    }
    else if(opcode.equalsIgnoreCase("REP_payment_deleted"))
    {
      FetchParser fp = procer.getFetchProcessor();
      fp.confirmPaymentDeletion(true);
    }
    else if(opcode.equalsIgnoreCase("REP_receipt_stored"))
    {
      PickupParser pp = procer.getPickupProcessor();
      pp.processRctStoreReply(thisMsg, null, null);
    }
    else if(opcode.equalsIgnoreCase("REP_receipts_deleted"))
    {
      RemoveParser rp = procer.getRemoveProcessor();
      rp.confirmReceiptDeletions(thisMsg.getReceipt_del_list());
    }
    else
    {
      m_Appl.log().error("Unrecognized SDS reply opcode " + opcode
          + ", XML: " + packet.toXML());
    }

    // The reply's ID filter is removed once handled, so a later packet with the same ID is not
    // delivered here.
    removeFilter(packet.getPacketID());
  }
  
  /**
   * Get the SDS connection instance.
   * 
   * @return The current SDS connection object.
   */
  public XMPPConnection getSDSConnection()
  {
    // A connection found no longer connected is disconnected and dropped, so callers get null
    // rather than a dead connection.
    if((m_SDSConn != null) && !(m_SDSConn.isConnected()))
    {
      m_SDSConn.disconnect();
      m_SDSConn = null;
    }
    
    return m_SDSConn;
  }
  
  /**
   * Set the connection instance to the given one.
   * 
   * @param conn The connection instance to set.
   */
  public void setSDSConnection(XMPPConnection conn)
  {
    // A connection that is not connected is ignored and the current one kept. A replaced
    // connection is disconnected first. A null argument throws NullPointerException.
    if(conn.isConnected())
    {
      if(m_SDSConn != null)
        m_SDSConn.disconnect();
      
      m_SDSConn = conn;
    }
  }

  /**
   * Close the current SDS connection.
   */
  public void closeSDSConnection()
  {
    if(m_SDSConn != null)
    {
      m_SDSConn.disconnect();
      m_SDSConn = null;
    }
  }
  
  /**
   * Add a new Filter to this listener.
   * 
   * @param ID The identifier for the new filter.
   * @param filter The filter instance.
   */
  public synchronized void addFilter(String ID, PacketIDFilter filter)
  {
    // Null or empty IDs, null filters and IDs already present are ignored, leaving the
    // registration unchanged.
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
   * A connection must be set before any filter is added or removed, since both paths reach here
   * and call m_SDSConn directly. Synchronized, as addFilter and removeFilter are, so the map does
   * not change while it is walked.
   */
  private synchronized void resetConnFilter()
  {
    // re-register this listener with the proper filter
    // always use an OrFilter to allow only our given types
    OrFilter of = new OrFilter();
    
    for (String packetId : m_FilterMap.keySet())
    {
      PacketIDFilter filt = m_FilterMap.get(packetId);
      
      of.addFilter(filt);
    }
    
    // Adding again replaces the old filter in place, since the connection keys its listeners by
    // the listener, so no reply is lost in between. With no IDs left the listener is removed and
    // receives nothing.
    if(m_FilterMap.isEmpty())
      m_SDSConn.removePacketListener(this);
    else
      m_SDSConn.addPacketListener(this, of);
  }
}
