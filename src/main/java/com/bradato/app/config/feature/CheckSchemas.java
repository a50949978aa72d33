/*
 * Validates each schema in a configuration: a missing default schema only logs a warning, while
 * structural errors throw. validate walks the schemas, runs validateSchema on each and then sets
 * each schema's dynamic-field lookup caching from a property. validateSchema throws at once on
 * structural problems such as the default search field, text field options and duplicate or self
 * or mutual includes. Property values go through a static registry of SchemaProperty validators
 * that log and return false, so every bad property is reported before a single final exception.
 */
package com.bradato.app.config.feature;

import com.bradato.app.config.Configuration;
import com.bradato.bus.PsbProperties;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.SchemaError;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.BradatoLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation for validating schemas.
 *
 */
public class CheckSchemas implements ConfigurationValidator {

	/**
	 * Static so the nested validator classes can log their errors and deprecation warnings through
	 * it.
	 */
	private static final BradatoLogger log = BradatoLogger.getLogger(CheckSchemas.class);
	
	/**
	 * Schema name looked up by validate; if no schema has this name, validate logs a warning and
	 * goes on to check the other schemas.
	 */
	private String defaultSchemaName = "default";

	/**
	 * @see com.bradato.app.config.feature.ConfigurationValidator#validate(com.bradato.app.config.Configuration)
	 */
	@Override
	public void validate(Configuration cfg) throws BradatoException {

		if (cfg.getSchema(defaultSchemaName) == null) {
			log.warn(ConfigurationError.SCHEMA_DOES_NOT_EXIST, "A schema named [%s] does not exist, this requires manual configuration of many default workflow components", defaultSchemaName);
		}

		// validate each schema
		for (String schemaName : cfg.getSchemaNames()) {
			Schema schema = cfg.getSchema(schemaName);
			log.debug("Validating schema %s", schema.getName());
			// validateSchema throws on the first invalid schema, so later schemas are neither
			// validated nor given their caching flag.
			validateSchema(schema, cfg);

			// caching of dynamic field lookups is off unless enabled by property
			schema.setCacheDynamicFieldLookups(PsbProperties.getProperty("schema.cache.dynamicField.lookups", false));

		}
	}
	
