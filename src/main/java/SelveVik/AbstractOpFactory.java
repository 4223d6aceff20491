package SelveVik;

/**
 * Builds the Location (type, column size, precision, scale) of a SQL type code and reports each
 * type's default precision, scale, column size and display size.
 */
public abstract class AbstractOpFactory {
    public abstract Location createType(int type,Object columnSize,Object precision,Object scale) throws Exception;
    public abstract Location createType(int type,Object columnSize,Object precision,Object scale,boolean forKey) throws Exception;
    public abstract Location createType(int type,int columnSize,int precision,int scale) throws Exception;
    public abstract Location createTypeLenient(int type,Object columnSize,Object precision,Object scale,boolean forKey) throws Exception;
    public abstract int getColumnDisplaySize(int type,int columnSize,int scale,String typeName,boolean forKey) ;
    public abstract int getPrecision(int type) ;
    public abstract int getScale(int type) ;
    public abstract int getDefaultColumnSize(int type) ;
 }
