package org.renritro.cli;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * IQProvider that will parse VS contact OFS responses into 
 * <code>OFSMessage</code> object instances.
 *
 */
public final class OFSMessageProvider implements IQProvider
{
	//our terminating tag
	private static final String M_EndTag = "vsc_ofs";

	public OFSMessageProvider() {}

	//overriding IQProvider method
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		OFSMessage ofsMsg = new OFSMessage();
		//record the stanza name and namespace as an extension
		ofsMsg.addExtension(new DefaultPacketExtension(parser.getName(),
				 parser.getNamespace()));

		//parse stanza response
		ofsMsg.setType(IQ.Type.RESULT);
		boolean done = false;
		String opcode = "";
		int eventType = parser.next();
		if (eventType == XmlPullParser.START_TAG) {
			//opcode must be first element
			if (parser.getName().equals("opcode")) {
				opcode = parser.nextText().trim();
				ofsMsg.setOpcode(opcode);
			} else {
				throw new Exception("missing vsc_ofs opcode");
			}
		} else {
			throw new Exception("missing vsc_ofs opcode");
		}

		if (!opcode.equalsIgnoreCase("REP_tokens_purchased")
				&& !opcode.equalsIgnoreCase("REP_validation")
				&& !opcode.equalsIgnoreCase("REP_spent_tokens_deleted")) {
			throw new Exception("Unsupported vsc_ofs opcode " + opcode);
		}

		// All three replies share the same elements; each carries the one that applies.
		while (!done) {
			eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String tagNm = parser.getName();
				if (tagNm.equals("errcode")) {
					ofsMsg.setErrcode(Integer.parseInt(parser.nextText().trim()));
					ofsMsg.setType(IQ.Type.ERROR); //signal
				} else if (tagNm.equals("errmsg")) {
					ofsMsg.setErrmsg(parser.nextText());
				} else if (tagNm.equals("purchased")) {
					ofsMsg.setPurchased(parser.nextText().trim());
				} else if (tagNm.equals("validated")) {
					ofsMsg.setValidated(parser.nextText().trim());
				} else if (tagNm.equals("purged")) {
					ofsMsg.setPurged(parser.nextText().trim());
				} else if (tagNm.equals("sync_pending")) {
					ofsMsg.setSync_pending(
							Boolean.parseBoolean(parser.nextText().trim()));
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals(M_EndTag)) done = true;
			}
		}
		return ofsMsg;
	}
}
