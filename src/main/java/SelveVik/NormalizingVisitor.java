/*
 * A processing step in a chain that normalises a statement and then hands it to the parent step.
 */
package SelveVik;

final class NormalizingVisitor extends ChainedProcessor
{
	private ConnectionView context;

	public NormalizingVisitor(ChainedProcessor parent, ConnectionView context)
	{
		super(parent);

		this.context = context;
	}

	@Override
	public SqlStatement process(SqlStatement statement)
	{
		// The options are read from the global settings on each call, and null options skip
		// normalisation.
		String properties = Settings.instance.getString(DriverProperty.NormalizationOptions, null);
		NormalizeOptions options = NormalizeOptions.parse(properties);

		if (options != null)
		{
			try
			{
				statement.applyNormalization(options, context);
			}
			catch (Exception e)
			{
				// A normalisation failure is logged at level 2, and the statement still goes on up
				// the chain.
				if (logger != null)
					logger.log(2, name, StringUtil.getMessage(e));
			}
		}

		if (parent != null)
		{
			statement = parent.process(statement);
		}

		return statement;
	}
}
