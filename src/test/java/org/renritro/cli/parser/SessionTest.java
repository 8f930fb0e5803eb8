/*
 * Runs a script-mode voucher shell against an in-process server and asserts on each command's
 * output. One test covers a full session: connect, a failed and a good login, list, logout and
 * disconnect. The other covers a login refused after the safe's read cap is overwritten. The rule
 * gives each test a fresh server, temporary key folder and shell.
 */
package org.renritro.cli.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Rule;
import org.junit.Test;

/**
 * connect, login, list, logout and disconn against the stand-in.
 */
public class SessionTest
{
  /**
   * Built with false, so each test starts neither connected nor logged in.
   */
  @Rule
  public StandInSession m_Session = new StandInSession(false);

  @Test
  public void sessionListsTheSafe()
  {
    assertTrue(m_Session.ok("connect").startsWith("Connected to OFS ofs.localhost"));
    // No secrets file exists for 9999, and the shell stays connected, so the next login needs no
    // new connect.
    assertTrue(m_Session.fails("login 9999").contains("No secrets for voucher safe 9999"));
    assertEquals("Logged in to 1001", m_Session.ok("login 1001"));

    String list = m_Session.ok("list");
    assertTrue(list, list.contains("Vouchers: 3\n#\tSerial\tIssuer\tAsset\tValue\n"));
    // Serials are drawn at random on each server start, so serialOf looks this one up in the
    // shell's voucher model.
    assertTrue(list.contains("\t" + m_Session.serialOf(10) + "\tX\tGAU\t10.0"));
    assertTrue(list.contains("\tX\tGAU\t5.0") && list.contains("\tX\tGAU\t2.5"));
    assertTrue(list.contains("Tokens: 0\n") && list.contains("Pending payments: 0\n"));
    // the receipt whose payee is not this safe is "In" and names the payee, without its domain;
    // the other names its payer; timestamps are seconds
    assertTrue(list, list.contains("Receipts: 2\n"));
    // The expected dates are the seed's seconds times 1000, for example 1700000000 s gives
    // 1700000000000 ms.
    assertTrue(list.contains("\tIn\t2002\t1.25\t" + new Date(1700000000000L)));
    assertTrue(list.contains("\tOut\t3003\t0.75\t" + new Date(1700086400000L)));

    assertEquals("Logged out of 1001", m_Session.ok("logout"));
    assertTrue(m_Session.fails("list").contains("must be logged in"));
    assertEquals("Disconnected from OFS", m_Session.ok("disconn"));
    assertNull(m_Session.m_Shell.getOFSConnection());
  }

  @Test
  public void refusedReadCapFailsLogin() throws Exception
  {
    // The safe keeps its own read cap, so sds answers 401 "Wrong cap" to the overwritten one.
    m_Session.setSecret("readCap", "0123456789abcdef");
    m_Session.ok("connect");
    assertTrue(m_Session.fails("login 1001").contains("refused by the SDS"));
    assertFalse(m_Session.m_Shell.getVsState().isLoggedIn());
    // A refused login leaves no SDS connection and no vouchers loaded.
    assertNull(m_Session.m_Shell.getSDSListener().getSDSConnection());
    assertEquals(0, m_Session.m_Shell.getVoucherModel().getRowCount());
  }
}
