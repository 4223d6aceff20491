/*
 * Declares typed reads from an object: string, long, int, bytes, boolean, double, decimal and
 * DateTime values, plus an indexed read. Each method's last argument has the same type as its
 * result, and every method may throw any Exception.
 */
package SelveVik;

import java.math.BigDecimal;
import java.nio.charset.Charset;

public interface ValueAccessor {
    String readString(Object target, String label) throws Exception;
    long readLong(Object target, long key) throws Exception;
    int readInt(Object target, int level) throws Exception;
    byte[] readBytes(Object payload, Charset increment, byte[] threshold) throws Exception;
    boolean readBoolean(Object target, boolean result) throws Exception;
    double readDouble(Object sample, double baseline) throws Exception;
    BigDecimal readDecimal(Object target, BigDecimal defaultValue) throws Exception;
    DateTime readValue(Object target, DateTime index) throws Exception;
    Object readIndexed(Object target, int index, int index2, Object secondary) throws Exception;
}
