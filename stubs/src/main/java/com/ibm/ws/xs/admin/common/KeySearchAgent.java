/*
 * Stand-in for the admin key search agent: on one partition it finds keys by a regular
 * expression, or acts on keys given to it, returning or invalidating their entries.
 */
package com.ibm.ws.xs.admin.common;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import com.ibm.websphere.objectgrid.datagrid.ReduceGridAgent;

public class KeySearchAgent implements ReduceGridAgent {
	private boolean actingOnKeys;
	private boolean invalidate;
	private boolean returnKeyBytes;
	private boolean returnValues;
	private String query;
	private int keyTruncation = -1;
	private int partitionMaximum = Integer.MAX_VALUE;
	private final List<byte[]> keysToActOn = new ArrayList<byte[]>();

	public void setActingOnKeys(boolean actingOnKeys) {
		this.actingOnKeys = actingOnKeys;
	}

	public void setInvalidateFlag(boolean invalidate) {
		this.invalidate = invalidate;
	}

	public void setReturnKeyBytes(boolean returnKeyBytes) {
		this.returnKeyBytes = returnKeyBytes;
	}

	public void setReturnValues(boolean returnValues) {
		this.returnValues = returnValues;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public void setKeyTruncation(int characters) {
		this.keyTruncation = characters;
	}

	public void setPartitionMaximum(int maximum) {
		this.partitionMaximum = maximum;
	}

	/** keyBytes is a key's text in UTF-8, as returned under "keybytes". */
	public void addKeyToActOn(byte[] keyBytes) {
		keysToActOn.add(keyBytes);
	}

	public void clearKeysToActOn() {
		keysToActOn.clear();
	}

	public Object reduce(Map<Object, Object> entries, int partition) {
		KeySearchAgentResults results = new KeySearchAgentResults(partition);
		if (actingOnKeys) {
			for (byte[] keyBytes : keysToActOn) {
				String key = new String(keyBytes, StandardCharsets.UTF_8);
				if (!entries.containsKey(key)) {
					continue;
				}
				if (invalidate) {
					entries.remove(key);
				} else {
					Map<String, Object> item = new HashMap<String, Object>();
					item.put("key", key);
					item.put("value", String.valueOf(entries.get(key)));
					results.items.add(item);
				}
			}
			return results;
		}
		Pattern pattern;
		try {
			pattern = Pattern.compile(query);
		} catch (PatternSyntaxException e) {
			results.ksaExceptiontxt = e.getMessage();
			return results;
		}
		for (Iterator<Map.Entry<Object, Object>> it = entries.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Object, Object> entry = it.next();
			String key = entry.getKey().toString();
			if (!pattern.matcher(key).matches()) {
				continue;
			}
			results.ksaMatches++;
			if (results.items.size() < partitionMaximum) {
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("key", keyTruncation >= 0 && key.length() > keyTruncation ? key.substring(0, keyTruncation) : key);
				if (returnKeyBytes) {
					item.put("keybytes", key.getBytes(StandardCharsets.UTF_8));
				}
				if (returnValues) {
					item.put("value", String.valueOf(entry.getValue()));
				}
				results.items.add(item);
			}
			if (invalidate) {
				it.remove();
			}
		}
		return results;
	}
}
