/*
 * Subclasses FileProvider unchanged, serving app files through content URIs.
 */
package com.cynevan.selfregistrationvms;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
