package org.renritro.cli.parser;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Properties;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.renritro.cli.VoucherShell;
import org.renritro.cli.XMLVoucher;
import org.renritro.stubs.StandInServer;

/**
 * Test rule: the stand-in, started in-process on a free port, and a shell in script mode
 * pointed at it, with its key and log directories in a temporary folder.
 */
public final class StandInSession extends ExternalResource
{
  /** The stand-in, which signs badly while m_BadSig is set. */
  static final class Server extends StandInServer
  {
    volatile boolean m_BadSig;

    Server(File keyDir)
    {
      super(0, keyDir, new File("stubs/seed.xml"));
    }

    @Override
    protected String sign(String data) throws GeneralSecurityException
    {
      return super.sign(m_BadSig ? data + "tampered" : data);
    }
  }

  private TemporaryFolder m_Tmp = new TemporaryFolder();
  Server m_Server;
  File m_Dir;
  private int m_Port;
  VoucherShell m_Shell;
  ProcessCommand m_Proc;
  /** The shell's settings, which a test may change before restartShell. */
  Properties m_Settings = new Properties();
  /** Whether each test starts connected and logged in to safe 1001. */
  private boolean m_LogIn;

  StandInSession(boolean logIn)
  {
    m_LogIn = logIn;
  }

  @Override
  protected void before() throws Throwable
  {
    m_Tmp.create();
    m_Dir = m_Tmp.getRoot();
    m_Server = new Server(new File(m_Dir, "keys"));
    m_Port = m_Server.start();
    restartShell();
    if(m_LogIn)
      login();
  }

  /** Ends the shell, if any, and starts it anew, as a new run of the program would. */
  void restartShell()
  {
    if(m_Shell != null)
      closeShell();

    Properties settings = m_Settings;
    settings.setProperty("ofs.port", "" + m_Port);
    settings.setProperty("sds.port", "" + m_Port);
    settings.setProperty("keydir", new File(m_Dir, "keys").getPath());
    settings.setProperty("logdir", new File(m_Dir, "logs").getPath());
    m_Shell = new VoucherShell(settings, true, false);
    m_Proc = m_Shell.getCommandProcessor();
  }

  /** Runs a command that must succeed, and returns its result. */
  String ok(String cmd)
  {
    assertTrue(cmd + ": " + m_Proc.getOutput(), m_Proc.processCommand(cmd));
    return m_Proc.getOutput();
  }

  /** Runs a command that must fail, and returns its error. */
  String fails(String cmd)
  {
    assertTrue(cmd + " should fail", !m_Proc.processCommand(cmd));
    return m_Proc.getOutput();
  }

  /** Connects and logs in to safe 1001. */
  StandInSession login()
  {
    ok("connect");
    ok("login 1001");
    return this;
  }

  /** The serial of the safe's voucher of the given value. */
  String serialOf(double value)
  {
    for(XMLVoucher v : m_Shell.getVoucherModel().getVoucherList().keySet())
      if(v.getNPV() == value)
        return v.getSerial();

    throw new AssertionError("no voucher worth " + value);
  }

  /** Replaces one key of safe 1001's secrets file. */
  void setSecret(String key, String value) throws Exception
  {
    Path file = new File(m_Dir, "keys/1001.vs").toPath();
    Properties props = new Properties();
    props.load(Files.newBufferedReader(file));
    props.setProperty(key, value);
    props.store(Files.newBufferedWriter(file), null);
  }

  private void closeShell()
  {
    m_Shell.doLogout();
    if(m_Shell.getOFSConnection() != null)
      m_Shell.getOFSConnection().disconnect();
  }

  @Override
  protected void after()
  {
    closeShell();
    m_Server.close();
    m_Tmp.delete();
  }
}
