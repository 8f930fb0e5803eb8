package org.renritro.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.renritro.cli.EncodingUtils;
import org.renritro.cli.SDSMessage;
import org.renritro.cli.XMLToken;
import org.renritro.cli.XMLVoucher;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for the OFS and SDS servers, for tests and local tries only; not part of the product.
 * A tiny XMPP server on loopback that keeps the safes of a seed file in memory and answers both
 * servers' requests on one port.
 * A presence (Smack's last stanza) ends the stream, socket left open, so disconnect can't hang.
 */
public class StandInServer
{
  private static final String M_SDS = "jabber:iq:voucher-safe#vsc-sds";
  private static final String M_OFS = "jabber:iq:voucher-safe#vsc-ofs";
  private static final Map<String, String> M_SdsOps = Map.of("REQ_list_vouchers",
      "REP_voucher_list", "REQ_list_tokens", "REP_token_list", "REQ_list_pending_pmts",
      "REP_payment_list", "REQ_list_receipts", "REP_receipt_list", "REQ_delete_receipts",
      "REP_receipts_deleted");
  private static final Map<String, String> M_OfsOps = Map.of("REQ_purchase_tokens",
      "REP_tokens_purchased", "REQ_revalidate", "REP_validation", "REQ_delete_spent_tokens",
      "REP_spent_tokens_deleted");
  private static final SecureRandom M_Rand = new SecureRandom();

  private int m_Port;
  private File m_KeyDir;
  private File m_SeedFile;
  private KeyPair m_VPKeys;
  private String m_Publisher;
  /** The safes, by VS number. */
  private Map<String, Safe> m_Safes = new HashMap<String, Safe>();
  private ServerSocket m_Server;
  private Set<Socket> m_Conns = ConcurrentHashMap.newKeySet();

  /** One safe's keys and SDS folder. */
  private static final class Safe
  {
    private String m_Index = hex(16);
    private String m_ReadCap = hex(16);
    private String m_RWCap = hex(16);
    private PublicKey m_Key;
    /** File name to voucher XML. */
    private Map<String, String> m_Vouchers = new HashMap<String, String>();
    /** Token XML, spent ones too until purged. */
    private List<String> m_Tokens = new ArrayList<String>();
    private Set<String> m_Spent = new HashSet<String>();
    /** File name to receipt XML. */
    private Map<String, String> m_Receipts = new HashMap<String, String>();
  }

  /** A refused OFS request. */
  private static final class Failure extends Exception
  {
    private int m_Code;

    private Failure(int code, String msg)
    {
      super(msg);
      m_Code = code;
    }
  }

  /**
   * Instantiates a stand-in; nothing happens before {@link #start}.
   *
   * @param port The port to listen on, 0 for any free one.
   * @param keyDir Where the <code>NUMBER.vs</code> secrets files go.
   * @param seedFile The seed file.
   */
  public StandInServer(int port, File keyDir, File seedFile)
  {
    m_Port = port;
    m_KeyDir = keyDir;
    m_SeedFile = seedFile;
  }

  /**
   * Run the stand-in until killed: <code>StandInServer PORT KEYDIR SEEDFILE</code>.
   *
   * @param args The arguments.
   * @throws Exception If it cannot start.
   */
  public static void main(String[] args) throws Exception
  {
    if(args.length != 3)
    {
      System.err.println("usage: StandInServer PORT KEYDIR SEEDFILE");
      System.exit(2);
    }

    StandInServer srv = new StandInServer(Integer.parseInt(args[0]), new File(args[1]),
        new File(args[2]));
    System.out.println("Stand-in listening on port " + srv.start());
    Thread.currentThread().join();
  }

  /**
   * Make the keys and safes of the seed, write the secrets files and start accepting.
   *
   * @return The port listened on.
   * @throws Exception If the seed won't read or the port won't bind.
   */
  public synchronized int start() throws Exception
  {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(2048);
    m_VPKeys = gen.generateKeyPair();
    Element seed = EncodingUtils.buildElement(Files.readString(m_SeedFile.toPath()));
    if(seed == null)
      throw new IOException("Seed file would not parse: " + m_SeedFile);

    m_Publisher = seed.attributeValue("publisher");
    m_KeyDir.mkdirs();
    for(Element vs : seed.elements("vs"))
    {
      Safe safe = new Safe();
      KeyPair keys = gen.generateKeyPair();
      safe.m_Key = keys.getPublic();
      for(Element v : vs.elements("voucher"))
        safe.m_Vouchers.put(hex(8), voucherXML(v.attributeValue("issuer"),
            v.attributeValue("asset"), v.attributeValue("units"),
            Double.parseDouble(v.attributeValue("quantity"))));

      for(Element r : vs.elements("receipt"))
        safe.m_Receipts.put(hex(8), "<receipt><payer>" + r.attributeValue("payer")
            + "</payer><payee>" + r.attributeValue("payee") + "</payee><quantity>"
            + r.attributeValue("quantity") + "</quantity><timestamp>"
            + r.attributeValue("timestamp") + "</timestamp></receipt>");

      String num = vs.attributeValue("number");
      m_Safes.put(num, safe);
      Properties props = new Properties();
      props.setProperty("vsNumber", num);
      props.setProperty("voucherIndex", safe.m_Index);
      props.setProperty("readCap", safe.m_ReadCap);
      props.setProperty("rwCap", safe.m_RWCap);
      props.setProperty("privKey", b64(keys.getPrivate().getEncoded()));
      props.setProperty("vpKey", b64(m_VPKeys.getPublic().getEncoded()));
      props.setProperty("publisher", m_Publisher);
      try(OutputStream out = new FileOutputStream(new File(m_KeyDir, num + ".vs")))
      {
        props.store(out, "Stand-in secrets of VS " + num);
      }
    }

    m_Server = new ServerSocket(m_Port, 50, InetAddress.getLoopbackAddress());
    Thread acc = new Thread(this::acceptAll, "stand-in");
    acc.setDaemon(true);
    acc.start();
    return m_Server.getLocalPort();
  }

  /** Stop accepting and close all connections. */
  public void close()
  {
    try
    {
      if(m_Server != null)
        m_Server.close();
    }
    catch(IOException ioe)
    {
    }

    for(Socket sock : m_Conns)
      shut(sock);
  }

  /**
   * Sign as the publisher.
   *
   * @param data The text to sign.
   * @return The base64 SHA1withRSA signature with the publisher's key.
   * @throws GeneralSecurityException If signing fails.
   */
  protected String sign(String data) throws GeneralSecurityException
  {
    Signature sig = Signature.getInstance("SHA1withRSA");
    sig.initSign(m_VPKeys.getPrivate());
    sig.update(data.getBytes());
    return b64(sig.sign());
  }

  /** Accept connections until the server socket closes, one thread each. */
  private void acceptAll()
  {
    try
    {
      while(true)
      {
        Socket sock = m_Server.accept();
        m_Conns.add(sock);
        Thread conn = new Thread(() -> serve(sock), "stand-in conn");
        conn.setDaemon(true);
        conn.start();
      }
    }
    catch(IOException ioe)
    {
      // closed
    }
  }

  /** Answer one connection's stream header and IQs until its stream ends. */
  private void serve(Socket sock)
  {
    try
    {
      Writer out = new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8);
      XmlPullParser prs = new MXParser();
      prs.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
      prs.setInput(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
      for(int ev = prs.next(); ev != XmlPullParser.END_DOCUMENT; ev = prs.next())
      {
        if(ev == XmlPullParser.END_TAG && prs.getDepth() == 1)
          break;
        else if(ev == XmlPullParser.START_TAG && prs.getDepth() == 1)
          send(out, "<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client' "
              + "xmlns:stream='http://etherx.jabber.org/streams' id='" + hex(4) + "' from='"
              + StringUtils.escapeForXML(prs.getAttributeValue(null, "to"))
              + "' version='1.0'><stream:features/>");
        else if(ev == XmlPullParser.START_TAG && prs.getDepth() == 2 && prs.getName().equals("iq"))
          send(out, answer(prs));
        else if(ev == XmlPullParser.START_TAG && prs.getDepth() == 2
            && prs.getName().equals("presence"))
          send(out, "</stream:stream>");
      }
    }
    catch(Exception e)
    {
      // the connection ends
    }

    shut(sock);
  }

  /**
   * Read one IQ and build the reply.
   *
   * @param prs The parser, on the IQ's start tag; left on its end tag.
   * @return The reply's XML, empty for none.
   * @throws Exception If the IQ won't parse.
   */
  private String answer(XmlPullParser prs) throws Exception
  {
    String id = prs.getAttributeValue(null, "id");
    String to = prs.getAttributeValue(null, "to");
    String from = prs.getAttributeValue(null, "from");
    String type = prs.getAttributeValue(null, "type");
    String ns = null;
    Map<String, List<String>> fields = new HashMap<String, List<String>>();
    for(int ev = prs.next(); ev != XmlPullParser.END_TAG || prs.getDepth() != 2; ev = prs.next())
    {
      if(ev != XmlPullParser.START_TAG)
        continue;

      if(prs.getDepth() == 3)
        ns = prs.getNamespace();
      else if(!prs.getName().equals("receipt_del_list"))
        fields.computeIfAbsent(prs.getName(), k -> new ArrayList<String>())
            .add(prs.nextText().trim());
    }

    String op = first(fields, "opcode");
    IQ rep;
    if(M_SDS.equals(ns))
      rep = sds(op, fields);
    else if(M_OFS.equals(ns))
      rep = ofs(op, fields);
    else if("get".equals(type) || "set".equals(type))
      rep = iq(IQ.Type.ERROR, null);
    else
      return "";

    rep.setPacketID(id);
    rep.setTo(from);
    rep.setFrom(to);
    return rep.toXML();
  }

  /**
   * Answer an SDS request.
   *
   * @param op The request's opcode.
   * @param fields The request's leaf texts, by element name.
   * @return The reply.
   */
  private synchronized IQ sds(String op, Map<String, List<String>> fields)
  {
    SDSMessage msg = new SDSMessage();
    String rep = (op == null) ? null : M_SdsOps.get(op);
    msg.setOpcode(rep == null ? op : rep);
    msg.setType(IQ.Type.RESULT);
    boolean del = "REQ_delete_receipts".equals(op);
    Safe safe = null;
    for(Safe s : m_Safes.values())
      if(s.m_Index.equals(first(fields, "folder_index")))
        safe = s;

    int code = (rep == null) ? 400 : (safe == null) ? 404 : (del ? safe.m_RWCap
        : safe.m_ReadCap).equals(first(fields, del ? "readwritecap" : "readcap")) ? 0 : 401;
    if(code != 0)
    {
      msg.setType(IQ.Type.ERROR);
      msg.setErrcode(code);
      msg.setErrmsg(code == 400 ? "Unknown opcode" : code == 404 ? "No such folder" : "Wrong cap");
    }
    else if(rep.equals("REP_voucher_list"))
      safe.m_Vouchers.forEach((file, v) -> msg.addVoucherToList(file, b64(v.getBytes())));
    else if(rep.equals("REP_token_list"))
      for(String tok : safe.m_Tokens)
        msg.addTokenToList("<token>" + b64(tok.getBytes()) + "</token>");
    else if(rep.equals("REP_receipt_list"))
      safe.m_Receipts.forEach((file, r) -> msg.addReceiptToList(file, b64(r.getBytes())));
    else if(del)
      for(String file : fields.getOrDefault("filename", List.of()))
        if(safe.m_Receipts.remove(file) != null)
          msg.addReceiptToDelList(file);

    return msg;
  }

  /**
   * Answer an OFS request; a refused one changes nothing.
   *
   * @param op The request's opcode.
   * @param fields The request's leaf texts, by element name.
   * @return The reply.
   */
  private synchronized IQ ofs(String op, Map<String, List<String>> fields)
  {
    String rep = (op == null) ? null : M_OfsOps.get(op);
    String body;
    IQ.Type type = IQ.Type.RESULT;
    try
    {
      if(rep == null)
        throw new Failure(400, "Unknown opcode");

      body = ofsWork(op, fields) + "<sync_pending>false</sync_pending>";
    }
    catch(Exception e)
    {
      type = IQ.Type.ERROR;
      body = "<errcode>" + ((e instanceof Failure) ? ((Failure) e).m_Code : 400)
          + "</errcode><errmsg>" + StringUtils.escapeForXML(e.getMessage()) + "</errmsg>";
    }

    return iq(type, "<vsc_ofs xmlns=\"" + M_OFS + "\"><opcode>" + (rep == null ? op : rep)
        + "</opcode>" + body + "</vsc_ofs>");
  }

  /**
   * Check an OFS request and carry it out.
   *
   * @param op The request's opcode, a known one.
   * @param fields The request's leaf texts.
   * @return The reply's purchased, validated or purged element.
   * @throws Exception If the request is refused.
   */
  private String ofsWork(String op, Map<String, List<String>> fields) throws Exception
  {
    if(!m_Publisher.equals(first(fields, "voucher_publisher")))
      throw new Failure(404, "Unknown voucher publisher");

    boolean purge = op.equals("REQ_delete_spent_tokens");
    String enc = first(fields, purge ? "purgeDetails" : "voucherRequest");
    String text = (enc == null) ? null
        : EncodingUtils.getStrFromBase64PubkeyEnc(enc, m_VPKeys.getPrivate());
    Element req = (text == null) ? null : EncodingUtils.buildElement(text);
    if(req == null)
      throw new Failure(400, "Request would not decrypt");

    Safe safe = m_Safes.get(req.elementTextTrim(purge ? "vs_number" : "signingVS"));
    if(safe == null)
      throw new Failure(404, "Unknown voucher safe");

    int at = text.indexOf("<signature>");
    if(at < 0 || !verify(text.substring(0, at), req.elementTextTrim("signature"), safe.m_Key))
      throw new Failure(401, "Bad VS signature");

    if(!safe.m_Index.equals(req.elementTextTrim(purge ? "sdshash" : "folderHash"))
        || !safe.m_RWCap.equals(req.elementTextTrim(purge ? "cap" : "folderCap")))
      throw new Failure(401, "Wrong folder or cap");

    if(purge)
    {
      List<String> gone = new ArrayList<String>();
      for(Element t : children(req, "spentTokens"))
      {
        String tok = XMLToken.getTokenRep(t, false).toXML();
        if(safe.m_Spent.contains(tok) && !gone.contains(tok))
          gone.add(tok);
      }

      String joined = String.join("", gone);
      String rep = seal("purged", joined + "<signature>" + sign(joined) + "</signature>", safe);
      safe.m_Tokens.removeAll(gone);
      safe.m_Spent.removeAll(gone);
      return rep;
    }

    boolean merge = op.equals("REQ_revalidate");
    String action = req.elementTextTrim("action");
    if(!"merge".equals(action) && (merge || !"split".equals(action)))
      throw new Failure(400, "Bad action " + action);

    List<String> files = new ArrayList<String>();
    XMLVoucher one = null;
    double sum = 0;
    for(Element in : children(req, "inputs"))
    {
      String file = in.attributeValue("file");
      XMLVoucher v = XMLVoucher.getVoucherRep(in.element("voucher"));
      if(files.contains(file) || !v.toXML().equals(safe.m_Vouchers.get(file)))
        throw new Failure(404, "Input not in the folder: " + file);

      one = (one == null) ? v : one;
      if(!(v.getIssuer() + v.getAsset() + v.getUnits()).equals(one.getIssuer() + one.getAsset()
          + one.getUnits()))
        throw new Failure(400, "Inputs differ in issuer, asset or units");

      files.add(file);
      sum += v.getNPV();
    }

    if(files.size() < (merge ? 2 : 1))
      throw new Failure(400, "Too few inputs");

    double outSum = 0;
    for(Element out : children(req, "outputs"))
    {
      if(!one.getUnits().equals(out.attributeValue("units")))
        throw new Failure(400, "Output not in the inputs' units");

      outSum += Double.parseDouble(out.getTextTrim());
    }

    if(outSum > sum + 1e-9)
      throw new Failure(402, "Inputs do not cover the outputs");

    List<String> pay = new ArrayList<String>();
    for(Element t : merge ? children(req, "paymentTokens") : List.<Element>of())
    {
      String tok = XMLToken.getTokenRep(t, false).toXML();
      if(!safe.m_Tokens.contains(tok) || safe.m_Spent.contains(tok) || pay.contains(tok))
        throw new Failure(402, "Payment token not in the folder or spent");

      pay.add(tok);
    }

    if(merge && pay.size() != 12)
      throw new Failure(402, "A merge takes 12 payment tokens");

    List<String> toks = new ArrayList<String>();
    long count = merge ? 0 : Math.round(outSum / XMLToken.getValueOfOneToken(one.getAsset(),
        one.getUnits()));
    for(long i = 0; i < count; i++)
      toks.add("<token><issuer>" + one.getIssuer() + "</issuer><asset>" + one.getAsset()
          + "</asset><serial>" + serial() + "</serial></token>");

    double left = merge ? sum : Math.round((sum - outSum) * 1e8) / 1e8;
    String file = hex(8);
    String voucher = (left > 0) ? voucherXML(one.getIssuer(), one.getAsset(), one.getUnits(), left)
        : null;
    String body = (voucher == null) ? "<voucher/>"
        : voucher + "<voucherFile>" + file + "</voucherFile>";
    body = merge ? body : "<tokenCount>" + count + "</tokenCount>" + body;
    String tag = merge ? "validated" : "purchased";
    String rep = seal(tag, body + "<signature>" + sign("<" + tag + ">" + body)
        + "</signature>", safe);
    for(String in : files)
      safe.m_Vouchers.remove(in);

    if(voucher != null)
      safe.m_Vouchers.put(file, voucher);

    safe.m_Tokens.addAll(toks);
    safe.m_Spent.addAll(pay);
    return rep;
  }

  /** Wrap inner in tag, encrypt it to the safe and return it in a tag element. */
  private static String seal(String tag, String inner, Safe safe) throws Failure
  {
    String enc = EncodingUtils.makeBase64PubkeyEncStr("<" + tag + ">" + inner + "</" + tag + ">",
        safe.m_Key);
    if(enc == null)
      throw new Failure(500, "Could not encrypt the reply");

    return "<" + tag + ">" + enc + "</" + tag + ">";
  }

  /** Whether b64 is a SHA1withRSA signature of data by key. */
  private static boolean verify(String data, String b64, PublicKey key)
  {
    try
    {
      Signature sig = Signature.getInstance("SHA1withRSA");
      sig.initVerify(key);
      sig.update(data.getBytes());
      return (b64 != null) && sig.verify(StringUtils.decodeBase64(b64));
    }
    catch(Exception e)
    {
      return false;
    }
  }

  /** The children of elt's child name, none if it is missing. */
  private static List<Element> children(Element elt, String name)
  {
    Element child = elt.element(name);
    return (child == null) ? List.of() : child.elements();
  }

  /** The first text of a field, or null. */
  private static String first(Map<String, List<String>> fields, String name)
  {
    List<String> texts = fields.get(name);
    return (texts == null) ? null : texts.get(0);
  }

  /** An IQ of the given type and child XML (null for none). */
  private static IQ iq(IQ.Type type, String child)
  {
    IQ iq = new IQ()
    {
      @Override
      public String getChildElementXML()
      {
        return child;
      }
    };
    iq.setType(type);
    return iq;
  }

  /** A voucher's XML, with a new serial. */
  private static String voucherXML(String issuer, String asset, String units, double quantity)
  {
    return "<voucher><serial>" + serial() + "</serial><issuer>" + issuer + "</issuer><asset>"
        + asset + "</asset><units>" + units + "</units><quantity>" + quantity
        + "</quantity></voucher>";
  }

  /** A random serial: six capital letters, '-', six more. */
  private static String serial()
  {
    StringBuilder ser = new StringBuilder();
    for(int i = 0; i < 13; i++)
      ser.append((i == 6) ? '-' : (char) ('A' + M_Rand.nextInt(26)));

    return ser.toString();
  }

  private static String hex(int bytes)
  {
    byte[] rnd = new byte[bytes];
    M_Rand.nextBytes(rnd);
    return HexFormat.of().formatHex(rnd);
  }

  private static String b64(byte[] bytes)
  {
    return StringUtils.encodeBase64(bytes, false);
  }

  /** Write to a connection and flush. */
  private static void send(Writer out, String xml) throws IOException
  {
    synchronized(out)
    {
      out.write(xml);
      out.flush();
    }
  }

  private void shut(Socket sock)
  {
    m_Conns.remove(sock);
    try
    {
      sock.close();
    }
    catch(IOException ioe)
    {
    }
  }
}
