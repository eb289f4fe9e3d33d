package com.garlador.aviddev.db.model;

/**
 * Marks a field that doesn't need to be persisted.
 */
public @interface NotRequiredForDB {
}
