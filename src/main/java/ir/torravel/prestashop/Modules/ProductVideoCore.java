/*
 * Holds a single Video data class with url, image and name strings.
 */
package ir.torravel.prestashop.Modules;

public class ProductVideoCore {
    public class Video{
        public String url, image, name;
    }
}
