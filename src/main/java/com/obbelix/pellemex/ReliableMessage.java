package com.obbelix.pellemex;

public class ReliableMessage {
	public int msgType;
	public int msgFlag;
	public int msgLength;
	public String body;
	
	public ReliableMessage(int type, int flag, int len, byte[] bb) {
		msgType = type;
		msgFlag = flag;
		msgLength = len;
		// The placeholder is kept only if decoding throws, for example when bb is null; msgLength
		// is stored as given and not checked against bb.
		String body = "[illegal name]";
		try {
			body = new String(bb);
		} catch (Exception e) {
		}
	    this.body = body;
	}
	
	public ReliableMessage(int type, int flag, int len, String body) {
		msgType = type;
		msgFlag = flag;
		msgLength = len;
        this.body = body;
	}		
}
