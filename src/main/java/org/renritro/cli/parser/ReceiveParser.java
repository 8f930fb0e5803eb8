package org.renritro.cli.parser;

import org.renritro.cli.VoucherShell;

/**
 * Parser which processes the receive command.
 * Currently not implemented, must be done with graphical client.
 * 
 *
 */
public final class ReceiveParser extends CommandParser
   {
   /**
    * Constructor.
    * 
    * @param shell handle to application's VoucherShell.
    */
   public ReceiveParser(VoucherShell shell)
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
    * Resumes receiving a payment once tokens were bought for it.
    */
   public void processIncomingPayment()
      {
      executeCommand();
      }
   }
