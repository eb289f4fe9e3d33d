package com.garlador.aviddev.db.model;

/**
 * Marks a field that doesn't need to be persisted.
 */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface NotRequiredForDB {
}
