package org.renritro.cli.parser;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.renritro.cli.EncodingUtils;
import org.renritro.cli.OFSMessage;
import org.renritro.cli.VoucherRequest;
import org.renritro.cli.VoucherShell;
import org.renritro.cli.VoucherTableModel;
import org.renritro.cli.VsSecrets;
import org.renritro.cli.VsState;
import org.renritro.cli.XMLToken;
import org.renritro.cli.XMLVoucher;

/**
 * Parser which processes the buy tokens command
 * 
 *
 */
public final class BuyTokensParser extends CommandParser
   {
   //This class implements/extends the following pseudo-OFS commands:
   //  buytoks
   /**Minimum number of tokens user is allowed to purchase.*/
   private static final int M_MinTokens = 10;
   /**Maximum number of tokens user is allowed to purchase.*/
   private static final int M_MaxTokens = 200;
   /**Lot size stipulated for the purchase, or 0 to use application default.*/
   private int m_LotSize;
   /**If non-empty, the list of vouchers that must be used in payment.*/
   private ArrayList<String> m_VoucherSerials;
   /**Command parser that called this parser directly, if that's the case.*/
   private CommandParser m_InvokingParser;
   
   /**
    * Constructor.
    * 
    * @param shell handle to application's VoucherShell.
    */
   public BuyTokensParser(VoucherShell shell)
      {
      super(shell);
      //
      m_VoucherSerials = new ArrayList<String>();
      }
   
   /**
    * Accepts "buytoks [-n count] [serial ...]". Null or empty input fails without setting
    * m_ErrMsg. Each call resets lot size, invoker and serials, so nothing carries over from an
    * earlier command.
    */
   @Override
   public boolean parseCommand(String cmd)
      {
      int tCnt;
      int cIdx;
      Integer Count;
      
      if(cmd == null || cmd.isEmpty())
         {
         m_ParsedOk = false;
         return false;
         }
      
      m_CommandLine = new String(cmd);
      m_ParsedOk = true;
      // A fresh parse drops any recorded invoker, so recordInvoker has to be called after parsing
      // for the completion callback to happen.
      m_InvokingParser = null;
      m_LotSize = 0;
      m_VoucherSerials.clear();
      
      //E.g., buytoks -n 200 ZWMJMV-MM7MEU
      String[] buyArgs = m_CommandLine.split(M_Whitespace);
      // The split is on a single space or tab, so doubled blanks produce empty strings that are
      // then handled like any other argument.
      ArrayList<String>allArgs = new ArrayList<String>(buyArgs.length);
      for(int i=0;i<buyArgs.length;i++)
         {
         allArgs.add(buyArgs[i]);
         }
      
      // Only the first -n counts, and the argument right after it is the count.
      cIdx = allArgs.indexOf("-n");
      if(cIdx != -1)
         {
         //Explicit lot size was requested
         String cnt = null;
         // Throws when -n is the last argument.
         try{ cnt = allArgs.get(cIdx + 1); }
         catch(IndexOutOfBoundsException ioobe)
            {
            m_ErrMsg = "-n specified without token count";
            m_ParsedOk = false;
            }
         
         if(m_ParsedOk)
            {
            Count = null;
            // A non-numeric count such as "20x" ends the parse at once.
            try{ Count = Integer.parseInt(cnt); }
            catch(NumberFormatException nfe)
               {
               m_ErrMsg = "Invalid token count, " + cnt;
               m_ParsedOk = false;
               return false;
               }
            
            tCnt = Count;
            //
            if(tCnt >= M_MinTokens && tCnt <= M_MaxTokens)
               {
               m_LotSize = tCnt;
               }
            else
               {
               m_ErrMsg = "Illegal token count, "+tCnt+"; ";
               m_ErrMsg += "min " + M_MinTokens + " max " + M_MaxTokens;
               m_ParsedOk = false;
               }
            }
         
         if(!m_ParsedOk)
            {
            return false;
            }
         }
      
      //Look for remaining args as explicit payment vouchers
      VoucherTableModel vtm = m_Shell.getVoucherModel();
      XMLVoucher voucher;
      String serNum;
      //Skip the command word itself
      int sStart = 1;
      
      // With -n, serials are read only after the count, so arguments between the command word and
      // -n are ignored. For example, "buytoks -n 200 A B" gives cIdx 1, sStart 3 and serials A, B.
      if(cIdx != -1)
         {
         sStart = cIdx + 2;
         }
      
      for(int j = sStart; j < allArgs.size(); j++)
         {
         serNum = null;
         try{ serNum = allArgs.get(j); }
         catch(IndexOutOfBoundsException ioobe)
            {
            m_Shell.log().error("Unexpected array overflow", ioobe);
            m_ParsedOk = false;
            break;
            }
         
         //Collect serials here; validity is checked below.
         m_VoucherSerials.add(serNum);
         }

      // Every unknown serial overwrites m_ErrMsg, so only the last one is reported, but any miss
      // fails the parse.
      if(!m_VoucherSerials.isEmpty())
         {
         //Check each voucher for known serial number
         vtm.getVoucherList();
         for(String serNo : m_VoucherSerials)
            {
            voucher = vtm.getVoucherBySerial(serNo);
            if(voucher == null)
               {
               m_ErrMsg = "Voucher serial number ";
               m_ErrMsg += serNo + " not found in safe";
               m_ParsedOk = false;
               }
            }
         }
      
      //A refused parse leaves nothing for a later purchaseTokens
      if(!m_ParsedOk)
         {
         m_LotSize = 0;
         m_VoucherSerials.clear();
         }
      
      return m_ParsedOk;
      }

   @Override
   public boolean executeCommand()
      {
      // A true result means the purchase protocol was started. The outcome comes back later
      // through processPurchTokenReply.
      if(!m_ParsedOk)
         {
         m_Shell.log().error("Attempt to execute command that failed to parse");
         return false;
         }

      //Do protocol to buy tokens
      purchaseTokens();
      return m_ErrMsg.isEmpty();
      }
   
   /**
    * Records another parser as having initiated the token purchase process,
    * so this parser can notify that again upon conclusion of token purchasing.
    * 
    * @param parser caller's {@code CommandParser} object
    */
   public void recordInvoker(CommandParser parser)
      {
      // A null parser is ignored and any invoker already recorded is kept.
      if(parser != null)
         {
         m_InvokingParser = parser;      
         }
      }
   
   /**
    * Performs protocol to buy tokens: selects payment vouchers, builds,
    * signs and encrypts a {@code VoucherRequest}, and sends it to OFS.
    */
   public synchronized void purchaseTokens()
      {
      // Cleared again in processPurchTokenReply once OFS answers, or below when nothing is sent.
      // There m_ErrMsg gets the reason, and lot size and serials are dropped as after a reply.
      m_Busy = true;                 //The buy tokens parser is busy
      m_ErrMsg = "";
      double grVal;

      // Zero means no -n was given, so the user's preferred lot size is used instead.
      if(m_LotSize <= 0)
         {
         m_LotSize = m_Shell.getUserPreferences().getTokenLotSize();
         }
      
      //Note list parser already has XMPP connection from shell
      ListParser lp = m_Shell.getCommandProcessor().getListProcessor();
      // The voucher list is refreshed first, so selection and the issuer-voucher map below reflect
      // the current safe.
      lp.queryVouchers(null, true);
      lp.rebuildVoucherList(true);
      
      VoucherTableModel vtm = m_Shell.getVoucherModel();
      Hashtable<XMLVoucher,String> vouchers = vtm.getIssuerVouchers();
      XMLVoucher pmtVoucher;
      
      //Assume all tokens of same issuer and type
      XMLVoucher first = vtm.getFirstVoucher();
      // Every token is priced from the first voucher's asset and units.
      Double oneToken = XMLToken.getValueOfOneToken(first.getAsset(),
            first.getUnits());
      // Price is lot size times the value of one token. For example, 20 tokens at 0.05 each gives
      // grVal 1.0.
      grVal = m_LotSize * oneToken;
      
      ArrayList<XMLVoucher>pmtVouchers = new ArrayList<XMLVoucher>();

      if(!m_VoucherSerials.isEmpty())
         {
         //Handle manual voucher selection
         boolean enough;
         
         //These vouchers have been checked before and are known in safe
         for(String serNum : m_VoucherSerials)
            {
            pmtVoucher = vtm.getVoucherBySerial(serNum);
            pmtVouchers.add(pmtVoucher);
            }

         double sum = 0;
         enough = false;
         // Vouchers are summed in the order given and the check stops once the total reaches
         // grVal. For example, with grVal 1.0 and NPVs 0.6, 0.5, 0.3 it stops at the second, yet
         // all three are still sent as inputs.
         for(XMLVoucher vouch : pmtVouchers)
            {
            sum += vouch.getNPV();
            if(sum >= grVal)
               {
               enough = true;
               break;
               }
            }
         
         if(!enough)
            {
            if(!m_Shell.scriptMode())
               {
               System.err.println("Cannot purchase tokens, " +
                     "insufficient voucher value offered as payment");
               }
            
            m_ErrMsg = "Cannot purchase tokens, insufficient voucher value offered as payment";
            m_LotSize = 0;
            m_VoucherSerials.clear();
            m_Busy = false;
            return;
            }
         }
      else
         {
         //Auto-select the voucher, if one is available.
         pmtVouchers = vtm.autoSelectVouchers(grVal);
         }
      
      // A null or empty list from either branch means there is nothing to pay with.
      if(pmtVouchers == null || pmtVouchers.isEmpty())
         {
         m_Shell.log().error("Cannot purchase tokens, no payment vouchers available");
         if(!m_Shell.scriptMode())
            {
            System.err.println("Cannot purchase tokens, no payment vouchers available; is Issuer set?");
            }
         
         m_ErrMsg = "Cannot purchase tokens, no payment vouchers available";
         m_LotSize = 0;
         m_VoucherSerials.clear();
         m_Busy = false;
         return;
         }
      
      //Gather up info for the VoucherRequest
      VsSecrets secData = m_Shell.getLoginSecrets();
      VoucherRequest vReq = new VoucherRequest();

      // One input is split into the tokens and any change, while several inputs are merged.
      if(pmtVouchers.size() == 1)
         {
         vReq.setAction("split");
         }
      else
         {
         vReq.setAction("merge");
         }

      vReq.setSigningVS(secData.getVSnumber());
      vReq.setFolderHash(new String(secData.getVoucherIndex()));
      vReq.setFolderCap(secData.getVouchRWCap());
      
      HashMap<String,XMLVoucher> inpVouchers = vReq.getVouchers();
      //Note vouchers were checked as valid or not before
      for(XMLVoucher voucher : pmtVouchers)
         {
         // Inputs are keyed by the file name the issuer-voucher map holds for each voucher.
         String sdsFile = vouchers.get(voucher);
         inpVouchers.put(sdsFile, voucher);
         }
      
      vReq.addOutputValue(grVal,first.baseUnits());

      vReq.setInitialized();
      //Sign with VS and encrypt with VP
      if(!vReq.signDetails(secData.getPrivKey()))
         {
         m_Shell.log().error("Unable to sign VR with VS privkey");
         if(!m_Shell.scriptMode())
            {
            System.err.println("Could not buy tokens, unable to sign request");
            }
         
         m_ErrMsg = "Could not buy tokens, unable to sign request";
         m_LotSize = 0;
         m_VoucherSerials.clear();
         m_Busy = false;
         return;
         }

      if(!vReq.encryptDetails(secData.getVPKey(), false))
         {
         m_Shell.log().error("Unable to encrypt VR with VP pubkey");
         if(!m_Shell.scriptMode())
            {
            System.err.println("Could not buy tokens, error encrypting request");
            }
         
         m_ErrMsg = "Could not buy tokens, error encrypting request";
         m_LotSize = 0;
         m_VoucherSerials.clear();
         m_Busy = false;
         return;
         }

      //Commit the payment vouchers to concurrent usage
      vtm.commitVouchers(pmtVouchers);
      
      sendPurchaseTokens(vReq);
      }
   
   /**
    * Sends the token purchase request to OFS.
    * 
    * @param vReq {@code VoucherRequest} object whose contents are built up
    * and encrypted by {@code purchaseTokens}.
    */
   private void sendPurchaseTokens(VoucherRequest vReq)
      {
      if(vReq == null || !vReq.isEncrypted())
         {
         m_Shell.log().error("Null or unencrypted <voucherRequest/> for " +
               "token purchase");
         return;
         }

      VsState state = m_Shell.getVsState();
      if(!state.isLoggedIn())               //Sanity check
         {
         m_Shell.log().error("Cannot buy tokens while not logged in!");
         return;
         }
      
      XMPPConnection conn = m_Shell.getOFSConnection();
      
      //Build the packet
      OFSMessage buyTok = new OFSMessage();
      buyTok.setType(IQ.Type.SET);
      buyTok.setFrom(conn.getUser());
      buyTok.setTo(conn.getServiceName());
      // The same id keys the reply filter registered below.
      buyTok.setPacketID("purch_"+state.getNextOFSid());
      
      buyTok.setOpcode("REQ_purchase_tokens");
      buyTok.setVoucher_publisher(m_Shell.getLoginSecrets().getPublisher());
      
      //V.R. already encrypted with VP pubkey
      buyTok.setVouchReq(vReq);
      
      //Add packet filter to receive purchTok update confirmation from OFS
      PacketIDFilter pFilter = new PacketIDFilter(buyTok.getPacketID());
      // The filter is registered before sending, so a fast reply still matches it.
      m_Shell.getOFSListener().addFilter(buyTok.getPacketID(), pFilter);

      //Send the command for token purchase update to OFS
      conn.sendPacket(buyTok);
      state.setLastActivity(buyTok);
      }
   
   /**
    * Follows up on the return of a {@code REP_tokens_purchased} reply from OFS.
    * 
    * @param purchRep {@code OFSMessage} packet carrying the reply
    */
   public void processPurchTokenReply(OFSMessage purchRep)
      {
      if(purchRep == null || !purchRep.getOpcode()
            .equalsIgnoreCase("REP_tokens_purchased"))
         {
         m_Shell.log().error("Bad token purchase reply received");
         m_Busy = false;
         return;
         }
      
      FetchParser fetchParser = m_Shell
            .getCommandProcessor().getFetchProcessor();
      String err;
      
      err = "could not process token purchase";

      if(purchRep.getType() == IQ.Type.ERROR)
         {
         m_Shell.log().error("Error purchasing tokens, code "+
               purchRep.getErrcode()+": "+ purchRep.getErrmsg());
         if(!m_Shell.scriptMode())
            {
            System.err.println(err+", code "+purchRep.getErrcode()
               +": "+purchRep.getErrmsg());
            }
         
         m_Busy = false;
         fetchParser.setNotBusy();
         return;
         }
      
      VsSecrets secrets = m_Shell.getLoginSecrets();

      //Payment was input, single <purchased/> element in reply
      //Purchase confirmation from VP.
      String decPurch = EncodingUtils.getStrFromBase64PubkeyEnc(
            purchRep.getPurchased(),
            secrets.getPrivKey());

      if(decPurch == null || decPurch.isEmpty())
         {
         m_Shell.log().error("Unable to decode <purchased/> of "+
               purchRep.getOpcode());
         if(!m_Shell.scriptMode())
            {
            System.err.println(err+", could not decrypt reply confirmation");
            }
         
         m_Busy = false;
         fetchParser.setNotBusy();
         return;
         }
      
      Element purchElt = EncodingUtils.buildElement(decPurch);
      if(purchElt == null)
         {
         m_Shell.log().error("Unable to parse <purchased/> of "+
               purchRep.getOpcode());
         if(!m_Shell.scriptMode())
            {
            System.err.println(err+", could not parse confirmation details");
            }
         
         m_Busy = false;
         fetchParser.setNotBusy();
         return;
         }
      
      int tokenCount = 0;
      XMLVoucher changeVoucher = null;
      String chngVouchFile = null;
      
      try
         {
         Element newToksElt = purchElt.element("tokenCount");
         if(newToksElt == null)
            {
            throw new DocumentException("Missing tokenCount list");
            }
         
         tokenCount = Integer.parseInt(newToksElt.getText());

         Element vouchElt = purchElt.element("voucher");
         if(vouchElt == null)
            {
            throw new DocumentException("Missing change voucher");
            }
         
         //Voucher present only if a change voucher is required
         if(!vouchElt.asXML().equals("<voucher/>"))
            {
            changeVoucher = XMLVoucher.getVoucherRep(vouchElt);
            Element fileElt = purchElt.element("voucherFile");
            if(fileElt == null)
               {
               throw new DocumentException("Missing change voucher filename");
               }
            
            chngVouchFile = fileElt.getTextTrim();
            }
         
         Element sigElt = purchElt.element("signature");
         if(sigElt == null)
            {
            throw new DocumentException("Missing VP signature");
            }
         
         String b64Sig = sigElt.getTextTrim();
         // The signed data is the decrypted text up to the last "<signature". For example,
         // "<purchased>X<signature>S</signature></purchased>" signs "<purchased>X".
         int sigIdx = decPurch.lastIndexOf("<signature");
         String sigData = decPurch.substring(0, sigIdx);
         
         //Validate the VP signature on the returned data
         Signature vpSig = null;
         try
            {
            // Each crypto failure is rethrown as a DocumentException, so one handler reports them
            // all.
            vpSig = Signature.getInstance("SHA1withRSA");
            vpSig.initVerify(secrets.getVPKey());
            vpSig.update(sigData.getBytes());
            if(!vpSig.verify(StringUtils.decodeBase64(b64Sig)))
               {
               throw new DocumentException("Invalid VP signature on reply");
               }
            }
         catch(NoSuchAlgorithmException nsae)
            {
            throw new DocumentException("No such sig algorithm", nsae);
            }
         catch(InvalidKeyException ike)
            {
            throw new DocumentException("Invalid VP pubkey", ike);
            }
         catch(SignatureException se)
            {
            throw new DocumentException("Unable to validate " +
                  "token purchase reply signature", se);
            }
         }
      catch(DocumentException de)
         {
         m_Shell.log().error("Parse error on token purchase reply", de);
         if(!m_Shell.scriptMode())
            {
            System.err.println(err+", reply parse error: "+de.getMessage());
            }
         
         m_Busy = false;
         fetchParser.setNotBusy();
         return;
         }

      VoucherTableModel vtm = m_Shell.getVoucherModel();
      //Add change voucher to safe before removing inputs
      if(changeVoucher != null)
         {
         vtm.addVoucher(changeVoucher, chngVouchFile);
         }
      
      //Remove the committed vouchers from the safe, if they were used
      ArrayList<XMLVoucher> commitList = vtm.getCommittedVouchers();
      vtm.removeVouchers(commitList);
      
      //Refresh token list unless folder updates were queued
      if(purchRep.syncPending())
         {
         if(!m_Shell.scriptMode())
            {
            System.err.println("Warning: buy toks folder updates were queued");
            }
         else
            {
            m_Shell.log().error("Warning: buy toks folder updates were queued");
            }
         }
      else
         {
         XMPPConnection sdsConn = m_Shell.getSDSListener().getSDSConnection();
         m_Shell.getCommandProcessor().getListProcessor()
               .queryTokens(sdsConn,true);
         }
      
      // The lot size is kept for the result message before the state is reset for the next
      // purchase.
      int lotSize = m_LotSize;
      m_LotSize = 0;
      m_VoucherSerials.clear();
      m_Busy = false;
      
      // Each callback runs on a new thread, so the invoking parser resumes off the thread
      // delivering this reply.
      if(m_InvokingParser != null)
         {
         //Call back to other parser that buy step done
         if(m_InvokingParser instanceof PaymentParser)
            {
            //Resume process of paying for content delivery
            final PaymentParser pp = (PaymentParser)m_InvokingParser;
            Runnable finishPmt = new Runnable()
               {
               @Override public void run() { pp.executeCommand(); }
               };
            
            (new Thread(finishPmt)).start();
            }
         else if(m_InvokingParser instanceof PickupParser)
            {
            //Resume process of decrypting renter end pickups
            final PickupParser pp = (PickupParser)m_InvokingParser;
            Runnable finishPickup = new Runnable()
               {
               @Override public void run() { pp.resumeProcessing(); }
               };
            
            (new Thread(finishPickup)).start();
            }
         else if(m_InvokingParser instanceof ReceiveParser)
            {
            final ReceiveParser rp = (ReceiveParser)m_InvokingParser;
            Runnable finishReceive = new Runnable()
               {
               @Override public void run() { rp.processIncomingPayment(); }
               };
            
            (new Thread(finishReceive)).start();
            }
         else if(m_InvokingParser instanceof MergeParser)
            {
            final MergeParser mp = (MergeParser)m_InvokingParser;
            Runnable finishMerge = new Runnable()
               {
               @Override public void run() { mp.executeCommand(); }
               };
            
            (new Thread(finishMerge)).start();
            }
         else
            {
            //Resume processing of fetch list
            final FetchParser fp = m_Shell.getCommandProcessor()
                  .getFetchProcessor();
            Runnable fetchReturn = new Runnable()
               {
               @Override public void run()  { fp.processNextItem(-1); }
               };
            
            (new Thread(fetchReturn)).start();
            }
         
         // Cleared so the callback fires only once per purchase.
         m_InvokingParser = null;
         }
      else
         {
         //Purchase was made directly
         m_ExecResult = "Your purchase of " + lotSize + " tokens ";
         m_ExecResult += "was successful";
         }
      }
   }
