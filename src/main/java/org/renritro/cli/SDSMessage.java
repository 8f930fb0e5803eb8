package org.renritro.cli;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import org.jivesoftware.smack.packet.IQ;

/**
 * The SDSMessage class represents an SDS message, an IQ packet
 * extension. It wraps packet extensions for each SDS method.
 * <p>
 * The client does not use all of the methods defined by the SDS API.
 * It uses only these:
 * <p>
 * LIST ONES: REQ_list_vouchers, REQ_list_tokens, REQ_list_pending_pmts,
 * REQ_list_receipts.
 * <p>
 * CHANGE STATE: REQ_store_pending_pmt, REQ_store_receipt.
 * <p>
 * DELETE STUFF: REQ_delete_pending_pmt, REQ_delete_receipts.
 */
public final class SDSMessage extends IQ
{
  /**
   * The opcode decides which child elements getChildElementXML writes, matched ignoring case. It
   * starts empty, and setOpcode cannot clear it once set.
   */
  private String m_opcode;

  /**
   * Written only when the IQ type is ERROR.
   */
  private int m_errcode;
  private String m_errmsg = "";

  private String m_folder_index = "";

  /**
   * Held as char arrays so finalize can blank them. Both start null, so getReadcap,
   * getReadwritecap and serialising any request that writes a cap throw NullPointerException until
   * the cap is set.
   */
  private char[] m_readcap;
  private char[] m_readwritecap;

  /**
   * All collections are created in the constructor and are never null. The getters hand out these
   * same objects, so a caller's change alters the message.
   */
  private Hashtable<String, String> m_voucher_list = null;
  private ArrayList<String> m_token_list = null;
  /**
   * Keyed by file name, so adding a name already present replaces its blob. The receipt list works
   * the same way.
   */
  private Hashtable<String, String> m_payment_list = null;
  private Hashtable<String, String> m_receipt_list = null;

  /**
   * Blobs start empty, and their setters keep the old value on null or empty input.
   */
  private String m_payment_blob = "";
  private String m_receipt_blob = "";
  private ArrayList<String> m_payment_tokens = null;

  private String m_filename = "";

  private ArrayList<String> m_receipt_del_list = null;

  /** Creates a new, empty SDS Message. */
  public SDSMessage()
  {
    m_opcode = "";

    m_voucher_list = new Hashtable<String, String>();
    m_token_list = new ArrayList<String>();
    m_payment_tokens = new ArrayList<String>();
    m_receipt_del_list = new ArrayList<String>();
    m_payment_list = new Hashtable<String, String>();
    m_receipt_list = new Hashtable<String, String>();
  }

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
   * Obtain the folder index value found in this message.
   * 
   * @return An index to a voucher safe folder as a string.
   */
  public String getFolder_index()
  {
    return m_folder_index;
  }

  /**
   * Obtain the readonly capability string from this message.
   * 
   * @return The readonly capability string.
   */
  public char[] getReadcap()
  {
    // Returns a copy, so caller changes do not reach the stored cap. finalize does not blank
    // copies already handed out.
    return m_readcap.clone();
  }

  /**
   * Obtain the readwrite capability string from this message.
   * 
   * @return The readwrite capability string.
   */
  public char[] getReadwritecap()
  {
    return m_readwritecap.clone();
  }

  /**
   * Obtain the voucher list found in this message.
   * 
   * @return The voucher list, as a Hashtable.
   */
  public Hashtable<String, String> getVoucher_list()
  {
    return m_voucher_list;
  }

  /**
   * Obtain the token list found in this message.
   * 
   * @return The token list, as an ArrayList.
   */
  public ArrayList<String> getToken_list()
  {
    return m_token_list;
  }

  /**
   * Obtain the payment list found in this message.
   * 
   * @return The payment list.
   */
  public Hashtable<String, String> getPayment_list()
  {
    return m_payment_list;
  }

  /**
   * Obtain the receipt list found in this message.
   * 
   * @return The receipt list.
   */
  public Hashtable<String, String> getReceipt_list()
  {
    return m_receipt_list;
  }
  
