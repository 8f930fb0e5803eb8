package org.renritro.cli.parser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.table.TableModel;

import org.dom4j.DocumentException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.renritro.cli.EncodingUtils;
import org.renritro.cli.SDSMessage;
import org.renritro.cli.SpentTokenCache;
import org.renritro.cli.VoucherShell;
import org.renritro.cli.VsSecrets;
import org.renritro.cli.VsState;
import org.renritro.cli.XMLReceipt;
import org.renritro.cli.XMLToken;
import org.renritro.cli.XMLVoucher;

/**
 * Parser which processes the list command, and queries the SDS for the
 * safe's vouchers, tokens, pending payments and receipts.
 * 
 *
 */
public final class ListParser extends CommandParser
   {
   //This class implements/extends the following pseudo-OFS commands:
   //  list
   /**SDS list request of each kind of folder contents.*/
   private static final String[] M_ListOps = {"REQ_list_vouchers", "REQ_list_tokens",
      "REQ_list_pending_pmts", "REQ_list_receipts"};
   private static final int M_Vouchers = 0;
   private static final int M_Tokens = 1;
   private static final int M_Payments = 2;
   private static final int M_Receipts = 3;
   /**Released when the reply of each kind of query was recorded.*/
   private CountDownLatch[] m_Replies;
   /**Vouchers last listed by the SDS, with their file names.*/
   private Hashtable<XMLVoucher,String> m_Vouchers;
   /**Pending payment blobs by file name.*/
   private Hashtable<String,String> m_Payments;
   
   /**
    * Constructor.
    * 
    * @param shell handle to application's VoucherShell.
    */
   public ListParser(VoucherShell shell)
      {
      super(shell);
      m_Replies = new CountDownLatch[M_ListOps.length];
      m_Vouchers = new Hashtable<XMLVoucher,String>();
      m_Payments = new Hashtable<String,String>();
      }
   
   @Override
   public boolean parseCommand(String cmd)
      {
      if(cmd == null || cmd.isEmpty())
         {
         m_ParsedOk = false;
         return false;
         }
      
      m_CommandLine = new String(cmd);
      m_ParsedOk = true;
      
      return m_ParsedOk;
      }

   @Override
   public synchronized boolean executeCommand()
      {
      m_ErrMsg = "";
      if(!m_ParsedOk)
         {
         m_Shell.log().error("Attempt to execute command which failed to parse");
         return false;
         }

      if(!m_Shell.getVsState().isLoggedIn())
         {
         m_ErrMsg = "list: must be logged in to list the safe";
         return false;
         }
      
      m_Busy = true;
      boolean listed = querySafeContents(true);
      rebuildVoucherList(true);
      m_Busy = false;
      
      if(!listed)
         {
         m_ErrMsg = "list: could not list the safe, see the log";
         return false;
         }

      StringBuilder out = new StringBuilder();
      appendTable(out, "Vouchers", m_Shell.getVoucherModel());
      appendTable(out, "Tokens", m_Shell.getTokenModel());
      out.append("Pending payments: " + m_Payments.size() + "\n");
      for(String file : m_Payments.keySet())
         {
         out.append(file + "\n");
         }
      
      appendTable(out, "Receipts", m_Shell.getReceiptModel());
      m_ExecResult = out.toString().trim();
      return true;
      }
   
   /**
    * Prints a table model: its row count, column names, then its rows, each
    * after its row number (from 1).
    */
   private void appendTable(StringBuilder out, String title, TableModel model)
      {
      out.append(title + ": " + model.getRowCount() + "\n#");
      for(int c = 0; c < model.getColumnCount(); c++)
         {
         out.append("\t" + model.getColumnName(c));
         }
      
      for(int r = 0; r < model.getRowCount(); r++)
         {
         out.append("\n" + (r + 1));
         for(int c = 0; c < model.getColumnCount(); c++)
            {
            Object val = model.getValueAt(r, c);
            out.append("\t" + (val == null ? "" : val));
            }
         }
      
      out.append("\n");
      }
   
   /**
    * Asks the SDS for the safe's vouchers.
    * 
    * @param conn SDS connection, or null for the SDS listener's.
    * @param wait whether to wait until the reply was recorded.
    * @return {@code true} if sent (and, when waiting, recorded).
    */
   public boolean queryVouchers(XMPPConnection conn, boolean wait)
      {
      return query(M_Vouchers, conn) && (!wait || awaitReply(M_Vouchers));
      }
   
   /**
    * Asks the SDS for the safe's tokens.
    * 
    * @param conn SDS connection, or null for the SDS listener's.
    * @param wait whether to wait until the reply was recorded.
    * @return {@code true} if sent (and, when waiting, recorded).
    */
   public boolean queryTokens(XMPPConnection conn, boolean wait)
      {
      return query(M_Tokens, conn) && (!wait || awaitReply(M_Tokens));
      }
   
   /**
    * Asks the SDS for all the safe's contents at once.
    * 
    * @param wait whether to wait until every reply was recorded.
    * @return {@code true} if all were sent (and, when waiting, recorded).
    */
   public boolean querySafeContents(boolean wait)
      {
      boolean ok = true;
      for(int kind = 0; kind < M_ListOps.length; kind++)
         {
         ok = query(kind, null) && ok;
         }
      
      for(int kind = 0; ok && wait && kind < M_ListOps.length; kind++)
         {
         ok = awaitReply(kind);
         }
      
      return ok;
      }
   
   /**
    * Sends one list request to the SDS, with a filter on the SDS listener for its reply.
    */
   private boolean query(int kind, XMPPConnection conn)
      {
      if(conn == null)
         {
         conn = m_Shell.getSDSListener().getSDSConnection();
         }
      
      VsSecrets secrets = m_Shell.getLoginSecrets();
      VsState state = m_Shell.getVsState();
      if(conn == null || !state.isLoggedIn())
         {
         m_Shell.log().error("Cannot send " + M_ListOps[kind] + ", not logged in to an SDS");
         return false;
         }
      
      SDSMessage req = new SDSMessage();
      req.setType(IQ.Type.GET);
      req.setTo(conn.getServiceName());
      req.setPacketID("list_" + state.getNextOFSid());
      req.setOpcode(M_ListOps[kind]);
      req.setFolder_index(new String(secrets.getVoucherIndex()));
      req.setReadcap(secrets.getVouchReadCap());
      
      m_Replies[kind] = new CountDownLatch(1);
      m_Shell.getSDSListener().addFilter(req.getPacketID(),
            new PacketIDFilter(req.getPacketID()));
      try
         {
         conn.sendPacket(req);
         }
      catch(IllegalStateException ise)
         {
         //The SDS connection closed under us, e.g. at a logout
         m_Shell.log().error("Cannot send " + M_ListOps[kind], ise);
         return false;
         }
      
      state.setLastActivity(req);
      return true;
      }
   
   /**
    * Waits until the reply of a query was recorded, the timeout passed, or the safe was logged out.
    */
   private boolean awaitReply(int kind)
      {
      long end = System.currentTimeMillis() + m_Shell.getTimeout();
      try
         {
         while(!m_Replies[kind].await(50, TimeUnit.MILLISECONDS))
            {
            if(!m_Shell.getVsState().isLoggedIn() || System.currentTimeMillis() > end)
               {
               m_Shell.log().error("No reply to " + M_ListOps[kind]);
               return false;
               }
            }
         }
      catch(InterruptedException ie)
         {
         return false;
         }
      
      return true;
      }
   
   /**
    * Marks the reply of a kind of query as recorded.
    */
   private void replied(int kind)
      {
      if(m_Replies[kind] != null)
         {
         m_Replies[kind].countDown();
         }
      }
   
   /**
    * Decodes the voucher blobs of a REP_voucher_list.
    * 
    * @param vouchers base64 voucher XML by SDS file name.
    */
   public void recordVouchers(Hashtable<String,String> vouchers)
      {
      Hashtable<XMLVoucher,String> decoded = new Hashtable<XMLVoucher,String>();
      for(String file : vouchers.keySet())
         {
         try
            {
            String xml = new String(StringUtils.decodeBase64(vouchers.get(file)));
            decoded.put(XMLVoucher.getVoucherRep(EncodingUtils.buildElement(xml)), file);
            }
         catch(DocumentException de)
            {
            m_Shell.log().error("Voucher file " + file + " would not parse", de);
            }
         }
      
      m_Vouchers = decoded;
      replied(M_Vouchers);
      }
   
   /**
    * Puts the vouchers last listed into the voucher model.
    * 
    * @param notify whether the model's table listeners are told.
    */
   public void rebuildVoucherList(boolean notify)
      {
      m_Shell.getVoucherModel().setVoucherList(m_Vouchers, notify);
      }
   
   /**
    * Records the tokens of a REP_token_list in the token model, leaving out
    * those known spent. This safe's spent tokens that the folder no longer
    * holds leave the spent-token cache.
    * 
    * @param tokens the tokens that parsed.
    * @param count how many parsed.
    */
   public void recordTokens(ArrayList<XMLToken> tokens, int count)
      {
      SpentTokenCache cache = m_Shell.getSpentTokenCache();
      ArrayList<XMLToken> unspent = new ArrayList<XMLToken>(count);
      for(XMLToken tok : tokens)
         {
         if(!cache.spentBefore(tok))
            {
            unspent.add(tok);
            }
         }
      
      ArrayList<XMLToken> gone = cache.getSpentTokens(m_Shell.getLoginSecrets().getVSnumber());
      gone.removeAll(tokens);
      if(cache.removeTokens(gone))
         {
         cache.syncSpentTokens();
         }
      
      m_Shell.getTokenModel().setTokenList(unspent);
      replied(M_Tokens);
      }
   
   /**
    * Keeps the pending payments of a REP_payment_list.
    * 
    * @param payments payment blobs by SDS file name.
    */
   public void recordPayments(Hashtable<String,String> payments)
      {
      m_Payments = new Hashtable<String,String>(payments);
      replied(M_Payments);
      }
   
   /**
    * Decodes the receipt blobs of a REP_receipt_list into the receipt model.
    * 
    * @param receipts base64 receipt XML by SDS file name.
    */
   public void recordReceipts(Hashtable<String,String> receipts)
      {
      Hashtable<XMLReceipt,String> decoded = new Hashtable<XMLReceipt,String>();
      for(String file : receipts.keySet())
         {
         try
            {
            String xml = new String(StringUtils.decodeBase64(receipts.get(file)));
            decoded.put(XMLReceipt.getReceiptRep(EncodingUtils.buildElement(xml)), file);
            }
         catch(DocumentException de)
            {
            m_Shell.log().error("Receipt file " + file + " would not parse", de);
            }
         }
      
      m_Shell.getReceiptModel().mergeReceipts(decoded);
      replied(M_Receipts);
      }
   }
