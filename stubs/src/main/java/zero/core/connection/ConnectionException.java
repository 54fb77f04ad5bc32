/* Stand-in for the framework's connection failure. */
package zero.core.connection;

public class ConnectionException extends Exception {
	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
