/*
 * Adds to Visitor one context callback that may throw CodedException2.
 */
package SelveVik;

interface FeedSink extends Visitor {

    void visitNode(Context context) throws CodedException2;
}
