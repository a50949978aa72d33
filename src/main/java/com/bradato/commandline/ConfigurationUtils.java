package com.bradato.commandline;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.ErrorCode;
import com.bradato.sdk.server.annotation.ConfigurationOption;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Turns command-line arguments into the {@link ConfigurationOption} properties of a tool, checks
 * that the required ones are given, prints the usage text and runs {@link BradatoRunnable}s.
 * <p>
 * Each writable property is an option: {@code --longOpt} (the property name when no annotation
 * gives one) and {@code -shortOpt} when one is given; a {@link ConfigurationOption} on the getter
 * or setter adds the names, the description and the other settings, and {@code hidden=true}
 * leaves the property out. An option with a
 * {@code switchValue} takes no value and sets the property to that value; a boolean option may
 * be given without a value, meaning true; array and list options may be repeated or given
 * several values. {@code -h} (unless the tool has its own) and {@code --help} print the usage.
 */
public final class ConfigurationUtils {

    /**
     * Long name of the help option every tool gets unless it declares its own.
     */
    private static final String HELP = "help";

    /** The settings of a property that carries no annotation: all defaults. */
    private static final ConfigurationOption DEFAULTS;

    static {
        try {
            // Reads the annotation off the empty method below, giving the annotation's own default
            // values without building an instance by hand.
            DEFAULTS = ConfigurationUtils.class.getDeclaredMethod("defaults").getAnnotation(ConfigurationOption.class);
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Looked up by name in the static block, so renaming it fails class initialization.
     */
    @ConfigurationOption
    private static void defaults() {
    }

    private ConfigurationUtils() {
    }

    /** An option: the bean property it sets and the annotation declaring it. */
    private static final class OptionProperty {
        final PropertyDescriptor property;
        final ConfigurationOption option;

        OptionProperty(PropertyDescriptor property, ConfigurationOption option) {
            this.property = property;
            this.option = option;
        }

        String longOpt() {
            // An empty longOpt means the property name, e.g. a property outputDir gives
            // --outputDir.
            return option.longOpt().isEmpty() ? property.getName() : option.longOpt();
        }

        String shortOpt() {
            // null tells commons-cli the option has no short name.
            return option.shortOpt().isEmpty() ? null : option.shortOpt();
        }

        String display() {
            // e.g. "--outputDir (-o)"; used in error messages and missing-option lists.
            return shortOpt() == null ? "--" + longOpt() : "--" + longOpt() + " (-" + shortOpt() + ")";
        }
    }

    /**
     * Creates the tool, sets its options from the arguments and runs it. Errors in the arguments
     * are printed with the usage text.
     *
     * @param clazz the tool's class, a {@link BradatoRunnable}
     * @param alias the name the tool was started under, shown in the usage text
     * @param args the arguments following the tool's name
     * @return the tool's exit code; 0 after printing the help, 1 when the arguments are wrong
     * @throws BradatoException if the tool can not be created or fails
     */
    public static int run(Class<?> clazz, String alias, String[] args) throws BradatoException {
        if (!BradatoRunnable.class.isAssignableFrom(clazz)) {
            throw new BradatoException(ConfigurationError.INVALID_CLASS, "%s is not a %s", clazz.getName(), BradatoRunnable.class.getName());
        }
        BradatoRunnable tool = (BradatoRunnable) newInstance(clazz);
        // Not closed, since that would close System.out; printHelp flushes it.
        PrintWriter out = new PrintWriter(System.out);
        List<String> argList = Arrays.asList(args);
        // Checked before configuring, so help works without the required options; -h means help
        // only when no option of the tool uses it.
        if (argList.contains("--" + HELP) || (argList.contains("-h") && !hasShortOpt(clazz, "h"))) {
            printHelp(tool, alias, out);
            return 0;
        }
        try {
            configure(tool, args);
        } catch (BradatoException e) {
            ErrorCode code = e.getErrorCode();
            // Only argument errors are printed with the usage; other failures propagate to the
            // caller.
            if (!ConfigurationError.INVALID_COMMAND_LINE_PARAMETER.equals(code) && !ConfigurationError.MISSING_COMMAND_LINE_PARAMETER.equals(code)) {
                throw e;
            }
            out.println("ERROR: " + e.getOriginalMessage());
            // A fresh instance, so the usage shows the defaults and not values the failed parse
            // already set.
            printHelp(newInstance(clazz), alias, out);
            return 1;
        }
        return tool.run();
    }

    /**
     * Sets the options of the bean from the arguments and checks that every required option was
     * given.
     *
     * @throws BradatoException INVALID_COMMAND_LINE_PARAMETER for an unknown option, a missing or
     *             wrong value or an unexpected argument; MISSING_COMMAND_LINE_PARAMETER when a
     *             required option is missing
     */
    public static void configure(Object bean, String[] args) throws BradatoException {
        // Hidden options are left out, so giving one on the command line is an unknown option.
        List<OptionProperty> props = options(bean.getClass(), false);
        CommandLine cmd;
        try {
            // Unknown options and missing values fail here as ParseException.
            cmd = new GnuParser().parse(createOptions(bean, props), args);
        } catch (ParseException e) {
            throw new BradatoException(ConfigurationError.INVALID_COMMAND_LINE_PARAMETER, e, "%s", e.getMessage());
        }
        // Arguments that belong to no option are refused rather than ignored.
        if (!cmd.getArgList().isEmpty()) {
            throw new BradatoException(ConfigurationError.INVALID_COMMAND_LINE_PARAMETER, "Unexpected arguments: %s", cmd.getArgList());
        }
        // Holds property names, not option names, as checkForRequiredOptions compares property
        // names.
        Set<String> given = new HashSet<String>();
        for (OptionProperty p : props) {
            String key = p.longOpt();
            if (!cmd.hasOption(key)) {
                continue;
            }
            Class<?> type = p.property.getPropertyType();
            String[] values;
            // A switch takes its value from the annotation, never from the arguments.
            if (!p.option.switchValue().isEmpty()) {
                values = new String[] {p.option.switchValue()};
            } else if (cmd.getOptionValues(key) == null) {
                // a boolean option given without a value
                values = new String[] {"true"};
            } else {
                values = cmd.getOptionValues(key);
            }
            // Properties are set in their introspection order, not in argument order.
            setProperty(bean, p, convert(p, type, values));
            given.add(p.property.getName());
        }
        checkForRequiredOptions(bean.getClass(), given, false);
    }

    /**
     * Checks that every required option ({@code required=true} or {@code optionLevel=Required})
     * of the class is among the given property names.
     *
     * @param clazz the annotated class
     * @param propNames the names of the properties that were set
     * @param configuration true when the properties were set by a configuration file, false when
     *            by the command line (which leaves out hidden options)
     * @throws BradatoException MISSING_PROPERTY (configuration) or MISSING_COMMAND_LINE_PARAMETER
     *             (command line) naming every missing one
     */
    public static void checkForRequiredOptions(Class<?> clazz, Collection<String> propNames, boolean configuration) throws BradatoException {
        List<String> missing = new ArrayList<String>();
        for (OptionProperty p : options(clazz, configuration)) {
            // With configuration true, hidden options are included and so can be required too.
            if (isRequired(p.option) && !propNames.contains(p.property.getName())) {
                // A configuration error names properties; a command-line error names options as
                // typed, e.g. "--outputDir (-o)".
                missing.add(configuration ? p.property.getName() : p.display());
            }
        }
        if (missing.isEmpty()) {
            return;
        }
        if (configuration) {
            throw new BradatoException(ConfigurationError.MISSING_PROPERTY, "Required properties of %s are not set: %s", clazz.getName(), missing);
        }
        throw new BradatoException(ConfigurationError.MISSING_COMMAND_LINE_PARAMETER, "Missing required options: %s", missing);
    }

    /**
     * Prints the usage text of the tool: its description, its options (with their default values
     * where the annotation asks for them) and its extended help.
     */
    public static void printHelp(Object tool, String alias, PrintWriter out) {
        Class<?> clazz = tool.getClass();
        // A description on the tool's class becomes the usage header.
        ConfigurationOption desc = clazz.getAnnotation(ConfigurationOption.class);
        String header = desc == null ? "" : desc.description();
        String footer = tool instanceof ExtendedHelp ? ((ExtendedHelp) tool).createExtendedHelp(alias) : null;
        // The tool's current values feed the default texts, so an unconfigured instance shows the
        // real defaults.
        new HelpFormatter().printHelp(out, HelpFormatter.DEFAULT_WIDTH, AieMain.BINARY_NAME + " " + alias + " [options]",
                header, createOptions(tool, options(clazz, false)), HelpFormatter.DEFAULT_LEFT_PAD, HelpFormatter.DEFAULT_DESC_PAD, footer);
        out.flush();
    }

    private static boolean isRequired(ConfigurationOption o) {
        // Either setting makes an option required.
        return o.required() || o.optionLevel() == ConfigurationOption.OptionLevel.Required;
    }

    private static boolean hasShortOpt(Class<?> clazz, String opt) {
        for (OptionProperty p : options(clazz, false)) {
            if (opt.equals(p.shortOpt())) {
                return true;
            }
        }
        return false;
    }

    private static Options createOptions(Object bean, List<OptionProperty> props) {
        Options options = new Options();
        for (OptionProperty p : props) {
            Class<?> type = p.property.getPropertyType();
            // A switch takes no value on the command line; its value comes from the annotation.
            boolean isSwitch = !p.option.switchValue().isEmpty();
            StringBuilder text = new StringBuilder();
            if (isRequired(p.option)) {
                text.append("(required) ");
            }
            text.append(p.option.description());
            if (p.option.addDefaultValue()) {
                // The default shown is whatever the getter returns now; null shows none.
                Object value = getProperty(bean, p);
                if (value != null) {
                    text.append(" (default: ").append(value).append(')');
                }
            }
            // Every option but a switch takes a value; booleans relax it below to an optional one.
            Option o = new Option(p.shortOpt(), p.longOpt(), !isSwitch, text.toString());
            if (!isSwitch) {
                if (type.isArray() || Collection.class.isAssignableFrom(type)) {
                    // Any number of values, and the option may be repeated; convert receives them
                    // all.
                    o.setArgs(Option.UNLIMITED_VALUES);
                    o.setArgName("values");
                } else if (type == boolean.class || type == Boolean.class) {
                    // So that a boolean option given alone reads as true in configure.
                    o.setOptionalArg(true);
                    o.setArgName("true|false");
                } else {
                    o.setArgName("value");
                }
            }
            options.addOption(o);
        }
        // A tool property whose long name is help replaces the built-in help option.
        if (!options.hasOption(HELP)) {
            // -h goes to help only if no option has taken it; --help is always there.
            options.addOption(new Option(options.hasOption("h") ? null : "h", HELP, false, "Print this help"));
        }
        return options;
    }

    /**
     * The properties of the class that can be set, hidden ones only when asked for.
     */
    private static List<OptionProperty> options(Class<?> clazz, boolean withHidden) {
        BeanInfo info;
        try {
            info = Introspector.getBeanInfo(clazz);
        } catch (IntrospectionException e) {
            throw new IllegalArgumentException("Can not read the properties of " + clazz.getName(), e);
        }
        List<OptionProperty> result = new ArrayList<OptionProperty>();
        for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
            // Read-only properties can not be options.
            if (pd.getWriteMethod() == null) {
                continue;
            }
            // The getter's annotation wins; getter and setter annotations are not merged.
            ConfigurationOption o = annotation(clazz, pd.getReadMethod());
            if (o == null) {
                o = annotation(clazz, pd.getWriteMethod());
            }
            if (o == null) {
                // A writable property without any annotation still becomes an option, with all
                // defaults.
                o = DEFAULTS;
            }
            if (withHidden || !o.hidden()) {
                result.add(new OptionProperty(pd, o));
            }
        }
        return result;
    }

    /** The annotation on the method, or on a method it overrides. */
    private static ConfigurationOption annotation(Class<?> clazz, Method m) {
        if (m == null) {
            return null;
        }
        // getDeclaredMethod finds non-public methods but not inherited ones, hence the walk up the
        // superclasses; interfaces are not searched.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                ConfigurationOption o = c.getDeclaredMethod(m.getName(), m.getParameterTypes()).getAnnotation(ConfigurationOption.class);
                if (o != null) {
                    return o;
                }
            } catch (NoSuchMethodException e) {
                // not declared here, look further up
            }
        }
        return null;
    }

    private static Object convert(OptionProperty p, Class<?> type, String[] values) throws BradatoException {
        if (type.isArray()) {
            // e.g. --ids 1 2 3 on an int[] property gives an int[] of 1, 2 and 3; each element is
            // converted on its own.
            Object array = Array.newInstance(type.getComponentType(), values.length);
            for (int i = 0; i < values.length; i++) {
                Array.set(array, i, convert(p, type.getComponentType(), values[i]));
            }
            return array;
        }
        if (Collection.class.isAssignableFrom(type)) {
            // List and Collection properties get an ArrayList, other collection types a HashSet;
            // the elements always stay strings.
            Collection<String> c = type.isAssignableFrom(ArrayList.class) ? new ArrayList<String>() : new HashSet<String>();
            c.addAll(Arrays.asList(values));
            return c;
        }
        // A single-valued option given several times keeps the last value, e.g. --port 1 --port 2
        // sets 2.
        return convert(p, type, values[values.length - 1]);
    }

    private static Object convert(OptionProperty p, Class<?> type, String value) throws BradatoException {
        try {
            // Object properties take the raw text, untrimmed like strings.
            if (type == String.class || type == Object.class) {
                return value;
            }
            if (type == boolean.class || type == Boolean.class) {
                // Boolean.valueOf alone reads any other text as false; here only true or false, in
                // any case, are accepted.
                if ("true".equalsIgnoreCase(value.trim()) || "false".equalsIgnoreCase(value.trim())) {
                    return Boolean.valueOf(value.trim());
                }
                throw new IllegalArgumentException("expected true or false");
            }
            if (type == int.class || type == Integer.class) {
                // NumberFormatException, like the failures of URI.create and the enum lookup, is
                // an IllegalArgumentException and so reported by the catch below.
                return Integer.valueOf(value.trim());
            }
            if (type == long.class || type == Long.class) {
                return Long.valueOf(value.trim());
            }
            if (type == double.class || type == Double.class) {
                return Double.valueOf(value.trim());
            }
            if (type == float.class || type == Float.class) {
                return Float.valueOf(value.trim());
            }
            if (type == URI.class) {
                return URI.create(value.trim());
            }
            if (type.isEnum()) {
                for (Object constant : type.getEnumConstants()) {
                    // Enum constants match by name ignoring case, after trimming.
                    if (((Enum<?>) constant).name().equalsIgnoreCase(value.trim())) {
                        return constant;
                    }
                }
                throw new IllegalArgumentException("expected one of " + Arrays.toString(type.getEnumConstants()));
            }
        } catch (IllegalArgumentException e) {
            throw new BradatoException(ConfigurationError.INVALID_COMMAND_LINE_PARAMETER, e, "Invalid value [%s] for option %s: %s", value, p.display(), e.getMessage());
        }
        // Reached for every property type not listed above.
        throw new BradatoException(ConfigurationError.INVALID_COMMAND_LINE_PARAMETER, "Option %s of type %s can not be set from the command line", p.display(), type.getName());
    }

    private static void setProperty(Object bean, OptionProperty p, Object value) throws BradatoException {
        try {
            p.property.getWriteMethod().invoke(bean, value);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // A setter throwing IllegalArgumentException is taken as rejecting the value, so run
            // prints it with the usage.
            if (cause instanceof IllegalArgumentException) {
                throw new BradatoException(ConfigurationError.INVALID_COMMAND_LINE_PARAMETER, cause, "Invalid value for option %s: %s", p.display(), cause.getMessage());
            }
            // Any other setter failure is not an argument error, so run rethrows it.
            throw new BradatoException(ConfigurationError.INVALID_PROPERTY_VALUE, cause, "Could not set option %s", p.display());
        } catch (IllegalAccessException e) {
            throw new BradatoException(ConfigurationError.INVALID_PROPERTY_VALUE, e, "Could not set option %s", p.display());
        }
    }

    private static Object getProperty(Object bean, OptionProperty p) {
        Method read = p.property.getReadMethod();
        if (read == null) {
            return null;
        }
        try {
            return read.invoke(bean);
        } catch (IllegalAccessException | InvocationTargetException e) {
            return null;
        }
    }

    private static Object newInstance(Class<?> clazz) throws BradatoException {
        try {
            // The tool class needs an accessible no-argument constructor.
            return clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new BradatoException(ConfigurationError.INVALID_CLASS, e, "Could not create an instance of %s", clazz.getName());
        }
    }
}
