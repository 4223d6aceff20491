package SelveVik;

/**
 * What DateFunctionRewriter reads from the connection: its switches, and the text of the dates
 * that range literals (L_TODAY, L_LAST_N_DAYS...) stand for.
 */
public interface QuerySettings extends LiteralContext {
	boolean isEnabled(DriverProperty property, boolean defaultValue);

	boolean getBooleanOption(String name, boolean defaultValue);
}
