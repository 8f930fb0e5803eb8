/*
 * Ends the shell's current session for the logout command. Parsing rejects only a null or empty
 * line and keeps it lower-cased, then executing logs the shell out if its state reports a login
 * and sets a message saying which VS was left.
 */
package org.renritro.cli.parser;

import org.renritro.cli.VoucherShell;
import org.renritro.cli.VsState;

/** LogoutParser handles the logout command */
public final class LogoutParser extends CommandParser {
    public LogoutParser (VoucherShell shell)  {super(shell);}

    @Override
    public boolean parseCommand(String cmd) {
        if (cmd == null || cmd.isEmpty())
            return (m_ParsedOk = false);
        
        m_CommandLine = cmd.toLowerCase();
        return (m_ParsedOk = true);
    }
    
    @Override
    synchronized public boolean executeCommand() {
        if (!m_ParsedOk) {
            m_Shell.log().error("Attempt to execute command which failed parse");
            return false;
        }

        m_Busy = true;
        
        VsState stData = m_Shell.getVsState();
        if ((stData != null) && stData.isLoggedIn()) {
            // The VS number is read before doLogout so the message can still name it.
            String	vs = m_Shell.getLoginSecrets().getVSnumber();
            m_Shell.doLogout();
            if (m_Shell.webserverMode())
                m_ExecResult = new String("Logged out of merchant VS");
            else
                m_ExecResult = new String("Logged out of " + vs);
        }
        else
            m_ExecResult = new String("Not currently logged in");

        m_Busy = false;
        if (!m_Shell.scriptMode())
            m_Shell.log().debug(m_ExecResult);

        // Already being logged out still counts as success.
        return true;
    }
}