  /**
   * Obtain the payment blob element from this message.
   * 
   * @return The payment blob.
   */
  public String getPayment_blob()
  {
    return m_payment_blob;
  }

  /**
   * Obtain the receipt blob element in this message.
   * 
   * @return The receipt blob.
   */
  public String getReceipt_blob()
  {
    return m_receipt_blob;
  }

  /**
   * Get the payment token(s), in XML string format, found in this message.
   * The array may contain one or more payment token(s).
   * 
   * @return The array of payment token elements.
   */
  public ArrayList<String> getPaymentTokens()
  {
    return m_payment_tokens;
  }

  /**
   * Get the desired name of the file to create in the storage service, or 
   * the name of the created file in the storage service's voucher safe folder.
   * 
   * @return The filename element of the message.
   */
  public String getFilename()
  {
    return m_filename;
  }

  /**
   * Get the list of names of storage service files that need to be deleted from
   * the voucher safe folder, or the list of deleted receipts.
   * 
   * @return The receipt list in a file name array list.
   */
  public ArrayList<String> getReceipt_del_list()
  {
    return m_receipt_del_list;
  }

  /**
   * Set the opcode value for this message.
   * 
   * @param opcode The opcode to use.
   */
  public void setOpcode(String opcode)
  {
    // A null or empty opcode is ignored and the previous value kept.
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
    // Unlike the other setters, an empty message is accepted; only null is ignored.
    if(emsg != null)
      m_errmsg = new String(emsg);
  }

  /**
   * Set the folder index value for this message.
   * 
   * @param findex The folder index string to set.
   */
  public void setFolder_index(String findex)
  {
    if((findex != null) && (!findex.isEmpty()))
      m_folder_index = new String(findex);
  }

  /**
   * Set the readonly capability string for this message.
   * 
   * @param rcap The readonly capability string to set.
   */
  public void setReadcap(String rcap)
  {
    // Null or empty input leaves the cap unchanged, still null if never set.
    if((rcap != null) && (!rcap.isEmpty()))
      m_readcap = rcap.toCharArray();
  }
  
  /**
   * Set the readwrite capability string for this message.
   * 
   * @param rwcap The readwrite capability string to set.
   */
  public void setReadwritecap(String rwcap)
  {
    if((rwcap != null) && (!rwcap.isEmpty()))
      m_readwritecap = rwcap.toCharArray();
  }

  /**
   * Add a voucher to the voucher list.
   * 
   * @param vfile The name of the voucher file in the voucher storage folder.
   * @param vblob The voucher contents.
   */
  public void addVoucherToList(String vfile, String vblob)
  {
    // Entries with a null or empty name or blob are skipped silently. A repeated file name
    // overwrites the earlier blob.
    if((vblob == null) || (vblob.isEmpty()) || (vfile == null) || (vfile.isEmpty()))
      return;
    
    m_voucher_list.put(vfile, vblob);
  }
  
  /**
   * Add a token to the token list.
   * 
   * @param token The token, in blob format.
   */
  public void addTokenToList(String token)
  {
    // Empty tokens are skipped. Duplicates are kept, since this is a list.
    if((token == null) || (token.isEmpty()))
      return;
    
    m_token_list.add(token);
  }
  
  /**
   * Add a pending payment to the payment list.
   * 
   * @param fname The storage service file name for this payment.
   * @param pblob The payment, in blob format.
   */
  public void addPaymentToList(String fname, String pblob)
  {
    if((fname == null) || (fname.isEmpty()) || (pblob == null) || (pblob.isEmpty()))
      return;
    
    m_payment_list.put(fname, pblob);
  }
  
  /**
   * Add a receipt to the receipt list.
   * 
   * @param fname The storage service file name for this receipt.
   * @param rblob The receipt, in blob format.
   */
  public void addReceiptToList(String fname, String rblob)
  {
    if((fname == null) || (fname.isEmpty()) || (rblob == null) || (rblob.isEmpty()))
      return;
    
    m_receipt_list.put(fname, rblob);
  }
  
  /**
   * Set the payment blob for this message.
   * 
   * @param payment The payment blob to set.
   */
  public void setPayment_blob(String payment)
  {
    if((payment != null) && (!payment.isEmpty()))
      m_payment_blob = new String(payment);
  }

