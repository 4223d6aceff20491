/*
 * Models one WHERE condition as SQL text plus a known truth value (true, false, or null for
 * unknown), a validity flag, an aggregate flag and an optional map of per-column conditions.
 * combineInto ANDs two clauses and can expand them into several clauses when the merged conditions
 * offer more than one index scan. or joins two clauses with OR, and not negates a clause in place.
 * An invalid clause contributes "1=1" when SQL is joined, so it never narrows the text.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

class FilterClause
    {
        private String sql;
        /**
         * Null means the outcome is unknown at planning time; isTrue and isFalse both return false
         * then.
         */
        private Boolean truth;
        private boolean valid;
        private boolean aggregate;
        /**
         * Per-column conditions that combineInto uses to rebuild or split the SQL; not sets it to
         * null.
         */
        private ExpressionValueMap source;

        /**
         * An empty SQL string is replaced by "1=1", the always-true condition.
         */
        public FilterClause(boolean valid, String sql, Boolean truth, boolean aggregate, ExpressionValueMap source)
        {
            this.valid = valid;
            this.sql = sql;
            if (StringUtils.isEmpty(this.sql))
                this.sql = "1=1";
            this.truth = truth;
            this.aggregate = aggregate;
            this.source = source;
        }

        /**
         * Builds "(s1<conjunction>s2)"; for example, with an invalid second clause and " AND " it
         * gives "(a=1 AND 1=1)".
         */
        private static String joinClauses(FilterClause one, FilterClause two, String conjunction)
        {
            String s1 = "1=1";
            if (one.isValid())
                s1 = one.getSql();

            String s2 = "1=1";
            if (two.isValid())
                s2 = two.getSql();

            String result = "(" + s1 + conjunction + s2 + ")";

            return result;
        }

        public Boolean getValue()
        {
            return truth;
        }

        public String getSql()
        {
            return sql;
        }

        public boolean isValid()
        {
            return valid;
        }

        public boolean isUnknown()
        {
            return truth == null;
        }

        public boolean isFalse()
        {
            return (truth != null && truth.equals(false));
        }

        public boolean isTrue()
        {
            return (truth != null && truth.equals(true));
        }

        /**
         * ANDs this clause with item and appends the result or results to output. A known-true
         * side yields the other side's truth, and an unknown other side is added unchanged. A
         * false side yields false, and two unknown sides stay unknown. Only in that unknown case,
         * with both clauses valid and both sources present, are the sources merged and the SQL
         * rewritten.
         */
        public void combineInto(FilterClause item, List<FilterClause> output, QueryExecutionContext origin)
            throws Exception
        {
            Boolean value = null;

            if (isTrue())
            {
                if (item.isUnknown())
                {
                    output.add(item);
                    return;
                }

                value = item.truth;
            }
            else
            {
                if (item.isTrue())
                {
                    if (isUnknown())
                    {
                        output.add(this);
                        return;
                    }

                    value = truth;
                }
                else if (isFalse() || item.isFalse())
                {
                    value = false;
                }
            }

            // The result is valid only when both clauses are, and aggregate when either one is.
            boolean isValid = isValid() && item.isValid();
            boolean isAggregate = aggregate || item.aggregate;
            ExpressionValueMap source = null;

            if ((value == null) && isValid && (this.source != null) && (item.source != null))
            {
                source = ValueMap.mergeValues(this.source, item.source,
                        PropagationMode.ValuePropagation, origin.getTableMetaCache());
            }

            StringBuilder builder = null;

            if (source != null)
            {
                PacketVisitor tracer = ExecModel.getTracer(
                        origin.getSession());

                List<List<DisjunctiveCondition>> alternatives = null;
                List<DisjunctiveCondition> conditions = null;

                for (DisjunctiveCondition cond : source.values())
                {
                    if (!cond.isTrivial())
                    {
                        // A condition that offers more than one index scan is kept apart as an
                        // alternative; the others are ANDed into builder in map order.
                        List<DisjunctiveCondition> indexCond = cond.chooseIndexScans(origin);

                        if ((indexCond != null) && (indexCond.size() > 1))
                        {
                            if (alternatives == null)
                            {
                                alternatives = new ArrayList<List<DisjunctiveCondition>>();
                            }

                            alternatives.add(indexCond);
                        }
                        else
                        {
                            if (conditions == null)
                                conditions = new ArrayList<DisjunctiveCondition>();

                            String chunk = cond.toSqlWhere();
                            if (builder == null)
                                builder = new StringBuilder("(").append(chunk).append(")");
                            else
                                builder.append(" AND (").append(chunk).append(")");

                            conditions.add(cond);
                        }
                    }
                    else
                    {
                        // A trivial merged condition makes the whole conjunction false: the merged
                        // sources and SQL are dropped, and the plain joined SQL is used with a
                        // false truth.
                        source = null;
                        value = false;
                        builder = null;
                        alternatives = null;
                        tracer.visitTextNode(
                                "WHERE optimization resulted to the empty filter", OutputCategory.WARNING);
                        break;
                    }
                }

                // Each alternative list becomes one clause per index scan, and the lists are
                // crossed by combineLists before the plain conditions are crossed in too. For
                // example, two alternatives of two scans each give four clauses. These clauses
                // replace the single merged one.
                if ((alternatives != null) && (output != null))
                {
                    List<FilterClause> indexClauses = new ArrayList<FilterClause>();

                    for (List<DisjunctiveCondition> list : alternatives)
                    {
                        indexClauses = combineLists(toClauses(list, origin), indexClauses, origin);
                    }

                    if (conditions != null)
                    {
                        indexClauses = combineLists(toClauses(conditions, origin),
                                indexClauses, origin);
                    }

                    output.addAll(indexClauses);
                    return;
                }

                // Only when tracing is active is the rebuilt SQL compared, ignoring case, with the
                // plain "(a) AND (b)" text; any difference is logged.
                if (!(tracer instanceof NoOpListener) && (builder != null))
                {
                    String expect = "(" + this.sql + ") AND (" + item.getSql() + ")";

                    if (!StringUtils.equalsIgnoreCase(builder.toString(), expect))
                    {
                        tracer.visitTextNode("WHERE optimization rearranged the criteria chunk as: '"
                                + builder.toString() + "' [the old was '" + expect + "']", OutputCategory.WARNING);
                    }
                }
            }

            // Without merged conditions the SQL is the plain joined form.
            if (builder == null)
                builder = new StringBuilder(joinClauses(this, item, " AND "));

            FilterClause clause = new FilterClause(isValid, builder.toString(),
                    value, isAggregate, source);
            output.add(clause);
        }

        /**
         * Each condition becomes a valid, aggregate clause of unknown truth, with a value map for
         * its own column.
         */
        private List<FilterClause> toClauses(List<DisjunctiveCondition> conditions, QueryExecutionContext origin)
            throws Exception
        {
            List<FilterClause> result = new ArrayList<FilterClause>();

            for (DisjunctiveCondition condition : conditions)
            {
                String where = condition.toSqlWhere();
                ExpressionValueMap value = new ExpressionValueMap(condition.getColumn(), condition, origin);

                FilterClause clause = new FilterClause(true, where, null, true, value);
                result.add(clause);
            }

            return result;
        }

        /**
         * Crosses two clause lists by ANDing every pair. When oldOnes is empty it is filled with
         * newOnes and returned, so the first call only seeds the list.
         */
        private List<FilterClause> combineLists(List<FilterClause> newOnes,
                List<FilterClause> oldOnes, QueryExecutionContext origin)
            throws Exception
        {
            if (oldOnes.isEmpty())
            {
                oldOnes.addAll(newOnes);
                return oldOnes;
            }

            ArrayList<FilterClause> result = new ArrayList<FilterClause>();

            for (FilterClause newItem : newOnes)
            {
                for (FilterClause oldItem : oldOnes)
                {
                    oldItem.combineInto(newItem, result, origin);
                }
            }

            return result;
        }

        /**
         * Returns null when either clause is aggregate, unless forced. False OR x gives x (item
         * itself when it is unknown), x OR false gives x, either side true gives true, and
         * anything else is unknown. The result is non-aggregate and has no value map.
         */
        public FilterClause or(FilterClause item, boolean forced)
        {
            if (forced || (!aggregate && !item.aggregate))
            {
                Boolean value;

                if (isFalse())
                {
                    if (item.isUnknown())
                    {
                        return item;
                    }
                    else
                    {
                        value = item.getValue();
                    }
                }
                else
                {
                    if (item.isFalse())
                    {
                        if (isUnknown())
                        {
                            return this;
                        }
                        else
                        {
                            value = getValue();
                        }
                    }
                    else
                    {
                        if (isTrue() || item.isTrue())
                        {
                            value = true;
                        }
                        else
                        {
                            value = null;
                        }
                    }
                }

                boolean isValid = this.isValid() && item.isValid();
                String sql = joinClauses(this, item, " OR ");

                FilterClause result = new FilterClause(isValid, sql, value, false, null);
                return result;
            }
            else
            {
                return null;
            }
        }

        /**
         * Negates this clause in place and returns it. An invalid clause becomes true; a valid one
         * swaps true and false, stays unknown if unknown, and loses its value map so that
         * combineInto won't merge it.
         */
        public FilterClause not()
        {
            sql = ((sql != null) ? ("NOT (" + sql + ")") : null);

            if (!isValid())
            {
                truth = true;
                return this;
            }
            else
            {
                if (isTrue())
                {
                    truth = false;
                }
                else
                {
                    if (isFalse())
                    {
                        truth = true;
                    }
                }

                source = null;
                return this;
            }
        }
    }
