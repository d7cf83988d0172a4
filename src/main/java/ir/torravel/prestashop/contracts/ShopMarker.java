/*
 * Declares an empty interface; implementing it requires no methods at all.
 */
package ir.torravel.prestashop.contracts;

public interface ShopMarker {}
