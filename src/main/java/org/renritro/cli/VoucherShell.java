package org.renritro.cli;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.provider.ProviderManager;
import org.renritro.cli.parser.ListParser;
import org.renritro.cli.parser.ProcessCommand;

/**
 * The VoucherShell class is the command shell (vsh) for one voucher safe. It
 * holds the settings, the connections to the OFS and SDS, the login state and
 * the safe's models, and reads commands from standard input.
 * <p>
 * Options: <code>-c FILE</code> settings (default vsh.properties),
 * <code>-s</code> script mode, <code>-w</code> webserver mode (implies -s).
 */
public final class VoucherShell
{
  private static final String M_Prompt = "vsh> ";

  private Logger m_Log;
  private File m_LogDir;
  private File m_KeyDir;
  private boolean m_ScriptMode;
  private boolean m_WebserverMode;
  private long m_Timeout;
  private String m_OFShost;
  private int m_OFSport;
  private String m_OFSdomain;
  private String m_SDShost;
  private int m_SDSport;
  private String m_SDSdomain;
  private XMPPConnection m_OFSConn;
  private VsState m_VsState;
  private VsSecrets m_Secrets;
  private UserPreferences m_Prefs;
  /** The receipt model's own table, emptied at logout. */
  private Hashtable<XMLReceipt, String> m_Receipts;
  private VoucherTableModel m_VoucherModel;
  private TokenTableModel m_TokenModel;
  private ReceiptTableModel m_ReceiptModel;
  private SpentTokenCache m_SpentTokens;
  private OFSListener m_OFSListener;
  private SDSListener m_SDSListener;
  private ProcessCommand m_CmdProc;

  /**
   * Instantiates a new VoucherShell object.
   *
   * @param settings The settings (see vsh-manual.txt).
   * @param scriptMode Whether the shell runs in script mode.
   * @param webserverMode Whether the shell runs in webserver mode.
   */
  public VoucherShell(Properties settings, boolean scriptMode, boolean webserverMode)
  {
    m_WebserverMode = webserverMode;
    m_ScriptMode = scriptMode || webserverMode;
    m_LogDir = new File(settings.getProperty("logdir",
        System.getProperty("user.home") + File.separator + ".vsh"));
    m_LogDir.mkdirs();
    m_KeyDir = new File(settings.getProperty("keydir", m_LogDir.getPath()));
    m_Timeout = Long.parseLong(settings.getProperty("timeout", "10000").trim());
    m_OFShost = settings.getProperty("ofs.host", "localhost");
    m_OFSport = Integer.parseInt(settings.getProperty("ofs.port", "5222").trim());
    m_OFSdomain = settings.getProperty("ofs.domain", "ofs.localhost");
    m_SDShost = settings.getProperty("sds.host", "localhost");
    m_SDSport = Integer.parseInt(settings.getProperty("sds.port", "5222").trim());
    m_SDSdomain = settings.getProperty("sds.domain", "sds.localhost");

    m_Log = Logger.getLogger("vsh");
    m_Log.removeAllAppenders();
    m_Log.setAdditivity(false);
    m_Log.setLevel(Level.DEBUG);
    try
    {
      m_Log.addAppender(new FileAppender(new PatternLayout("%d %-5p %m%n"),
          new File(m_LogDir, "vsh.log").getPath()));
    }
    catch(IOException ioe)
    {
      System.err.println("Cannot open log file in " + m_LogDir + ": " + ioe.getMessage());
    }

    ProviderManager pm = ProviderManager.getInstance();
    pm.addIQProvider("vsc_sds", "jabber:iq:voucher-safe#vsc-sds", new SDSMessageProvider());
    pm.addIQProvider("vsc_ofs", "jabber:iq:voucher-safe#vsc-ofs", new OFSMessageProvider());

    m_VsState = new VsState();
    m_Prefs = new UserPreferences(settings);
    m_Receipts = new Hashtable<XMLReceipt, String>();
    m_VoucherModel = new VoucherTableModel();
    m_TokenModel = new TokenTableModel(this);
    m_ReceiptModel = new ReceiptTableModel(m_Receipts, this);
    m_SpentTokens = new SpentTokenCache(this);
    if(settings.getProperty("spentTokensFile") != null)
      m_SpentTokens.specifySaveFile(settings.getProperty("spentTokensFile"));

    m_OFSListener = new OFSListener(this);
    m_SDSListener = new SDSListener(this);
    m_CmdProc = new ProcessCommand(this);
  }