	/**
	 * Validates a schema, throwing an exception if it is invalid.
	 * 
	 * @param schema the schema to validate
	 * @throws BradatoException if config is invalid
	 */
	public static void validateSchema(Schema schema, Configuration cfg) throws BradatoException {
		// The default search field must both be set and name a field of the schema; these checks
		// run before any property or field checks.
		String defaultSearchField = schema.getDefaultSearchField();
		if (defaultSearchField == null) {
			throw new BradatoException(ConfigurationError.FIELD_NOT_IN_SCHEMA, "Default search field not specified for schema '%s'", schema.getName());
		}
		if (schema.getField(defaultSearchField) == null) {
			throw new BradatoException(ConfigurationError.FIELD_NOT_IN_SCHEMA, "Default search field %s not found in schema '%s'",
					defaultSearchField,
					schema.getName());
		}

		// Collects the outcome of every property check so that all illegal values are logged
		// before one exception is thrown at the end.
		boolean valid = true;
		
		for (Map.Entry<String, String> entry : schema.getProperties().entrySet()) {
			// The call comes before the && so it is never short-circuited; with valid first, one
			// false result would skip checking and logging all later properties. Schema-level
			// properties pass a null field, so their messages omit a field name.
			valid = validate(cfg, null, entry.getKey(), entry.getValue()) && valid;
		}
		
		for (SchemaField sf : schema) {
			String name = sf.getName();

			// A text field may not be faceted, and if indexed it must be tokenized; a text field
			// that is neither indexed nor tokenized passes.
			if (sf.getType() == SchemaField.Type.TEXT) {
				if (sf.isFacet()) {
					throw new BradatoException(ConfigurationError.FIELD_CONFIGURATION_ERROR, "text fields do not support faceting: %s", name);
				}
				if (sf.isIndexed() && !sf.isTokenized()) {
					throw new BradatoException(ConfigurationError.FIELD_CONFIGURATION_ERROR, "text fields must be tokenized: %s", name);
				}
			}
			
			for (Map.Entry<String, String> entry : sf.getProperties().entrySet()) {
				valid = validate(cfg, sf, entry.getKey(), entry.getValue()) && valid;
			}

			// A new set for each parent field, so the same include name on two different parents
			// is allowed, but twice on one parent throws.
			Set<String> includeFields = new HashSet<>();
			// Iterating a SchemaField yields the names of the fields it includes.
			for (String includeFieldName : sf) {
				// check if a field is being included more than once
				if (includeFields.contains(includeFieldName)) {
					throw new BradatoException(ConfigurationError.FIELD_CONFIGURATION_ERROR, "Same field '%s' shouldn't be included more than once", includeFieldName);
				}
				includeFields.add(includeFieldName);

				// check that the included fields exist in the schema
				SchemaField includeField = schema.getField(includeFieldName);
				// An include name with no matching field gets a placeholder SchemaField, so the
				// dynamic and circular checks below still run on it.
				if (includeField == null) {
					includeField = new SchemaField(includeFieldName, null);
				}
				// A dynamic match must carry the requested name, compared ignoring case, and
				// getField must find it; otherwise the include counts as undefined.
				if (includeField.isDynamic()) {
					if (!includeFieldName.equalsIgnoreCase(includeField.getName())) {
						throw new BradatoException(ConfigurationError.FIELD_NOT_IN_SCHEMA,
								"Include field '%s' on parent field '%s' not defined in schema",
								includeFieldName, name );
					}
					if (schema.getField(includeFieldName) == null) {
						throw new BradatoException(ConfigurationError.FIELD_NOT_IN_SCHEMA,
								"Include field '%s' on parent field '%s' not defined in schema",
								includeFieldName, name);
					}
				}

				// check for circular references
				if (name.equals(includeFieldName)) {
					throw new BradatoException(ConfigurationError.FIELD_CONFIGURATION_ERROR,
							"Include field circular reference: '%s' includes itself",
							name);
				}
				// Looks only one level deep: A including B while B includes A throws, but a longer
				// cycle such as A to B to C to A is not followed here.
				for (String f : includeField) {
					if (name.equals(f)) {
						throw new BradatoException(ConfigurationError.FIELD_CONFIGURATION_ERROR,
								"Include field circular reference: '%s' and '%s' include each other",
								name, includeFieldName);
					}
				}
			}
		}

		// Reached only if every structural check passed; it reports the property failures that
		// were already logged one by one.
		if (!valid) {
			throw new BradatoException(SchemaError.ILLEGAL_PROPERTY_VALUE, "Schema contains illegal values for field properties");
		}
	}

	public String getDefaultSchemaName() {
		return defaultSchemaName;
	}

	public void setDefaultSchemaName(String defaultSchemaName) {
		this.defaultSchemaName = defaultSchemaName;
	}
	
	/**
	 * Base validator that accepts any value; registered directly for free-form properties such as
	 * highlight.separator, and overridden by the stricter subclasses.
	 */
	private static class SchemaProperty {
		
		// convenience
		protected final boolean fail(SchemaField field, String property, String actual, String expected) {
			// Logs the expected form and returns false so validators can return its result
			// directly.
			if (field == null) {
				log.error(SchemaError.ILLEGAL_PROPERTY_VALUE, "Schema property '%s' must be %s, but was '%s'", property, expected, actual);
			} else {
				log.error(SchemaError.ILLEGAL_PROPERTY_VALUE, "Schema property '%s' for field '%s' must be %s, but was '%s'", property, field.getName(), expected, actual);
			}
			return false;
		}
		
		public boolean validate(Configuration cfg, SchemaField field, String property, String value) throws BradatoException {
			return true;
		}
	}
	
	private static class TokenizerProperty extends SchemaProperty {

		@Override
		public boolean validate(Configuration cfg, SchemaField field, String property, String value) throws BradatoException {
			// TODO validate that the tokenizer exists
			return true;
		}
	}

