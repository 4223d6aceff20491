/*
 * File system entry with an added row limit, -1 by default.
 */
package SelveVik;

public class SevenZipArchiverEntry extends FileSystemEntry {
    private int rowLimit = -1;
    
    public void setRowLimit(int limit) {
        rowLimit = limit;
    }
    
    public int getRowLimit() {
        return rowLimit;
    }
    
    @Override
    public Object clone()
        throws CloneNotSupportedException {
        SevenZipArchiverEntry sso = null;
        
        try {
            // Creating the runtime class keeps a subclass's type in the copy but needs an
            // accessible no-argument constructor; either failure becomes
            // CloneNotSupportedException.
            sso = (SevenZipArchiverEntry) this.getClass().newInstance();
        } catch (InstantiationException ie) {
            throw new CloneNotSupportedException();
        } catch (IllegalAccessException ie) {
            throw new CloneNotSupportedException();
        }
        
        // Every property is copied through its setter, so a property added to the class has to be
        // added here too; values such as the attributes object are passed to the setters without a
        // copy made here.
        sso.setName(getName());
        sso.setSize(getSize());
        sso.setLastModified(getLastModified());
        sso.setOwner(getOwner());
        sso.setGroup(getGroup());
        sso.setPermissions(getPermissions());
        sso.setType(getType());
        sso.setAttributes(getAttributes());
        sso.setSelectedPath(getSelectedPath());
        sso.setFilter(getFilter());
        sso.setDepth(getDepth());
        sso.setSortOrder(getSortOrder());
        sso.setEncoding(getEncoding());
        sso.setLinkTarget(getLinkTarget());
        sso.setRowLimit(getRowLimit());
        
        return sso;
    }
}
