/*
 * Builds issuer X vouchers worth 10, 5 and 2.5, plus issuer Y worth 100. It then checks how
 * autoSelectVouchers picks payment for issuer X: the smallest single voucher that covers the
 * amount, otherwise the largest first.
 */
package org.renritro.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

/**
 * How buytoks chooses the vouchers that pay for tokens.
 */
public class VoucherTableModelTest
{
  private static XMLVoucher voucher(String serial, String issuer, double value) throws Exception
  {
    return XMLVoucher.getVoucherRep(EncodingUtils.buildElement("<voucher><serial>" + serial
        + "</serial><issuer>" + issuer + "</issuer><asset>GAU</asset><units>GAU</units><quantity>"
        + value + "</quantity></voucher>"));
  }

  @Test
  public void autoSelectTakesSmallestSufficientElseLargestFirst() throws Exception
  {
    XMLVoucher ten = voucher("A", "X", 10);
    XMLVoucher five = voucher("B", "X", 5);
    XMLVoucher half = voucher("C", "X", 2.5);
    XMLVoucher other = voucher("D", "Y", 100);
    Hashtable<XMLVoucher, String> safe = new Hashtable<XMLVoucher, String>();
    for(XMLVoucher v : Arrays.asList(ten, five, half, other))
      safe.put(v, "f" + v.getSerial());

    VoucherTableModel vtm = new VoucherTableModel();
    vtm.setVoucherList(safe, false);
    vtm.selectIssuer("X");

    // 2.5 is too small, and 5 is the smallest voucher that covers 3.
    assertEquals(Arrays.asList(five), vtm.autoSelectVouchers(3));
    // No single X voucher covers 12, so the largest go first: 10 + 5 = 15 ≥ 12.
    assertEquals(Arrays.asList(ten, five), vtm.autoSelectVouchers(12));
    // All of X totals 17.5, which is below 20, so there is no selection.
    assertNull(vtm.autoSelectVouchers(20));

    // committed vouchers are not chosen again
    vtm.commitVouchers(new java.util.ArrayList<XMLVoucher>(Arrays.asList(five)));
    // With 5 committed, the 10 is the only voucher left that covers 3.
    assertEquals(Arrays.asList(ten), vtm.autoSelectVouchers(3));
    // D belongs to issuer Y, and lookup does not find it once X is selected.
    assertNull(vtm.getVoucherBySerial("D"));
  }
}
