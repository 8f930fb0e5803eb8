package org.renritro.cli.parser;

import java.util.Hashtable;

import org.renritro.cli.VoucherShell;

/**
 * Dispatcher which hands each command line to the parser of its first word,
 * runs it, and waits for it to finish.
 * 
 *
 */
public final class ProcessCommand
   {
   /**Regex pattern which should delimit tokens in a command line.*/
   private static final String M_Whitespace = "[ \t]";
   /**Handle to the application's shell.*/
   private VoucherShell m_Shell;
   /**Parser of each command word.*/
   private Hashtable<String,CommandParser> m_Parsers;
   private ListParser m_ListParser;
   private BuyTokensParser m_BuyTokensParser;
   private RemoveParser m_RemoveParser;
   private FetchParser m_FetchParser;
   private PaymentParser m_PaymentParser;
   private PickupParser m_PickupParser;
   /**Result, or error, of the last command.*/
   private String m_Output;
   
   /**
    * Constructor, creates every parser once.
    * 
    * @param shell handle to application's VoucherShell.
    */
   public ProcessCommand(VoucherShell shell)
      {
      m_Shell = shell;
      m_Output = "";
      m_ListParser = new ListParser(shell);
      m_BuyTokensParser = new BuyTokensParser(shell);
      m_RemoveParser = new RemoveParser(shell);
      m_FetchParser = new FetchParser(shell);
      m_PaymentParser = new PaymentParser(shell);
      m_PickupParser = new PickupParser(shell);
      
      m_Parsers = new Hashtable<String,CommandParser>();
      m_Parsers.put("connect", new ConnectParser(shell));
      m_Parsers.put("disconn", new DisconnParser(shell));
      m_Parsers.put("login", new LoginParser(shell));
      m_Parsers.put("logout", new LogoutParser(shell));
      m_Parsers.put("list", m_ListParser);
      m_Parsers.put("buytoks", m_BuyTokensParser);
      m_Parsers.put("merge", new MergeParser(shell));
      m_Parsers.put("remove", m_RemoveParser);
      m_Parsers.put("help", new HelpParser(shell));
      m_Parsers.put("prices", new PricesParser(shell));
      m_Parsers.put("close", new CloseParser(shell));
      m_Parsers.put("create", new CreateParser(shell));
      }
   
   /**
    * Runs one command line and waits, up to the shell's timeout, while its
    * parser is busy.
    * 
    * @param cmd the command line.
    * @return {@code true} if the command ran, {@code false} on an error.
    */
   public boolean processCommand(String cmd)
      {
      String word = cmd.split(M_Whitespace)[0].toLowerCase();
      CommandParser parser = m_Parsers.get(word);
      if(parser == null)
         {
         m_Output = "Unknown command, " + word;
         return false;
         }
      
      //A result is only the one this command sets
      parser.m_ExecResult = "";
      boolean ok;
      try
         {
         ok = parser.parseCommand(cmd) && parser.executeCommand();
         long end = System.currentTimeMillis() + m_Shell.getTimeout();
         while(ok && parser.isBusy() && System.currentTimeMillis() < end)
            {
            Thread.sleep(50);
            }
         }
      catch(Exception e)
         {
         m_Shell.log().error("Command failed: " + cmd, e);
         m_Output = word + ": " + e;
         return false;
         }
      
      m_Output = ok ? parser.getResult() : parser.getError();
      return ok;
      }
   
   /**
    * Gets the result, or the error, of the last command.
    * @return the message, possibly empty.
    */
   public String getOutput()
      {
      return m_Output;
      }
   
   /**
    * Gets the list command parser.
    * @return the parser.
    */
   public ListParser getListProcessor()
      {
      return m_ListParser;
      }
   
   /**
    * Gets the buy tokens command parser.
    * @return the parser.
    */
   public BuyTokensParser getBuyTokensProcessor()
      {
      return m_BuyTokensParser;
      }
   
   /**
    * Gets the fetch command parser.
    * @return the parser.
    */
   public FetchParser getFetchProcessor()
      {
      return m_FetchParser;
      }
   
   /**
    * Gets the payment command parser.
    * @return the parser.
    */
   public PaymentParser getPaymentProcessor()
      {
      return m_PaymentParser;
      }
   
   /**
    * Gets the pickup command parser.
    * @return the parser.
    */
   public PickupParser getPickupProcessor()
      {
      return m_PickupParser;
      }
   
   /**
    * Gets the remove command parser.
    * @return the parser.
    */
   public RemoveParser getRemoveProcessor()
      {
      return m_RemoveParser;
      }
   }
