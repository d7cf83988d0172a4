/*
 * Uses androidx FileProvider behavior unchanged under this class's own name.
 */
package ir.torravel.prestashop.Classes;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider{
}
