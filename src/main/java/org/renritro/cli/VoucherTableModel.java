package org.renritro.cli;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

import javax.swing.table.AbstractTableModel;

/**
 * The voucher list model implements a table model of the safe's vouchers,
 * with their SDS file names, the issuer selected to work with (empty for
 * all), and the vouchers committed to a request in progress.
 */
public final class VoucherTableModel extends AbstractTableModel
{
  private final String[] M_ColumnNames = {"Serial", "Issuer", "Asset", "Value"};

  /** Maps each voucher to its SDS file name. */
  private Hashtable<XMLVoucher, String> m_VoucherList = new Hashtable<XMLVoucher, String>();
  private String m_Issuer = "";
  private ArrayList<XMLVoucher> m_Committed = new ArrayList<XMLVoucher>();

  /**
   * Replace the vouchers of this model; any commitments are dropped.
   * 
   * @param vouchers The vouchers and their file names.
   * @param notify Whether table listeners are told of the change.
   */
  public synchronized void setVoucherList(Hashtable<XMLVoucher, String> vouchers, boolean notify)
  {
    m_VoucherList = new Hashtable<XMLVoucher, String>(vouchers);
    m_Committed.clear();

    if(notify)
      fireTableDataChanged();
  }

  /**
   * Select the issuer whose vouchers are worked with.
   * 
   * @param issuer The issuer, or empty for all.
   */
  public synchronized void selectIssuer(String issuer)
  {
    m_Issuer = (issuer == null) ? "" : issuer;
  }

  /**
   * Obtain all vouchers of the safe.
   * 
   * @return A copy of the voucher to file name map.
   */
  public synchronized Hashtable<XMLVoucher, String> getVoucherList()
  {
    return new Hashtable<XMLVoucher, String>(m_VoucherList);
  }

  /**
   * Obtain the vouchers of the selected issuer.
   * 
   * @return The voucher to file name map of that issuer.
   */
  public synchronized Hashtable<XMLVoucher, String> getIssuerVouchers()
  {
    Hashtable<XMLVoucher, String> ret = new Hashtable<XMLVoucher, String>();

    for(XMLVoucher voucher : m_VoucherList.keySet())
    {
      if(m_Issuer.isEmpty() || m_Issuer.equals(voucher.getIssuer()))
        ret.put(voucher, m_VoucherList.get(voucher));
    }

    return ret;
  }

  /**
   * Find a voucher of the selected issuer by its serial.
   * 
   * @param serial The serial number.
   * @return The voucher, or null if the issuer has none by that serial.
   */
  public synchronized XMLVoucher getVoucherBySerial(String serial)
  {
    for(XMLVoucher voucher : getIssuerVouchers().keySet())
    {
      if(voucher.getSerial().equals(serial))
        return voucher;
    }

    return null;
  }

  /**
   * Obtain a voucher of the selected issuer.
   * 
   * @return The first voucher, or null if there is none.
   */
  public synchronized XMLVoucher getFirstVoucher()
  {
    ArrayList<XMLVoucher> vouchers = new ArrayList<XMLVoucher>(getIssuerVouchers().keySet());

    return vouchers.isEmpty() ? null : vouchers.get(0);
  }

  /**
   * Choose uncommitted vouchers of the selected issuer that pay the given
   * amount: the smallest one that does alone, else the largest first until
   * the amount is reached.
   * 
   * @param amount The amount to pay.
   * @return The chosen vouchers, or null if the safe holds too little.
   */
  public synchronized ArrayList<XMLVoucher> autoSelectVouchers(double amount)
  {
    ArrayList<XMLVoucher> free = new ArrayList<XMLVoucher>(getIssuerVouchers().keySet());
    free.removeAll(m_Committed);
    Collections.sort(free, Comparator.comparingDouble(XMLVoucher::getNPV));

    ArrayList<XMLVoucher> ret = new ArrayList<XMLVoucher>();
    for(XMLVoucher voucher : free)
    {
      if(voucher.getNPV() >= amount)
      {
        ret.add(voucher);
        return ret;
      }
    }

    double sum = 0;
    Collections.reverse(free);
    for(XMLVoucher voucher : free)
    {
      ret.add(voucher);
      sum += voucher.getNPV();
      if(sum >= amount)
        return ret;
    }

    return null;
  }

  /**
   * Commit vouchers to a request in progress.
   * 
   * @param vouchers The vouchers.
   */
  public synchronized void commitVouchers(ArrayList<XMLVoucher> vouchers)
  {
    m_Committed.addAll(vouchers);
  }

  /**
   * Obtain the vouchers committed to a request in progress.
   * 
   * @return A copy of the committed list.
   */
  public synchronized ArrayList<XMLVoucher> getCommittedVouchers()
  {
    return new ArrayList<XMLVoucher>(m_Committed);
  }

  /**
   * Remove vouchers from the safe, and from the committed list.
   * 
   * @param vouchers The vouchers to remove.
   */
  public synchronized void removeVouchers(ArrayList<XMLVoucher> vouchers)
  {
    for(XMLVoucher voucher : vouchers)
    {
      m_VoucherList.remove(voucher);
      m_Committed.remove(voucher);
    }

    fireTableDataChanged();
  }

  /**
   * Add a voucher to the safe.
   * 
   * @param voucher The voucher.
   * @param file Its SDS file name.
   */
  public synchronized void addVoucher(XMLVoucher voucher, String file)
  {
    m_VoucherList.put(voucher, file);
    fireTableDataChanged();
  }

  /** {@inheritDoc} */
  @Override
  public int getRowCount()
  {
    return m_VoucherList.size();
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
    ArrayList<XMLVoucher> rows = new ArrayList<XMLVoucher>(m_VoucherList.keySet());
    if((row < 0) || (row >= rows.size()))
      return null;

    XMLVoucher voucher = rows.get(row);
    switch(col)
    {
      case 0:
        return voucher.getSerial();

      case 1:
        return voucher.getIssuer();

      case 2:
        return voucher.getAsset();

      case 3:
        return voucher.getNPV();

      default:
        return null;
    }
  }
}