	private static class IntegerProperty extends SchemaProperty {
		
		@Override
		public boolean validate(Configuration cfg, SchemaField field, String property, String value) throws BradatoException {
			try {
				// parseInt accepts an optional sign, so "-5" passes, while "1.5", an empty string
				// or a value above Integer.MAX_VALUE fails.
				Integer.parseInt(value);
				return true;
			} catch (NumberFormatException e) {
				return fail(field, property, value, "an integer");
			}
		}
	}

	private static class UnsignedProperty extends SchemaProperty {

		@Override
		public boolean validate(Configuration cfg, SchemaField field, String property, String value) throws BradatoException {
			try {
				// Zero passes; "-1" parses but fails the sign check, and "abc" fails through the
				// exception, both with the same message.
				if (Integer.parseInt(value) >= 0) {
					return true;
				}
				return fail(field, property, value, "an unsigned integer");
			} catch (NumberFormatException e) {
				return fail(field, property, value, "an unsigned integer");
			}
		}
	}

	private static class EnumProperty extends SchemaProperty {
		
		/**
		 * Stored in lower case so that matching ignores case: "TRUE" matches a set built from
		 * "true".
		 */
		private final Set<String> values = new HashSet<>();
		private final String expected;
		
		public EnumProperty(String... values) {
			// At least one value is required because the first value is read directly when
			// building the expected text.
			if (values == null || values.length == 0) {
				throw new IllegalArgumentException("Must specify values");
			}
			// For ("on", "off") this builds "one of 'on', 'off'", keeping the original case for
			// the fail message.
			StringBuilder buffer = new StringBuilder("one of ");
			buffer.append("'").append(values[0]).append("'");
			this.values.add(values[0].toLowerCase());
			for (int i = 1; i < values.length; ++i) {
				buffer.append(", '").append(values[i]).append("'");
				this.values.add(values[i].toLowerCase());
			}
			this.expected = buffer.toString();
		}
		
		@Override
		public boolean validate(Configuration cfg, SchemaField field, String property, String value) throws BradatoException {
			// The base validate always returns true, so the result depends only on the lowercase
			// set lookup.
			if (super.validate(cfg, field, property, value)) {
				if (values.contains(value.toLowerCase())) {
					return true;
				}
				return fail(field, property, value, expected);
			}
			return false;
		}
		
	}

	// extend SchemaProperty in order to be able to delegate to an explicit subclass of SchemaProperty
	private static final class DeprecatedProperty extends SchemaProperty {
		
		private final SchemaProperty base;
		
		/**
		 * Wraps another validator: each call logs a deprecation warning and then returns the
		 * wrapped validator's result.
		 */
		public DeprecatedProperty(SchemaProperty base) {
			this.base = base;
		}

		@Override
		public boolean validate(Configuration cfg, SchemaField field, String property, String value) throws BradatoException {
			if (field == null) {
				log.warn(SchemaError.DEPRECATED_PROPERTY, "Schema property '%s' is deprecated", property);
			} else {
				log.warn(SchemaError.DEPRECATED_PROPERTY, "Schema property '%s' set on field '%s' is deprecated", property, field.getName());
			}
			return base.validate(cfg, field, property, value);
		}

	}

	// Warns when a field sets a deprecated field configuration to "true"; the value itself is always accepted
	private static final class DeprecatedConfigProperty extends SchemaProperty {

		private final String fieldType;

		public DeprecatedConfigProperty(String fieldType) {
			this.fieldType = fieldType;
		}

		@Override
		public boolean validate(Configuration cfg, SchemaField field, String property, String value) throws BradatoException {
			// Only the exact lowercase string "true" on a field warns; schema-level use, with a
			// null field, never does.
			if (field != null && "true".equals(value)) {
				log.warn(SchemaError.DEPRECATED_PROPERTY, "Schema field '%s' is using deprecated %s field configuration.", field.getName(), fieldType);
			}
			return true;
		}
	}
	
