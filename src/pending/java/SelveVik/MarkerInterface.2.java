package SelveVik;

/**
 * 标记接口。
 */
public interface MarkerInterface {}
