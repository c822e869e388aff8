/*
 * Declares no methods, so implementing it requires no behaviour.
 */
package de.zalrevan.pto.util.ui;

public interface InsetsProvider {
}
