/*
 * Loads a key=value text resource, chosen by the platform locale, into a static table on the first
 * getString call. Later calls only look keys up in that table.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

public class LocaleStrings {
	private static Hashtable strings;
	
	private static void loadBundle() {
		String locale = System.getProperty("microedition.locale");
		String language = null;
		// A null locale, or any locale that does not start with pt or es, uses the en resource.
		if(locale == null) language = "en";
		else if(locale.startsWith("pt")) language = "pt";
		else if(locale.startsWith("es")) language = "es";
		else language = "en";
		
		InputStream stream = null;
		Reader reader = null;
		
		try {
			stream = (new LocaleStrings()).getClass().getResourceAsStream("/" + language + ".txt");
			// If the resource is absent the table stays empty and every lookup returns null.
			if(stream != null) {
				reader = new InputStreamReader(stream, "UTF-8");
				StringBuffer keyBuffer = new StringBuffer();
				StringBuffer valueBuffer = new StringBuffer();
				
				while(true) {
					readEntry(keyBuffer, valueBuffer, reader);
					String key = keyBuffer.toString().trim();
					// An empty trimmed key, as at the end of the stream, ends loading.
					if(key.length() == 0) {
						break;
					}
					strings.put(key, valueBuffer.toString().trim());
					keyBuffer.setLength(0);
					valueBuffer.setLength(0);
				}
			}
		} catch(Exception ex) {
		} finally {
			if(reader != null) {
				try {
					reader.close();
				} catch (Exception ex) { /* permitted */ }
			}
			
			if(stream != null) {
				try {
					stream.close();
				} catch (Exception ex) { /* permitted */ }
			}
		}
	}

	 private static void readEntry(StringBuffer key, StringBuffer value, Reader reader) throws IOException {
		for(;;) {
			int ch = reader.read();
			if(ch == -1) break;
			if(ch == '=') {
				for(;;) {
					ch = reader.read();
					if(ch == -1) break;
					if(ch == '\n') break;
					value.append((char)ch);
				}
				break;
			} else {
				// Spaces are dropped anywhere in a key, so "a b=c" is stored under "ab". The value
				// runs to the end of the line.
				if(ch == ' ') continue;
				key.append((char)ch);
				continue;
			}
		}
	}


	public static String getString(String id) {
		// The table is created before loading, so a failed or empty load is not tried again.
		if(strings == null) {
			strings = new Hashtable();
			loadBundle();
		}
	
		return (String) strings.get(id);
	}
}
