package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** SQL functions found by name in the registry, as the engine resolves a call, and run. */
class FunctionRegistryTest {

	/** A context with the connection's default converters and no bindings. */
	private static final FunctionCallContext CONTEXT = new FunctionCallContext() {
		public boolean isEnabled() { return false; }
		public ConnectionView getBindings() { return null; }
		public Callback2 getSourceInfo() { return new DefaultMetadata(DatabaseValueConverter.instance.copy()); }
		public ValueAccessor getLeftInfo() { return new ConvertingValueAccessor(DatabaseValueConverter.instance.copy()); }
		public ValueAccessor getRightInfo() { return new ConvertingValueAccessor(DatabaseValueConverter.instance.copy()); }
		public SqlTypeConverter getFormat() { return DatabaseValueConverter.instance.copy(); }
	};

	private static Object call(String name, Object... args) throws Exception {
		Routine f = FunctionRegistry.getFunctions().get(name);
		assertNotNull(f, name);
		return f.invoke(CONTEXT, args);
	}

	@Test
	void namesResolveWithoutRegardToCase() throws Exception {
		assertEquals("ABC", call("upper", "abc"));
		assertEquals("ABC", call("UPPER", "abc"));
		assertNull(FunctionRegistry.getFunctions().get("NO_SUCH_FUNCTION"));
	}

	@Test
	void dateArithmeticCrossesMonthEnds() throws Exception {
		assertTrue(String.valueOf(call("DATEADD", "day", 1, "2020-01-31")).startsWith("2020-02-01"));
		assertTrue(String.valueOf(call("EOMONTH", "2024-02-10")).startsWith("2024-02-29"));
	}

	@Test
	void argumentCountIsChecked() {
		assertThrows(Exception.class, () -> call("UPPER"));
		assertThrows(Exception.class, () -> call("DATEADD", "day", 1));
	}

	@Test
	void exprAndsTheBitsOfItsOperands() throws Exception {
		assertEquals(2, ((Number) call("EXPR", "&", 6, 3)).intValue());
	}

	@Test
	void isNumericAcceptsValuesStartingWithZero() throws Exception {
		assertEquals(1, ((Number) call("ISNUMERIC", "0.5")).intValue());
	}

	@Test
	void ncharOfNullIsNull() throws Exception {
		assertNull(call("NCHAR", (Object) null));
		assertEquals("A", call("NCHAR", 65));
	}

	@Test
	void strCarriesARoundedUpFractionIntoTheWholePart() throws Exception {
		assertEquals("10.00", call("STR", 9.999, 10, 2));
	}

	@Test
	void stuffWithANullInsertOnlyDeletes() throws Exception {
		assertEquals("aef", call("STUFF", "abcdef", 2, 3, null));
	}

	@Test
	void textDecodeOfNullIsNull() throws Exception {
		assertNull(call("TEXT_DECODE", null, "UTF-8"));
		assertEquals("abc", call("TEXT_DECODE", "abc".getBytes(java.nio.charset.StandardCharsets.UTF_8), "UTF-8"));
	}

	@Test
	void unicodeOfAnEmptyStringIsNull() throws Exception {
		assertNull(call("UNICODE", ""));
		assertEquals(65, call("UNICODE", "A"));
	}
}
