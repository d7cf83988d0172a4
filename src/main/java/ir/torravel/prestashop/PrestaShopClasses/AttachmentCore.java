/*
 * Holds one attachment entry of an answer: its texts, link and display size, plus the openLink
 * target.
 */
package ir.torravel.prestashop.PrestaShopClasses;

public class AttachmentCore {
    /**
     * target is the openLink target: 1 = in-app page, 0 = browser.
     */
    public class Attachment {
        public String name = null, description = null, url = null, file_size_display = null;
        public int target = 0;
    }
}
