package org.renritro.cli.parser;

import org.jivesoftware.smack.packet.IQ;
import org.renritro.cli.ReceiptTableModel;
import org.renritro.cli.SDSMessage;
import org.renritro.cli.XMLReceipt;
import org.renritro.cli.VoucherShell;

/**
 * Parser which processes the pickup command.
 * Currently not implemented, must be done with graphical client.
 * 
 *
 */
public final class PickupParser extends CommandParser
   {
   /**
    * Constructor.
    * 
    * @param shell handle to application's VoucherShell.
    */
   public PickupParser(VoucherShell shell)
      {
      super(shell);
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
   public boolean executeCommand()
      {
      if(!m_ParsedOk)
         {
         m_Shell.log().error("Attempt to execute command which failed parse");
         return false;
         }

      m_ExecResult = "Not yet implemented, use a graphical client.";
      return true;
      }

   /**
    * Resumes the pickup once tokens were bought for it.
    */
   public void resumeProcessing()
      {
      executeCommand();
      }
   
   /**
    * Records the outcome of a REQ_store_receipt; a stored receipt joins the given model.
    * 
    * @param reply the SDS reply.
    * @param receipt the receipt stored, or null.
    * @param receiptModel the model it joins, or null.
    */
   public void processRctStoreReply(SDSMessage reply, XMLReceipt receipt,
         ReceiptTableModel receiptModel)
      {
      if(reply.getType() == IQ.Type.ERROR)
         {
         m_ErrMsg = "receipt not stored, code " + reply.getErrcode() + ": " + reply.getErrmsg();
         }
      else
         {
         m_ExecResult = "receipt stored in " + reply.getFilename();
         if(receipt != null && receiptModel != null)
            {
            receiptModel.addReceipt(receipt, reply.getFilename());
            }
         }
      
      m_Busy = false;
      }
   }
