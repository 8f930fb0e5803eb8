/*
 * Logs in to a session that holds two receipts and removes them by list row. It checks the errors
 * for bad rows, that a removal persists across a new login, and that an SDS error leaves the model
 * unchanged.
 */
package org.renritro.cli.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

/**
 * remove of receipts against the stand-in's SDS.
 */
public class RemoveTest
{
  @Rule
  public StandInSession m_Session = new StandInSession(false);

  @Test
  public void removedReceiptStaysGone()
  {
    m_Session.login();
    // The receipt at index 1 is kept so it can be found again after re-login.
    String kept = m_Session.m_Shell.getReceiptModel().getValueAt(1, 2).toString();
    // Row 7 is past the two receipts, so nothing is sent.
    assertEquals("remove: no receipt at row 7", m_Session.fails("remove 7"));
    assertEquals("remove: non-numeric receipt row, x", m_Session.fails("remove x"));
    assertEquals("1 receipt removed", m_Session.ok("remove 1"));
    assertEquals(1, m_Session.m_Shell.getReceiptModel().getRowCount());

    m_Session.ok("logout");
    m_Session.ok("login 1001");
    String list = m_Session.ok("list");
    assertTrue(list, list.contains("Receipts: 1\n"));
    // The receipt that is left, now at index 0, is the kept one, so the SDS really deleted row 1.
    assertEquals(kept, m_Session.m_Shell.getReceiptModel().getValueAt(0, 2));
  }

  @Test
  public void sdsErrorRemovesNothing() throws Exception
  {
    // With rwCap replaced, the SDS deletes nothing, so no receipt leaves the model.
    m_Session.setSecret("rwCap", "0123456789abcdef");
    m_Session.login();
    assertEquals("0 receipts removed", m_Session.ok("remove 1"));
    assertEquals(2, m_Session.m_Shell.getReceiptModel().getRowCount());
  }
}
