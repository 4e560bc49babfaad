/*
 * Subclasses androidx FileProvider without changing its behaviour.
 */
package com.soltario.updates;

import androidx.core.content.FileProvider;

public final class VerifiedUpdateProvider extends FileProvider {}
