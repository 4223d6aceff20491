/*
 * Implements the SQL CAST function. invoke takes the value from args[0], a target type name from
 * args[1] and optional numbers from args[2] and args[3]. It maps the name to a java.sql.Types code
 * through resolveTypeCode and then branches on that code to build the result. getPrecision and
 * getScale read the optional numbers, and parseArgs runs the same three helpers on a parsed call's
 * argument nodes. Time results pass through convertScale to cut fractional seconds, and TIMESTAMP
 * string inputs are probed with parse options that getFormatter creates once per instance.
 */
package SelveVik;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.sql.Types;

public class CastSqlFunction extends SqlFunction {
	private boolean serverSide;
	private TimeValue.ParseOptions cachedFormatter;

	public CastSqlFunction() {
		this(false);
	}

	/**
	 * serverSide is only stored here and reported back by isServerSide; the no-argument
	 * constructor passes false.
	 */
	public CastSqlFunction(boolean serverSide) {
		super("CAST", -99, 2, 255);
		this.serverSide = serverSide;
	}

	@Override
	public Object invoke(FunctionCallContext ctx, Object[] args) throws Exception {
		SqlTypeConverter fmt = ctx.getFormat();
		if (args != null && args.length > 1) {
			// Both helpers run before the null check below, so an unknown type name raises an
			// error even when the value is null.
			int target = resolveTypeCode(args);
			int scale = getScale(args);
			Object val1 = args[0];
			if (val1 == null) {
				return null;
			} else if (target == Types.DATE) {
				// A value that is not a DateTime is turned into text and parsed as a timestamp
				// with scale 0 before its date fields are taken.
				if (!(val1 instanceof DateTime)) {
					String str1 = fmt.toText(val1);
					val1 = fmt.convert(str1, Types.TIMESTAMP, 0);
				}

				// The value is always a DateTime here, either as passed or as produced by
				// the timestamp conversion above, so only its date fields are kept.
				DateTime ts1 = (DateTime) val1;
				return DatabaseValueConverter.newDate(ts1.getYear(), ts1.getMonth(), ts1.getDayOfMonth());
			} else if (target == Types.TIME) {
				// The UseRSBTime binding, false when absent, decides whether convertScale returns
				// a TimeValue or a DateTime.
				boolean useNew = getBooleanProperty(ctx.getBindings(), DriverProperty.UseRSBTime, false);
				if (!(val1 instanceof TimeValue) && !(val1 instanceof DateTime)) {
					String text = fmt.toText(val1);
					try {
						// Text is first read as TIME through the right-side info; if that throws,
						// it is parsed as a full timestamp and that DateTime's time fields are
						// used instead.
						Object value = ctx.getRightInfo().readIndexed(text, Types.TIME, scale, null);
						return this.convertScale(value, scale, useNew);
					} catch (Exception e) {
						Object value = fmt.convert(text, Types.TIMESTAMP, scale);
						return this.convertScale((DateTime) value, scale, useNew);
					}
				} else {
					return this.convertScale(val1, scale, useNew);
				}
			} else if (target == Types.TIMESTAMP) {
				if (val1 instanceof DateTime) {
					DateTime ts2 = (DateTime) val1;
					// A DateTime tagged 2 keeps only its time fields, moved onto 1900-01-01;
					// DateTimes with other tags pass through unchanged.
					if (ts2.getTag() == 2) {
						val1 = new DateTime(1900, 1, 1, ts2.getHour(), ts2.getMinute(), ts2.getSecond(), ts2.getMillisecond());
					}
				} else if (val1 instanceof TimeValue) {
					TimeValue rt = (TimeValue) val1;
					val1 = new DateTime(1900, 1, 1, rt.getHour(), rt.getMinute(), rt.getSecond(),
							rt.getFraction());
				} else {
					// arg2Check records whether the string parses as a time on its own with the
					// cached options; if so, the date that readValue produces is replaced by
					// 1900-01-01 below.
					boolean arg2Check = false;
					if (val1 instanceof String) {
						try {
							TimeValue.parseWithOptions((String) val1, this.getFormatter());
							arg2Check = true;
						} catch (Exception e) {
						}
					}

					val1 = ctx.getRightInfo().readValue(val1, (DateTime) null);
					if (arg2Check) {
						DateTime ts3 = (DateTime) val1;
						val1 = new DateTime(1900, 1, 1, ts3.getHour(), ts3.getMinute(), ts3.getSecond(),
								ts3.getMillisecond());
					}
				}

				// The number of fractional digits is read again from args[2]; -1, also used when
				// it is absent, means no truncation.
				int decPlaces = -1;
				if (args.length >= 3) {
					decPlaces = calendar.toInt(args[2], -1);
				}

				if (decPlaces > 9) {
					return val1;
				} else if (decPlaces > 3) {
					// Example: decPlaces 5 gives factor 10^4, so 123456789 nanoseconds become
					// 123450000.
					int trimmed = ((DateTime) val1).getTotalNanos();
					int factor = (int) Math.pow(10.0D, (double) (9 - decPlaces));
					int adjusted = trimmed / factor * factor;
					((DateTime) val1).setNanos(adjusted);
					return val1;
				} else if (decPlaces > -1) {
					// For 0 to 3 digits the milliseconds from getJavaDate are truncated instead:
					// decPlaces 2 gives factor 10, so a count ending in 987 ends in 980, and the
					// result is built from that count times 10000.
					long millis = ((DateTime) val1).getJavaDate().getTime();
					int factor = (int) Math.pow(10.0D, (double) (3 - decPlaces));
					millis = millis / (long) factor * (long) factor;
					return new DateTime(millis * 10000L);
				} else if (decPlaces == -1) {
					return val1;
				} else {
					// Any decPlaces below -1 is rejected.
					throw ErrorBuilder.create(ErrorCategory.SQL,
							"The scale value \'{0}\' is invalid in CAST function.", new Object[]{decPlaces});
				}
			} else if (target == Types.DECIMAL) {
				// Precision comes from args[2] and scale from args[3]; a scale above precision
				// fails before the value is examined, so scale 3 with precision 2 is an error.
				int precision = getPrecision(args);
				if (scale > precision) {
					throw ErrorBuilder.create(ErrorCategory.SQL,
							"The scale should be less than or equal to the precision.");
				} else if (precision > -1) {
					String str2 = fmt.toText(val1);
					// Null or empty text yields zero without any precision check.
					if (str2 != null && !str2.equals("")) {
						boolean cntDecs = true;
						if (str2.charAt(0) == 45) {
							cntDecs = false;
						}

						// intLength counts the characters before the first dot, skipping a leading
						// minus sign, and drops to 0 for a lone leading zero: "-123.45" gives 3
						// and "0.25" gives 0, while text without a dot counts every character
						// after the sign.
						int length = str2.length();
						int intLength = 0;
						boolean checkLeadingZero = true;

						int dotPos;
						for (dotPos = cntDecs ? 0 : 1; dotPos < length; ++dotPos) {
							if (str2.charAt(dotPos) == 46) {
								if (intLength == 1 && dotPos - 1 >= 0 && str2.charAt(dotPos - 1) == 48) {
									intLength = 0;
								}

								checkLeadingZero = false;
							} else if (checkLeadingZero) {
								++intLength;
							}
						}

						if (precision >= intLength) {
							// The value is read with the original scale, which may still be -1;
							// only afterwards is -1 treated as 0 for the digit check.
							BigDecimal parsed = (BigDecimal) ctx.getLeftInfo().readIndexed(str2, target, scale, null);
							if (scale == -1) {
								scale = 0;
							}

							// Integer digits plus scale must fit the precision: "123.45" with
							// precision 5 allows a scale of at most 2.
							if (scale > precision - intLength) {
								throw ErrorBuilder.create(ErrorCategory.SQL,
										"The scale \'{0}\' specified in the CAST function is invalid.",
										new Object[]{scale});
							} else {
								// When the AppendZeroSuffixToDecimal property evaluates true, the
								// result is rounded half-up to exactly scale digits, so 1.5 with
								// scale 2 becomes 1.50.
								Object newVal = ctx.getBindings().getProperty("AppendZeroSuffixToDecimal");
								return StringUtil.parseBooleanStrict(newVal, true)
										? parsed.setScale(scale, RoundingMode.HALF_UP) : parsed;
							}
						} else {
							throw ErrorBuilder.create(ErrorCategory.SQL,
									"The precision \'{0}\' specified in the CAST function is invalid.",
									new Object[]{precision});
						}
					} else {
						return BigDecimal.ZERO;
					}
				} else {
					// Without a precision argument the conversion is left to the format object.
					return fmt.convert(fmt.toText(val1), target, scale);
				}
			} else {
				BigDecimal decimal;
				if (target == Types.BIGINT) {
					// Booleans map to 1 and 0 here, and the same way for INTEGER and SMALLINT.
					if (val1 instanceof Boolean) {
						Boolean text2 = (Boolean) val1;
						return text2.booleanValue() ? 1L : 0L;
					} else {
						String text3 = fmt.toText(val1);
						decimal = new BigDecimal(text3);
						MathContext mc;
						// Rounding to the count of integer digits (precision minus scale)
						// truncates toward zero. CEILING is used for negatives and FLOOR for
						// positives. For example, -12.7 has precision 3 and scale 1, so it rounds
						// to 2 digits and gives -12, while 12.7 gives 12. Magnitudes below one
						// become zero.
						if (decimal.abs().compareTo(BigDecimal.ONE) < 0) {
							decimal = BigDecimal.ZERO;
						} else if (decimal.compareTo(BigDecimal.ZERO) < 0) {
							mc = new MathContext(decimal.precision() - decimal.scale(), RoundingMode.CEILING);
							decimal = decimal.round(mc);
						} else {
							mc = new MathContext(decimal.precision() - decimal.scale(), RoundingMode.FLOOR);
							decimal = decimal.round(mc);
						}

						try {
							// longValueExact throws when the result lies outside the long range,
							// and that is reported as a cast error naming the original text.
							return decimal.longValueExact();
						} catch (Exception e) {
							throw SqlFunctionMessages.newError("The value \'{0}\' can\'t be cast to LONG.",
									new Object[]{text3});
						}
					}
				} else if (target == Types.INTEGER) {
					if (val1 instanceof Boolean) {
						Boolean text4 = (Boolean) val1;
						return text4.booleanValue() ? 1 : 0;
					} else {
						String text5 = fmt.toText(val1);
						Double value;
						try {
							// Parsing as double accepts fractional text. After the inclusive int
							// range check, intValue truncates toward zero, so "3.9" gives 3 and
							// "2147483648" is rejected.
							value = Double.parseDouble(text5);
						} catch (Exception e) {
							throw SqlFunctionMessages.newError("The value \'{0}\' can\'t be cast to INTEGER.",
									new Object[]{text5});
						}

						if (!(value < -2.147483648E9D) && !(value > 2.147483647E9D)) {
							return value.intValue();
						} else {
							throw SqlFunctionMessages.newError("The value \'{0}\' can\'t be cast to INTEGER.",
									new Object[]{text5});
						}
					}
				} else {
					short v;
					if (target == Types.SMALLINT) {
						if (val1 instanceof Boolean) {
							Boolean text8 = (Boolean) val1;
							v = (short) (text8.booleanValue() ? 1 : 0);
							return Short.valueOf(v);
						} else {
							String text10 = fmt.toText(val1);
							Float value;
							try {
								// Parse failures are wrapped as SQL errors instead of the cast
								// message; values within -32768..32767 are truncated by
								// shortValue, so "12.8" gives 12.
								value = Float.parseFloat(text10);
							} catch (Exception e) {
								throw ErrorChainFactory.toSqlException(e, ErrorCategory.SQL);
							}

							if (!(value < -32768.0F) && !(value > 32767.0F)) {
								return value.shortValue();
							} else {
								throw SqlFunctionMessages.newError("The value \'{0}\' can\'t be cast to SHORT",
										new Object[]{text10});
							}
						}
					} else if (target == Types.DOUBLE) {
						String text11 = fmt.toText(val1);
						// Only the exact lowercase texts "inf" and "-inf" map to infinities;
						// everything else goes to the format object.
						if ("inf".equals(text11)) {
							return Double.POSITIVE_INFINITY;
						} else if ("-inf".equals(text11)) {
							return Double.NEGATIVE_INFINITY;
						} else {
							return fmt.convert(text11, target, scale);
						}
					} else if (target == Types.FLOAT) {
						String str3 = fmt.toText(val1);
						// Same infinity handling as the DOUBLE branch, producing Float values.
						if ("inf".equals(str3)) {
							return Float.POSITIVE_INFINITY;
						} else if ("-inf".equals(str3)) {
							return Float.NEGATIVE_INFINITY;
						} else {
							return fmt.convert(str3, target, scale);
						}
					} else if (target == Types.VARCHAR) {
						if (val1 instanceof DateTime) {
							DateTime ts5 = (DateTime) val1;
							// Tag 1 is formatted as a date only, and tag 2 as a time that shows a
							// fraction only when milliseconds are non-zero; other tags use the
							// format object's text.
							if (1 == ts5.getTag()) {
								return ts5.format("yyyy-MM-dd");
							} else if (2 == ts5.getTag()) {
								return ts5.getMillisecond() != 0 ? ts5.format("HH:mm:ss.fff") : ts5.format("HH:mm:ss");
							} else {
								return fmt.toText(ts5);
							}
						} else {
							// Byte arrays are decoded with the windows-1252 charset rather than
							// through the format object.
							return val1 instanceof byte[] ? new String(((byte[]) val1),
									Charset.forName("windows-1252")) : fmt.toText(val1);
						}
					} else if (target == 66647) {
						// Trimmed text of exactly 32 characters is split into groups of 8-4-4-4-12
						// and joined with hyphens; any other length is returned trimmed but
						// otherwise unchanged.
						String text12 = fmt.toText(val1).trim();
						if (text12.length() == 32) {
							String p1 = text12.substring(0, 8);
							String p2 = text12.substring(8, 12);
							String p3 = text12.substring(12, 16);
							String p4 = text12.substring(16, 20);
							String p5 = text12.substring(20);
							text12 = p1 + "-" + p2 + "-" + p3 + "-" + p4 + "-" + p5;
						}

						return text12;
					} else if (target != Types.BINARY && target != Types.VARBINARY) {
						if (target == Types.LONGVARBINARY) {
							throw ErrorBuilder.create(ErrorCategory.SQL,
									"{0} is not supported as a target type for CAST.", new Object[]{target});
						} else if (target == Types.BOOLEAN) {
							String text14 = fmt.toText(val1);
							boolean nonZero;
							try {
								// When this conversion throws, the catch below retries the text as
								// DECIMAL; if that second parse also fails, the original
								// conversion error is the one rethrown.
								return fmt.convert(text14, target, scale);
							} catch (Exception convertError) {
								// fall back to numeric text: zero is false, anything else true
								try {
									decimal = (BigDecimal) fmt.convert(text14, Types.DECIMAL, scale);
								} catch (Exception decimalError) {
									throw convertError;
								}

								nonZero = BigDecimal.ZERO.compareTo(decimal) != 0;
								return Boolean.valueOf(nonZero);
							}
						} else {
							return fmt.convert(fmt.toText(val1), target, scale);
						}
					} else {
						// BINARY and VARBINARY targets are read as bytes through the right-side
						// info.
						return ctx.getRightInfo().readBytes(val1, null, null);
					}
				}
			}
		} else {
			// A null argument array or fewer than two arguments yields null.
			return null;
		}
	}

