/*
 * Declares an empty public class in this package, with no members.
 */
package com.garlador.aviddev.drawerui;

public class Drawer {
}
