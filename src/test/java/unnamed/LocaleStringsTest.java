/*
 * Scans the main source tree for every quoted lit_ key and checks that LocaleStrings returns a
 * string for each one under en-US, pt-BR and es-ES. The locale is switched by nulling the cached
 * table through reflection and setting the locale property.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

public class LocaleStringsTest {

	/**
	 * Walks the tree depth first and catches only keys written as whole string literals. The
	 * folder must exist, since listFiles gives null otherwise.
	 */
	private static void keysIn(File dir, Set keys) throws Exception {
		Pattern p = Pattern.compile("\"(lit_[A-Za-z0-9_]+)\"");
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				keysIn(files[i], keys);
			} else if (files[i].getName().endsWith(".java")) {
				Matcher m = p.matcher(new String(Files.readAllBytes(files[i].toPath()), StandardCharsets.UTF_8));
				while (m.find()) {
					keys.add(m.group(1));
				}
			}
		}
	}

	/**
	 * The test relies on LocaleStrings reading both the cleared field and the new property again
	 * on its next lookup.
	 */
	private static void useLocale(String locale) throws Exception {
		Field strings = LocaleStrings.class.getDeclaredField("strings");
		strings.setAccessible(true);
		strings.set(null, null);
		System.setProperty("microedition.locale", locale);
	}

	@After
	public void backToEnglish() throws Exception {
		useLocale("en");
	}

	@Test
	public void everyKeyTheCodeUsesResolvesInEachLanguage() throws Exception {
		Set keys = new TreeSet();
		keysIn(new File("src/main/java"), keys);
		// The path is relative to the working directory, and the count guards against an empty
		// scan letting the test pass with nothing checked.
		assertTrue(keys.size() > 100);
		String[] locales = { "en-US", "pt-BR", "es-ES" };
		for (int l = 0; l < locales.length; l++) {
			useLocale(locales[l]);
			for (Object key : keys) {
				assertNotNull(locales[l] + " " + key, LocaleStrings.getString((String) key));
			}
		}
		useLocale("pt-BR");
		// Two different keys must give different text, so a table that returns one string for
		// every key fails.
		assertTrue(!LocaleStrings.getString("lit_OK_COMMAND").equals(LocaleStrings.getString("lit_CANCEL_COMMAND")));
	}
}