	@Override
	public boolean isServerSide() {
		return this.serverSide;
	}

	/**
	 * Builds the same array layout that invoke receives: index 0 stays null, index 1 holds the
	 * type name as a string, and indexes 2 and 3 hold ints defaulting to -1. It then returns {type
	 * code, precision, scale}. The call needs at least two arguments because resolveTypeCode reads
	 * index 1.
	 */
	public static int[] parseArgs(FunctionCallExpr call) throws Exception {
		CloneableList<AbstractNode> args = call.getArguments();
		Object[] vals = new Object[args.size()];
		if (args.size() >= 2) {
			vals[1] = args.get(1).getValue().asString((String) null);
		}

		if (args.size() >= 3) {
			vals[2] = args.get(2).getValue().asInt(-1);
		}

		if (args.size() >= 4) {
			vals[3] = args.get(3).getValue().asInt(-1);
		}

		return new int[]{resolveTypeCode(vals), getPrecision(vals), getScale(vals)};
	}

	/**
	 * Lowercases args[1] and maps its aliases to a canonical name passed to
	 * SchemaTypeUtils.typeCodeFor. The checks run in order, so names starting with "datetime", and
	 * "timestamp", map to datetime before any other "date" prefix maps to date. "real" maps to
	 * float while "float" and "double" map to double. Unlisted names throw, and longvarbinary has
	 * its own message.
	 */
	public static int resolveTypeCode(Object[] args) throws Exception {
		String type = (String) args[1];
		String code = StringUtil.toLowerCaseInvariant(type);
		String resolved;
		if (!code.equals("varchar") && !code.equals("string") && !code.equals("nvarchar") && !code.equals("nchar")
				&& !code.equals("char") && !code.equals("text") && !code.equals("ntext")) {
			if (code.equals("tinyint")) {
				resolved = "tinyint";
			} else if (!code.equals("short") && !code.equals("smallint") && !code.equals("int16")) {
				if (!code.equals("int") && !code.equals("integer") && !code.equals("int32")) {
					if (!code.equals("long") && !code.equals("bigint") && !code.equals("int64")) {
						if (code.equals("real")) {
							resolved = "float";
						} else if (!code.equals("double") && !code.equals("float")) {
							if (!code.equals("decimal") && !code.equals("numeric") && !code.equals("number")) {
								if (!code.equals("bool") && !code.equals("boolean") && !code.equals("bit")) {
									if (!code.startsWith("datetime") && !code.equals("timestamp")) {
										if (code.startsWith("date")) {
											resolved = "date";
										} else if (code.equals("time")) {
											resolved = "time";
										} else if (!code.equals("guid") && !code.equals("uuid")) {
											if (code.equals("binary")) {
												resolved = "binary";
											} else if (code.equals("varbinary")) {
												resolved = "varbinary";
											} else {
												if (code.equals("longvarbinary")) {
													throw ErrorBuilder.create(ErrorCategory.SQL,
															"{0} is not supported as a target type for CAST.",
															new Object[]{code});
												}

												throw ErrorBuilder.create(ErrorCategory.SQL,
														"Unknown datatype: {0}.", new Object[]{code});
											}
										} else {
											resolved = "uuid";
										}
									} else {
										resolved = "datetime";
									}
								} else {
									resolved = "boolean";
								}
							} else {
								resolved = "decimal";
							}
						} else {
							resolved = "double";
						}
					} else {
						resolved = "long";
					}
				} else {
					resolved = "int";
				}
			} else {
				resolved = "short";
			}
		} else {
			resolved = "string";
		}

		return SchemaTypeUtils.typeCodeFor(resolved);
	}

