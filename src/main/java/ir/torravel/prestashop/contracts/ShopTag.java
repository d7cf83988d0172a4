/*
 * Declares an interface with no members, so implementers gain only the type.
 */
package ir.torravel.prestashop.contracts;

public interface ShopTag {
}
