package org.renritro.cli;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * The receipt list model implements a table model of the receipts.
 */
public final class ReceiptTableModel extends AbstractTableModel
{
  /**
   * Column 0 has no header, and getValueAt always yields null for it, so getColumnClass reports
   * String for that column.
   */
  private final String[] M_ColumnNames = {"", "Type", "Voucher Safe", "Value - GAU", "Timestamp"};

  /**
   * Maps each receipt to its blob file name, and the rows are this table's keys. The constructor
   * keeps the caller's table itself, so changes either side makes through it show up here.
   */
  private Hashtable<XMLReceipt, String> m_ReceiptList;
  private ArrayList<XMLReceipt> m_Receipts;
  private VoucherShell m_Plugin;
  @SuppressWarnings("unused")
  private PublicKey m_SigKey;
  
  /**
   * Instantiate a ReceiptTableModel instance with the given receipt list.
   * 
   * @param receipts The hashtable of receipts and their file names.
   * @param plugin The plugin manager.
   */
  public ReceiptTableModel(Hashtable<XMLReceipt, String> receipts, VoucherShell plugin)
  {
    m_ReceiptList = receipts;
    m_Plugin = plugin;
  }
  
  /** {@inheritDoc} */
  @Override
  public int getRowCount()
  {
    return m_ReceiptList.size();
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
    if((col >= 0) && (col < M_ColumnNames.length))
      return M_ColumnNames[col];
    else
      return null;
  }

  /** {@inheritDoc} */
  @Override
  public Object getValueAt(int row, int col)
  {
    if((row >= m_ReceiptList.size()) || (row < 0))      
      return null;
    
    if((col < 0) || (col >= M_ColumnNames.length))      
      return null;
    
    Object ret = null;
    
    // Rows follow the hash table's key order, rebuilt on every call. Adding or removing one
    // receipt can renumber every row, and getReceiptAtRow uses the same order.
    m_Receipts = new ArrayList<XMLReceipt>(m_ReceiptList.keySet());
    
    XMLReceipt receipt = m_Receipts.get(row);
    
    // determine if this is an outgoing or incoming receipt
    VsSecrets sekrits = m_Plugin.getLoginSecrets();
    // A receipt is incoming when its payee is not the logged-in VS number. Columns 1 and 2 both
    // depend on this flag.
    boolean incoming = !(receipt.getPayee().equals(sekrits.getVSnumber()));
    
    switch (col)
    {
      case 0:
        break;
        
      case 1:
        if(incoming)
          ret = "In";
        else
          ret = "Out";
        
        break;
  
      case 2:
        String vs = null;
        
        if(incoming)
          vs = new String(receipt.getPayee());
        else
          vs = new String(receipt.getPayer());
        
        // strip any domain        
        int atIdx = vs.indexOf('@');
        // Only the part before the first '@' is shown, so "12345@host" becomes "12345". A value
        // without '@' is shown whole.
        if(atIdx != -1)
          vs = vs.substring(0, atIdx);
        
        ret = vs;
        
        break;
        
      case 3:
        ret = receipt.getQuantity();
        
        break;
        
      case 4:
        // The receipt timestamp is in seconds, and the long multiply gives milliseconds without
        // int overflow. For example, 86400 s becomes 86400000 ms.
        ret = new Date(receipt.getTimestamp() * 1000L);
        
        break;
        
      default:
        System.err.println("Impossible Receipt column number, " + col);
        break;
    }

    return ret;
  }

  /** {@inheritDoc} */
  @Override
  public Class getColumnClass(int col)
  {
    // The class is taken from row 0. With no receipts, getValueAt returns null and every column is
    // reported as String.
    Object val = getValueAt(0, col);
    
    if(val != null)
    {
      return val.getClass();
    }
    else
    {
      return String.class;
    }
  }

  /**
   * Obtain this model's receipt list.
   * 
   * @return A cloned copy of the current receipt list held as a table model.
   */
  public Hashtable<XMLReceipt, String> getReceiptList()
  {
    // The clone is shallow, so the receipt objects and file names stay shared with this model.
    return (Hashtable<XMLReceipt, String>) m_ReceiptList.clone();
  }

  /**
   * Obtain the receipt list item located at the given row.
   * 
   * @param row The row number.
   * @return The receipt instance. If the row is invalid, null is returned.
   */
  public XMLReceipt getReceiptAtRow(int row)
  {
    if((row >= m_ReceiptList.size()) || (row < 0))      
      return null;
    
    m_Receipts = new ArrayList<XMLReceipt>(m_ReceiptList.keySet());
    
    return m_Receipts.get(row);
  }
  
  /**
   * Add the given receipt, along with its blob file name, to this receipt model.
   * 
   * @param receipt The receipt.
   * @param file the name of the blob file.
   */
  public void addReceipt(XMLReceipt receipt, String file)
  {
    if((receipt == null) || (file == null))
      return;
    
    // put returns the earlier file name, so listeners are told only when a new receipt adds a row.
    // Replacing the file of an existing receipt changes no displayed cell.
    String newFile = m_ReceiptList.put(receipt, file);
    
    if(newFile == null)
      fireTableDataChanged();
  }
  
  /**
   * Remove the given receipt from this model.
   * 
   * @param receipt The receipt to remove.
   */
  public void removeReceipt(XMLReceipt receipt)
  {
    if(receipt != null)
    {
      m_ReceiptList.remove(receipt);
      // Listeners are notified even when the receipt was not present.
      fireTableDataChanged();
    }
  }
  
  /**
   * Merge the given receipt list with this receipt model, updating the table where necessary.
   * 
   * @param receiptList The receipt list to merge in.
   */
  public void mergeReceipts(Map<XMLReceipt, String> receiptList)
  {
    if((receiptList == null) || (receiptList.isEmpty()))
      return;
    
    // A receipt already present takes the merged file name.
    m_ReceiptList.putAll(receiptList);
    
    fireTableDataChanged();
  }
  
  /** {@inheritDoc} */
  @Override
  protected void finalize() throws Throwable
  {
    try
    {
      if((m_ReceiptList != null) && (!m_ReceiptList.isEmpty()))
        m_ReceiptList.clear();
      
      if((m_Receipts != null) && (!m_Receipts.isEmpty()))
        m_Receipts.clear();
    }
    finally
    {
      super.finalize();
    }
  }
}
