package org.renritro.cli.parser;

import org.renritro.cli.VoucherShell;

/**
 * Parser which processes the create command.
 * Currently not implemented, must be done with graphical client.
 * 
 *
 */
public final class CreateParser extends CommandParser
   {
   //This class implements/extends the following pseudo-OFS commands:
   //  create
   
   /**
    * Constructor.
    * 
    * @param shell handle to application's VoucherShell.
    */
   public CreateParser(VoucherShell shell)
      {
      super(shell);
      }
   
   @Override
   public boolean parseCommand(String cmd)
      {
      // Any non-empty line parses, and its arguments are not examined.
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
      // created.
      if(!m_ParsedOk)
         {
         m_Shell.log().error("Attempt to execute command which failed to parse");
         return false;
         }

      m_ExecResult = "Not yet implemented, use a graphical client.";
      return true;
      }
   }
