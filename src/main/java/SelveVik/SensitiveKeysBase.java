/*
 * Base for classes that hold a result node, with a shared array of key names.
 */
package SelveVik;

abstract class SensitiveKeysBase
{
	public static final String SENSITIVE_KEYS[] =
		{
			"password",
			"oauthverifier",
			"SecurityToken"
	};

	protected ResultNode node;

	public void setNode(ResultNode node)
	{
		this.node = node;
	}

}
