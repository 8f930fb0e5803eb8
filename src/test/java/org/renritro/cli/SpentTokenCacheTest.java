/*
 * Writes a spent-token file that has a corrupt line between two good ones, then loads it through a
 * fresh shell. Loading reports failure, but both good tokens are still known as spent.
 */
package org.renritro.cli;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The spent-token file as a new login reads it back.
 */
public class SpentTokenCacheTest
{
  @Rule
  public TemporaryFolder m_Tmp = new TemporaryFolder();

  @Test
  public void corruptLineFailsButGoodLinesLoad() throws Exception
  {
    Properties settings = new Properties();
    // The shell reads spentTokens.xml from this log directory, which is where the test writes it.
    settings.setProperty("logdir", m_Tmp.getRoot().getPath());
    VoucherShell shell = new VoucherShell(settings, true, false);
    XMLToken first = XMLToken.getTokenRep(
        "<token><issuer>X</issuer><asset>GAU</asset><serial>T1</serial></token>", true);
    XMLToken second = XMLToken.getTokenRep(
        "<token><issuer>X</issuer><asset>GAU</asset><serial>T2</serial></token>", true);

    try(PrintWriter pw = new PrintWriter(new File(m_Tmp.getRoot(), "spentTokens.xml")))
    {
      pw.println("1001::" + first.toXML());
      // Same 1001:: prefix as the good lines, but the token XML after it is broken.
      pw.println("1001::<token>::broken</token>");
      pw.println("1001::" + second.toXML());
    }

    SpentTokenCache cache = shell.getSpentTokenCache();
    // One bad line is enough for loading to report failure.
    assertFalse(cache.initSpentTokens());
    assertTrue(cache.spentBefore(first));
    // The token after the corrupt line still loads, so a bad line does not stop the read.
    assertTrue(cache.spentBefore(second));
  }
}
