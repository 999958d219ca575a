package com.prilavia.adm;

import com.prilavia.build.codegen.CgCodeSource;
import com.prilavia.build.codegen.CgSourceCodeErrorAggregator;

/**
 * A model error: with where it was found, its cause, or the errors collected while building or
 * checking a model.
 */
public class EAdmException extends Exception {
    private static final long serialVersionUID = 1L;

    private final CgCodeSource codeSource;
    private final CgSourceCodeErrorAggregator errorAggregator;

    public EAdmException(String message) {
        this(message, null, null, null);
    }

    public EAdmException(String message, CgCodeSource codeSource) {
        this(message, null, codeSource, null);
    }

    public EAdmException(String message, Throwable cause) {
        this(message, cause, null, null);
    }

    public EAdmException(String message, Throwable cause, CgCodeSource codeSource) {
        this(message, cause, codeSource, null);
    }

    public EAdmException(String message, CgSourceCodeErrorAggregator errorAggregator) {
        this(message, null, null, errorAggregator);
    }

    private EAdmException(String message, Throwable cause, CgCodeSource codeSource, CgSourceCodeErrorAggregator errorAggregator) {
        super(message, cause);
        this.codeSource = codeSource;
        this.errorAggregator = errorAggregator;
    }

    /**
     * Where the error was found, or null.
     */
    public final CgCodeSource getCodeSource() {
        return codeSource;
    }

    /**
     * The message followed by every error of the aggregator, when there is one.
     */
    @Override
    public String toString() {
        if (errorAggregator == null) {
            return super.toString();
        }
        return super.toString() + "\n" + errorAggregator;
    }
}
