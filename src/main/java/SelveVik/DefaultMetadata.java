/*
 * Evaluates a comparison operator on two values with three-valued results: most operators yield
 * null when an operand is null, and a Boolean otherwise. compare dispatches on the operator. Each
 * equality or ordering helper first calls classifyPair to pick one comparison category from the
 * runtime types of both operands. It then reads both operands through the shared
 * ConvertingValueAccessor as strings, longs, doubles, BigDecimals or DateTimes and compares them.
 * IN, NOT IN and the DISTINCT FROM forms are built on the equality helper. CONTAINS and LIKE apply
 * to the string category only, and unknown operators yield false.
 */
package SelveVik;

import java.math.BigDecimal;

public final class DefaultMetadata implements Callback2 {
   /**
    * Wraps the given database converter. Every operand is read through it, with a fallback default
    * passed on each read.
    */
   private final ConvertingValueAccessor converter;

   public DefaultMetadata(DatabaseValueConverter valueConverter) {
      this.converter = new ConvertingValueAccessor(valueConverter);
   }

   @Override
   public Object compare(Object leftValue, Object rightValue, CompareOp compareOperator) throws Exception {
      switch(compareOperator) {
         case EQUAL:
            return this.equalsOp(leftValue, rightValue);
         case NOT_EQUAL:
            Object result = this.equalsOp(leftValue, rightValue);
            // Negates equality but passes null through, so a null operand stays unknown instead of
            // becoming true.
            return result == null ? result : !(Boolean)result;
         case BIGGER:
            return this.greaterThan(leftValue, rightValue, false);
         case BIGGER_EQUAL:
            return this.greaterThan(leftValue, rightValue, true);
         case SMALLER:
            return this.lessThan(leftValue, rightValue, false);
         case SMALLER_EQUAL:
            return this.lessThan(leftValue, rightValue, true);
         case IN:
            return this.inList(leftValue, rightValue);
         case NOT_IN:
            return this.notInList(leftValue, rightValue);
         case CONTAINS:
            return this.containsOp(leftValue, rightValue);
         case LIKE:
            return this.matchesLike(leftValue, rightValue);
         case IS:
            return this.isOperator(leftValue, rightValue);
         case IS_NOT:
            // Plain negation of isOperator, which always returns a boolean.
            return !this.isOperator(leftValue, rightValue);
         case DISTINCT_FROM:
            return this.distinctFrom(leftValue, rightValue);
         case NOT_DISTINCT_FROM:
            return this.notDistinctFrom(leftValue, rightValue);
         default:
            return false;
      }
   }

   // Comparison category: 1 string, 2 integer or boolean, 3 floating, 4 and 5 date-time, 6 decimal, 7 unsupported.
   private int classifyPair(Object left, Object right) {
      // Checks run in a fixed precedence, and the first type found on either side wins: Boolean,
      // then tagged DateTime, then any DateTime, BigDecimal, Double or Float, integer types, else
      // string. For example, a BigDecimal against a Double is compared as decimals, a Boolean
      // against a Long as longs, and an Integer against a String as longs.
      if (!this.isBoolean(left) && !this.isBoolean(right)) {
         if (!this.isSingleValueList(left) && !this.isSingleValueList(right)) {
            if (!this.isCollection(left) && !this.isCollection(right)) {
               if (!this.isDecimal(left) && !this.isDecimal(right)) {
                  if (!this.isFloating(left) && !this.isFloating(right)) {
                     if (!this.isUnsupported(left) && !this.isUnsupported(right)) {
                        return !this.isInteger(left) && !this.isInteger(right) ? 1 : 2;
                     } else {
                        return 7;
                     }
                  } else {
                     return 3;
                  }
               } else {
                  return 6;
               }
            } else {
               return 4;
            }
         } else {
            return 5;
         }
      } else {
         return 2;
      }
   }

   private boolean isUnsupported(Object value) {
      return false;
   }

   private boolean isInteger(Object value) {
      return value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte;
   }

   private boolean isFloating(Object value) {
      return value instanceof Double || value instanceof Float;
   }

   private boolean isDecimal(Object value) {
      return value instanceof BigDecimal;
   }

   private boolean isSingleValueList(Object value) {
      // A DateTime tagged 1 falls into category 5, which reads operands with toDateTime. Other
      // DateTime values fall into category 4, which reads them with readValue.
      return value instanceof DateTime && ((DateTime)value).getTag() == 1;
   }

   private boolean isCollection(Object value) {
      return value instanceof DateTime;
   }

   private boolean isBoolean(Object value) {
      return value instanceof Boolean;
   }