  /**
   * Set the receipt blob for this message.
   * 
   * @param receipt The receipt blob to set.
   */
  public void setReceipt_blob(String receipt)
  {
    if((receipt != null) && (!receipt.isEmpty()))
      m_receipt_blob = new String(receipt);
  }

  /**
   * Add an XML payment token to the array of such.
   * 
   * @param xmlTok The XML representation of a payment token.
   */
  public void addPaymentToken(String xmlTok)
  {
    if((xmlTok != null) && (!xmlTok.isEmpty()))
      m_payment_tokens.add(xmlTok);
  }

  /**
   * Set the filename string for this message. The filename can be the desired
   * name of the file to create in the storage service or the name of the created
   * file in the storage service's voucher safe folder.
   * 
   * @param fname The filename.
   */
  public void setFilename(String fname)
  {
    if((fname != null) && (!fname.isEmpty()))
      m_filename = new String(fname);
  }

  /**
   * Add a receipt file name to the deletion list.
   * 
   * @param fname The filename for the receipt for deletion.
   */
  public void addReceiptToDelList(String fname)
  {
    if((fname != null) && (!fname.isEmpty()))
      m_receipt_del_list.add(fname);
  }

  /** {@inheritDoc} */
  @Override
  public String getChildElementXML()
  {
    // Starts with room for 10240 chars and grows if the content is larger.
    StringBuilder xml = new StringBuilder(10240);

    xml.append("<vsc_sds xmlns=\"jabber:iq:voucher-safe#vsc-sds\">");
    xml.append("<opcode>" + m_opcode + "</opcode>");

    // The error type is checked before the opcode, so an error message carries only opcode,
    // errcode and errmsg.
    if(getType() == IQ.Type.ERROR)
    {
      xml.append("<errcode>" + m_errcode + "</errcode>");
      xml.append("<errmsg>" + m_errmsg + "</errmsg>");
    }
    else if(m_opcode.equalsIgnoreCase("REQ_list_vouchers"))
    {
      // List requests send the folder index and the read-only cap. An unset folder index yields an
      // empty element.
      xml.append("<folder_index>" + m_folder_index + "</folder_index>");
      xml.append("<readcap>" + new String(m_readcap) + "</readcap>");
    }
    else if(m_opcode.equalsIgnoreCase("REP_voucher_list"))
    {
      xml.append("<voucher_list>");

      // Vouchers are written in hash order, not in the order they were added.
      for(String vouchFile: m_voucher_list.keySet())
      {
        String vouchBlob = m_voucher_list.get(vouchFile);

        xml.append("<voucher_blob filename=\"" + vouchFile
                    + "\">");
        xml.append(vouchBlob + "</voucher_blob>");
      }

      xml.append("</voucher_list>");
    }
    else if(m_opcode.equalsIgnoreCase("REQ_list_tokens"))
    {
      xml.append("<folder_index>" + m_folder_index + "</folder_index>");
      xml.append("<readcap>" + new String(m_readcap) + "</readcap>");
    }
    else if(m_opcode.equalsIgnoreCase("REP_token_list"))
    {
      xml.append("<token_list>");

      for(String token: m_token_list)
      {
        // Each token is already XML and is inserted verbatim inside token_list.
        xml.append(token);
      }
      
      xml.append("</token_list>");
    }
    else if(m_opcode.equalsIgnoreCase("REQ_list_pending_pmts"))
    {
      xml.append("<folder_index>" + m_folder_index + "</folder_index>");
      xml.append("<readcap>" + new String(m_readcap) + "</readcap>");
    }
    else if(m_opcode.equalsIgnoreCase("REP_payment_list"))
    {
      xml.append("<payment_list>");

      Enumeration<String> fnames = m_payment_list.keys();

      while(fnames.hasMoreElements())
      {
        String file = fnames.nextElement();

        xml.append("<payment_blob filename=\"" + file
            + "\">");
        xml.append(m_payment_list.get(file) + "</payment_blob>");
      }

      xml.append("</payment_list>");
    }
    else if(m_opcode.equalsIgnoreCase("REQ_list_receipts"))
    {
      xml.append("<folder_index>" + m_folder_index + "</folder_index>");
      xml.append("<readcap>" + new String(m_readcap) + "</readcap>");
    }
    else if(m_opcode.equalsIgnoreCase("REP_receipt_list"))
    {
      xml.append("<receipt_list>");

      Enumeration<String> fnames = m_receipt_list.keys();

      while(fnames.hasMoreElements())
      {
        String file = fnames.nextElement();

        xml.append("<receipt_blob filename=\"" + file
            + "\">");
        xml.append(m_receipt_list.get(file) + "</receipt_blob>");
      }

      xml.append("</receipt_list>");
    }
    else if(m_opcode.equalsIgnoreCase("REQ_store_pending_pmt"))
    {
      xml.append("<folder_index>" + m_folder_index + "</folder_index>");

      // Store and delete requests carry the read-write cap instead of the read-only one.
      xml.append("<readwritecap>" + new String(m_readwritecap));
      xml.append("</readwritecap>");

      // the blob first
      xml.append("<payment_blob>" + m_payment_blob + "</payment_blob>");

      // An empty token list still writes an empty payment element.
      xml.append("<payment>");

      // any tokens, if present; should always be true
      for(String pmt : m_payment_tokens)
      {
        // put the payment token(s) into xml
        xml.append(pmt);
      }

      xml.append("</payment>");
    }
    else if(m_opcode.equalsIgnoreCase("REP_payment_stored"))
    {
      xml.append("<filename>" + m_filename + "</filename>");
    }
    else if(m_opcode.equalsIgnoreCase("REQ_delete_pending_pmt"))
    {
      xml.append("<folder_index>" + m_folder_index + "</folder_index>");

      xml.append("<readwritecap>" + new String(m_readwritecap));
      xml.append("</readwritecap>");

      xml.append("<filename>" + m_filename + "</filename>");
    }
    else if(m_opcode.equalsIgnoreCase("REQ_store_receipt"))
    {
      xml.append("<folder_index>" + m_folder_index + "</folder_index>");

      xml.append("<readwritecap>" + new String(m_readwritecap));
      xml.append("</readwritecap>");

      // the blob first
      xml.append("<receipt_blob>" + m_receipt_blob + "</receipt_blob>");

      xml.append("<payment>");

      // any tokens, if present; should always be true
      for(String pmt : m_payment_tokens)
      {
        // put the payment token(s) into xml
        xml.append(pmt);
      }

      xml.append("</payment>");
    }
    else if (m_opcode.equalsIgnoreCase("REP_receipt_stored"))
    {
      xml.append("<filename>" + m_filename + "</filename>");
    }
    else if(m_opcode.equalsIgnoreCase("REQ_delete_receipts"))
    {
      xml.append("<folder_index>" + m_folder_index + "</folder_index>");

      xml.append("<readwritecap>" + new String(m_readwritecap));
      xml.append("</readwritecap>");

      xml.append("<receipt_del_list>");

      // put filenames into the list
      for(String rct : m_receipt_del_list)
      {
        // One filename element per entry, in the order the names were added.
        xml.append("<filename>" + rct + "</filename>");
      }

      xml.append("</receipt_del_list>");
    }
    else if(m_opcode.equalsIgnoreCase("REP_receipts_deleted"))
    {
      xml.append("<receipt_del_list>");

      // put filenames into the list
      for(String rct : m_receipt_del_list)
      {
        xml.append("<filename>" + rct + "</filename>");
      }

      xml.append("</receipt_del_list>");
    }

    // An opcode matching no branch yields just the opcode element.
    xml.append("</vsc_sds>");

    return xml.toString();
  }
  
  /** {@inheritDoc} */
  @Override
  protected void finalize() throws Throwable
  {
    // Overwrites the caps in place with spaces. Copies returned by the getters are untouched.
    try
    {
      // blank out the caps
      if(m_readcap != null)
        Arrays.fill(m_readcap, ' ');
      
      if(m_readwritecap != null)
        Arrays.fill(m_readwritecap, ' ');
    }
    finally
    {
      super.finalize();
    }
  }
}
