/*
 * Declares two abstract hooks for subclasses: one turns a NamedTypeBase into another, the other
 * takes a position and four strings and returns a boolean.
 */
package SelveVik;

abstract class CriteriaRewriteRule {
    protected abstract NamedTypeBase transform(NamedTypeBase value);

    protected abstract boolean handle(int position, String source,
            String target, String command, String arguments);
} // CriteriaRewriteRule
