// Stand-in for the maker's platform library (not served by any registry): just what this project calls.
package com.prilavia.build.codegen;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of named parameter definitions (types or allowed values, required, default, converter,
 * alias) and the arguments given for them.
 */
public final class CgBuildParameters {

    /** Turns an argument's value into the value the parameter gives; throws to refuse it. */
    public interface ArgumentValueConverter {
        public Object convertValue(Object value) throws Exception;
    }

    /** Thrown by validate(); names the parameter (null for an argument that names none). */
    public static final class AdmParametersException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final AdmParameter parameter;

        public AdmParametersException(String message, AdmParameter parameter, Throwable cause) {
            super(message, cause);
            this.parameter = parameter;
        }

        public AdmParameter getParameter() {
            return parameter;
        }
    }

    private static final ArgumentValueConverter STRING_TO_FILE = value -> value instanceof String ? new File((String) value) : value;

    private static final ArgumentValueConverter STRING_TO_BOOLEAN = value -> {
        if (value instanceof String) {
            if (!"true".equalsIgnoreCase((String) value) && !"false".equalsIgnoreCase((String) value)) {
                throw new IllegalArgumentException("'" + value + "' is not true or false");
            }
            return Boolean.valueOf((String) value);
        }
        return value;
    };

    private static final ArgumentValueConverter STRING_ARRAY_TO_FILE_ARRAY = value -> {
        if (value instanceof String[]) {
            String[] names = (String[]) value;
            File[] files = new File[names.length];
            for (int i = 0; i < names.length; i++) {
                files[i] = new File(names[i]);
            }
            return files;
        }
        return value;
    };

    public final class AdmParameter {
        private final String name;
        private final String description;
        private final Class<?>[] types;
        private final Object[] allowedValues;
        private final boolean required;
        private final Object defaultValue;
        private ArgumentValueConverter converter;
        private String alias;
        private final Map<String, Object> additionalData = new LinkedHashMap<String, Object>();

        private AdmParameter(String name, String description, Class<?>[] types, Object[] allowedValues, boolean required, Object defaultValue) {
            this.name = name;
            this.description = description;
            this.types = types;
            this.allowedValues = allowedValues;
            this.required = required;
            this.defaultValue = defaultValue;
        }

        public CgBuildParameters getParent() {
            return CgBuildParameters.this;
        }

        public String getName() {
            return name;
        }

        public AdmParameter setStringToFileConverter() {
            return setArgumentValueConverter(STRING_TO_FILE);
        }

        public AdmParameter setStringToBooleanConverter() {
            return setArgumentValueConverter(STRING_TO_BOOLEAN);
        }

        public AdmParameter setStringArrayToFileArrayConverter() {
            return setArgumentValueConverter(STRING_ARRAY_TO_FILE_ARRAY);
        }

        public AdmParameter setArgumentValueConverter(ArgumentValueConverter converter) {
            this.converter = converter;
            return this;
        }

        /** An argument given under the alias sets this parameter. */
        public AdmParameter setAlias(String alias) {
            this.alias = alias;
            return this;
        }

        public AdmParameter putAdditionalData(String key, Object value) {
            additionalData.put(key, value);
            return this;
        }

        public Map<String, Object> getAdditionalData() {
            return additionalData;
        }

        public String getValueAsString(String defaultValue) {
            return CgBuildParameters.this.getValueAsString(name, defaultValue);
        }

        /** The argument's value when one was set and is not null, else the default; unconverted. */
        private Object getRawValue() {
            AdmArgument argument = arguments.get(name);
            return argument != null && argument.value != null ? argument.value : defaultValue;
        }

        private Object convert(Object value) throws Exception {
            return converter != null && value != null ? converter.convertValue(value) : value;
        }

        private void validate() {
            Object value = getRawValue();
            if (value == null) {
                if (required) {
                    throw new AdmParametersException("Parameter '" + name + "' is required but has no value", this, null);
                }
                return;
            }
            if (types != null && Arrays.stream(types).noneMatch(type -> type.isInstance(value))) {
                throw new AdmParametersException("Value '" + value + "' of parameter '" + name + "' is a " + value.getClass().getName()
                        + ", not one of " + Arrays.stream(types).map(Class::getSimpleName).toList(), this, null);
            }
            if (allowedValues != null && Arrays.stream(allowedValues).noneMatch(allowed -> String.valueOf(allowed).equals(value.toString()))) {
                throw new AdmParametersException("Value '" + value + "' of parameter '" + name + "' is not one of " + Arrays.toString(allowedValues), this, null);
            }
            try {
                convert(value);
            } catch (Exception e) {
                throw new AdmParametersException("Value '" + value + "' of parameter '" + name + "' is refused: " + e.getMessage(), this, e);
            }
        }

        @Override
        public String toString() {
            return name + ": " + description;
        }
    }

    public final class AdmArgument {
        private final String name;
        private final Object value;
        private final Map<String, Object> additionalData = new HashMap<String, Object>();

        private AdmArgument(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        public AdmArgument putAdditionalData(String key, Object value) {
            additionalData.put(key, value);
            return this;
        }
    }

    private final LinkedHashMap<String, AdmParameter> parameters = new LinkedHashMap<String, AdmParameter>();
    private final LinkedHashMap<String, AdmArgument> arguments = new LinkedHashMap<String, AdmArgument>();

    private CgBuildParameters() {}

    public static CgBuildParameters newInstance() {
        return new CgBuildParameters();
    }

    /**
     * Copies other's parameter definitions named in names (null: all) as parameters of this one.
     */
    public CgBuildParameters adoptParameters(CgBuildParameters other, Collection<String> names) {
        for (AdmParameter source : other.parameters.values()) {
            if (names == null || names.contains(source.name)) {
                AdmParameter copy = new AdmParameter(source.name, source.description, source.types, source.allowedValues, source.required, source.defaultValue);
                copy.converter = source.converter;
                copy.alias = source.alias;
                copy.additionalData.putAll(source.additionalData);
                parameters.put(copy.name, copy);
            }
        }
        return this;
    }

    public AdmParameter newParameter(String name, String description, Class<?>[] types, boolean required, Object defaultValue) {
        AdmParameter parameter = new AdmParameter(name, description, types, null, required, defaultValue);
        parameters.put(name, parameter);
        return parameter;
    }

    public AdmParameter newParameter(String name, String description, Object[] allowedValues, boolean required, Object defaultValue) {
        AdmParameter parameter = new AdmParameter(name, description, null, allowedValues, required, defaultValue);
        parameters.put(name, parameter);
        return parameter;
    }

    /**
     * An argument given under a parameter's alias is stored under the parameter's name.
     */
    public AdmArgument newArgument(String name, Object value) {
        for (AdmParameter parameter : parameters.values()) {
            if (name.equals(parameter.alias)) {
                name = parameter.name;
                break;
            }
        }
        AdmArgument argument = new AdmArgument(name, value);
        arguments.put(name, argument);
        return argument;
    }

    public CgBuildParameters newArguments(Map<String, ?> values) {
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            newArgument(entry.getKey(), entry.getValue());
        }
        return this;
    }

    public Map<String, AdmParameter> getParameters() {
        return parameters;
    }

    public Map<String, AdmArgument> getArguments() {
        return arguments;
    }

    /**
     * The converted argument value when one was set and is not null, else the default (null for
     * an unknown name).
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(String name) {
        AdmParameter parameter = parameters.get(name);
        if (parameter == null) {
            AdmArgument argument = arguments.get(name);
            return argument == null ? null : (T) argument.value;
        }
        try {
            return (T) parameter.convert(parameter.getRawValue());
        } catch (Exception e) {
            throw new IllegalArgumentException("Value of parameter '" + name + "' is refused: " + e.getMessage(), e);
        }
    }

    /**
     * Arrays are rendered element by element.
     */
    public String getValueAsString(String name, String defaultValue) {
        Object value = getValue(name);
        if (value == null) {
            return defaultValue;
        }
        return value instanceof Object[] ? Arrays.toString((Object[]) value) : value.toString();
    }

    public boolean getValueAsBoolean(String name, boolean defaultValue) {
        Object value = getValue(name);
        if (value == null) {
            return defaultValue;
        }
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString());
    }

    /**
     * Throws for a required parameter without a value, a value of none of the declared types, a
     * value whose string form is not one of the allowed values, a value its converter refuses, and
     * an argument that names no parameter.
     */
    public void validate() {
        for (AdmParameter parameter : parameters.values()) {
            parameter.validate();
        }
        for (String name : arguments.keySet()) {
            if (!parameters.containsKey(name)) {
                throw new AdmParametersException("Argument '" + name + "' names no parameter", null, null);
            }
        }
    }
}
