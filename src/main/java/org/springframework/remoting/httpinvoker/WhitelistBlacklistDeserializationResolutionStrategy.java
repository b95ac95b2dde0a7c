package org.springframework.remoting.httpinvoker;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamClass;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;

public class WhitelistBlacklistDeserializationResolutionStrategy implements DeserializationResolutionStrategy {

	// Fields
	protected final Log logger = LogFactory.getLog(getClass());

	// Constants
	private static final String[] DEFAULT_WHITELIST = {".*"};
	private static final String[] DEFAULT_BLACKLIST = {"^org\\.apache\\.commons\\.collections\\.functors\\.InvokerTransformer$",
			"^org\\.apache\\.commons\\.collections\\.functors\\.InstantiateTransformer$",
			"^org\\.apache\\.commons\\.collections4\\.functors\\.InvokerTransformer$",
			"^org\\.apache\\.commons\\.collections4\\.functors\\.InstantiateTransformer$",
			"^org\\.codehaus\\.groovy\\.runtime\\.ConvertedClosure$",
			"^org\\.codehaus\\.groovy\\.runtime\\.MethodClosure$",
			"^org\\.springframework\\.beans\\.factory\\.ObjectFactory$",
			"^sun\\.reflect\\.annotation\\.AnnotationInvocationHandler$",
			"^com\\.sun\\.org\\.apache\\.xalan\\.internal\\.xsltc\\.trax\\.TemplatesImpl$",
			"^org\\.springframework\\.core\\.SerializableTypeWrapper.*"
	};
	private static final String REGEX_DELIM = "#";
	private static final String PROPERTY_PREFIX = "httpinvoker.deserialization";
	private static final String WHITELIST_PROPERTY = PROPERTY_PREFIX + ".whitelist";
	private static final String WHITELIST_OVERRIDE_PROPERTY = PROPERTY_PREFIX + ".whitelist.override";
	private static final String BLACKLIST_PROPERTY = PROPERTY_PREFIX + ".blacklist";
	private static final String BLACKLIST_OVERRIDE_PROPERTY = PROPERTY_PREFIX + ".blacklist.override";
	private static final String CONFIG_FILE_PROPERTY = PROPERTY_PREFIX + ".configfile";

	// Fields
	private final ConcurrentMap<String, Boolean> cachedResults = new ConcurrentHashMap<String, Boolean>(128, 0.75f, 32);
	private final Set<Pattern> whitelist = Collections.synchronizedSet(new HashSet<Pattern>());
	private final Set<Pattern> blacklist = Collections.synchronizedSet(new HashSet<Pattern>());


	/**
	 * Will read configuration properties from system properties as well as possibly from configuration
	 * in a properties file.  System property configuration takes precedence over property file configuration.
	 * The following system properties can be provided: <ul>
	 *     <li><i>httpinvoker.deserialization.whitelist.override</i> - Provides {@code #} delimited patterns that replace
	 *     the default whitelist and the {@code httpinvoker.deserialization.whitelist} patterns.  Blacklisted classes are still blocked. </li>
	 *     <li><i>httpinvoker.deserialization.whitelist </i> - Provides {@code #} delimited patterns that may be allowed for deserialization.
	 *     These will only come into play if there is not a value provided in the {@code httpinvoker.deserialization.whitelist.override}. </li>
	 *     <li><i>httpinvoker.deserialization.blacklist.override</i> - Provides {@code #} delimited patterns that should never be
	 *     allowed for deserialization. These replace the default blacklist and the {@code httpinvoker.deserialization.blacklist} patterns. </li>
	 *     <li><i>httpinvoker.deserialization.blacklist</i> - Provides {@code #} delimited patterns that may be blocked for deserialization.
	 *     These will only come into play if there is not a value provided in the {@code httpinvoker.deserialization.blacklist.override}. </li>
	 *     <li><i>httpinvoker.deserialization.configfile</i> - Should be a fully qualified filename that can be resolved as a URL
	 *     which includes properties as described above.  If any of the settings in the config file are found elsewhere, then they
	 *     will override and ignore the settings in the config file. </li>
	 * </ul>
	 */
	public WhitelistBlacklistDeserializationResolutionStrategy() {
		// Read properties from system and/or properties file
		String sysWhitelistOverride = System.getProperty(WHITELIST_OVERRIDE_PROPERTY);
		String sysWhitelist = System.getProperty(WHITELIST_PROPERTY);
		String sysBlacklistOverride = System.getProperty(BLACKLIST_OVERRIDE_PROPERTY);
		String sysBlacklist = System.getProperty(BLACKLIST_PROPERTY);

		Map<String, String> propsFromFile = readPropertyFile();

		// Process the properties
		processProperties(
				(null == sysWhitelistOverride ? propsFromFile.get(WHITELIST_OVERRIDE_PROPERTY) : sysWhitelistOverride),
				(null == sysWhitelist ? propsFromFile.get(WHITELIST_PROPERTY) : sysWhitelist),
				(null == sysBlacklistOverride ? propsFromFile.get(BLACKLIST_OVERRIDE_PROPERTY) : sysBlacklistOverride),
				(null == sysBlacklist ? propsFromFile.get(BLACKLIST_PROPERTY) : sysBlacklist)
		);
	}

