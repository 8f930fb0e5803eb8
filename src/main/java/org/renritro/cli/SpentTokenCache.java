package org.renritro.cli;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Maintains a cache of spent tokens in memory as well as on local
 * disk. Each token is written to the disk file together with the
 * renritro number that spent it. Corrupt entries are logged and
 * skipped.
 */
public final class SpentTokenCache
{
	//our parent plugin instance
	private VoucherShell m_Plugin;
	//spent tokens mapped to the VS number that spent them
	private ConcurrentHashMap<XMLToken, String> m_SpentTokens;
	//our token db file path, just a stream of text
	private String m_SpentTokensPath;
	//where we keep log/db/save files
	private String m_SaveDir;

	/**
	 * Constructor for the SpentToken cache.
	 * @param plugin <code>VoucherShell</code> instance
	 */
	public SpentTokenCache(final VoucherShell plugin) {
		// The map stays empty until initSpentTokens loads the backing file.
		m_Plugin = plugin;
		//this is where we store our db of spent tokens
		m_SaveDir = m_Plugin.getLogDir().getPath();

		//default file name if there aren't multiple logins
		//to the tool
		m_SpentTokensPath = m_SaveDir + File.separator + "spentTokens.xml";

		m_SpentTokens = new ConcurrentHashMap<XMLToken, String>();
	}

	/**
	 * Specify the file that the spent tokens cache is to use.
	 * Normal will use the m_SpentTokensPath in non-overridden
	 * situations.
	 * @param filename string with the file name
	 */
	public boolean specifySaveFile(final String filename) {
		// Only the path changes. Tokens already in memory stay there and go into the new file at
		// the next sync. The name is resolved relative to the log directory.
		if (filename != null && !filename.isEmpty()) {
			if (!m_Plugin.scriptMode()) {
				m_Plugin.log().error("Cannot override SpentTokenCache " +
						"backing file in interactive mode");
				return false;
			}
			m_SpentTokensPath = m_SaveDir + File.separator + filename;
			m_Plugin.log().debug("Overriding SpentTokenCache backing " +
					"file, set to: " + m_SpentTokensPath);
			return true;
		} else {
			m_Plugin.log().error("Null backing file override");
			return false;
		}
	}

	/**
	 * Init the spentToken list from the backing file.
	 * @return whether we were able to read in a consistent list of
	 * spent tokens
	 */
	public boolean initSpentTokens() {
		if (m_SpentTokensPath == null || m_SpentTokensPath.isEmpty()) {
			//save file isn't set
			m_Plugin.log().error("Spent tokens cache file not set");
			return false;
		}

		File stFile = new File(m_SpentTokensPath);
		// The file is created empty so a first run opens it below. If creation fails, that is only
		// logged, and the open then fails and returns false.
		if (!stFile.exists()) {
			try {
				if (!stFile.createNewFile()) {
					m_Plugin.log().error("Could not create empty spent tokens file "
							+ stFile);
				}
			} catch (IOException ioe) {
				m_Plugin.log().error("Error creating empty spent tokens file", ioe);
			}
		}

		FileReader fr = null;
		try {
			fr = new FileReader(m_SpentTokensPath);
		} catch (FileNotFoundException fnfe) {
			m_Plugin.log().error("Could not open spent tokens " +
					"file", fnfe);
			return false;
		}
		BufferedReader br = new BufferedReader(fr);
		String line = null;
		boolean ok = true;

		//read in all the spent tokens
		do {
			try {
				line = br.readLine();
				// An empty line ends the read, so any lines after a blank one are never loaded.
				if (line == null || line.isEmpty()) {
					//done
					break;
				}
				// Each line has the form "vsNum::tokenXML", for example "1234::<token>…</token>"
				// splits into two parts. Token XML that itself contains "::" gives more parts and
				// the line is rejected.
				String[] tokLine = line.split("::");
				if (tokLine.length !=2) {
					//corrupt entry, skip it
					ok = false;
					// The bad line is thrown so the catch below logs it. The loop then carries on
					// with the next line.
					throw new DocumentException("Spent token corrupt line: "
							+ line);
				}
				//parse the token XML
				XMLToken token = XMLToken.getTokenRep(tokLine[1], true);
				//store in our hash map
				m_SpentTokens.put(token, tokLine[0]);
			} catch (IOException ioe) {
				m_Plugin.log().error("Spent token read error", ioe);
				//might have some tokens missing, but report this
				//whole failure
				ok = false;
				break;
			} catch (DocumentException de) {
				m_Plugin.log().error("Spent token parse problem", de);
				//not all tokens were read in, report this
				ok = false;
			}
		} while (line != null);

		// Closing the FileReader is enough, since the BufferedReader holds no other resource.
		try {
			// close our reader
			fr.close();
		} catch (IOException ioe) {}

		m_Plugin.log().debug("SpentTokenCache initialized with " +
				m_SpentTokens.size() + " tokens in it");

		// False means at least one line failed. The lines that parsed stay loaded either way.
		return ok;
	}