	/**
	 * properties is keyed by the exact registered name; propertyNames maps each lowercased name to
	 * that registered spelling to detect case mistakes.
	 */
	private static final Map<String, SchemaProperty> properties = new HashMap<String, SchemaProperty>();
	private static final Map<String, String> propertyNames = new HashMap<String, String>();

	static {
		// Field initializers and static blocks run in textual order, so the two maps above must be
		// created before this block fills them.
		initialize();
	}
	
	/**
	 * Allowed schema field properties and their validation rules.
	 */
	private static void initialize() {

		// One validator instance is shared by every name in the list, which works because the
		// validators keep no per-call state.
		add(new EnumProperty("true", "false"), 
				"index.relevancy",
				"index.termVector",
				"index.termVectorPositions",
				"index.termVectorOffsets",
				"index.omitNorms",
				"index.wildcards",
				"store.hidden",
				"cache.compressed",
				"facet.enum",
				"facet.cached",
				"highlight.enabled",
				"scope.xmlAttributes",
				"highlight.fragment"
				);
		
		add(new UnsignedProperty(), 
				"wildcard.step",
				"wildcard.maxLength",
				"facet.enumFactor",
				"facet.maxTerms",
				"facet.enumMaxTerms",
				"index.precisionStep",
				"highlight.numFragments",
				"highlight.fragmentSize",
				"facet.minCutoff",
				"facet.distributedMinCutoff"
				);
		
		add(new IntegerProperty(),
				"facet.maxNumBuckets",
				"facet.distributedMaxNumBuckets",
				"store.maxChars",
				"index.maxTokens"
				);

		add(new EnumProperty("static", "weak", "soft"),
				"facet.cachePolicy",
				"join.cachePolicy");

		add(new EnumProperty("default", "prefix"),
				"wildcard.mode");
		
		add(new SchemaProperty(),
				"highlight.separator",
				"highlight.fallbackField",
				"highlight.fragmentScope",
				"spellcheck.field",
				"highlight.whitelist");
		
		add(new TokenizerProperty(),
				"index.tokenizer");
		
		add(new EnumProperty("milliseconds", "seconds", "minutes", "hours", "days"),
				"date.resolution");
		
		add(new EnumProperty("off", "query", "index"),
				"stopwords.mode");
		
		add(new EnumProperty("on", "off"),
				"synonyms.mode");

		add(new EnumProperty("off", "query"),
				"acronyms.mode");
		
		add(new EnumProperty("document", "index", "offsets"),
				"highlight.method");
	}
	
	/**
	 * Registering a name again replaces its validator and its lowercase entry.
	 */
	private static void add(SchemaProperty property, String name) {
		properties.put(name, property);
		propertyNames.put(name.toLowerCase(), name);
	}
	
	private static void add(SchemaProperty property, String... names) {
		for (String name : names) {
			add(property, name);
		}
	}
	
	// convenience
	private static void deprecate(SchemaProperty property, String... names) {
		for (String name : names) {
			add(new DeprecatedProperty(property), name);
		}
	}

	/**
	 * Exact name match first; otherwise a name that matches a registered one ignoring case logs
	 * the correct spelling and fails, e.g. "Index.Relevancy" points to "index.relevancy". Unknown
	 * names, and a null property or value, return true.
	 */
	private static boolean validate(Configuration cfg, SchemaField field, String property, String value) throws BradatoException {
		
		if (property != null && value != null) {
			SchemaProperty s = properties.get(property);
			
			if (s != null) {
				return s.validate(cfg, field, property, value);
			}
			
			String name = propertyNames.get(property.toLowerCase());
			
			if (name != null) { // has a case problem
				if (field == null) {
					log.error(SchemaError.ILLEGAL_PROPERTY_NAME, "Schema property name '%s' is illegal, use '%s' instead", property, name);
				} else {
					log.error(SchemaError.ILLEGAL_PROPERTY_NAME, "Schema field property '%s' set on field '%s' is illegal, use '%s' instead", property, field.getName(), name);
				}
				return false;
			}
		}
		
		return true;
	}
	
}
