package org.renritro.cli;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * The XMLVoucher class holds one voucher of the safe, as read from its
 * <code>&lt;voucher/&gt;</code> element. Vouchers are equal by serial number.
 */
public final class XMLVoucher
{
  private String m_Serial;
  private String m_Issuer;
  private String m_Asset;
  private String m_Units;
  private double m_Quantity;

  /**
   * Instantiates a new XMLVoucher object.
   *
   * @param serial The serial number.
   * @param issuer The issuer.
   * @param asset The asset.
   * @param units The units the quantity is in.
   * @param quantity The quantity.
   */
  private XMLVoucher(String serial, String issuer, String asset, String units, double quantity)
  {
    m_Serial = serial;
    m_Issuer = issuer;
    m_Asset = asset;
    m_Units = units;
    m_Quantity = quantity;
  }

  /**
   * Build a voucher from its <code>&lt;voucher/&gt;</code> element.
   *
   * @param vElt The voucher element.
   * @return The voucher.
   * @throws DocumentException If a field is missing or the quantity is not a number.
   */
  public static XMLVoucher getVoucherRep(Element vElt) throws DocumentException
  {
    try
    {
      return new XMLVoucher(field(vElt, "serial"), field(vElt, "issuer"), field(vElt, "asset"),
          field(vElt, "units"), Double.parseDouble(field(vElt, "quantity")));
    }
    catch(NumberFormatException nfe)
    {
      throw new DocumentException("Bad voucher quantity", nfe);
    }
  }

  /**
   * Obtain the trimmed text of a required child element.
   *
   * @param elt The parent element.
   * @param name The child's name.
   * @return The child's text.
   * @throws DocumentException If the parent or the child is missing.
   */
  static String field(Element elt, String name) throws DocumentException
  {
    Element child = (elt == null) ? null : elt.element(name);
    if(child == null)
      throw new DocumentException("Missing <" + name + "/>");

    return child.getTextTrim();
  }

  /**
   * Obtain the XML form of this voucher.
   *
   * @return The <code>&lt;voucher/&gt;</code> element as a string.
   */
  public String toXML()
  {
    return "<voucher><serial>" + m_Serial + "</serial><issuer>" + m_Issuer + "</issuer><asset>"
        + m_Asset + "</asset><units>" + m_Units + "</units><quantity>" + m_Quantity
        + "</quantity></voucher>";
  }

  /**
   * Obtain the voucher's serial.
   * 
   * @return The serial.
   */
  public String getSerial()
  {
    return m_Serial;
  }

  /**
   * Obtain the voucher's issuer.
   * 
   * @return The issuer.
   */
  public String getIssuer()
  {
    return m_Issuer;
  }

  /**
   * Obtain the voucher's asset.
   * 
   * @return The asset.
   */
  public String getAsset()
  {
    return m_Asset;
  }

  /**
   * Obtain the units the quantity is in.
   * 
   * @return The units.
   */
  public String getUnits()
  {
    return m_Units;
  }

  /**
   * Obtain the units that outputs paid from this voucher are asked in.
   *
   * @return The voucher's units.
   */
  public String baseUnits()
  {
    return m_Units;
  }

  /**
   * Obtain the net present value; no demurrage is charged, so it is the quantity.
   *
   * @return The voucher's value.
   */
  public double getNPV()
  {
    return m_Quantity;
  }

  /** {@inheritDoc} */
  @Override
  public boolean equals(Object other)
  {
    return (other instanceof XMLVoucher) && m_Serial.equals(((XMLVoucher) other).m_Serial);
  }

  /** {@inheritDoc} */
  @Override
  public int hashCode()
  {
    return m_Serial.hashCode();
  }
}
