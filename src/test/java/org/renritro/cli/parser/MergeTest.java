/*
 * Merges the 10 and 5 vouchers of issuer X, which buys tokens, pays with twelve of them and purges
 * the spent ones. It then checks the vouchers and tokens left, the spent-token file, reloading
 * that file after a restart, and that a purge fails on badly signed replies. It also checks that
 * merge stops when its purchase is refused, and that merge needs an issuer and at least two
 * vouchers.
 */
package org.renritro.cli.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.renritro.cli.SpentTokenCache;

/**
 * merge against the stand-in's OFS, with the spent-token cache and its purge.
 */
public class MergeTest
{
  @Rule
  public StandInSession m_Session = new StandInSession(true);

  @Test
  public void mergeBuysTokensThenPaysAndPurges() throws Exception
  {
    assertEquals("voucher merge completed",
        m_Session.ok("merge -i X " + m_Session.serialOf(10) + " " + m_Session.serialOf(5)));
    String list = m_Session.ok("list");
    assertTrue(list, list.contains("Vouchers: 2\n") && list.contains("\tX\tGAU\t15.0"));
    // The 2.5 voucher now shows 1.5, and 20 bought tokens minus 12 paid leave 8.
    assertTrue(list.contains("\tX\tGAU\t1.5") && list.contains("Tokens: 8\n"));

    // ten of the twelve paid tokens were purged, the other two wait in the file
    List<String> lines = Files.readAllLines(
        new File(m_Session.m_Dir, "logs/spentTokens.xml").toPath());
    assertEquals(2, lines.size());
    // Each line starts with the VS number, then "::" and the token XML.
    assertTrue(lines.get(0).startsWith("1001::<token>"));

    m_Session.restartShell();
    m_Session.login();
    SpentTokenCache cache = m_Session.m_Shell.getSpentTokenCache();
    // After a restart and a new login, the cache reloads the two tokens still in the file.
    assertEquals(2, cache.getSpentTokens("1001").size());

    m_Session.m_Server.m_BadSig = true;
    // With badly signed replies the purge reports failure and keeps both tokens.
    assertFalse(cache.purgeSpentTokens());
    assertEquals(2, cache.getSpentTokens("1001").size());
  }

  @Test
  public void mergeEndsWhenItsTokenPurchaseIsRefused()
  {
    m_Session.m_Settings.setProperty("tokenLotSize", "400");
    // Restarted so the new tokenLotSize is read. Merge then fails with its token purchase's error.
    m_Session.restartShell();
    m_Session.login();
    assertEquals("Cannot purchase tokens, no payment vouchers available",
        m_Session.fails("merge -i X " + m_Session.serialOf(10) + " " + m_Session.serialOf(5)));
  }

  @Test
  public void mergeNeedsIssuerAndTwoVouchers()
  {
    // Without the -i flag the issuer is missing.
    assertEquals("missing -i <issuer> specification", m_Session.fails("merge X A B"));
    assertEquals("must select at least two vouchers to merge",
        m_Session.fails("merge -i X " + m_Session.serialOf(10)));
  }
}
