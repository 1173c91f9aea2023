package com.obbelix.pellemex;

public class ReliableMessage {
	public int uid;
	public int flags;
	public int role;
	public String nickName;
	
	public ReliableMessage(int uid, int flags, int role, byte[] name) {
		this.uid = uid;
		this.flags = flags;
		this.role = role;
		// The placeholder is kept only if decoding throws, for example when name is null.
		String nickName = "[illegal name]";
		try {
			nickName = new String(name);
		} catch (Exception e) {
		}
	    this.nickName = nickName;
	}
	
	public ReliableMessage(int uid, int flags, int role, String nickName) {
		this.uid = uid;
		this.flags = flags;
		this.role = role;
        this.nickName = nickName;
	}		
}