	/**
	 * Write out the spent token file. All tokens go into this single file,
	 * one per line, as the VS number and the token XML separated by "::".
	 * The whole file is rewritten from the in-memory cache every time.
	 * @return true if written out safely
	 */
	public synchronized boolean syncSpentTokens() {
		//overwrite existing file
		PrintWriter pw = null;
		try {
			// Opening truncates the file, and the whole map is then written back. The line format
			// must match the split in initSpentTokens.
			pw = new PrintWriter(m_SpentTokensPath);
		} catch (FileNotFoundException fnfe) {
			m_Plugin.log().error("Could not open spent tokens" +
					" file for write", fnfe);
			return false;
		}

		//every token gets written out on its own line, prefixed
		//by its VS number and the "::" delimiter
		for (XMLToken tok : m_SpentTokens.keySet()) {
			pw.println(m_SpentTokens.get(tok) + "::" + tok.toXML());
		}

		pw.flush();
		pw.close();
		return !pw.checkError();
	}

	/**
	 * Check to see if token was spent.
	 * @param token
	 * @return whether we have spent this token before
	 */
	public boolean spentBefore(final XMLToken token) {
		// A null token counts as never spent.
		if (token == null) {
			return false;
		}
		return m_SpentTokens.containsKey(token);
	}

	/**
	 * Add token to our file/memory and then save the file with a
	 * freshly sync'ed down copy. We sync the file every time to
	 * keep it consistent with memory.
	 * @param token the XMLToken to add
	 * @param vsNum the vsNumber that spent this token
	 */
	public void recordToken(final XMLToken token, final String vsNum) {
		// ConcurrentHashMap rejects null values, so vsNum must not be null when a token is given.
		if (token != null) {
			m_SpentTokens.put(token, vsNum);
			//now we sync out files, always..
			syncSpentTokens();
		}
		//get spent tokens, see if we need to send some
		//up to be deleted at this time
		ArrayList<XMLToken> ourSpentToks = getSpentTokens(vsNum);
		//purge once 10 or more are held for this VS number
		if (ourSpentToks.size() >= 10) {
			if (!purgeSpentTokens()) {
				m_Plugin.log().error("Could not auto-purge spent tokens from "
						+ vsNum);
			}
		}
	}

