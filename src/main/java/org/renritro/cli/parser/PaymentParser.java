package org.renritro.cli.parser;

import org.jivesoftware.smack.packet.IQ;
import org.renritro.cli.SDSMessage;
import org.renritro.cli.VoucherShell;

/**
 * Parser which processes the payment command.
 * Currently not implemented, must be done with graphical client.
 * 
 *
 */
public final class PaymentParser extends CommandParser
   {
   /**
    * Constructor.
    * 
    * @param shell handle to application's VoucherShell.
    */
   public PaymentParser(VoucherShell shell)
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
    * Records the outcome of a REQ_store_pending_pmt.
    * 
    * @param reply the SDS reply.
    */
   public void processPmtStoreReply(SDSMessage reply)
      {
      if(reply.getType() == IQ.Type.ERROR)
         {
         m_ErrMsg = "payment not stored, code " + reply.getErrcode() + ": " + reply.getErrmsg();
         }
      else
         {
         m_ExecResult = "payment stored in " + reply.getFilename();
         }
      
      m_Busy = false;
      }
   }