   private Object equalsOp(Object leftValue, Object rightValue) throws Exception {
      // Either operand null yields null, the unknown result that IN and NOT IN track.
      if (leftValue != null && rightValue != null) {
         int category = this.classifyPair(leftValue, rightValue);
         if (category == 1) {
            String left = this.converter.readString(leftValue, "");
            String right = this.converter.readString(rightValue, "");
            // Equality uses StringUtil.equalsIgnoreCaseDefault, while the ordering operators use
            // String.compareTo.
            return StringUtil.equalsIgnoreCaseDefault(left, right);
         } else if (category == 2) {
            // This category includes Boolean, so a Boolean is read through readLong along with
            // whatever integer sits on the other side.
            long left = this.converter.readLong(leftValue, 0L);
            long right = this.converter.readLong(rightValue, 0L);
            return left == right;
         } else if (category == 6) {
            BigDecimal left = this.converter.readDecimal(leftValue, new BigDecimal(0));
            BigDecimal right = this.converter.readDecimal(rightValue, new BigDecimal(0));
            return left.compareTo(right) == 0;
         } else if (category == 7) {
            return 0;
         } else if (category == 3) {
            double left = this.converter.readDouble(leftValue, 0.0D);
            double right = this.converter.readDouble(rightValue, 0.0D);
            return left == right;
         } else if (category == 5) {
            DateTime leftTimestamp = this.converter.toDateTime(leftValue, null);
            DateTime rightTimestamp = this.converter.toDateTime(rightValue, null);
            // A value on either side that cannot be read as a DateTime makes the pair unequal
            // instead of unknown.
            if (leftTimestamp == null || rightTimestamp == null) {
               return false;
            } else {
               // Two dates are equal when their tick counts match.
               long left = leftTimestamp.getTicks();
               long right = rightTimestamp.getTicks();
               return left == right;
            }
         } else if (category == 4) {
            DateTime leftTimestamp = this.converter.readValue(leftValue, (DateTime)null);
            DateTime rightTimestamp = this.converter.readValue(rightValue, (DateTime)null);
            if (leftTimestamp == null || rightTimestamp == null) {
               return false;
            } else {
               long left = leftTimestamp.getTicks();
               long right = rightTimestamp.getTicks();
               return left == right;
            }
         } else {
            return leftValue == rightValue;
         }
      } else {
         return null;
      }
   }

   private Object greaterThan(Object leftValue, Object rightValue, boolean inclusive) throws Exception {
      if (leftValue != null && rightValue != null) {
         int category = this.classifyPair(leftValue, rightValue);
         if (category == 1) {
            String left = this.converter.readString(leftValue, "");
            String right = this.converter.readString(rightValue, "");
            if (inclusive) {
               // compareTo orders by UTF-16 code unit, so "Z" (90) sorts before "a" (97).
               return left.compareTo(right) >= 0;
            } else {
               return left.compareTo(right) > 0;
            }
         } else if (category == 2) {
            long left = this.converter.readLong(leftValue, 0L);
            long right = this.converter.readLong(rightValue, 0L);
            if (inclusive) {
               return left >= right;
            } else {
               return left > right;
            }
         } else if (category == 6) {
            BigDecimal left = this.converter.readDecimal(leftValue, new BigDecimal(0));
            BigDecimal right = this.converter.readDecimal(rightValue, new BigDecimal(0));
            if (inclusive) {
               return left.compareTo(right) >= 0;
            } else {
               return left.compareTo(right) > 0;
            }
         } else if (category == 7) {
            return 0;
         } else if (category == 3) {
            double left = this.converter.readDouble(leftValue, 0.0D);
            double right = this.converter.readDouble(rightValue, 0.0D);
            if (inclusive) {
               return left >= right;
            } else {
               return left > right;
            }
         } else if (category != 4 && category != 5) {
            return false;
         } else {
            // Date-time operands are read the same way as in equalsOp. An operand that cannot be
            // read yields false rather than null.
            DateTime leftTime = category == 4 ? this.converter.readValue(leftValue, (DateTime)null) : this.converter.toDateTime(leftValue, null);
            DateTime rightTime = category == 4 ? this.converter.readValue(rightValue, (DateTime)null) : this.converter.toDateTime(rightValue, null);
            if (leftTime != null && rightTime != null) {
               long leftMillis = leftTime.getTicks();
               long rightMillis = rightTime.getTicks();
               return inclusive ? leftMillis >= rightMillis : leftMillis > rightMillis;
            } else {
               return false;
            }
         }
      } else {
         return null;
      }
   }

   private Object lessThan(Object leftValue, Object rightValue, boolean inclusive) throws Exception {
      // Same category handling and null behaviour as greaterThan, with the comparisons reversed.
      if (leftValue != null && rightValue != null) {
         int category = this.classifyPair(leftValue, rightValue);
         if (category == 1) {
            String left = this.converter.readString(leftValue, "");
            String right = this.converter.readString(rightValue, "");
            if (inclusive) {
               return left.compareTo(right) <= 0;
            } else {
               return left.compareTo(right) < 0;
            }
         } else if (category == 2) {
            long left = this.converter.readLong(leftValue, 0L);
            long right = this.converter.readLong(rightValue, 0L);
            if (inclusive) {
               return left <= right;
            } else {
               return left < right;
            }
         } else if (category == 6) {
            BigDecimal left = this.converter.readDecimal(leftValue, new BigDecimal(0));
            BigDecimal right = this.converter.readDecimal(rightValue, new BigDecimal(0));
            if (inclusive) {
               return left.compareTo(right) <= 0;
            } else {
               return left.compareTo(right) < 0;
            }
         } else if (category == 7) {
            return 0;
         } else if (category == 3) {
            double left = this.converter.readDouble(leftValue, 0.0D);
            double right = this.converter.readDouble(rightValue, 0.0D);
            if (inclusive) {
               return left <= right;
            } else {
               return left < right;
            }
         } else if (category != 4 && category != 5) {
            return false;
         } else {
            DateTime leftTime = category == 4 ? this.converter.readValue(leftValue, (DateTime)null) : this.converter.toDateTime(leftValue, null);
            DateTime rightTime = category == 4 ? this.converter.readValue(rightValue, (DateTime)null) : this.converter.toDateTime(rightValue, null);
            if (leftTime != null && rightTime != null) {
               long leftMillis = leftTime.getTicks();
               long rightMillis = rightTime.getTicks();
               return inclusive ? leftMillis <= rightMillis : leftMillis < rightMillis;
            } else {
               return false;
            }
         }
      } else {
         return null;
      }
   }

