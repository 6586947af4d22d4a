// Stand-in for the AIR runtime's Java API (com.adobe.fre), which only the runtime provides.
// It holds what this extension calls, nothing more.
package com.adobe.fre;

/**
 * What the runtime loads: it calls initialize, then createContext for each context that
 * ActionScript asks for, and dispose when the extension is unloaded.
 */
public interface FREExtension {

	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
