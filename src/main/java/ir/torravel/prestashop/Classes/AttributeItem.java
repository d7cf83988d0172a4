/*
 * Plain data holder for one attribute choice, with its selection flag and optional pattern image.
 */
package ir.torravel.prestashop.Classes;

public class AttributeItem {

    public int id_attribute;
    public String title;
    public String color;
    public boolean selected = false;

    /**
     * The pattern image's URL; stays null when the attribute has none.
     */
    public String pattern = null;
}
