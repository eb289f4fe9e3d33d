package com.garlador.aviddev.db.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marker annotation to indicate that this field is of type which is expected to be unique.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Unique {
}
