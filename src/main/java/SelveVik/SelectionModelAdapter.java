package SelveVik;

import javax.swing.ListSelectionModel;
import javax.swing.tree.DefaultTreeSelectionModel;

/**
 * Exposes the protected list selection model that the tree selection model keeps in sync.
 */
class SelectionModelAdapter extends DefaultTreeSelectionModel {
    /**
     * Constructor for the SelectionModelAdapter object
     */
    public SelectionModelAdapter() {
        super();
    }

    /**
     * Gets the listSelectionModel attribute of the SelectionModelAdapter object
     */
    public ListSelectionModel getListSelectionModel() {
        return listSelectionModel;
    }
}
