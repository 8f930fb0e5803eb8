package org.renritro.cli.parser;

import org.renritro.cli.VoucherShell;

/**
 * Parser which processes the login command, the counterpart of logout.
 * 
 *
 */
public final class LoginParser extends CommandParser
   {
   //This class implements/extends the following pseudo-OFS commands:
   //  login <VSnumber>
   /**Voucher safe number in login command.*/
   private String m_VSnumber;
   
   /**
    * Constructor.
    * 
    * @param shell handle to application's VoucherShell.
    */
   public LoginParser(VoucherShell shell)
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
      
      m_ErrMsg = "";
      m_CommandLine = new String(cmd);
      String[] logArgs = m_CommandLine.split(M_Whitespace);
      m_ParsedOk = (logArgs.length == 2 && !logArgs[1].isEmpty());
      if(m_ParsedOk)
         {
         m_VSnumber = logArgs[1];
         }
      else
         {
         m_ErrMsg = "Usage: login <VSnumber>";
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

      m_Busy = true;
      String err = m_Shell.doLogin(m_VSnumber);
      m_Busy = false;
      
      if(err != null)
         {
         m_ErrMsg = "login: " + err;
         return false;
         }
      
      // As at logout, webserver mode never names the VS.
      if(m_Shell.webserverMode())
         {
         m_ExecResult = "Logged in to merchant VS";
         }
      else
         {
         m_ExecResult = "Logged in to " + m_VSnumber;
         }
      
      return true;
      }
   }
