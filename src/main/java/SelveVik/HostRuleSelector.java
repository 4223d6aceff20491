/*
 * Cursor that answers lookups from a rule object built in parseState, falling back to the base
 * class lookup depending on a mode read from the scope flags. Mode 0 tries the parsed attributes
 * and then the base lookup, mode 1 only the attributes, and mode 2 only the base lookup; any other
 * mode returns null. Resetting with true drops the rules, so matches fail and lookups return null
 * until parseState runs again.
 */
package SelveVik;

class HostRuleSelector extends AbstractRowCursor
{
	private DelegatingLogger rules;
	private int mode;

	public HostRuleSelector(ResultRowCursor cursor, int instance, ColumnScope scope) throws Exception
	{
		super(cursor, instance, scope);
		mode = TableFunctionArguments.getFlags(scope);
	}

	@Override
	protected String normalizeKey(String jstr)
	{
		return StringUtil.isEmpty(jstr) ? "/*/*" : jstr;
	}

	@Override
	protected void onReset(boolean xbool) throws Exception
	{
		if (xbool)
		{
			rules = null;
		}
	}

	@Override
	protected boolean matchesAt(String jstr, int index)
	{
		return rules != null && rules.matches(formatKey(jstr, index, true));
	}

	@Override
	protected String readValue(String jstr) throws Exception
	{
		String readValue = null;
		// Precondition: parseState has run since the last reset, because this method and the two
		// below use rules directly.
		if (rules.matches(jstr))
		{
			readValue = rules.getText();
		}
		return readValue;
	}

	@Override
	protected int columnTotal()
	{
		return rules.getElementCount();
	}

	@Override
	protected String nameAt(int index)
	{
		return rules.getElementValue(index);
	}

	@Override
	protected boolean[] parseState(String jstr, String jstr1)
	{
		rules = new DelegatingLogger();
		rules.setStrict(true);
		rules.setText(jstr);
		rules.normalize();
		// The first flag is true when the second argument, trimmed, does not end with ']'; the
		// second flag is always false.
		boolean xbool1 = !jstr1.trim().endsWith("]");
		return new boolean[] { xbool1, false };
	}

	private String fetchValue(String jstr)
	{
		String value = null;
		// The first attribute whose name matches, ignoring case, wins; the result is null when
		// none match.
		for (int index = 0; index < rules.getAttributeCount(); index++)
		{
			if (StringUtil.equalsIgnoreCaseDefault(jstr, rules.getAttributeName(index)))
			{
				value = rules.getAttributeValue(index);
				break;
			}
		}
		return value;
	}

	private boolean start()
	{
		return mode == 1 || mode == 0;
	}

	private boolean buildCounts()
	{
		return mode == 2 || mode == 0;
	}

	@Override
	protected String lookup(String jstr) {
        if (rules == null) {
            return null;
        } else {
            String rslt = null;
            if (this.start()) {
                rslt = this.fetchValue(jstr);
            }

            // An empty attribute value counts as not found, so in mode 0 the base lookup is tried
            // next.
            if (StringUtil.isEmpty(rslt) && this.buildCounts()) {
                rslt = super.lookup(jstr);
            }

            return rslt;
        }
    }

}
