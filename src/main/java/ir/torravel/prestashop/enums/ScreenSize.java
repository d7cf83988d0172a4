/*
 * Names the three device size classes the app tells apart.
 */
package ir.torravel.prestashop.enums;

/**
 * Callers switch on Mobile and Phablet; Tablet is their default branch.
 */
public enum ScreenSize {
    Mobile,
    Phablet,
    Tablet
}
