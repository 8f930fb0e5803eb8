/*
 * Turns the XML payload of a vsc_sds IQ reply into an SDSMessage. parseIQ records the parser's
 * current element name and namespace as an extension, reads the opcode that must come first, and
 * then loops until the vsc_sds end tag. Inside that loop it picks up errcode and errmsg, and hands
 * any list element to one of the private list parsers. Each list parser consumes events up to its
 * own closing tag and fills the same SDSMessage, so control returns to parseIQ's loop just after
 * that list. A missing or unrecognised opcode, or a malformed list entry, aborts the whole stanza
 * with an exception.
 */
package org.renritro.cli;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * IQProvider that will parse VS contact SDS responses into 
 * <code>SDSMessage</code> object instances.
 *
 */
public final class SDSMessageProvider implements IQProvider
{
	//our terminating tag
	private static final String M_EndTag = "vsc_sds";

	/**
	 * The class holds only a constant, so one instance keeps no state between calls.
	 */
	public SDSMessageProvider() {}

	//overriding IQProvider method
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		// The message starts as RESULT and becomes ERROR only when an errcode element is seen, so
		// the type is the signal callers can test.
		SDSMessage sdsMsg = new SDSMessage();
		//record the stanza name and namespace as an extension
		sdsMsg.addExtension(new DefaultPacketExtension(parser.getName(),
				 parser.getNamespace()));

		//parse stanza response
		sdsMsg.setType(IQ.Type.RESULT);
		boolean done = false;
		String opcode = "";
		// next() returns the very next event, so whitespace text before the opcode element yields
		// TEXT and takes the missing-opcode path; the opcode element must directly follow the
		// opening tag.
		int eventType = parser.next();
		if (eventType == XmlPullParser.START_TAG) {
			//opcode must be first element
			if (parser.getName().equals("opcode")) {
				// nextText leaves the parser on the opcode end tag, so the branch loops below
				// start reading from there.
				opcode = parser.nextText().trim();
				sdsMsg.setOpcode(opcode);
			} else {
				throw new Exception("missing vsc_sds opcode");
			}
		} else {
			throw new Exception("missing vsc_sds opcode");
		}

