package org.renritro.cli.parser;

import org.renritro.cli.VoucherShell;

public final class PricesParser extends CommandParser {

    public PricesParser(VoucherShell shell) {
        super(shell);
    }    
 
    @Override
    public boolean parseCommand(String cmd) {
        if (cmd == null || cmd.isEmpty())
            return (m_ParsedOk = false);
  
        // Any non-empty command line parses; no arguments are checked.
        m_CommandLine   = new String(cmd);
        m_ParsedOk      = true;
        
        return m_ParsedOk;
    }

    // executeCommand as per the interface contract. All command execute code
    // should be here. If execution fails here it's not a parse error.
    @Override
    public boolean executeCommand() {
        if (!m_ParsedOk) {
            m_Shell.log().error("Attempt to execute command which failed parse");
            return false;
        }       
        // Execution always succeeds with this fixed message. This method is not synchronized and
        // never sets the busy flag.
        m_ExecResult    = "Not yet implemented, use a graphical client.";
        return true;
    }    
}
