package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

/**
 * Loads /en.txt, /pt.txt or /es.txt, made of key=value lines, on the first getString call.
 */
public class LocaleStrings {
	private static Hashtable strings;
	
	private static void loadBundle() {
		String locale = System.getProperty("microedition.locale");
		String loc = null;
		if(locale == null) loc = "en";
		else if(locale.startsWith("pt")) loc = "pt";
		else if(locale.startsWith("es")) loc = "es";
		else loc = "en";
		
		InputStream ins = null;
		Reader reader = null;
		
		try {
			ins = (new LocaleStrings()).getClass().getResourceAsStream("/" + loc + ".txt");
			if(ins != null) {
				reader = new InputStreamReader(ins, "UTF-8");
				StringBuffer b1 = new StringBuffer();
				StringBuffer b2 = new StringBuffer();
				
				while(true) {
					readEntry(b1, b2, reader);
					String str = b1.toString().trim();
					// An empty key ends loading, which normally happens at end of stream. A line
					// without '=' merges into the next key.
					if(str.length() == 0) {
						break;
					}
					strings.put(str, b2.toString().trim());
					b1.setLength(0);
					b2.setLength(0);
				}
			}
		} catch(Exception ex) {
		} finally {
			if(reader != null) {
				try {
					reader.close();
				} catch (Exception ex) { /* permitted */ }
			}
			
			if(ins != null) {
				try {
					ins.close();
				} catch (Exception ex) { /* permitted */ }
			}
		}
	}

	 /**
	  * Spaces are dropped anywhere in a key. The value runs to the newline, and the caller trims
	  * it, which also removes a trailing '\r'.
	  */
	 private static void readEntry(StringBuffer sb, StringBuffer sb2, Reader reader) throws IOException {
		for(;;) {
			int b = reader.read();
			if(b == -1) break;
			if(b == '=') {
				for(;;) {
					b = reader.read();
					if(b == -1) break;
					if(b == '\n') break;
					sb2.append((char)b);
				}
				break;
			} else {
				if(b == ' ') continue;
				sb.append((char)b);
				continue;
			}
		}
	}


	public static String getString(String id) {
		if(strings == null) {
			strings = new Hashtable();
			loadBundle();
		}
	
		// Returns null for an unknown id.
		return (String) strings.get(id);
	}
}
