/*
 * Each test serializes an object with serialize, reads it back through a
 * FilteringObjectInputStream built by read, and then either compares the result or, through
 * assertRefused, expects an InvalidClassException naming the class. Settings come from system
 * properties under PREFIX, or from a properties file named by the configfile property.
 * clearSettings removes every such key after each test, so no setting carries into the next one.
 * Other tests check that a strategy passed to the constructor or setter makes the decision instead
 * of the settings.
 */
package org.springframework.remoting.httpinvoker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import org.springframework.core.ResolvableType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Tests for {@link FilteringObjectInputStream} and the settings of
 * {@link WhitelistBlacklistDeserializationResolutionStrategy}.
 */
public class FilteringObjectInputStreamTests {

	/**
	 * Prefix shared by every property key the tests set and clearSettings removes.
	 */
	private static final String PREFIX = "httpinvoker.deserialization";

	/**
	 * The tests expect each refusal of defaultListedObject to name this class, which the default
	 * settings block.
	 */
	private static final String DEFAULT_LISTED = "org.springframework.core.SerializableTypeWrapper";

	/**
	 * Never assigned; defaultListedObject uses only its declared generic type, through reflection.
	 */
	List<String> typedField;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();


	@After
	public void clearSettings() {
		// Lists every key any test sets, so tests pass in any order.
		for (String key : new String[] {".whitelist", ".whitelist.override", ".blacklist", ".blacklist.override", ".configfile"}) {
			System.clearProperty(PREFIX + key);
		}
	}


	// The default strategy

	@Test
	public void defaultStrategyReadsAllowedGraph() throws Exception {
		// A map, a list, boxed numbers, a String and a Date must all pass the default filter;
		// equals compares their contents.
		Map<String, Object> graph = new HashMap<String, Object>();
		graph.put("list", new ArrayList<Object>(Arrays.asList(1, "two", 3L)));
		graph.put("date", new Date(0));
		assertEquals(graph, read(graph));
	}

	@Test
	public void defaultStrategyRefusesDefaultBlacklistedClass() throws Exception {
		assertRefused(defaultListedObject(), DEFAULT_LISTED);
	}

	// Strategies handed in

	@Test
	public void strategyFromConstructorDecides() throws Exception {
		Object object = defaultListedObject();
		// This strategy admits every class, so even the class the defaults block is read; the
		// check compares toString output.
		FilteringObjectInputStream in = new FilteringObjectInputStream(new ByteArrayInputStream(serialize(object)),
				getClass().getClassLoader(), true, classDesc -> true);
		assertEquals(object.toString(), in.readObject().toString());
	}

	@Test
	public void strategyFromSetterDecides() throws Exception {
		FilteringObjectInputStream in = new FilteringObjectInputStream(new ByteArrayInputStream(serialize(42)),
				getClass().getClassLoader(), true);
		// The setter replaces the default strategy after construction. It refuses only Integer, so
		// reading 42 fails.
		in.setDeserializationResolutionStrategy(classDesc -> !classDesc.getName().equals("java.lang.Integer"));
		InvalidClassException ex = assertThrows(InvalidClassException.class, in::readObject);
		assertTrue(ex.getMessage(), ex.getMessage().contains("java.lang.Integer"));
	}

	// System properties

	@Test
	public void blacklistAddsToDefaults() throws Exception {
		// A plain blacklist adds to the defaults, so both Date and the default-listed class are
		// refused.
		System.setProperty(PREFIX + ".blacklist", "^java\\.util\\.Date$");
		assertRefused(new Date(0), "java.util.Date");
		assertRefused(defaultListedObject(), DEFAULT_LISTED);
	}

	@Test
	public void blacklistOverrideReplacesDefaults() throws Exception {
		// The override replaces the default blacklist, so the default-listed class reads again.
		System.setProperty(PREFIX + ".blacklist.override", "^java\\.util\\.Date$");
		assertRefused(new Date(0), "java.util.Date");
		Object object = defaultListedObject();
		assertEquals(object.toString(), read(object).toString());
	}

	@Test
	public void whitelistOverrideAdmitsOnlyItsPatternsUnlessBlacklisted() throws Exception {
		// '#' separates patterns. Integer matches java.lang.* and reads, ArrayList matches no
		// whitelist pattern, and Date is whitelisted but still refused because it is blacklisted.
		System.setProperty(PREFIX + ".whitelist.override", "^java\\.lang\\..*#^java\\.util\\.Date$");
		System.setProperty(PREFIX + ".blacklist", "^java\\.util\\.Date$");
		assertEquals(42, read(42));
		assertRefused(new ArrayList<Object>(), "java.util.ArrayList");
		assertRefused(new Date(0), "java.util.Date");
	}

	// The properties file

	@Test
	public void configFileAppliesItsSettings() throws Exception {
		// Backslashes are doubled because the properties format treats a backslash as an escape,
		// so the file yields the same pattern that the Java literal gives in the system-property
		// tests.
		useConfigFile(PREFIX + ".blacklist=^java\\\\.util\\\\.Date$");
		assertRefused(new Date(0), "java.util.Date");
		assertRefused(defaultListedObject(), DEFAULT_LISTED);
	}

	@Test
	public void systemPropertyWinsOverConfigFile() throws Exception {
		useConfigFile(PREFIX + ".blacklist.override=^java\\\\.util\\\\.Date$");
		// Both sources set the same key: the system property's value applies and the file's value
		// does not.
		System.setProperty(PREFIX + ".blacklist.override", "^java\\.lang\\.Integer$");
		assertEquals(new Date(0), read(new Date(0)));
		assertRefused(42, "java.lang.Integer");
	}

	@Test
	public void unreadableConfigFileLeavesDefaults() throws Exception {
		// A value that is not a URL and a URL to a missing file both leave the defaults in force
		// rather than failing the read.
		for (String url : new String[] {"no url", new File(folder.getRoot(), "missing.properties").toURI().toString()}) {
			System.setProperty(PREFIX + ".configfile", url);
			assertEquals(new Date(0), read(new Date(0)));
			assertRefused(defaultListedObject(), DEFAULT_LISTED);
		}
	}


	private Object defaultListedObject() throws NoSuchFieldException {
		return ResolvableType.forField(getClass().getDeclaredField("typedField"));
	}

	private void useConfigFile(String content) throws IOException {
		File file = folder.newFile("deserialization.properties");
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(content.getBytes("ISO-8859-1"));
		}
		// The file's URI becomes the configfile setting that the default strategy consults.
		System.setProperty(PREFIX + ".configfile", file.toURI().toString());
	}

	private static byte[] serialize(Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return bytes.toByteArray();
	}

	private Object read(Object object) throws Exception {
		try (FilteringObjectInputStream in = new FilteringObjectInputStream(
				new ByteArrayInputStream(serialize(object)), getClass().getClassLoader(), true)) {
			return in.readObject();
		}
	}

	private void assertRefused(Object object, String className) {
		// A refusal must be an InvalidClassException whose message contains the class name; the
		// message is shown if the check fails.
		InvalidClassException ex = assertThrows(InvalidClassException.class, () -> read(object));
		assertTrue(ex.getMessage(), ex.getMessage().contains(className));
	}
}
