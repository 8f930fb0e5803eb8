/*
 * Builds a shell whose OFS port has no listener and drives it through ProcessCommand. Commands
 * that answer locally must succeed, and commands that need a server must fail with their own
 * messages.
 */
package org.renritro.cli.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renritro.cli.VoucherShell;

/**
 * The commands that need no server, through ProcessCommand.
 */
public class OfflineCommandsTest
{
  @Rule
  public TemporaryFolder m_Tmp = new TemporaryFolder();

  @Test
  public void offlineCommandsAnswer() throws Exception
  {
    int freePort;
    // Port 0 asks for any free port, and closing the socket leaves nothing listening there, so
    // connect must fail.
    try(ServerSocket s = new ServerSocket(0))
    {
      freePort = s.getLocalPort();
    }

    Properties settings = new Properties();
    settings.setProperty("logdir", m_Tmp.getRoot().getPath());
    settings.setProperty("ofs.port", "" + freePort);
    ProcessCommand proc = new VoucherShell(settings, true, false).getCommandProcessor();

    assertTrue(proc.processCommand("help"));
    assertTrue(proc.getOutput().contains("vsh-manual.txt"));
    // help's output names this manual, which must be on the classpath.
    assertTrue(getClass().getResource("/vsh-manual.txt") != null);
    // CREATE works because ProcessCommand lowercases the command word.
    for(String cmd : new String[] {"prices", "close", "CREATE"})
    {
      assertTrue(proc.processCommand(cmd));
      assertEquals("Not yet implemented, use a graphical client.", proc.getOutput());
    }

    assertFalse(proc.processCommand("frobnicate now"));
    // Only the first token is reported; "now" is dropped.
    assertEquals("Unknown command, frobnicate", proc.getOutput());
    assertFalse(proc.processCommand("connect"));
    // A bare connect uses localhost and the port from ofs.port.
    assertEquals("Error connecting to ofs.localhost at localhost:" + freePort, proc.getOutput());
    assertFalse(proc.processCommand("connect localhost x"));
    assertEquals("connect: non-numeric port number, x", proc.getOutput());
    // logout with no session still returns true, with a message saying so.
    assertTrue(proc.processCommand("logout"));
    assertEquals("Not currently logged in", proc.getOutput());
    assertFalse(proc.processCommand("list"));
    assertFalse(proc.processCommand("login 1001"));
    // The "login: " prefix comes from LoginParser wrapping doLogin's error.
    assertEquals("login: Not connected to an OFS", proc.getOutput());
  }
}