  /**
   * Run the shell on standard input until quit or end of input.
   *
   * @param args The command line options.
   * @throws IOException If the settings or standard input can't be read.
   */
  public static void main(String[] args) throws IOException
  {
    String config = "vsh.properties";
    boolean script = false;
    boolean webserver = false;

    for(int i = 0; i < args.length; i++)
    {
      if(args[i].equals("-c") && (i + 1 < args.length))
        config = args[++i];
      else if(args[i].equals("-s"))
        script = true;
      else if(args[i].equals("-w"))
        webserver = true;
      else
      {
        System.err.println("Usage: vsh [-c settings] [-s] [-w]");
        System.exit(2);
      }
    }

    Properties settings = new Properties();
    FileReader in = new FileReader(config);
    settings.load(in);
    in.close();

    VoucherShell shell = new VoucherShell(settings, script, webserver);
    ProcessCommand proc = shell.getCommandProcessor();
    BufferedReader cmds = new BufferedReader(new InputStreamReader(System.in));

    while(true)
    {
      if(!shell.scriptMode())
      {
        System.out.print(M_Prompt);
        System.out.flush();
      }

      String line = cmds.readLine();
      if((line == null) || line.trim().equalsIgnoreCase("quit"))
        break;

      line = line.trim();
      if(line.isEmpty())
        continue;

      if(proc.processCommand(line))
      {
        if(!proc.getOutput().isEmpty())
          System.out.println(proc.getOutput());
      }
      else
        System.err.println(proc.getOutput());
    }

    shell.doLogout();
    if(shell.getOFSConnection() != null)
      shell.getOFSConnection().disconnect();

    System.exit(0);
  }

  /**
   * Open a connection to an XMPP server, without TLS or login.
   *
   * @param host The server's host.
   * @param port The server's port.
   * @param domain The server's XMPP domain.
   * @return The connected connection, or null if it could not connect.
   */
  public XMPPConnection openOFS(String host, int port, String domain)
  {
    ConnectionConfiguration config = new ConnectionConfiguration(host, port, domain);
    config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
    XMPPConnection conn = new XMPPConnection(config);

    try
    {
      conn.connect();
      return conn;
    }
    catch(XMPPException xe)
    {
      m_Log.error("Could not connect to " + domain + " at " + host + ":" + port, xe);
      return null;
    }
  }

  /**
   * Log in to a voucher safe: read its secrets, connect to its SDS and list its contents.
   *
   * @param vsNumber The voucher safe number.
   * @return null when logged in, otherwise why not.
   */
  public String doLogin(String vsNumber)
  {
    if((m_OFSConn == null) || !m_OFSConn.isConnected())
      return "Not connected to an OFS";

    if(m_VsState.isLoggedIn())
      return "Already logged in to " + m_Secrets.getVSnumber();

    VsSecrets secrets;
    try
    {
      secrets = new VsSecrets(m_KeyDir, vsNumber);
    }
    catch(IOException ioe)
    {
      m_Log.error("Cannot read secrets of " + vsNumber, ioe);
      return "No secrets for voucher safe " + vsNumber + " in " + m_KeyDir;
    }

    XMPPConnection sds = openOFS(m_SDShost, m_SDSport, m_SDSdomain);
    if(sds == null)
      return "Error connecting to SDS " + m_SDSdomain + " at " + m_SDShost + ":" + m_SDSport;

    m_Secrets = secrets;
    m_SDSListener.setSDSConnection(sds);
    m_VsState.setLoggedIn(true);
    if(!m_SpentTokens.initSpentTokens())
      m_Log.error("Spent tokens file of " + vsNumber + " not wholly read");

    ListParser lp = m_CmdProc.getListProcessor();
    lp.querySafeContents(true);

    // the SDS listener logs out when the SDS refuses the safe
    if(!m_VsState.isLoggedIn())
      return "Voucher safe " + vsNumber + " refused by the SDS, see " + m_LogDir
          + File.separator + "vsh.log";

    lp.rebuildVoucherList(true);
    m_Log.debug("Logged in to " + vsNumber);
    return null;
  }

