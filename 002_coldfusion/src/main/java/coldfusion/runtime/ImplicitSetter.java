/*
 * Builds a callable setter for one component property. The constructor decides which validation
 * applies, records call metadata describing one required parameter, and creates the validator
 * once. A call arrives either as positional arguments through invoke or as a named argument
 * collection. The value is taken from the first argument or from the entry keyed by the property
 * name, unwrapped if needed, checked, and bound into the component's variables scope. When no
 * component instance is given, the page's variables scope is used instead, and the instance is
 * returned.
 */
package coldfusion.runtime;

import coldfusion.server.ServiceFactory;
import coldfusion.tagext.validation.CFCTypeValidationException;
import coldfusion.tagext.validation.CFCTypeValidator;
import coldfusion.tagext.validation.CFIntegerValidator;
import coldfusion.tagext.validation.CFNumberValidator;
import coldfusion.tagext.validation.CFStringValidator;
import coldfusion.tagext.validation.CFTypeValidator;
import coldfusion.tagext.validation.CFTypeValidatorFactory;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.Key;
import coldfusion.util.Utils;

import java.util.Map;

public class ImplicitSetter extends ImplicitUDFMethod {

	private String propertyName;
	private String pagePath;
	private String name;
	private String validate;
	private String validateOptionStr;
	private AttributeCollection metadata;
	private CFTypeValidator validator;
	private Key propertyNameKey;
	private String cfcType;

	/**
	 * Java primitive type names, matched case-insensitively. A declared type found here, or "any",
	 * leaves cfcType unset, so no component type check runs. Only key membership is used; the
	 * empty-string values carry nothing.
	 */
	private static Map primitives = new CaseInsensitiveMap();
	/**
	 * Built-in type names that become the validation type directly when no explicit validate value
	 * is given.
	 */
	private static Map cftypes = new CaseInsensitiveMap();

	static {
		primitives.put("byte", "");
		primitives.put("char", "");
		primitives.put("short", "");
		primitives.put("int", "");
		primitives.put("long", "");
		primitives.put("float", "");
		primitives.put("double", "");
		primitives.put("boolean", "");

		cftypes.put("boolean", "");
		cftypes.put("string", "");
		cftypes.put("numeric", "");
		cftypes.put("date", "");
		cftypes.put("array", "");
		cftypes.put("struct", "");
		cftypes.put("query", "");
		cftypes.put("binary", "");
		cftypes.put("xml", "");
		cftypes.put("guid", "");
		cftypes.put("uuid", "");

	}

	public ImplicitSetter(String propertyName, String type,
			String validate, String validateOptions, String pagePath,
			String cfcName) {
		super();
		this.propertyName = propertyName;
		this.propertyNameKey = Key.getInstance(propertyName);
		this.pagePath = pagePath;
		// For example, property "email" gives the setter name "SETEMAIL", which is used in the
		// metadata and in error messages.
		name = "SET" + propertyName.toUpperCase();

		// An explicit validate value wins over type, and only then are the options kept. With
		// validate null, type "string" gives validate "string". Type "Customer" gives cfcType
		// "Customer" with validate null. Type "int" sets neither, so no check runs.
		if (validate != null) {
			this.validate = validate;
		} else {
			// A missing or empty type becomes "any", which is used both as the validation type and
			// as the TYPE in the metadata.
			if (type == null || type.length() == 0) {
				type = "any";
				this.validate = type;
			} else if (cftypes.containsKey(type)) {
				this.validate = type;
			} else if (!(type.equalsIgnoreCase("any") || primitives
					.containsKey(type))) {
				cfcType = type;
			}

			// If the property didn't declare a custom validation type, any specified options should be ignored.
			validateOptions = null;
		}
		this.validateOptionStr = validateOptions;

		metadata = new AttributeCollection();
		metadata.put("name", name);
		AttributeCollection param = new AttributeCollection();
		param.put("NAME", propertyName);
		param.put("TYPE", type);
		param.put("REQUIRED", Boolean.valueOf(true));
		metadata.put("Parameters", new Object[] { param });
		metadata.put("returntype", cfcName);
		metadata.put("access", "public");
		this.returnType = cfcName;

		// This must run after validate and validateOptionStr are set, because getValidator reads
		// them. Errors are raised only when validate was given explicitly, so an unknown explicit
		// validation name fails here at construction.
		this.validator = getValidator(validate != null);
		init();
	}

	public Object invoke(Object instance, String calledName, Object parent,
			Object[] args) throws Throwable {
		// Only args[0] is used, and any extra positional arguments are ignored.
		if (null == args || args.length == 0) {
			throw new MissingArgumentException(this.propertyName, calledName,
					false);
		} else {
			Object argument = args[0];
			return (runFunction(instance, (CFPage) parent, argument));
		}
	}

	/**
	 * This is the named-argument path. An absent or null entry for the property key counts as a
	 * missing argument, and a Variable wrapper is unwrapped before the shared path runs.
	 */
	protected Object runFunction(Object instance, CFPage parent,
			ArgumentCollection args) {
		Object value = null;
		if (args != null) {
			value = args.get(propertyNameKey);
		}
		if (value == null)
			throw new MissingArgumentException(propertyName, name, false);

		if (value instanceof Variable) {
			value = ((Variable) value).getValue();
		}
		return (runFunction(instance, parent, value));
	}

