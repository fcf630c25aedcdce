package com.velnenor.photopro.configuration;

/**
 * Base enumeration of the parameters.
 */
public enum ParameterCategory {
    /**
     * Declaration order fixes ordinal(), so reordering changes any value derived from it.
     */
    COMMON,
    CAPTURING_MODE
}
