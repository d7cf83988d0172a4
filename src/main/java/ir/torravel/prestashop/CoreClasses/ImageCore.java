/*
 * Describes one image entry from the server's JSON: its id, address and size in pixels.
 */
package ir.torravel.prestashop.CoreClasses;

public class ImageCore {
    /**
     * width and height are in pixels and are 0 when unknown.
     */
    public class Image {
        public int id_image = 0;
        public String url = null;
        public int width = 0;
        public int height = 0;
    }
}
