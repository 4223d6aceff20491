/*
 * Returns the 32-bit hash of a random UUID in hex, up to eight digits with no leading zeros.
 */
package SelveVik;

import java.util.UUID;

class UuidHex
{

	public static String randomHex()
	{
		return Integer.toHexString(UUID.randomUUID().hashCode());
	}
}
