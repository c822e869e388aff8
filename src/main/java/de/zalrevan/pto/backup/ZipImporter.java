/*
 * Declares an empty interface, so implementers have no methods to supply.
 */
package de.zalrevan.pto.backup;

public interface ZipImporter {}
