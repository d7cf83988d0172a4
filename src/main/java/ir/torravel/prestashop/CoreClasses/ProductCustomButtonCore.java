/*
 * Describes an extra product-page button that links to a url, either inside the app or in the
 * browser.
 */
package ir.torravel.prestashop.CoreClasses;

public class ProductCustomButtonCore {
    /**
     * action "url_app" opens url in the app; any other value opens it in the browser.
     */
    public class Button {
        public String text = null;
        public String icon = null;
        public String url = null;
        public String action = null;
        public byte customer_centric = 0;
    }
}
