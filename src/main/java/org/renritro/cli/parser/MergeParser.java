/*
 * Merges two or more vouchers of one issuer by sending a signed, encrypted revalidate request to
 * the service over XMPP. parseCommand takes the issuer after -i and the serials that follow it.
 * executeCommand needs a prior successful parse and a logged-in state. It refreshes the safe
 * listing, looks the serials up in the shared voucher model, takes 12 payment tokens from the
 * token model, builds and sends the request, then waits for the reply and passes it to the shell's
 * OFS listener. m_Busy is set while executing and cleared on each return except the one taken when
 * a token purchase is started instead.
 */
package org.renritro.cli.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.renritro.cli.OFSMessage;
import org.renritro.cli.TokenTableModel;
import org.renritro.cli.VoucherRequest;
import org.renritro.cli.VoucherShell;
import org.renritro.cli.VoucherTableModel;
import org.renritro.cli.VsSecrets;
import org.renritro.cli.VsState;
import org.renritro.cli.XMLToken;
import org.renritro.cli.XMLVoucher;

public final class MergeParser extends CommandParser {

    public MergeParser(VoucherShell shell) {
        super(shell);
    }
    
    /**
     * Caps the serials per merge and also sizes the serial vector.
     */
    private final int   M_MaxVouchers = 25;
    
    private Vector<String>  m_InputSerials = new Vector<String>(M_MaxVouchers);
    private String          m_Issuer = "";

    @Override
    public boolean parseCommand(String cmd) {
        if (cmd == null || cmd.isEmpty())
            return (m_ParsedOk = false);
  
        m_CommandLine   = new String(cmd);
        m_ParsedOk      = true;
        // Resetting the serials and issuer here keeps a reused parser from carrying values over
        // from an earlier command.
        m_InputSerials.clear();
        m_Issuer        = "";
        m_Busy          = false;
        
        String[]    inspecs = m_CommandLine.split(M_Whitespace);
        // At most M_MaxVouchers+2, i.e. 27, tokens are accepted; a 28-token line is refused before
        // the -i check.
        if (inspecs.length > M_MaxVouchers+2) {
            m_ErrMsg = "too many vouchers specified, max is "+M_MaxVouchers;
            return (m_ParsedOk = false);
        }
        
        ArrayList<String>    allArgs = new ArrayList<String>(inspecs.length);
        for (int i = 0; i < inspecs.length; i++)
            allArgs.add(inspecs[i]);
        
        // Only the first -i counts, and tokens before it are never taken as serials.
        int iloc = allArgs.indexOf("-i");
        if (iloc == -1) {
            m_ErrMsg = "missing -i <issuer> specification";
            return (m_ParsedOk = false);
        }

        try {
            // A trailing -i makes get throw, which is reported as a missing issuer name; otherwise
            // iloc moves to the first token after the name.
            m_Issuer = allArgs.get(iloc + 1);
            iloc += 2;
        }
        catch (IndexOutOfBoundsException ioobe) {
            m_ErrMsg = "-i specified without Issuer name";
            return (m_ParsedOk = false);
        }
        
        // remainder should be voucher serial numbers to merge
        for (int i = iloc; i < inspecs.length; i++)
            m_InputSerials.add(inspecs[i]);
        
        // Example: "merge -i ACME a b" gives issuer ACME and serials a and b; a single serial is
        // refused.
        if (m_InputSerials.size() < 2) {
            m_ErrMsg = "must select at least two vouchers to merge";
            return (m_ParsedOk = false);
        }

        return m_ParsedOk;
    }