	/**
	 * Send the spent tokens of the logged-in VS number to OFS for
	 * deletion, signed with our private key. Tokens confirmed in a
	 * correctly signed reply are removed from the cache.
	 * @return false on any failure, true otherwise
	 */
	public boolean purgeSpentTokens() {

		VsState vsState = m_Plugin.getVsState();
		VsSecrets secrets = m_Plugin.getLoginSecrets();
		String vsNum = secrets.getVSnumber();
		// Nothing to send for this VS number counts as success.
		if (m_SpentTokens.isEmpty()
				|| !m_SpentTokens.containsValue(vsNum)) {
			//nothing to purge
			return true;
		}

		XMPPConnection conn = m_Plugin.getOFSConnection();
		StringBuilder pDets = new StringBuilder(2048);
		pDets.append("<purgeDetails>");
		pDets.append("<vs_number>" + vsNum + "</vs_number>");
		pDets.append("<sdshash>" + new String(secrets.getVoucherIndex()));
		pDets.append("</sdshash>");
		pDets.append("<cap>" + secrets.getVouchRWCap() + "</cap>");
		pDets.append("<spentTokens>");
		int spentTokCnt = 0;
		// Map order is arbitrary. The signature covers exactly the text built up to
		// </spentTokens>, in whatever order it was appended.
		for (XMLToken tok : m_SpentTokens.keySet()) {
			//only tokens spent by this VS#
			if (m_SpentTokens.get(tok).equals(vsNum)) {
				//write out it's text
				pDets.append(tok.toXML());
				spentTokCnt++;
			}
		}
		pDets.append("</spentTokens>");

		byte[] sig = null;
		boolean ok = false;
		Signature pSig = null;
		try {
			pSig = Signature.getInstance("SHA1withRSA");
			pSig.initSign(secrets.getPrivKey());
			// getBytes uses the platform default charset, so the verifier must encode the same
			// way.
			pSig.update(pDets.toString().getBytes());
			sig = pSig.sign();
			ok = true;
		} catch (NoSuchAlgorithmException nsae) {
			m_Plugin.log().error("No such signature algorithm", nsae);
		} catch (InvalidKeyException ike) {
			m_Plugin.log().error("Invalid privkey for token purge signature", ike);
		} catch (SignatureException se) {
			m_Plugin.log().error("Unable to create token purge signature", se);
		}
		if (!ok) {
			m_Plugin.log().error("Could not place signature on token " +
					"purge <purgeDetails/>");
			return false;
		}

		pDets.append("<signature>" + StringUtils.encodeBase64(sig, false));
		pDets.append("</signature>");
		pDets.append("</purgeDetails>");

		// The whole details block, signature included, is encrypted with the VP key. Null means
		// encryption failed.
		String encDets = EncodingUtils.makeBase64PubkeyEncStr(
				pDets.toString(), secrets.getVPKey());
		if (encDets == null) {
			return false;
		}

		OFSMessage purgeToks = new OFSMessage();
		purgeToks.setType(IQ.Type.SET);
		purgeToks.setFrom(conn.getUser());
		purgeToks.setTo(conn.getServiceName());
		purgeToks.setPacketID("purge_" + vsState.getNextOFSid());
		purgeToks.setOpcode("REQ_delete_spent_tokens");
		purgeToks.setVoucher_publisher(secrets.getPublisher());
		purgeToks.setPurgeDetails(encDets);

		//collect the reply by our PacketID
		PacketIDFilter pFilt = new PacketIDFilter(purgeToks.getPacketID());
		// The collector is created before sending so a fast reply is not missed. The purge_ prefix
		// plus the next OFS id ties the reply to this request.
		PacketCollector repColl = conn.createPacketCollector(pFilt);
		conn.sendPacket(purgeToks);
		m_Plugin.log().debug("Sent REQ_delete_spent_tokens to OFS " +
					"purging " + spentTokCnt + " used tokens");
		vsState.setLastActivity(purgeToks);
		//poll, with timeout
		OFSMessage purgeRep = (OFSMessage) repColl.nextResult(m_Plugin.getTimeout());
		repColl.cancel();
		if (purgeRep == null) {
			m_Plugin.log().error("Timeout purging spent tokens");
			return false;
		}

		vsState.setLastActivity(purgeRep);
		if (purgeRep.getType() == IQ.Type.ERROR) {
			m_Plugin.log().error("Error purging spent tokens, code " +
				purgeRep.getErrcode() + ": " +
				purgeRep.getErrmsg());
			return false;
		} else {
			//decrypt it
			String encRep = purgeRep.getPurged();
			String decRep = EncodingUtils.getStrFromBase64PubkeyEnc(encRep,
					secrets.getPrivKey());
			if (decRep == null || decRep.isEmpty()) {
				m_Plugin.log().error("Token purge reply would not decrypt");
				return false;
			}
			Element purgedElt = EncodingUtils.buildElement(decRep);
			if (purgedElt == null) {
				m_Plugin.log().error("Token purge reply did not parse after decrypt");
				return false;
			}
			//collect the confirmed tokens; they are removed only once
			//the signature over them checks out
			ArrayList<XMLToken> confirmedPurged = new ArrayList<XMLToken>(m_SpentTokens.size());
			// signedDets holds each confirmed token as re-serialised by toXML, not the raw reply
			// text. That is what OFS's signature is checked against.
			StringBuilder signedDets = new StringBuilder(10240);
			Iterator<Element> eltIt = purgedElt.elementIterator();
			while (eltIt.hasNext()) {
				Element thisElt = eltIt.next();
				// Element names are lower-cased, so matching is case-insensitive.
				String eltName = thisElt.getName().toLowerCase();
				XMLToken token = null;
				if (eltName.equals("token")) {
					try {
						// An unparseable token is left out of both lists, so the signature is
						// checked over the other tokens only.
						token = XMLToken.getTokenRep(thisElt, false);
						confirmedPurged.add(token);
						signedDets.append(token.toXML());
					} catch (DocumentException de) {
						m_Plugin.log().error("Unparseable token on purge confirm list: "
								+ thisElt.getText());
						continue;
					}
				} else if (eltName.equals("signature")) {
					//verify OFS's signature over the tokens seen so far.
					//If bad, go home.
					Signature vSig = null;
					// Each signature element verifies every token seen since the start of the
					// reply. Tokens that come after the last signature are never removed.
					ok = false;
					try {
						vSig = Signature.getInstance("SHA1withRSA");
						vSig.initVerify(secrets.getVPKey());
						vSig.update(signedDets.toString().getBytes());
						ok = vSig.verify(StringUtils.decodeBase64(thisElt.getTextTrim()));
					} catch (NoSuchAlgorithmException nsae) {
						m_Plugin.log().error("No such sig verify algorithm", nsae);
					} catch (InvalidKeyException ike) {
						m_Plugin.log().error("Invalid key for token purge confirm sig check", ike);
					} catch (SignatureException se) {
						m_Plugin.log().error("Unable to validate token purge confirmation sig", se);
					}
					if (!ok) {
						m_Plugin.log().error("Bad signature on token purge confirmation");
						// The return skips the sync, so removals made by an earlier good signature
						// stay in memory only.
						return false;
					}
					//signature is good, remove the confirmed tokens
					for (XMLToken tok : confirmedPurged) {
						m_SpentTokens.remove(tok);
					}
				} else {
					m_Plugin.log().error("spurious element in token purge confirm: " + eltName);
				}
			}
			//all went as planned...
			syncSpentTokens();
		}

		return true;
	}

