/*
 * Parses "remove <row> ..." into list-numbered receipt rows, then maps each row to its receipt's
 * file name through the shell's receipt model and sends one REQ_delete_receipts request to the
 * SDS. The reply comes back through confirmReceiptDeletions, which takes the deleted receipts out
 * of the model. parseCommand must succeed before executeCommand runs. m_Busy stays true from the
 * send until the reply is handled, and ProcessCommand polls it so the command's output is the
 * deletion count rather than an empty result.
 */
package org.renritro.cli.parser;

import java.util.ArrayList;
import java.util.Hashtable;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.renritro.cli.ReceiptTableModel;
import org.renritro.cli.SDSMessage;
import org.renritro.cli.VoucherShell;
import org.renritro.cli.VsSecrets;
import org.renritro.cli.VsState;
import org.renritro.cli.XMLReceipt;

/**
 * Parser which processes the remove command: deletes receipts from the safe.
 * 
 *
 */
public final class RemoveParser extends CommandParser
   {
   //This class implements/extends the following pseudo-OFS commands:
   //  remove <row> ...
   /**Receipt rows to remove, numbered as list shows them (from 1).*/
   private ArrayList<Integer> m_Rows;
   
   /**
    * Constructor.
    * 
    * @param shell handle to application's VoucherShell.
    */
   public RemoveParser(VoucherShell shell)
      {
      super(shell);
      // The row list is created once and reused by every remove command this parser handles.
      m_Rows = new ArrayList<Integer>();
      }
   
   @Override
   public boolean parseCommand(String cmd)
      {
      if(cmd == null || cmd.isEmpty())
         {
         m_ParsedOk = false;
         return false;
         }
      
      m_ErrMsg = "";
      m_CommandLine = new String(cmd);
      // Rows of an earlier command would otherwise be sent again with this one.
      m_Rows.clear();
      String[] remArgs = m_CommandLine.split(M_Whitespace);
      // Token 0 is the word "remove" itself, so a bare "remove" has length 1 and gets the usage
      // message.
      m_ParsedOk = remArgs.length > 1;
      if(!m_ParsedOk)
         {
         m_ErrMsg = "Usage: remove <receipt row> ...";
         }
      
      // The loop ends at the first bad token, e.g. "remove 2 x 3" reports x. Values out of int
      // range also throw NumberFormatException and get the same message. Row range is not checked
      // here; executeCommand looks each row up.
      for(int i = 1; m_ParsedOk && i < remArgs.length; i++)
         {
         try{ m_Rows.add(Integer.parseInt(remArgs[i])); }
         catch(NumberFormatException nfe)
            {
            m_ErrMsg = "remove: non-numeric receipt row, " + remArgs[i];
            m_ParsedOk = false;
            }
         }
      
      return m_ParsedOk;
      }

   @Override
   public synchronized boolean executeCommand()
      {
      if(!m_ParsedOk)
         {
         m_Shell.log().error("Attempt to execute command which failed to parse");
         return false;
         }

      // Both a logged-in safe and a live SDS connection are needed, since the request is sent over
      // that connection.
      VsState state = m_Shell.getVsState();
      XMPPConnection conn = m_Shell.getSDSListener().getSDSConnection();
      if(!state.isLoggedIn() || conn == null)
         {
         m_ErrMsg = "remove: must be logged in to remove receipts";
         return false;
         }
      
      ReceiptTableModel rtm = m_Shell.getReceiptModel();
      Hashtable<XMLReceipt,String> files = rtm.getReceiptList();
      VsSecrets secrets = m_Shell.getLoginSecrets();
      SDSMessage delRcts = new SDSMessage();
      for(int row : m_Rows)
         {
         // Rows are 1-based as list shows them, so row 1 reads model index 0. Any missing row ends
         // the command before anything is sent, so no receipt is removed at all. A repeated row
         // adds its file name twice.
         XMLReceipt receipt = rtm.getReceiptAtRow(row - 1);
         if(receipt == null)
            {
            m_ErrMsg = "remove: no receipt at row " + row;
            return false;
            }
         
         delRcts.addReceiptToDelList(files.get(receipt));
         }
      
      // Set before the send so ProcessCommand keeps waiting until confirmReceiptDeletions clears
      // it.
      m_Busy = true;
      delRcts.setType(IQ.Type.SET);
      delRcts.setTo(conn.getServiceName());
      // The ID built from the next OFS id is what the filter below matches the reply on.
      delRcts.setPacketID("delrct_" + state.getNextOFSid());
      delRcts.setOpcode("REQ_delete_receipts");
      delRcts.setFolder_index(new String(secrets.getVoucherIndex()));
      delRcts.setReadwritecap(secrets.getVouchRWCap());
      
      //The SDS listener hands the reply to confirmReceiptDeletions
      m_Shell.getSDSListener().addFilter(delRcts.getPacketID(),
            new PacketIDFilter(delRcts.getPacketID()));
      // The filter is registered before the send, so the reply cannot arrive before it exists.
      conn.sendPacket(delRcts);
      state.setLastActivity(delRcts);
      return true;
      }
   
   /**
    * Takes the receipts the SDS deleted out of the receipt model.
    * 
    * @param names file names of the deleted receipts.
    */
   public void confirmReceiptDeletions(ArrayList<String> names)
      {
      ReceiptTableModel rtm = m_Shell.getReceiptModel();
      Hashtable<XMLReceipt,String> files = rtm.getReceiptList();
      int removed = 0;
      // Every receipt in the model is checked against the names. Names that match no receipt are
      // not counted, so an empty list yields "0 receipts removed".
      for(XMLReceipt receipt : files.keySet())
         {
         if(names.contains(files.get(receipt)))
            {
            rtm.removeReceipt(receipt);
            removed++;
            }
         }
      
      // removed 1 gives "1 receipt removed"; 0 or 2 give "receipts".
      m_ExecResult = removed + (removed == 1 ? " receipt" : " receipts") + " removed";
      // Clearing busy ends ProcessCommand's wait loop, so this result becomes the command's
      // output.
      m_Busy = false;
      }
   }
