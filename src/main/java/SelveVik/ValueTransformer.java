/*
 * Converts one value under given cache-write options; implementations may throw any exception.
 */
package SelveVik;

public interface ValueTransformer
{
	public Object transform(Object value, CacheWriteOptions options) throws Exception;
}
