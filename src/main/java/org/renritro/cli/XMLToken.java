package org.renritro.cli;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * The XMLToken class holds one token, as read from its <code>&lt;token/&gt;</code>
 * element. Tokens are equal by issuer and serial.
 */
public final class XMLToken
{
  /** Value of one token in the units of the voucher that pays for it. */
  private static final double M_TokenValue = 0.05;

  private String m_Issuer;
  private String m_Asset;
  private String m_Serial;

  private XMLToken(String issuer, String asset, String serial)
  {
    m_Issuer = issuer;
    m_Asset = asset;
    m_Serial = serial;
  }

  /**
   * Build a token from its XML text.
   *
   * @param tokXML The <code>&lt;token/&gt;</code> element as a string.
   * @param spent Whether the token is known to be spent; the SpentTokenCache keeps that state.
   * @return The token.
   * @throws DocumentException If the text does not parse or a field is missing.
   */
  public static XMLToken getTokenRep(String tokXML, boolean spent) throws DocumentException
  {
    Element tElt = EncodingUtils.buildElement(tokXML);
    if(tElt == null)
      throw new DocumentException("Token would not parse: " + tokXML);

    return getTokenRep(tElt, spent);
  }

  /**
   * Build a token from its element.
   *
   * @param tElt The <code>&lt;token/&gt;</code> element.
   * @param spent Whether the token is known to be spent; the SpentTokenCache keeps that state.
   * @return The token.
   * @throws DocumentException If a field is missing.
   */
  public static XMLToken getTokenRep(Element tElt, boolean spent) throws DocumentException
  {
    return new XMLToken(XMLVoucher.field(tElt, "issuer"), XMLVoucher.field(tElt, "asset"),
        XMLVoucher.field(tElt, "serial"));
  }

  /**
   * Obtain the value of one token.
   *
   * @param asset The asset of the paying voucher.
   * @param units The units of the paying voucher.
   * @return The price of one token in those units.
   */
  public static Double getValueOfOneToken(String asset, String units)
  {
    return M_TokenValue;
  }

  /**
   * Obtain the XML form of this token, on one line.
   *
   * @return The <code>&lt;token/&gt;</code> element as a string.
   */
  public String toXML()
  {
    return "<token><issuer>" + m_Issuer + "</issuer><asset>" + m_Asset + "</asset><serial>"
        + m_Serial + "</serial></token>";
  }

  /**
   * Obtain the token's issuer.
   * 
   * @return The issuer.
   */
  public String getIssuer()
  {
    return m_Issuer;
  }

  /**
   * Obtain the token's serial.
   * 
   * @return The serial.
   */
  public String getSerial()
  {
    return m_Serial;
  }

  /** {@inheritDoc} */
  @Override
  public boolean equals(Object other)
  {
    if(!(other instanceof XMLToken))
      return false;

    XMLToken tok = (XMLToken) other;
    return m_Issuer.equals(tok.m_Issuer) && m_Serial.equals(tok.m_Serial);
  }

  /** {@inheritDoc} */
  @Override
  public int hashCode()
  {
    return (m_Issuer + ":" + m_Serial).hashCode();
  }
}
