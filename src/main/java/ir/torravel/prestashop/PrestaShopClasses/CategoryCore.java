/*
 * Holds the data classes for the category list, plus integer codes for how subcategories and
 * categories are laid out. Category nests its own categories list, so the tree can be any depth,
 * and a leaf's list may be null.
 */
package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;

public class CategoryCore {
    public class GetCategoriesResponse extends ResponseCore{
        public GetCategoriesData data = null;
    }

    public class GetCategoriesData extends DataCore{
        public LayoutCore.Layout layout;
        public ArrayList<Category> categories = null;
    }

    public class Category{
        public int id_category;
        public String name, image;
        public ArrayList<Category> categories = null;
    }

    /**
     * SubcategoriesType codes start at 1, while CategoriesTypes codes start at 0.
     */
    public class SubcategoriesType{
        public static final int SLIDER_NO_IMAGE = 1;
        public static final int SLIDER_WITH_IMAGE = 2;
        public static final int DROP_DOWN_CLOSED = 3;
        public static final int DROP_DOWN_OPENED = 4;
    }

    public static class CategoriesTypes {
        public static final int Simple = 0;
        public static final int Tabbed = 1;
        public static final int TabbedWithParent = 2;
        public static final int Grid = 3;
    }
}