	/**
	 * Precision is args[2] when present, otherwise -1; conversion failures are rethrown as SQL
	 * errors.
	 */
	public static int getPrecision(Object[] args) throws Exception {
		try {
			return args.length < 3 ? -1 : calendar.toInt(args[2], -1);
		} catch (Exception e) {
			throw ErrorChainFactory.toSqlException(e, ErrorCategory.SQL);
		}
	}

	/**
	 * For TIMESTAMP and TIME codes the fractional-second scale is args[2], while other types use
	 * args[3]. So a decimal cast with arguments 10 and 2 gets scale 2, and a TIME cast given only
	 * a third argument of 3 gets scale 3. Missing arguments give -1.
	 */
	public static int getScale(Object[] args) throws Exception {
		try {
			int target = resolveTypeCode(args);
			if (target != Types.TIMESTAMP && target != Types.TIME) {
				return args.length < 4 ? -1 : calendar.toInt(args[3], -1);
			} else {
				return args.length >= 3 ? calendar.toInt(args[2], -1) : -1;
			}
		} catch (Exception e) {
			throw ErrorChainFactory.toSqlException(e, ErrorCategory.SQL);
		}
	}

	/**
	 * Cuts a time value's fractional seconds to scale digits. A scale of -1 keeps them all, and
	 * anything below -1 fails. With useNew a DateTime becomes a TimeValue; otherwise it becomes a
	 * DateTime from DatabaseValueConverter. A non-DateTime value must be a TimeValue whenever
	 * scale is 0 or more.
	 */
	private Object convertScale(Object value, int scale, boolean useNew) throws Exception {
		if (value instanceof DateTime) {
			DateTime ct = (DateTime) value;
			if (useNew) {
				if (scale == -1) {
					return TimeValue.fromHmsNanos(ct.getHour(), ct.getMinute(), ct.getSecond(),
							ct.getTotalNanos());
				}

				if (scale > -1) {
					// The ticks modulo 10^7, times 100, serve as the nanoseconds within the
					// second. Scale 3 then turns 123456700 into 123000000, and scales above 9
					// leave the value untouched.
					long ticks = ct.getTicks() % 10000000L;
					int totalNanos = (int) ticks * 100;
					if (scale <= 9) {
						int factor = (int) Math.pow(10.0D, (double) (9 - scale));
						totalNanos = totalNanos / factor * factor;
					}

					return TimeValue.fromHmsNanos(ct.getHour(), ct.getMinute(), ct.getSecond(), totalNanos);
				}

				throw ErrorBuilder.create(ErrorCategory.SQL,
						"The scale value \'{0}\' is invalid in CAST function.", new Object[]{scale});
			} else if (scale == -1) {
				DateTime val2 = DatabaseValueConverter.newDateTime(ct.getHour(), ct.getMinute(), ct.getSecond(), ct.getMillisecond());
				// Sub-millisecond precision is carried over with setNanos only when the nanosecond
				// total is non-zero.
				int trimmed2 = ct.getTotalNanos();
				if (trimmed2 != 0) {
					val2.setNanos(trimmed2);
				}

				return val2;
			} else if (scale > -1) {
				// Example: scale 4 turns 123456789 into 123400000. The DateTime gets 123 ms, and
				// because 400000 ns remain below the millisecond, setNanos keeps the full value.
				int trimmed = ct.getTotalNanos();
				if (scale < 9) {
					int factor = (int) Math.pow(10.0D, (double) (9 - scale));
					trimmed = trimmed / factor * factor;
				}

				DateTime val = DatabaseValueConverter.newDateTime(ct.getHour(), ct.getMinute(), ct.getSecond(),
						trimmed / 1000000);
				if (trimmed % 1000000 > 0) {
					val.setNanos(trimmed);
				}

				return val;
			} else {
				throw ErrorBuilder.create(ErrorCategory.SQL,
						"The scale value \'{0}\' is invalid in CAST function.", new Object[]{scale});
			}
		} else if (scale == -1) {
			// Non-DateTime values are returned unchanged when scale is -1.
			return value;
		} else if (scale > -1) {
			TimeValue rt = (TimeValue) value;
			int totalNanos = (int) rt.getNanos();
			if (scale <= 9) {
				int factor = (int) Math.pow(10.0D, (double) (9 - scale));
				totalNanos = totalNanos / factor * factor;
			}

			return TimeValue.fromHmsNanos(rt.getHour(), rt.getMinute(), rt.getSecond(), totalNanos);
		} else {
			throw ErrorBuilder.create(ErrorCategory.SQL,
					"The scale value \'{0}\' is invalid in CAST function.", new Object[]{scale});
		}
	}

	/**
	 * Creates the parse options on first use with skipLeadingColon off and keeps them in
	 * cachedFormatter for every later call on this instance.
	 */
	private TimeValue.ParseOptions getFormatter() {
		if (this.cachedFormatter == null) {
			this.cachedFormatter = TimeValue.newParseOptions();
			this.cachedFormatter.skipLeadingColon = false;
		}

		return this.cachedFormatter;
	}
}
