package com.garlador.aviddev.util;

/**
 * Purchases owned, as the inventory query reports them. The billing service owns none, and no
 * caller reads it.
 */
public class Inventory {
}
