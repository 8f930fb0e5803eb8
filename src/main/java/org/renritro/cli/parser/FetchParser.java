package org.renritro.cli.parser;

import org.renritro.cli.VoucherShell;

/**
 * Parser which processes the fetch command.
 * Currently not implemented, must be done with graphical client.
 * 
 *
 */
public final class FetchParser extends CommandParser
   {
   /**
    * Constructor.
    * 
    * @param shell handle to application's VoucherShell.
    */
   public FetchParser(VoucherShell shell)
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
    * Clears the busy flag.
    */
   public void setNotBusy()
      {
      m_Busy = false;
      }
   
   /**
    * Reports the outcome of a REQ_delete_pending_pmt.
    * 
    * @param deleted whether the SDS deleted the payment.
    */
   public void confirmPaymentDeletion(boolean deleted)
      {
      if(deleted)
         {
         m_ExecResult = "pending payment deleted";
         }
      else
         {
         m_ErrMsg = "pending payment could not be deleted";
         }
      
      m_Shell.log().debug("Pending payment deleted: " + deleted);
      }
   
   /**
    * Resumes the fetch list once tokens were bought for it.
    * 
    * @param item the item to go on with, or -1 for the next one.
    */
   public void processNextItem(int item)
      {
      executeCommand();
      }
   }
