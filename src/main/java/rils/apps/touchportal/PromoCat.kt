/*
 * Declares three categories, DEFAULT, PROMO and HEADER, with no behaviour of their own.
 */
package rils.apps.touchportal

enum class PromoCat {
    DEFAULT, PROMO, HEADER
}
