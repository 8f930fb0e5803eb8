package org.renritro.cli.parser;

import org.renritro.cli.VoucherShell;

/**
 * Parser which processes the close command.
 * Currently not implemented.
 * 
 *
 */
public final class CloseParser extends CommandParser
   {
   //This class implements/extends the following pseudo-OFS commands:
   //  close
   
   /**
    * Constructor.
    * 
    * @param shell handle to application's VoucherShell.
    */
   public CloseParser(VoucherShell shell)
      {
      super(shell);
      }
   
   /**
    * Any non-empty line parses, and its arguments are not examined.
    */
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
      // After a good parse this only reports that the command is not implemented; nothing is
      // closed.
      if(!m_ParsedOk)
         {
         m_Shell.log().error("Attempt to execute command which failed to parse");
         return false;
         }

      m_ExecResult = "Not yet implemented, use a graphical client.";
      return true;
      }
   }
