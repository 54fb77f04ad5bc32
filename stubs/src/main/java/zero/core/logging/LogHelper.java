/* Stand-in for the framework's log helper: hands on to java.util.logging. */
package zero.core.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogHelper {
	/** A single Throwable parameter is logged as the thrown exception; others fill the {n} slots. */
	public static void log(Logger logger, Level level, String className, String methodName, String message,
			Object... params) {
		if (params.length == 1 && params[0] instanceof Throwable) {
			logger.logp(level, className, methodName, message, (Throwable) params[0]);
		} else {
			logger.logp(level, className, methodName, message, params);
		}
	}
}
