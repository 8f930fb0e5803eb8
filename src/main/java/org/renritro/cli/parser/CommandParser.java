package org.renritro.cli.parser;

import org.renritro.cli.VoucherShell;

/**
 * Abstract superclass that demands the two basic functions every OFS
 * command parser must have.
 * 
 *
 */
public abstract class CommandParser
   {
   /**Regex pattern which should delimit tokens in a command line.*/
   protected final String M_Whitespace = "[ \t]";
   /**Original command line from user.*/
   protected String m_CommandLine;
   /**Command line parsed okay.*/
   protected boolean m_ParsedOk;
   /**Handle to the application's shell.*/
   protected VoucherShell m_Shell;
   /**Error while parsing or executing command.*/
   protected String m_ErrMsg;
   /**Command execution result message.*/
   protected String m_ExecResult;
   /**Parser is busy processing the command, don't interrupt.*/
   protected boolean m_Busy;
   
   /**
    * Constructor, that's it.
    * 
    * @param shell handle to application's {@code VoucherShell}.
    */
   public CommandParser(VoucherShell shell)
      {
      m_Shell = shell;
      // Both start as empty strings rather than null, so getError and getResult return text before
      // any command runs.
      m_ErrMsg = "";
      m_ExecResult = "";
      }
   
   /**
    * parseCommand must run first, because the executeCommand implementations refuse to act unless
    * it set m_ParsedOk.
    */
   abstract boolean parseCommand(String cmd);
   abstract boolean executeCommand();

   /**
    * If a command didn't parse or execute, this says why.
    * @return The error message in String form.
    */
   public String getError()
      {
      return m_ErrMsg;
      }
   
   /**
    * Gets result message of executing a command.
    * @return String of execution result message.
    */
   public String getResult()
      {
      return m_ExecResult;
      }
   
   /**
    * Returns whether parser is busy processing the command.
    * @return {@code true} if parser is busy, {@code false} otherwise.
    */
   public boolean isBusy()
      {
      return m_Busy;
      }

   }
