/*
 * Subclasses androidx FileProvider without overrides, so it inherits FileProvider's content-URI
 * file sharing unchanged.
 */
package com.lorvebex.casino.utils;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