  /**
   * Log out of the voucher safe, if logged in: close the SDS connection and empty the models.
   */
  public void doLogout()
  {
    if(!m_VsState.isLoggedIn())
      return;

    m_VsState.setLoggedIn(false);
    m_SDSListener.closeSDSConnection();
    m_VoucherModel.setVoucherList(new Hashtable<XMLVoucher, String>(), true);
    m_TokenModel.setTokenList(new ArrayList<XMLToken>());
    m_Receipts.clear();
    m_ReceiptModel.fireTableDataChanged();
  }

  /**
   * Obtain the shell's log, the file vsh.log in the log directory.
   * 
   * @return The logger.
   */
  public Logger log()
  {
    return m_Log;
  }

  /**
   * Obtain the directory of the log and the spent-token file.
   * 
   * @return The log directory.
   */
  public File getLogDir()
  {
    return m_LogDir;
  }

  /**
   * Whether the shell runs in script mode.
   * 
   * @return The script mode.
   */
  public boolean scriptMode()
  {
    return m_ScriptMode;
  }

  /**
   * Whether the shell runs in webserver mode.
   * 
   * @return The webserver mode.
   */
  public boolean webserverMode()
  {
    return m_WebserverMode;
  }

  /**
   * Obtain how long to wait for a server's reply.
   *
   * @return The timeout in milliseconds.
   */
  public long getTimeout()
  {
    return m_Timeout;
  }

  /**
   * Obtain the default OFS host.
   * 
   * @return The host.
   */
  public String getOFShost()
  {
    return m_OFShost;
  }

  /**
   * Obtain the default OFS port.
   * 
   * @return The port.
   */
  public int getOFSport()
  {
    return m_OFSport;
  }

  /**
   * Obtain the default OFS domain.
   * 
   * @return The XMPP domain.
   */
  public String getOFSdomain()
  {
    return m_OFSdomain;
  }

  /**
   * Obtain the connection to the OFS.
   * 
   * @return The connection, or null.
   */
  public XMPPConnection getOFSConnection()
  {
    return m_OFSConn;
  }

  /**
   * Set the connection to the OFS.
   * 
   * @param conn The connection, or null.
   */
  public void setOFSConnection(XMPPConnection conn)
  {
    m_OFSConn = conn;
  }

  /**
   * Obtain the login state.
   * 
   * @return The state.
   */
  public VsState getVsState()
  {
    return m_VsState;
  }

  /**
   * Obtain the secrets of the safe last logged in to.
   * 
   * @return The secrets, or null.
   */
  public VsSecrets getLoginSecrets()
  {
    return m_Secrets;
  }

  /**
   * Obtain the command dispatcher.
   * 
   * @return The dispatcher.
   */
  public ProcessCommand getCommandProcessor()
  {
    return m_CmdProc;
  }

  /**
   * Obtain the safe's vouchers.
   * 
   * @return The voucher model.
   */
  public VoucherTableModel getVoucherModel()
  {
    return m_VoucherModel;
  }

  /**
   * Obtain the safe's tokens.
   * 
   * @return The token model.
   */
  public TokenTableModel getTokenModel()
  {
    return m_TokenModel;
  }

  /**
   * Obtain the safe's receipts.
   * 
   * @return The receipt model.
   */
  public ReceiptTableModel getReceiptModel()
  {
    return m_ReceiptModel;
  }

  /**
   * Obtain the cache of spent tokens.
   * 
   * @return The cache.
   */
  public SpentTokenCache getSpentTokenCache()
  {
    return m_SpentTokens;
  }

  /**
   * Obtain the listener for OFS replies.
   * 
   * @return The listener.
   */
  public OFSListener getOFSListener()
  {
    return m_OFSListener;
  }

  /**
   * Obtain the listener for SDS replies, which holds the SDS connection.
   * 
   * @return The listener.
   */
  public SDSListener getSDSListener()
  {
    return m_SDSListener;
  }

  /**
   * Obtain the user's preferences.
   * 
   * @return The preferences.
   */
  public UserPreferences getUserPreferences()
  {
    return m_Prefs;
  }
}
