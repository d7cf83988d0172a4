package ir.torravel.prestashop.Classes;

import b.g.e.b_2;

/**
 * Declares no members; all behavior comes from the superclass.
 */
public class GenericFileProvider extends b_2{
}
