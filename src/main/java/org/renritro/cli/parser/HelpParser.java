package org.renritro.cli.parser;

import org.renritro.cli.VoucherShell;

/**
 * Parser which processes the help command.
 * Currently not implemented.
 * 
 *
 */
public final class HelpParser extends CommandParser
   {
   //This class implements/extends the following pseudo-OFS commands:
   //  help
   
   /**
    * Constructor.
    * 
    * @param shell handle to application's VoucherShell.
    */
   public HelpParser(VoucherShell shell)
      {
      super(shell);
      }
   
   @Override
   public boolean parseCommand(String cmd)
      {
      // Any non-empty line parses, and any topic argument is ignored.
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
      // After a good parse this only points to the manual bundled in the jar.
      if(!m_ParsedOk)
         {
         m_Shell.log().error("Attempt to execute command which failed parse");
         return false;
         }

      //TODO: Implement this
      m_ExecResult = "Not yet implemented, see vsh-manual.txt (in .jar).";
      return true;
      }
   }
