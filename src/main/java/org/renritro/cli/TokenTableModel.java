package org.renritro.cli;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * The token list model implements a table model of the safe's tokens, and
 * keeps those committed to a request in progress.
 */
public final class TokenTableModel extends AbstractTableModel
{
  private final String[] M_ColumnNames = {"Issuer", "Token"};

  private VoucherShell m_Plugin;
  private ArrayList<XMLToken> m_Tokens = new ArrayList<XMLToken>();
  private ArrayList<XMLToken> m_Committed = new ArrayList<XMLToken>();

  /**
   * Instantiate a TokenTableModel instance.
   * 
   * @param plugin The plugin manager.
   */
  public TokenTableModel(VoucherShell plugin)
  {
    m_Plugin = plugin;
  }

  /**
   * Replace the tokens of this model; any commitments are dropped.
   * 
   * @param tokens The safe's tokens.
   */
  public synchronized void setTokenList(ArrayList<XMLToken> tokens)
  {
    m_Tokens = new ArrayList<XMLToken>(tokens);
    m_Committed.clear();
    fireTableDataChanged();
  }

  /**
   * Find tokens of an issuer that are neither committed nor spent before.
   * 
   * @param count How many tokens are wanted.
   * @param issuer The issuer.
   * @return That many tokens, or null if the safe has fewer.
   */
  public synchronized ArrayList<XMLToken> getAvailableTokens(int count, String issuer)
  {
    SpentTokenCache spent = m_Plugin.getSpentTokenCache();
    ArrayList<XMLToken> ret = new ArrayList<XMLToken>(count);

    for(XMLToken tok : m_Tokens)
    {
      if(ret.size() == count)
        break;

      if(tok.getIssuer().equals(issuer) && !m_Committed.contains(tok) && !spent.spentBefore(tok))
        ret.add(tok);
    }

    return (ret.size() == count) ? ret : null;
  }

  /**
   * Commit tokens to a request in progress.
   * 
   * @param tokens The tokens.
   */
  public synchronized void commitTokens(ArrayList<XMLToken> tokens)
  {
    m_Committed.addAll(tokens);
  }

  /**
   * Obtain the tokens committed to a request in progress.
   * 
   * @return A copy of the committed list.
   */
  public synchronized ArrayList<XMLToken> getCommittedTokens()
  {
    return new ArrayList<XMLToken>(m_Committed);
  }

  /**
   * Remove tokens from the safe, and from the committed list.
   * 
   * @param tokens The tokens to remove.
   */
  public synchronized void removeTokens(ArrayList<XMLToken> tokens)
  {
    m_Tokens.removeAll(tokens);
    m_Committed.removeAll(tokens);
    fireTableDataChanged();
  }

  /** {@inheritDoc} */
  @Override
  public int getRowCount()
  {
    return m_Tokens.size();
  }

  /** {@inheritDoc} */
  @Override
  public int getColumnCount()
  {
    return M_ColumnNames.length;
  }

  /** {@inheritDoc} */
  @Override
  public String getColumnName(int col)
  {
    return M_ColumnNames[col];
  }

  /** {@inheritDoc} */
  @Override
  public synchronized Object getValueAt(int row, int col)
  {
    if((row < 0) || (row >= m_Tokens.size()))
      return null;

    XMLToken tok = m_Tokens.get(row);
    return (col == 0) ? tok.getIssuer() : tok.getSerial();
  }
}
