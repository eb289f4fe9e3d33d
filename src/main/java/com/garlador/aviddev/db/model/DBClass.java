package com.garlador.aviddev.db.model;

/**
 * Marker interface for database model objects.
 */
public interface DBClass {
}
