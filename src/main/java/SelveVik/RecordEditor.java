/*
 * Acts as a table cell editor that never supplies its own component. Mouse events that could start
 * an edit are forwarded to the TreeGridTable, and stopping an edit only notifies registered
 * listeners.
 */
package SelveVik;

import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;

class RecordEditor implements javax.swing.table.TableCellEditor
{
  private TreeGridTable mouseHandler;
  private EventListenerList listeners;

  public RecordEditor(TreeGridTable mouseHandler)
  {
    this.mouseHandler=mouseHandler;
    listeners=new EventListenerList();
  }

  @Override
  public Object getCellEditorValue() {
    return null;
  }

  @Override
  public boolean isCellEditable(EventObject anEvent) {
    // Every editing trigger is accepted, and mouse events are also handed to the table's own mouse
    // handling.
    if(anEvent instanceof MouseEvent)
    {
      mouseHandler.dispatchMouse((MouseEvent)anEvent);
    }
    return true;
  }

  @Override
  public boolean shouldSelectCell(EventObject anEvent) {
    return true;
  }

  @Override
  public boolean stopCellEditing() {
    Object[] ll=listeners.getListenerList();
    // EventListenerList stores pairs of listener class and listener, so the loop steps by two and
    // the listener sits at i+1.
    for(int i=0; i<ll.length; i+=2)
    {
      if(ll[i]==CellEditorListener.class)
      {
        ((CellEditorListener)ll[i+1]).editingStopped(new ChangeEvent(this));
      }
    }
    return true;
  }

  @Override
  public void cancelCellEditing() {
  }

  @Override
  public void addCellEditorListener(CellEditorListener l) {
    listeners.add(CellEditorListener.class, l);
  }

  @Override
  public void removeCellEditorListener(CellEditorListener l) {
    listeners.remove(CellEditorListener.class, l);
  }

  @Override
  public java.awt.Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
    return null;
  }

}
