/*
 * Shows a ParameterTreeModel as a Swing table whose cells are drawn and edited through helper
 * components. A RowTable renders the tree column, a HighlightCellRenderer and a ValueCellEditor
 * handle value cells, and a PropertyTableModel proxy feeds the table. setRecordModel must come
 * before initComponents, which hands the model to the RowTable, and the other methods rely on the
 * parts initComponents creates. Both tables share one selection adapter.
 */
package SelveVik;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

/**
 * The basic table for the parameter tree. Handles rows and columns as well as the editing of values.
 */
public class TreeGridTable extends JTable {
   protected ParameterTreeModel model;
   private PropertyTableModel proxyModel;
   private SelectionModelAdapter selection;
   private RowTable rowTable;
   private HighlightCellRenderer headerRenderer;
   private ValueCellEditor cellEditor;

   public TreeGridTable() {}

   public void setRecordModel( ParameterTreeModel recordModel ) {
      model = recordModel;
   }

   public void initComponents() {
      selection = new SelectionModelAdapter();

      // The RowTable gets the shared selection adapter and is registered as the renderer for cells
      // of class ParameterTreeModel.
      rowTable = new RowTable( this );
      rowTable.setModel( model );
      rowTable.initComponents();
      rowTable.setSelectionModel( selection );
      setDefaultRenderer( ParameterTreeModel.class, rowTable );
      setDefaultEditor( ParameterTreeModel.class, new RecordEditor( this ) );

      headerRenderer = new HighlightCellRenderer( this );
      setDefaultRenderer( ValueCellEditor.class, headerRenderer );

      cellEditor = new ValueCellEditor( this );
      setDefaultEditor( ValueCellEditor.class, cellEditor );

      proxyModel = new PropertyTableModel( this, rowTable );
      setModel( proxyModel );

      setShowGrid( false );
      setTableHeader( null );

      setSelectionModel( selection.getListSelectionModel() );
      // The row table copies the enlarged row height so the rows of both tables line up.
      setRowHeight( getRowHeight() + 1 );

      rowTable.setRowHeight( getRowHeight() );
   }

   public void selectRow( int row ) {
      rowTable.setSelectionRow( row );
   }

   @Override
   public void updateUI() {
      // JTable's constructor calls updateUI before the helpers exist, hence the null checks.
      super.updateUI();
      if ( rowTable != null )
         rowTable.updateUI();

      if ( headerRenderer != null )
         headerRenderer.updateUI();
   }

   public void dispatchMouse( MouseEvent event ) {
      // Only x is shifted, by the first cell's left edge; y and the other event data are kept.
      Rectangle cellRect = getCellRect( 0, 0, true );
      // forward the event to the row table, relative to the first cell
      MouseEvent forwarded = new MouseEvent( rowTable, event.getID(), event.getWhen(), event.getModifiers(), ( int ) ( event.getX() - cellRect.getX() ), event.getY(), event.getClickCount(), event.isPopupTrigger() );
      rowTable.dispatchEvent( forwarded );
   }

   public void refresh( boolean expanded ) {
      if ( proxyModel != null )
         proxyModel.fireTableDataChanged();

      // -1 means there is no lead row, so only the data refresh happens.
      int leadRow = selection.getLeadSelectionRow();
      if ( leadRow > -1 )
         model.setGroupCollapsed( leadRow, !expanded );
   }

   public void setRowFilter( StatusCallback callback ) {
      proxyModel.setListener( callback );
   }

   public void setCellFilter( CellFilter filter ) {
      cellEditor.setValueListener( filter );
   }

   public Object getRecord( int row ) {
      return model.getValueAt( row );
   }

   public void setRecord( int row, Object value ) {
      model.setValueAt( row, value );
   }

   public Object getValue( int row ) {
      return model.nodeAt( row );
   }
}
