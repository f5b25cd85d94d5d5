/*
 * Declares an empty package-private class with no fields or methods.
 */
package SellaNia;

class Layout {
}
