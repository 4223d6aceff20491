package SelveVik;

/**
 * The visitor that decides how a query runs against the connection (QueryVisitor2 under the
 * name its implementations and ResultSetContext use).
 */
public interface QueryEvaluator extends QueryVisitor2 {
}
