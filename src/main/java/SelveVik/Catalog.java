package SelveVik;

/**
 * Class Catalog.
 *
 * A composite node that stores a catalog name and version
 * and lets its child nodes be looked up by path.
 *
 **/
public class Catalog extends SegmentNode {

    /**
     * Type of the catalog.
     **/
    private String type = "";

    /**
     * Name of the catalog.
     **/
    private String name3 = "";

    /**
     * Version of the catalog.
     **/
    private String version = "";

    /**
     * Catalog constructor.
     **/
    public Catalog() {
        super.reset(0);
    }

    /**
     * Returns catalog name in the form name-version.
     *
     * @return String catalog name+version.
     **/
    public String getNameAndVersion() {
        // With neither field set this returns "-"; for example name3 "x" and version "1" give
        // "x-1".
        return name3 + '-' + version;
    }

    /**
     * Getter for version.
     *
     * @return String catalog version.
     **/
    public String getVersion() {
        return version;
    }

    /**
     * Getter for name3.
     *
     * @return String catalog name3
     **/
    public String getCatalogName() {
        return name3;
    }

    /**
     * Retrieves catalog file with the given path, including dirs.
     *
     * @param aName name of the catalog file to search for
     * @return      matching catalog file or null
     **/
    public MenuGroup findFile(String aName) {
        SegmentNode goal = resolvePath(this, aName);

        // Only nodes of kind 1 are returned, so a path that resolves to a node of any other kind
        // also yields null.
        if (goal != null && goal.getKind() == 1) {
            return (MenuGroup)goal;
        }

        return null;
    }

    /**
     * Strips off leading '/' from the given String.
     *
     * @param aName the name to process
     * @return      aName with leading '/' removed else the name itself
     **/
    private static String stripLeadingSlash(String aName) {
        if (aName.startsWith("/")) {
            return aName.substring(1);
        } else {
            return aName;
        }
    }

    /**
     * Recursively searches from aStartNode to a file matching
     * the given path in aName.
     *
     * @param aStartNode node to start the search from
     * @param aName partial or full path name to search for
     **/
    private static SegmentNode resolvePath(SegmentNode aStartNode, String aName) {
        SegmentNode found = null;
        String remnPath = null;
        // Only one leading '/' is stripped at each level. For example "/a/b" becomes "a/b", which
        // splits into thisName "a" and remnPath "b".
        String thisName = aName = stripLeadingSlash(aName);
        int firstSlash = aName.indexOf('/');
        if (firstSlash > 0) {
            thisName = thisName.substring(0, firstSlash);
            remnPath = aName.substring(firstSlash + 1);
        }
        // Child names are checked before any tag name, so a child whose name matches wins over an
        // earlier sibling whose tag name matches.
        for (int i = 0; i < aStartNode.getChildCount(); i++) {
            found = aStartNode.getChild(i);
            if (thisName.equals(found.getName()))
                break;
            else
                found = null;
        }
        /* search in tags if name is not found */
        if(found == null)  {
            /* search by tag name */
            for (int i = 0; i < aStartNode.getChildCount(); i++) {
                found = aStartNode.getChild(i);
                if (thisName.equals(found.getTagName()))
                    break;
                else
                    found = null;
            }
        }
        if (found == null) {
            return null;
        }
        // A null remnPath means this was the last path segment.
        if (remnPath == null) {
            return found;
        }
        // Each call consumes one segment, so the recursion depth equals the number of segments in
        // the path.
        return resolvePath(found, remnPath);
    }
}