    // executeCommand as per the interface contract. All command execute code
    // should be here. If execution fails here it's not a parse error.
    // if the execution starts an async task this returns without setting the
    // result string, so always check isBusy() before talking to the result data
    @Override
    synchronized public boolean executeCommand() {
        if (!m_ParsedOk) {
            m_Shell.log().error("Attempt to execute command which failed parse");
            return false;
        }
        
        m_Busy = true;
        m_ExecResult    = "";
        m_ErrMsg        = "";
        
        VsState stData = m_Shell.getVsState();
        
        if (!stData.isLoggedIn()) {
            m_ErrMsg = "must be logged in to merge vouchers";
            m_Busy = false;
            return false;
        }
        
        // refresh the safe contents before looking up the vouchers
        ListParser          lp = m_Shell.getCommandProcessor().getListProcessor();
        // The safe listing and voucher list are rebuilt before the issuer is selected and serials
        // are looked up.
        lp.querySafeContents(true);
        lp.rebuildVoucherList(true);
        
        VoucherTableModel vtm = m_Shell.getVoucherModel();
        vtm.selectIssuer(m_Issuer);
        
        ArrayList<XMLVoucher>    mergeVouchers = new ArrayList<XMLVoucher>(m_InputSerials.size());
        Iterator<String>        serialIt = m_InputSerials.iterator();
                
        while (serialIt.hasNext()) {
            String  serial  = serialIt.next();
            XMLVoucher  vouch=  vtm.getVoucherBySerial(serial);
            if (vouch == null) {
                if (!m_Shell.scriptMode())
                    System.err.println("voucher with serial no. "+serial+" not found");
                // Unknown serials are dropped from m_InputSerials itself, so a later execution
                // without a new parse uses only the serials found here.
                serialIt.remove();
                continue;
            }
            mergeVouchers.add(vouch);
        }
        
        // Dropping unknown serials can leave fewer than two, even though parsing required two.
        if(mergeVouchers.size() < 2) {
            m_ErrMsg = "need at least two vouchers to merge";
            m_Busy = false;
            return false;
        }
        
        // make sure there are 12 tokens available in the issuer, auto purchase if not
        TokenTableModel ttm = m_Shell.getTokenModel();
        ArrayList<XMLToken>    safeTokens = ttm.getAvailableTokens( 12, m_Issuer);
        if (safeTokens == null) {
            BuyTokensParser btp = m_Shell.getCommandProcessor().getBuyTokensProcessor();
            // This parser is registered with the purchaser before buying. When the purchase
            // reports no immediate error, true is returned with m_Busy still set and no result
            // string, so this call does not send the merge.
            btp.recordInvoker(this);
            if (!m_Shell.scriptMode())
                System.out.println("Insufficient tokens available; purchasing tokens to do merge");
            btp.purchaseTokens();
            // A purchase refused before sending ends the merge with its reason.
            if (!btp.getError().isEmpty()) {
                m_ErrMsg = btp.getError();
                m_Busy = false;
                return false;
            }
            return true;
        }
        
        // construct the merge command
        XMPPConnection    conn    = m_Shell.getOFSConnection();
        VsSecrets            secData = m_Shell.getLoginSecrets();
        OFSMessage            merge = new OFSMessage();
        
        merge.setType(IQ.Type.SET);
        merge.setFrom   (conn.getUser());
        merge.setTo     (conn.getServiceName());
        // The packet ID, "valid_" plus the state's next OFS id, is what the reply collector below
        // filters on.
        merge.setPacketID("valid_"+stData.getNextOFSid());
        merge.setOpcode ("REQ_revalidate");
        merge.setVoucher_publisher(secData.getPublisher());

        VoucherRequest    vReq    = new VoucherRequest();
        vReq.setAction("merge");
        vReq.setSigningVS(secData.getVSnumber());
        vReq.setFolderHash(new String(secData.getVoucherIndex()));
        vReq.setFolderCap(secData.getVouchRWCap());
        merge.setVouchReq(vReq);
        
        // Only vouchers that have an entry in the model's list go into the request, keyed by that
        // entry's file name.
        Hashtable<XMLVoucher, String> vouchers = vtm.getVoucherList();
        HashMap<String, XMLVoucher>  inpVouchers = vReq.getVouchers();
        Iterator<XMLVoucher>  vouchIt = mergeVouchers.iterator();
        while (vouchIt.hasNext()) {
            XMLVoucher  voucher = vouchIt.next();
            String      sdsFile = vouchers.get(voucher);
            if (sdsFile != null)
                inpVouchers.put(sdsFile, voucher);
        }
        vReq.setInitialized();

        // add the 12 payment tokens and sign
        for (int i = 0; i < 12; i++)
            vReq.addPaymentToken(safeTokens.get(i));
        
        // Signing comes before encryption, so the signature covers the plain details; either
        // failure stops the merge before any model is committed.
        if (!vReq.signDetails(secData.getPrivKey())) {
            m_ErrMsg = "Unable to sign VR with VS privkey";
            m_Busy = false;
            return false;
        }
        
        // encrypt with the VP pubkey before shipping it out
        if (!vReq.encryptDetails(secData.getVPKey(), true)) {
            m_ErrMsg = "Unable to encrypt VR with VP pubkey";
            m_Busy = false;
            return false;
        }
                
        // update the token/voucher models, send the merge request
        vtm.commitVouchers(mergeVouchers);
        ttm.commitTokens(safeTokens);
        
        PacketIDFilter                    pFilter = new PacketIDFilter(merge.getPacketID());
        // The collector exists before sending so a fast reply with the matching ID is still
        // captured; cancel releases it once a reply or the timeout arrives.
        PacketCollector    repColl = conn.createPacketCollector(pFilter);
        
        conn.sendPacket(merge);
        stData.setLastActivity(merge);
        
        OFSMessage    rep = (OFSMessage)repColl.nextResult(m_Shell.getTimeout());
        repColl.cancel();
        // With no reply within the shell timeout, an error reply with code 504 and the same packet
        // ID is built, so the listener handles a timeout the same way as an error from the server.
        if (rep == null) {
            rep = new OFSMessage();
            rep.setOpcode   ("REP_validation");
            rep.setFrom     (merge.getTo());
            rep.setTo       (merge.getFrom());
            rep.setPacketID (merge.getPacketID());
            rep.setType     (IQ.Type.ERROR);
            rep.setErrcode  (504);
            rep.setErrmsg   ("timed out");
        }
        m_Shell.getOFSListener().processPacket(rep);
        
        m_ExecResult = "voucher merge completed";
        m_Busy = false;
        return true;
    }    
}
