/*
 * Runs buytoks through StandInSession's ok and fails helpers. It checks three cases: a purchase
 * adds tokens and replaces the paying voucher by its change; bad counts, serials or values are
 * refused without spending anything; and a reply with a bad signature leaves vouchers and tokens
 * unchanged. safeValue sums the NPV of every voucher in the shell's voucher model.
 */
package org.renritro.cli.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.renritro.cli.VoucherTableModel;
import org.renritro.cli.XMLVoucher;

/**
 * buytoks against the stand-in's OFS.
 */
public class BuyTokensTest
{
  @Rule
  public StandInSession m_Session = new StandInSession(true);

  private double safeValue()
  {
    double sum = 0;
    for(XMLVoucher v : m_Session.m_Shell.getVoucherModel().getVoucherList().keySet())
      sum += v.getNPV();

    return sum;
  }

  @Test
  public void purchaseReplacesThePayingVoucherByItsChange()
  {
    assertEquals("Your purchase of 20 tokens was successful", m_Session.ok("buytoks -n 20"));
    m_Session.ok("list");
    assertEquals(20, m_Session.m_Shell.getTokenModel().getRowCount());
    // The safe starts at 17.5 (vouchers 10, 5 and 2.5), and the 20 tokens are expected to cost 1.0
    // of that value.
    assertEquals(17.5 - 1.0, safeValue(), 1e-9);

    String ten = m_Session.serialOf(10);
    assertEquals("Your purchase of 10 tokens was successful",
        m_Session.ok("buytoks -n 10 " + ten));
    m_Session.ok("list");
    // The largest voucher other than the paying 10 is 9.5, which is its change. That is larger
    // than the untouched 5.
    assertEquals(9.5, m_Session.m_Shell.getVoucherModel().getVoucherList().keySet().stream()
        .filter(v -> !v.getSerial().equals(ten)).mapToDouble(XMLVoucher::getNPV).max()
        .getAsDouble(), 1e-9);
    // 20 tokens from the first purchase plus 10 from the second.
    assertEquals(30, m_Session.m_Shell.getTokenModel().getRowCount());
  }

  @Test
  public void badCountSerialOrValueIsRefused()
  {
    assertEquals("Illegal token count, 5; min 10 max 200", m_Session.fails("buytoks -n 5"));
    assertEquals("Invalid token count, x", m_Session.fails("buytoks -n x"));
    assertEquals("Voucher serial number NOSUCH-SERIAL not found in safe",
        m_Session.fails("buytoks -n 20 NOSUCH-SERIAL"));
    // 200 tokens cost more than the 2.5 voucher holds.
    assertEquals("Cannot purchase tokens, insufficient voucher value offered as payment",
        m_Session.fails("buytoks -n 200 " + m_Session.serialOf(2.5)));
    // Refused commands leave the parser idle, so later commands are not held waiting.
    assertFalse(m_Session.m_Proc.getBuyTokensProcessor().isBusy());
    assertEquals(17.5, safeValue(), 1e-9);

    // the merge's own purchase uses nothing of the refused parse and purchase
    m_Session.ok("merge -i X " + m_Session.serialOf(10) + " " + m_Session.serialOf(5));
    assertTrue(m_Session.ok("list").contains("\tX\tGAU\t15.0"));
  }

  @Test
  public void replyWithBadSignatureChangesNothing()
  {
    m_Session.m_Server.m_BadSig = true;
    VoucherTableModel vtm = m_Session.m_Shell.getVoucherModel();
    m_Session.ok("buytoks -n 20");
    // With the signed reply rejected, the three vouchers, their 17.5 and the empty token list all
    // stay as they were.
    assertEquals(3, vtm.getRowCount());
    assertEquals(17.5, safeValue(), 1e-9);
    assertEquals(0, m_Session.m_Shell.getTokenModel().getRowCount());
  }
}
