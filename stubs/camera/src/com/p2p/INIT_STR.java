// Stand-in for the vendor P2P camera SDK (com.p2p): own code, written from the app's callers.
package com.p2p;

/** One initialisation entry: the DID prefix and the licence string that goes with it. */
public class INIT_STR {
	final String prefix;
	final String initString;

	public INIT_STR(String prefix, String initString)
	{
		this.prefix = prefix;
		this.initString = initString;
	}
}
