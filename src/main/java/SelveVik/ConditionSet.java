/*
 * A HashSet of SqlExpression, so expressions equal by equals and hashCode are kept once.
 */
package SelveVik;

import java.util.HashSet;

class ConditionSet extends HashSet<SqlExpression> {
}