	/**
	 * Will return an empty {@code Map} unless something is found from the property file.
	 * @return {@code Map<String myKey, String myValue>}, never {@code null}
	 */
	Map<String, String> readPropertyFile() {
		Map<String, String> props = Collections.emptyMap();
		String filename = System.getProperty(CONFIG_FILE_PROPERTY);
		if (StringUtils.hasText(filename)) {
			try {
				URL url = new URL(filename);
				Properties fileProperties = new Properties();
				try (InputStream in = url.openStream()) {
					fileProperties.load(in);
				}
				props = new HashMap<String, String>((Map) fileProperties);
			} catch (MalformedURLException e) {
				logger.warn("Cannot read deserialization config file " + filename, e);
			} catch (IOException e) {
				logger.warn("Cannot read deserialization config file " + filename, e);
			}
		}
		return props;
	}

	protected void processProperties(String whitelistOverrideProp, String whitelistProp, String blacklistOverrideProp, String blacklistProp) {
		boolean isDebug = logger.isDebugEnabled();

		// Whitelist Override
		if (isDebug)
			logger.debug("Found system property deserialization whitelist override " + whitelistOverrideProp);

		if (StringUtils.hasText(whitelistOverrideProp)) {
			for(String pattern : whitelistOverrideProp.split(REGEX_DELIM)) {
				addWhitelistEntry(pattern);
			}
		}
		else {
			if (isDebug)
				logger.debug("No system property whitelist override found.");

			// Get the default whitelist
			for(String pattern : DEFAULT_WHITELIST) {
				addWhitelistEntry(pattern);
			}
			if (StringUtils.hasText(whitelistProp)) {
				for(String pattern : whitelistProp.split(REGEX_DELIM)) {
					addWhitelistEntry(pattern);
				}
			}
		}

		// Blacklist override
		if (isDebug)
			logger.debug("Found system property deserialization blacklist override " + blacklistOverrideProp);

		if (StringUtils.hasText(blacklistOverrideProp)) {
			for (String pattern : blacklistOverrideProp.split(REGEX_DELIM)) {
				addBlacklistEntry(pattern);
			}
		}
		else {
			if (isDebug)
				logger.debug("No system property blacklist override found.");

			// Get the default blacklist
			for(String pattern : DEFAULT_BLACKLIST) {
				addBlacklistEntry(pattern);
			}
			if (StringUtils.hasText(blacklistProp)) {
				for (String pattern : blacklistProp.split(REGEX_DELIM)) {
					addBlacklistEntry(pattern);
				}
			}
		}

		if (logger.isInfoEnabled()) {
			logger.info("Final deserialization whitelist is " + whitelist);
			logger.info("Final deserialization blacklist is " + blacklist);
		}
	}

	protected void addWhitelistEntry(String entry) {
		if (logger.isTraceEnabled())
			logger.trace("Adding whitelist entry " + entry);
		whitelist.add(Pattern.compile(entry));
	}

	protected void addBlacklistEntry(String entry) {
		if (logger.isTraceEnabled())
			logger.trace("Adding blacklist entry " + entry);
		blacklist.add(Pattern.compile(entry));
	}

	boolean isWhitelisted(String classname) {
		boolean isWhitelisted = false;
		for(Pattern whitelistPattern : whitelist) {
			if (whitelistPattern.matcher(classname).matches()) {
				if (logger.isTraceEnabled())
					logger.trace(String.format("Class %s is whitelisted for deserialization via pattern %s", classname, whitelistPattern.toString()));
				isWhitelisted = true;
				break;
			}
		}
		return isWhitelisted;
	}

	boolean isBlacklisted(String classname) {
		boolean isBlacklisted = false;
		for(Pattern blacklistPattern : blacklist) {
			if (blacklistPattern.matcher(classname).matches()) {
				logger.error(String.format("Class %s is blacklisted from deserialization via pattern %s", classname, blacklistPattern.toString()));
				isBlacklisted = true;
				break;
			}
		}
		return  isBlacklisted;
	}

	@Override
	public boolean shouldResolveClass(ObjectStreamClass classDesc) {
		final boolean trace = logger.isTraceEnabled();
		Boolean result = cachedResults.get(classDesc.getName());
		if ((null != result) && trace) {
			logger.trace(String.format("Found cached result %s for resolving class %s", result, classDesc.getName()));
		}
		else {
			if (isBlacklisted(classDesc.getName()))
				result = false;
			else if (isWhitelisted(classDesc.getName()))
				result = true;
			else {
				logger.error(String.format("Class %s is not whitelisted for deserialization, therefore deserialization is blocked.", classDesc.getName()));
				result = false;
			}
		}

		// If the mapping doesn't already exist, then add it
		if (null == cachedResults.putIfAbsent(classDesc.getName(), result)) {
			if (logger.isTraceEnabled())
				logger.trace(String.format("Caching deserialization decision %s for class %s", result, classDesc.getName()));
		}
		return result;
	}
}
