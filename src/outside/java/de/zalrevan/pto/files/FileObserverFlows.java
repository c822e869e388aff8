/*
 * Declares one method that returns a coroutine flow for a given file.
 */
package de.zalrevan.pto.files;

import java.io.File;

import kotlinx.coroutines.flow.SafeFlow;

public interface FileObserverFlows {
    SafeFlow observeByName(File file);
}
