/*
 * Declares an empty public class that has no members of its own.
 */
package eu.janmuller.android.simplecropimage;

public class DummyToBeDeleted {
}
