/*
 * One manufacturer entry from the server: numeric id, display name and logo.
 */
package ir.torravel.prestashop.PrestaShopClasses;

public class ManufacturerCore {
    /**
     * image is the logo URL, like CategoryCore.Category.image.
     */
    public class Manufacturer {
        public int id_manufacturer = 0;
        public String name = null, image = null;
    }
}
