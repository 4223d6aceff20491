/*
 * Turns one TypedValue into a column value and describes its SQL column type. evaluate returns
 * null for a missing spec or a NULL value type; otherwise it reads the spec's value through an
 * accessor, using the data type that resolve supplies. resolve works out the column Location once
 * and caches it, taking precision and scale from decimal values. DEFAULT wraps
 * TypedValue.trueValue().
 */
package SelveVik;

import java.math.BigDecimal;
import java.sql.Types;

public final class ColumnValueConverter extends AbstractDatabaseInfo {
   public static final ColumnValueConverter DEFAULT;
   private final TypedValue spec;
   /**
    * Filled on the first resolve call and returned unchanged afterwards, so later context changes
    * do not alter it.
    */
   private Location cachedType;
   /**
    * Created lazily on the first NUMBER evaluation and reused by later calls on this instance.
    */
   private ValueAccessor numberConverter;

   @Override
   public boolean isEnabled() throws Exception {
      return true;
   }

   public ColumnValueConverter(TypedValue spec) {
      this.spec = spec;
   }

   @Override
   public Object evaluate(EvalContext context, ResultRowCursor cursor) throws Exception {
      if (this.spec == null) {
         return null;
      } else {
         ValueType valueType = this.spec.getValueType();
         if (ValueType.NULL == valueType) {
            return null;
         } else {
            Location type = this.resolve(context);
            ValueAccessor accessor;
            // NUMBER values go through the converting accessor; every other value type uses the
            // context's client accessor.
            if (valueType == ValueType.NUMBER) {
               if (this.numberConverter == null) {
                  this.numberConverter = new ConvertingValueAccessor();
               }

               accessor = this.numberConverter;
            } else {
               accessor = context.getClientAccessor();
            }

            return accessor.readIndexed(this.spec.getValue(), type.dataType, -1, null);
         }
      }
   }

   @Override
   public Location resolve(EvalContext context) throws Exception {
      if (this.cachedType == null) {
         // A Location already attached to the spec is used in place of any computed one.
         if (this.spec.getContext() != null) {
            this.cachedType = this.spec.getContext();
         } else {
            int sqlType = this.spec.getSqlType();
            String precisionText = null;
            String scaleText = null;
            BigDecimal decimal;
            int precision;
            if (sqlType == Types.DECIMAL) {
               if (this.spec.getValue() instanceof String) {
                  String text = (String)this.spec.getValue();
                  if (!StringUtil.isEmpty(text)) {
                     ValueAccessor accessor = context.getClientAccessor();
                     decimal = accessor.readDecimal(text, new BigDecimal(0));
                     // Decimal text sets explicit sizes only beyond 15 digits. Shorter values pass
                     // null precision and scale, so columnSizesWithScale picks the sizes. Example:
                     // "12345678901234567.5" has precision 18 and scale 1, giving "18" and "1".
                     if ((precision = decimal.precision()) > 15) {
                        int scale = decimal.scale();
                        if (precision < scale) {
                           precision = scale;
                        }

                        precisionText = StringUtil.formatInt(precision);
                        scaleText = StringUtil.formatInt(scale);
                     }
                  }
               } else if (this.spec.getValue() instanceof BigDecimal) {
                  decimal = (BigDecimal)this.spec.getValue();
                  precision = decimal.precision();
                  int scale = decimal.scale();
                  // Precision is raised to at least the scale: BigDecimal 0.005 has precision 1
                  // and scale 3, so both become 3.
                  if (precision < scale) {
                     precision = scale;
                  }

                  precisionText = StringUtil.formatInt(precision);
                  scaleText = StringUtil.formatInt(scale);
               }
            }

            // sizes[0], sizes[1] and sizes[2] become the Location's three size arguments, which
            // follow the SQL type.
            int[] sizes = SchemaTypeUtils.columnSizesWithScale(context.getMetadataSource(), sqlType, (String)null, precisionText, scaleText, false);
            this.cachedType = new Location(sqlType, sizes[0], sizes[1], sizes[2]);
         }
      }

      return this.cachedType;
   }

   static {
      DEFAULT = new ColumnValueConverter(TypedValue.trueValue());
   }
}
