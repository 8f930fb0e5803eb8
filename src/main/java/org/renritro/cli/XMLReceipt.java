package org.renritro.cli;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * The XMLReceipt class holds one receipt of the safe, as read from its
 * <code>&lt;receipt/&gt;</code> element. Receipts are equal by all their fields.
 */
public final class XMLReceipt
{
  private String m_Payer;
  private String m_Payee;
  private double m_Quantity;
  /** Time of payment, in seconds. */
  private long m_Timestamp;

  private XMLReceipt(String payer, String payee, double quantity, long timestamp)
  {
    m_Payer = payer;
    m_Payee = payee;
    m_Quantity = quantity;
    m_Timestamp = timestamp;
  }

  /**
   * Build a receipt from its element.
   *
   * @param rElt The <code>&lt;receipt/&gt;</code> element.
   * @return The receipt.
   * @throws DocumentException If a field is missing or not a number.
   */
  public static XMLReceipt getReceiptRep(Element rElt) throws DocumentException
  {
    try
    {
      return new XMLReceipt(XMLVoucher.field(rElt, "payer"), XMLVoucher.field(rElt, "payee"),
          Double.parseDouble(XMLVoucher.field(rElt, "quantity")),
          Long.parseLong(XMLVoucher.field(rElt, "timestamp")));
    }
    catch(NumberFormatException nfe)
    {
      throw new DocumentException("Bad receipt number", nfe);
    }
  }

  /**
   * Obtain the paying safe.
   * 
   * @return The payer.
   */
  public String getPayer()
  {
    return m_Payer;
  }

  /**
   * Obtain the paid safe.
   * 
   * @return The payee.
   */
  public String getPayee()
  {
    return m_Payee;
  }

  /**
   * Obtain the amount paid.
   * 
   * @return The quantity.
   */
  public double getQuantity()
  {
    return m_Quantity;
  }

  /**
   * Obtain the time of payment.
   * 
   * @return The time in seconds.
   */
  public long getTimestamp()
  {
    return m_Timestamp;
  }

  /** {@inheritDoc} */
  @Override
  public boolean equals(Object other)
  {
    if(!(other instanceof XMLReceipt))
      return false;

    XMLReceipt rct = (XMLReceipt) other;
    return m_Payer.equals(rct.m_Payer) && m_Payee.equals(rct.m_Payee)
        && (m_Quantity == rct.m_Quantity) && (m_Timestamp == rct.m_Timestamp);
  }

  /** {@inheritDoc} */
  @Override
  public int hashCode()
  {
    return (m_Payer + m_Payee + m_Quantity + m_Timestamp).hashCode();
  }
}
