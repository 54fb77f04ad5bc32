/* Stand-in for the framework's message catalogue reader: reads nls/messages*.properties. */
package com.ibm.websphere.rainmaker.logging;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MessageUtils {
	public static String message(String lang, String key) throws IOException {
		return message(lang, key, null);
	}

	/** An unknown key or catalogue throws IOException. With params, {n} slots are filled. */
	public static String message(String lang, String key, List<String> params) throws IOException {
		try {
			ResourceBundle catalogue = ResourceBundle.getBundle("nls.messages",
					lang == null ? Locale.ROOT : Locale.forLanguageTag(lang));
			String text = catalogue.getString(key);
			return params == null ? text : MessageFormat.format(text, params.toArray());
		} catch (MissingResourceException e) {
			throw new IOException(e);
		}
	}
}
