/*
 * Empty FileProvider subclass; all behaviour comes from FileProvider.
 */
package com.talleto.skin.provider;

import androidx.core.content.FileProvider;

public class SkinFileProvider extends FileProvider {

}