   private boolean containsOp(Object leftValue, Object rightValue) throws Exception {
      int category = this.classifyPair(leftValue, rightValue);
      if (category == 1) {
         String left = this.converter.readString(leftValue, "");
         String pattern = this.converter.readString(rightValue, "");
         // String.contains is case-sensitive, unlike the LIKE matching below.
         return left.contains(pattern);
      } else {
         return false;
      }
   }

   private boolean matchesLike(Object leftValue, Object rightValue) throws Exception {
      int category = this.classifyPair(leftValue, rightValue);
      if (category == 1) {
         String left = this.converter.readString(leftValue, "");
         String right = this.converter.readString(rightValue, "");
         // The LIKE pattern is turned into a wildcard pattern by StringUtil.likeToWildcard and
         // then matched ignoring case.
         String wildcard = StringUtil.likeToWildcard(right);
         return AngleBracketWildcardMatcher.matchIgnoreCase(left, wildcard);
      } else {
         return false;
      }
   }

   private Object inList(Object leftValue, Object rightValue) throws Exception {
      if (leftValue == null) {
         return null;
      } else {
         boolean unknown = false;
         // The right operand must be an array of candidates; anything else yields false.
         if (!(rightValue instanceof Object[])) {
            return false;
         } else {
            Object[] candidates = (Object[])rightValue;
            Object[] items = candidates;
            int count = candidates.length;

            // A match returns true at once, while a null comparison only marks the result unknown.
            // So 3 IN [null, 3] is true, 3 IN [null, 4] is null, and 3 IN [4, 5] is false.
            for(int position = 0; position < count; ++position) {
               Object candidate = items[position];
               Object result = this.equalsOp(leftValue, candidate);
               if (result == null) {
                  unknown = true;
               } else if ((Boolean)result) {
                  return true;
               }
            }

            if (unknown) {
               return null;
            } else {
               return false;
            }
         }
      }
   }

   private Object notInList(Object leftValue, Object rightValue) throws Exception {
      if (leftValue == null) {
         return null;
      } else {
         boolean unknown = false;
         // A match returns false at once, and an unknown comparison makes the result null when no
         // match follows. For example, 3 NOT IN [null, 4] is null and 3 NOT IN [4] is true. A
         // right operand that is not an array yields true.
         if (rightValue instanceof Object[]) {
            Object[] candidates = (Object[])rightValue;
            Object[] items = candidates;
            int count = candidates.length;

            for(int position = 0; position < count; ++position) {
               Object candidate = items[position];
               Object result = this.equalsOp(leftValue, candidate);
               if (result == null) {
                  unknown = true;
               } else if ((Boolean)result) {
                  return false;
               }
            }

            if (unknown) {
               return null;
            } else {
               return true;
            }
         } else {
            return true;
         }
      }
   }

   private boolean isOperator(Object leftValue, Object rightValue) throws Exception {
      // A null right operand tests the left for null. With a Boolean on the right, both sides are
      // read as booleans and compared. Any other right operand yields false.
      if (rightValue == null) {
         return leftValue == null;
      } else if (rightValue instanceof Boolean) {
         boolean left = this.converter.readBoolean(leftValue, false);
         boolean right = this.converter.readBoolean(rightValue, false);
         return left == right;
      } else {
         return false;
      }
   }

   private Object distinctFrom(Object leftValue, Object rightValue) throws Exception {
      // Two nulls are not distinct and exactly one null is distinct. Two non-null values use
      // negated equality, and a non-Boolean equality result is passed through unchanged.
      if (leftValue == null && rightValue == null) {
         return false;
      } else if (leftValue != null && rightValue != null) {
         Object equalResult = this.equalsOp(leftValue, rightValue);
         return equalResult instanceof Boolean ? !(Boolean)equalResult : equalResult;
      } else {
         return true;
      }
   }

   private Object notDistinctFrom(Object leftValue, Object rightValue) throws Exception {
      // Two nulls are equal and exactly one null is not. Otherwise the equality result is returned
      // as is.
      if (leftValue == null && rightValue == null) {
         return true;
      } else if (leftValue != null && rightValue != null) {
         return this.equalsOp(leftValue, rightValue);
      } else {
         return false;
      }
   }
}