		// The opcode is compared case-insensitively, but element names inside each branch must
		// match exactly. Every branch loops until an END_TAG named vsc_sds; end tags of nested
		// elements such as errcode are ignored.
		if (opcode.equalsIgnoreCase("REP_voucher_list")) {
			while (!done) {
				eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("errcode")) {
						// The errcode text is not trimmed, so parseInt throws
						// NumberFormatException on " 5" or an empty element, and the exception
						// propagates out of parseIQ.
						sdsMsg.setErrcode(Integer.parseInt(parser.nextText()));
						sdsMsg.setType(IQ.Type.ERROR); //signal
					} else if (parser.getName().equals("errmsg")) {
						sdsMsg.setErrmsg(parser.nextText());
					} else if (parser.getName().equals("voucher_list")) {
						// parseVoucherList returns after consuming the voucher_list end tag, so
						// this loop resumes with the event after it.
						parseVoucherList(parser, sdsMsg);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals(M_EndTag)) done = true;
				}
			}
		} else if (opcode.equalsIgnoreCase("REP_token_list")) {
			while (!done) {
				eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("errcode")) {
						sdsMsg.setErrcode(Integer.parseInt(parser.nextText()));
						sdsMsg.setType(IQ.Type.ERROR); //signal
					} else if (parser.getName().equals("errmsg")) {
						sdsMsg.setErrmsg(parser.nextText());
					} else if (parser.getName().equals("token_list")) {
						parseTokenList(parser, sdsMsg);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals(M_EndTag)) done = true;
				}
			}
		} else if (opcode.equalsIgnoreCase("REP_payment_list")) {
			while (!done) {
				eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("errcode")) {
						sdsMsg.setErrcode(Integer.parseInt(parser.nextText()));
						sdsMsg.setType(IQ.Type.ERROR); //signal
					} else if (parser.getName().equals("errmsg")) {
						sdsMsg.setErrmsg(parser.nextText());
					} else if (parser.getName().equals("payment_list")) {
						parsePaymentList(parser, sdsMsg);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals(M_EndTag)) done = true;
				}
			}
		} else if (opcode.equalsIgnoreCase("REP_receipt_list")) {
			while (!done) {
				eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("errcode")) {
						sdsMsg.setErrcode(Integer.parseInt(parser.nextText()));
						sdsMsg.setType(IQ.Type.ERROR); //signal
					} else if (parser.getName().equals("errmsg")) {
						sdsMsg.setErrmsg(parser.nextText());
					} else if (parser.getName().equals("receipt_list")) {
						parseReceiptList(parser, sdsMsg);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals(M_EndTag)) done = true;
				}
			}
		} else if (opcode.equalsIgnoreCase("REP_payment_stored")
				|| opcode.equalsIgnoreCase("REP_receipt_stored")) {
			// Both stored replies share one branch. The filename text is trimmed before it is
			// stored.
			while (!done) {
				eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("errcode")) {
						sdsMsg.setErrcode(Integer.parseInt(parser.nextText()));
						sdsMsg.setType(IQ.Type.ERROR); //signal
					} else if (parser.getName().equals("errmsg")) {
						sdsMsg.setErrmsg(parser.nextText());
					} else if (parser.getName().equals("filename")) {
						sdsMsg.setFilename(parser.nextText().trim());
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals(M_EndTag)) done = true;
				}
			}
		} else if (opcode.equalsIgnoreCase("REP_receipts_deleted")) {
			while (!done) {
				eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("errcode")) {
						sdsMsg.setErrcode(Integer.parseInt(parser.nextText()));
						sdsMsg.setType(IQ.Type.ERROR); //signal
					} else if (parser.getName().equals("errmsg")) {
						sdsMsg.setErrmsg(parser.nextText());
					} else if (parser.getName().equals("receipt_del_list")) {
						parseReceiptDelList(parser, sdsMsg);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals(M_EndTag)) done = true;
				}
			}
		} else if (opcode.equalsIgnoreCase("REP_payment_deleted")) {
			// Only error fields are read here; a successful reply carries nothing beyond the
			// opcode.
			while (!done) {
				eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("errcode")) {
						sdsMsg.setErrcode(Integer.parseInt(parser.nextText()));
						sdsMsg.setType(IQ.Type.ERROR); //signal
					} else if (parser.getName().equals("errmsg")) {
						sdsMsg.setErrmsg(parser.nextText());
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals(M_EndTag)) done = true;
				}
			}
		} else { //unknown opcode
			// Any opcode without a branch above fails the whole stanza, so each new reply type
			// needs its own branch.
			throw new Exception("Unsupported vsc_sds opcode " + opcode);
		}
		return sdsMsg;
	}

	/*
	 * Parse a <voucher_list> response from SDS
	 */
	private void parseVoucherList(XmlPullParser parser, SDSMessage sdsMsg)
		throws Exception {
		if (parser == null || sdsMsg == null) {
			throw new Exception("Null input passed");
		}
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				//parse each voucher
				if (parser.getName().equals("voucher_blob")) {
					// The filename comes from the first attribute by position, whatever it is
					// called. For example, name="a.xml" and file="a.xml" both give "a.xml".
					int attribCnt = parser.getAttributeCount();
					if (attribCnt >= 1) {
						String fname = parser.getAttributeValue(0).trim();
						if (!fname.isEmpty()) {
							// nextText moves the parser to the blob end tag, so the next loop pass
							// sees the following sibling or the list end tag.
							String voucher = parser.nextText().trim();
							if (voucher.isEmpty()) {
								throw new Exception("Empty <voucher_blob/>");
							}
							sdsMsg.addVoucherToList(fname, voucher);
						} else {
							throw new Exception("filename missing on <voucher_blob>");
						}
					} else {
						throw new Exception("filename missing on <voucher_blob>");
					}
				} else {
					// Text between blobs is skipped, but any other element aborts the whole parse
					// rather than being ignored.
					throw new Exception("Invalid element in voucher_list, "
							+ parser.getName());
				}
			}else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("voucher_list")) done = true;
			}
		}
	}

	/*
	 * Parse a <token_list> response from SDS
	 */
	private void parseTokenList(XmlPullParser parser, SDSMessage sdsMsg)
		throws Exception {
		if (parser == null || sdsMsg == null) {
			throw new Exception("Null input passed");
		}
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String tagNm = parser.getName();
				//each token is base64 encoded
				if (tagNm.equals("token")) {
					// The text is trimmed before the emptiness check, so a token element holding
					// only whitespace is rejected.
					String tokenContents = parser.nextText().trim();
					if (tokenContents.isEmpty()) {
						throw new Exception("Empty <token/>");
					}
					// Tokens are stored decoded rather than as base64, with the bytes turned into
					// a String using the platform default charset.
					String token = new String(StringUtils.decodeBase64(tokenContents));
					sdsMsg.addTokenToList(token);
				} else {
					throw new Exception("Invalid element in token_list, "
							+ tagNm);
				}
			}else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("token_list")) done = true;
			}
		}
	}

	/*
	 * Parse a <payment_list> response from SDS
	 */
	private void parsePaymentList(XmlPullParser parser, SDSMessage sdsMsg)
		throws Exception {
		if (parser == null || sdsMsg == null) {
			throw new Exception("Null input passed");
		}
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				//parse each payment
				if (parser.getName().equals("payment_blob")) {
					int attribCnt = parser.getAttributeCount();
					if (attribCnt >= 1) {
						// As with vouchers, the first attribute is taken as the filename
						// regardless of its name.
						String fname = parser.getAttributeValue(0).trim();
						if (!fname.isEmpty()) {
							String payment = parser.nextText().trim();
							if (payment.isEmpty()) {
								throw new Exception("Empty <payment_blob/>");
							}
							// Each payment is added under its filename; the list parser itself
							// does no duplicate check.
							sdsMsg.addPaymentToList(fname, payment);
						} else {
							throw new Exception("filename missing on <payment_blob>");
						}
					} else {
						throw new Exception("filename missing on <payment_blob>");
					}
				} else {
					throw new Exception("Invalid element in payment_list, "
							+ parser.getName());
				}
			}else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("payment_list")) done = true;
			}
		}
	}

	/*
	 * Parse a <receipt_list> response from SDS
	 */
	private void parseReceiptList(XmlPullParser parser, SDSMessage sdsMsg)
		throws Exception {
		if (parser == null || sdsMsg == null) {
			throw new Exception("Null input passed");
		}
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				//parse each receipt
				if (parser.getName().equals("receipt_blob")) {
					int attribCnt = parser.getAttributeCount();
					if (attribCnt >= 1) {
						// The filename is read positionally from the first attribute, so attribute
						// order in the reply matters.
						String fname = parser.getAttributeValue(0).trim();
						if (!fname.isEmpty()) {
							String receipt = parser.nextText().trim();
							if (receipt.isEmpty()) {
								throw new Exception("Empty <receipt_blob/>");
							}
							sdsMsg.addReceiptToList(fname, receipt);
						} else {
							throw new Exception("filename missing on <receipt_blob>");
						}
					} else {
						throw new Exception("filename missing on <receipt_blob>");
					}
				} else {
					throw new Exception("Invalid element in receipt_list, "
							+ parser.getName());
				}
			}else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("receipt_list")) done = true;
			}
		}
	}

	/*
	 * Parse a <receipt_del_list> response from SDS
	 */
	private void parseReceiptDelList(XmlPullParser parser, SDSMessage sdsMsg)
		throws Exception {
		if (parser == null || sdsMsg == null) {
			throw new Exception("Null input passed");
		}
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				//parse each deleted receipt filename
				if (parser.getName().equals("filename")) {
					// Unlike the blob lists, the filename here is element text rather than an
					// attribute. An empty or whitespace-only filename element aborts the parse.
					String fname = parser.nextText().trim();
					if (!fname.isEmpty()) {
						sdsMsg.addReceiptToDelList(fname);
					} else {
						throw new Exception("filename missing in <receipt_del_list>");
					}
				} else {
					throw new Exception("Invalid element in receipt_del_list, "
							+ parser.getName());
				}
			}else if (eventType == XmlPullParser.END_TAG) {
				// Only the receipt_del_list end tag ends this loop; end tags of the filename
				// children are passed over.
				if (parser.getName().equals("receipt_del_list")) done = true;
			}
		}
	}
}