	private Object runFunction(Object instance, CFPage parent, Object argValue) {
		VariableScope varScope;

		// A null instance means there is no component, so the value is bound in the calling page's
		// variables scope.
		TemplateProxy cfc = (TemplateProxy) instance;
		if (cfc != null) {
			varScope = cfc.getVariableScope();
		} else {
			varScope = parent.pageContext.getVariableScope();
		}

		// A null value, which can arrive through invoke, skips all checks but is still bound.
		if (argValue != null) {
			// A configured validator takes precedence. The component type check runs only when
			// there is no validator, the runtime setting is enabled, and a component type was
			// declared.
			if (validator != null) {
				validator.validate(argValue);
			} else if (ServiceFactory.getRuntimeService().isCFCTypeCheckEnabled()
					&& cfcType != null) {
				/*
				 * if the value passed in does not match the declared type 
				 * in the arguments then throw invalid type exception
				 */
				try {
					CFCTypeValidator.validate(cfcType, argValue,
							this.pagePath, this);
				} catch (CFCTypeValidationException e) {
					// A type mismatch is reported under the property name, the setter name, and
					// the declared type.
					throw new InvalidArgumentTypeException(propertyName,
							this.getName(), cfcType);
				}
			}
		}
		varScope.bindInternal(propertyName, argValue);
		return instance;
	}

	/**
	 * Parses the options string into a map, looks up the validator registered for the validate
	 * name, and may replace it with a bounded validator. For example, validate "integer" with a
	 * parsed min of "1" gives a new CFIntegerValidator with lower bound 1.0 and no upper bound. If
	 * neither min nor max is given, the registered validator is kept. Options for any other
	 * validate name are ignored.
	 */
	private CFTypeValidator getValidator(boolean throwError) {
		Map<String, String> validateOptions;
		if (validateOptionStr == null || validateOptionStr.length() == 0) {
			validateOptions = null;
		} else {
			try {
				// If the options string cannot be parsed, a ValidateOptionParseException is raised
				// that carries the raw string.
				validateOptions = Utils.parseStructString(validateOptionStr);
			} catch (Exception e) {
				throw new ValidateOptionParseException(validateOptionStr,
						propertyName);
			}
		}

		Object extendedValidator = CFTypeValidatorFactory
				.getExtendedValidator(validate);

		// An explicitly given validate name must be known to the factory.
		if (throwError && extendedValidator == null) {
			throw new InvalidValidateTypeException(validate, propertyName);
		}

		if (validate == null)
			return null;

		if (validateOptions == null) {
			// A regex check cannot work without options, because the pattern comes from them.
			if (validate.equalsIgnoreCase("regex"))
				throw new RegexPatternNotFoundException(propertyName);

			return (CFTypeValidator) extendedValidator;
		}

		if (validate.equalsIgnoreCase("numeric")) {
			String min = validateOptions.get("min");
			String max = validateOptions.get("max");

			if ((min != null) || (max != null)) {
				extendedValidator = new CFNumberValidator();
			}

			if (min != null) {
				((CFNumberValidator) extendedValidator).setLowerBound(false,
						Cast._double(min));
			}

			if (max != null) {
				((CFNumberValidator) extendedValidator).setUpperBound(false,
						Cast._double(max));
			}
		} else if (validate.equalsIgnoreCase("integer")) {
			String min = validateOptions.get("min");
			String max = validateOptions.get("max");

			if ((min != null) || (max != null)) {
				extendedValidator = new CFIntegerValidator();
			}

			if (min != null) {
				((CFIntegerValidator) extendedValidator).setLowerBound(false,
						Cast._double(min));
			}

			if (max != null) {
				((CFIntegerValidator) extendedValidator).setUpperBound(false,
						Cast._double(max));
			}
		} else if (validate.equalsIgnoreCase("string")) {
			// String lengths use the minLength and maxLength keys and are cast to int, unlike the
			// double bounds used for numbers.
			String min = validateOptions.get("minLength");
			String max = validateOptions.get("maxLength");

			if ((min != null) || (max != null)) {
				extendedValidator = new CFStringValidator();
			}

			if (min != null) {
				((CFStringValidator) extendedValidator).setLowerBound(Cast
						._int(min));
			}

			if (max != null) {
				((CFStringValidator) extendedValidator).setUpperBound(Cast
						._int(max));
			}
		} else if (validate.equalsIgnoreCase("regex")) {
			String pattern = validateOptions.get("pattern");

			if (pattern == null) {
				throw new RegexPatternNotFoundException(propertyName);
			}

			extendedValidator = CFTypeValidatorFactory
					.getRegExValidator(pattern);
		}
		return (CFTypeValidator) extendedValidator;
	}

	public String getName() {
		return this.name;
	}

	protected String[] getParamList() {
		return new String[] { propertyName };
	}

	public Object getMetadata() {
		return this.metadata;
	}

	public String getPagePath() {
		return this.pagePath;
	}

	/**
	 * Raised at construction when an explicit validate name has no registered validator. Its
	 * public fields hold that name and the property.
	 */
	public static class InvalidValidateTypeException extends ApplicationException {
		public String validate;
		public String property;

		public InvalidValidateTypeException(String validate, String propertyName) {
			this.validate = validate;
			this.property = propertyName;
		}
	}

	/**
	 * Raised when regex validation is requested but no pattern option is given.
	 */
	public static class RegexPatternNotFoundException extends ApplicationException {
		public String property;

		public RegexPatternNotFoundException(String property) {
			this.property = property;
		}
	}

	/**
	 * Raised when the options string fails to parse. The param field holds the raw string.
	 */
	public static class ValidateOptionParseException extends ApplicationException {
		public String param;
		public String property;

		public ValidateOptionParseException(String param, String propertyName) {
			this.param = param;
			this.property = propertyName;
		}
	}
}
