package org.renritro.cli.parser;

import org.jivesoftware.smack.XMPPConnection;
import org.renritro.cli.VoucherShell;

/**
 * Parser which processes the disconnect command.
 * 
 *
 */
public final class DisconnParser extends CommandParser
   {
   //This class implements/extends the following pseudo-OFS commands:
   //  disconn
   
   /**
    * Constructor.
    * 
    * @param shell handle to application's VoucherShell.
    */
   public DisconnParser(VoucherShell shell)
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
      
      m_CommandLine = cmd.toLowerCase();
      m_ParsedOk = true;
      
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

      //Disconnect whatever our current connection might be
      XMPPConnection curConn = m_Shell.getOFSConnection();
      // With no live connection nothing is done, and the command still succeeds with an empty
      // result.
      if(curConn != null && curConn.isConnected())
         {
         // Logout runs while the connection is still open, before it is dropped and cleared from
         // the shell.
         m_Shell.doLogout();
         curConn.disconnect();

         m_ExecResult = new String("Disconnected from OFS");
         m_Shell.setOFSConnection(null);
         }
      else
         {
         m_ExecResult = "";
         }
      
      m_Busy = false;
      return true;
      }
   }
