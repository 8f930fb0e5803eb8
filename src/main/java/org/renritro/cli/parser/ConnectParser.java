package org.renritro.cli.parser;

import org.jivesoftware.smack.XMPPConnection;
import org.renritro.cli.VoucherShell;

/**
 * Parser which processes the connect command.
 * 
 *
 */
public final class ConnectParser extends CommandParser
   {
   //This class implements/extends the following pseudo-OFS commands:
   //  connect
   /**Host server in connect command.*/
   private String m_OFShost;
   /**Port number in connect command.*/
   private int m_OFSport;
   /**Domain name in connect command.*/
   private String m_OFSdomain;
   
   /**
    * Constructor.
    * 
    * @param shell handle to application's VoucherShell.
    */
   public ConnectParser(VoucherShell shell)
      {
      super(shell);
      //Defaults from the shell
      m_OFShost = m_Shell.getOFShost();
      m_OFSport = m_Shell.getOFSport();
      m_OFSdomain = m_Shell.getOFSdomain();
      }

   @Override
   public boolean parseCommand(String cmd)
      {
      Integer port;
      
      if(cmd == null || cmd.isEmpty())
         {
         m_ParsedOk = false;
         m_ErrMsg = "Empty command";
         return false;
         }

      m_ErrMsg = "";                //Clear out error from last command
      // The whole line is lowercased, so host and domain are stored and compared in lower case.
      m_CommandLine = cmd.toLowerCase();
      String[] conArgs = m_CommandLine.split(M_Whitespace + "+");
      m_ParsedOk = true;
      port = null;
      
      // The count includes the command word, so 1 to 4 tokens are accepted: connect [host [port
      // [domain]]].
      switch(conArgs.length)
         {
         case 1:
            //Just use default host, port
            break;
            
         case 2:
            //Go to host with default port
            m_OFShost = conArgs[1];
            break;
            
         case 3:
            //Use host and port given
            m_OFShost = conArgs[1];
            try{ port = Integer.parseInt(conArgs[2]); }
            catch(NumberFormatException nfe)
               {
               m_ErrMsg = new String("connect: non-numeric port number, "+conArgs[2]);
               m_ParsedOk = false;
               break;
               }
            
            m_OFSport = port;
            break;
            
         case 4:
            //Use host, port and non-default domain
            m_OFShost = conArgs[1];
            try{ port = Integer.parseInt(conArgs[2]); }
            catch(NumberFormatException nfe)
               {
               m_ErrMsg = new String("connect: non-numeric port number, "+conArgs[2]);
               m_ParsedOk = false;
               break;
               }
            
            m_OFSport = port;
            m_OFSdomain = conArgs[3];
            break;
            
         default:
            m_ErrMsg = new String("Usage: connect <host> <port>");
            m_ParsedOk = false;
            break;
         }
      
      return m_ParsedOk;
      }

   @Override
   public synchronized boolean executeCommand()
      {
      // Clears any error left over from the previous command.
      m_ErrMsg = "";
      if(!m_ParsedOk)
         {
         m_Shell.log().error("Attempt to execute command which failed to parse");
         return false;
         }

      m_Busy = true;

      //See whether this command replaces current connection
      boolean needConnect = false;
      XMPPConnection curConn = m_Shell.getOFSConnection();
      // An existing live connection is replaced only if its host, port or service name differs
      // from the request.
      if(curConn != null && curConn.isConnected())
         {
         String curHost = curConn.getHost();
         int curPort = curConn.getPort();
         String curXmpp = curConn.getServiceName();

         if(!m_OFShost.equals(curHost) ||
               curPort != m_OFSport ||
               !m_OFSdomain.equals(curXmpp))
            {
            //Disconnect from old host
            curConn.disconnect();
            m_Shell.log().debug("Disconnected from OFS "+curXmpp+" at "+curHost+
                  ":"+curPort);

            if(!m_Shell.scriptMode())
               {
               System.out.println("Disconnected from OFS "+curXmpp+" at "+
                  curHost+":"+curPort);
               }

            needConnect = true;
            }
         }
      else
         {
         //Need a connect regardless
         needConnect = true;
         }
      
      if(needConnect)
         {
         //Go to a new host
         XMPPConnection newConn = m_Shell.openOFS(m_OFShost, m_OFSport, m_OFSdomain);
         // Any old connection was already disconnected above, so a failure here leaves no live OFS
         // connection.
         if(newConn == null)
            {
            //Failed to reconnect to OFS
            m_ErrMsg = new String("Error connecting to "+m_OFSdomain+" at "+
                  m_OFShost+":"+m_OFSport);
            m_Busy = false;
            return false;
            }
         
         m_Shell.setOFSConnection(newConn);
         m_ExecResult = new String("Connected to OFS "+m_OFSdomain+" at "+
            m_OFShost+":"+m_OFSport);
         }
      else
         {
         //Remain at current host
         m_ExecResult = new String("Already connected to OFS "+m_OFSdomain+
               " at "+m_OFShost+":"+m_OFSport);
         }

      m_Busy = false;
      return true;
      }
   }
