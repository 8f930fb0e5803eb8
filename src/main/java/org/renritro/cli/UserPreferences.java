package org.renritro.cli;

import java.util.Properties;

/**
 * The UserPreferences class holds the user's choices from the settings.
 */
public final class UserPreferences
{
  private int m_TokenLotSize;

  /**
   * Instantiates a new UserPreferences object.
   * 
   * @param settings The shell's settings.
   */
  public UserPreferences(Properties settings)
  {
    m_TokenLotSize = Integer.parseInt(settings.getProperty("tokenLotSize", "20").trim());
  }

  /**
   * Obtain how many tokens a purchase buys when no count is given.
   * 
   * @return The token lot size.
   */
  public int getTokenLotSize()
  {
    return m_TokenLotSize;
  }
}