	/**
	 * Ok, list is presumed good at this point, just remove all of
	 * these tokens
	 * @param delTokens tokens to remove
	 * @return boolean whether we removed anything
	 */
	public boolean removeTokens(final ArrayList<XMLToken> delTokens) {
		// Removes from memory only. The file keeps these tokens until the next syncSpentTokens.
		boolean changed = false;
		if (delTokens == null || delTokens.isEmpty()) {
			return false;
		} else {
			for (XMLToken tok : delTokens) {
				if (m_SpentTokens.remove(tok) != null) {
					//it was here
					changed = true;
				}
			}
		}
		return changed;
	}

	/**
	 * Return a list of spent tokens current in the spentTokens
	 * list.
	 * @param vsNum the VS number whose tokens are wanted
	 * @return subset of current spentTokens
	 */
	public ArrayList<XMLToken> getSpentTokens(final String vsNum) {
		//initialize with max possible size. Accept waste
		//for performance
		ArrayList<XMLToken> retList
				= new ArrayList<XMLToken>(m_SpentTokens.size());
		// A null vsNum matches nothing and gives an empty list. The list is a snapshot, not a view
		// of the map.
		for (XMLToken tok : m_SpentTokens.keySet()) {
			if (m_SpentTokens.get(tok).equals(vsNum)) {
				retList.add(tok);
			}
		}

		return retList;
	}

	@Override
	protected void finalize() throws Throwable {
		// Only the in-memory map is cleared. The backing file is left as last synced.
		try {
			//just in case we clean up cache
			if (m_SpentTokens != null && !m_SpentTokens.isEmpty()) {
				m_SpentTokens.clear();
			}
		} finally {
			super.finalize();
		}
	}
}
