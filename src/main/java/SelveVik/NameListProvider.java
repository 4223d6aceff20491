/*
 * Contract for supplying two string arrays: the names and their aliases.
 */
package SelveVik;

public interface NameListProvider
{
    /**
     * 返回所有的名称数组
     * @return
     */
    public abstract String[] getNames();

    /**
     * 返回所有的名称别名数组
     * @return
     */
    public abstract String[] getAliases();
}
