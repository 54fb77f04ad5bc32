/* Stand-in for the framework's grid settings. */
package zero.wxs.og;

import zero.core.context.GlobalContext;

public class WXSConfig {
	/** The /config/xs/allowSuperUserGridAccess setting; false when absent. */
	public static boolean allowSuperUserGridAccess() {
		return Boolean.TRUE.equals(GlobalContext.zget("/config/xs/allowSuperUserGridAccess"));
	}
}
