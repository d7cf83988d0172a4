/*
 * Holds the data classes of the wish list answers: the list of wished products, and the answer to
 * adding or removing one product.
 */
package ir.torravel.prestashop.Modules;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;

import java.util.ArrayList;

public class WishProduct {
    public class GetWishProductsResponse extends ResponseCore{
        public GetWishProductsData data = null;
    }

    public class GetWishProductsData extends DataCore{
        public ArrayList<ProductCore.ProductItem> products = null;
    }

    /**
     * Answer of add_wish_product and remove_wish_product.
     */
    public class SwitchWishProductResponse extends ResponseCore{
        public SwitchWishProductData data = null;
    }

    public class SwitchWishProductData extends DataCore{
        /**
         * The product attribute id the switch applied to, so a caller can match the answer to the
         * variant it switched.
         */
        public int id_product_attribute = 0;
    }
}
