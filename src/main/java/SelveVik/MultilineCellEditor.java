/*
 * Table cell editor that shows the cell text in a read-only field beside an arrow button, and
 * edits it in a word-wrapping text area inside a popup. A button click or focus on the field
 * toggles the popup, and opening it loads the stored value into the area. When the popup hides, an
 * Escape pressed since it opened cancels editing and restores the text. Otherwise the area's text
 * becomes the value, editing stops and every registered action listener gets an event carrying it.
 * Focus changes of the text area are passed on to the registered focus listeners.
 */
package SelveVik;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableCellEditor;

class MultilineCellEditor extends AbstractCellEditor implements TableCellEditor {
	private JPanel panel;
	private JTextField textField;
	private JButton button;
	private JPopupMenu popupMenu;
	private JTextArea textArea;
	private String value;
	private int columns;
	/**
	 * Tracks whether the last toggle showed the popup, and is reset each time the editor component
	 * is fetched, so the next toggle opens it.
	 */
	boolean popupShown = false;

	/**
	 * Set by Escape in the text area and cleared when the popup becomes visible, it decides
	 * between cancel and commit when the popup hides.
	 */
	private boolean cancelled;

	public MultilineCellEditor(final int aColumns) {
		super();

		// textfield + button panel
		this.panel = new JPanel(new BorderLayout());
		this.textField = new RowTextField(aColumns);
		// The field only displays the value; the text is edited in the popup area.
		this.textField.setEditable(false);

		/*
		 * down arrow
		 */
		this.button = new JButton("\u25BC");

		this.button.addActionListener(e -> togglePopup());

		this.panel.add(this.textField, BorderLayout.CENTER);
		this.panel.add(this.button, BorderLayout.EAST);

		// our popup stuff
		this.popupMenu = new JPopupMenu();
		this.textArea = new JTextArea(5, 40);
		// Uses the field's font so the popup shows the text the same way as the cell.
		this.textArea.setFont(this.textField.getFont());
		this.textArea.setLineWrap(true);
		this.textArea.setWrapStyleWord(true);
		this.textArea.setName("MultilineEditor");

		final JScrollPane scrollPane = new JScrollPane(this.textArea);
		scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		this.popupMenu.setLayout(new BorderLayout());
		this.popupMenu.add(scrollPane, BorderLayout.CENTER);

		this.columns = aColumns;

		installListeners();
	}

	public void addActionListener(final ActionListener aListener) {
		// Stored in AbstractCellEditor's listener list, the same list that holds its cell editor
		// listeners.
		this.listenerList.add(ActionListener.class, aListener);
	}

	public void addFocusListener(final FocusListener aListener) {
		this.listenerList.add(FocusListener.class, aListener);
	}

	private void togglePopup() {
		if (!this.popupShown) {
			// Shows the popup just below the panel at its left edge, then loads the stored value
			// so each opening starts from it.
			this.popupMenu.show(this.panel, 0, this.panel.getHeight());
			this.textArea.setText(this.value);
			this.textArea.requestFocus();
		} else {
			this.popupMenu.setVisible(false);
		}

		this.popupShown = !this.popupShown;
	}

	// -------------------------------------------
	// --
	// -- implementing javax.swing.CellEditor
	// --
	// -------------------------------------------
	@Override
	public Component getTableCellEditorComponent(final JTable aTable,
			final Object aValue, final boolean aIsSelected, final int aRow,
			final int aColumn) {
		// A null cell value stays null and does not become the text "null".
		setValue((aValue != null) ? aValue.toString() : null);
		this.popupShown = false;
		return this.panel;
	}

	@Override
	public Object getCellEditorValue() {
		return getValue();
	}

	private void setValue(final String aNewValue) {
		this.value = aNewValue;
		this.textField.setText(this.value);
	}

	public String getValue() {
		return this.value;
	}

	public int getColumns() {
		return this.columns;
	}

	private void installListeners() {
		// textfield
		this.textField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(final FocusEvent e) {
				// Because focus on the field also toggles, the popup opens when the editor
				// receives focus, not only on a button click.
				togglePopup();
			}
		});

		// textarea
		this.textArea.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(final KeyEvent aKeyEvent) {
				// cancel because of ESC key
				if (aKeyEvent.getKeyCode() == KeyEvent.VK_ESCAPE) {
					cancelled = true;
				}
			}
		});

		this.textArea.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(final FocusEvent aFocusEvent) {
				FocusListener[] m;
				m = listenerList.getListeners(FocusListener.class);

				if (m != null) {
					for (int i = 0; i < m.length; i++) {
						// Hands each focus-gained event of the text area to the registered focus
						// listeners.
						m[i].focusGained(aFocusEvent);
					}
				}
			}

			@Override
			public void focusLost(final FocusEvent aFocusEvent) {
				FocusListener[] m;
				m = listenerList.getListeners(FocusListener.class);

				if (m != null) {
					for (int i = 0; i < m.length; i++) {
						m[i].focusLost(aFocusEvent);
					}
				}
			}
		});

		// popup
		this.popupMenu.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuCanceled(final PopupMenuEvent aPopupMenuEvent) {
			}

			/*
			 * become visible
			 * 
			 * @see
			 * javax.swing.event.PopupMenuListener#popupMenuWillBecomeVisible(javax
			 * .swing.event.PopupMenuEvent)
			 */
			@Override
			public void popupMenuWillBecomeVisible(
					final PopupMenuEvent aPopupMenuEvent) {
				// Each new popup session starts out uncancelled.
				cancelled = false;
			}

			/*
			 * become invisible
			 * 
			 * @see
			 * javax.swing.event.PopupMenuListener#popupMenuWillBecomeInvisible(
			 * javax.swing.event.PopupMenuEvent)
			 */
			@Override
			public void popupMenuWillBecomeInvisible(
					final PopupMenuEvent aPopupMenuEvent) {
				// check if we need to cancel modifications
				if (cancelled) {
					// restore previous value
					textArea.setText(getValue());
					// The stored value is left unchanged, so the table keeps the old cell text.
					cancelCellEditing();
				} else {
					// take the edited text and stop editing
					setValue(textArea.getText());
					// The value is set before stopCellEditing, so getCellEditorValue gives the
					// table the edited text.
					stopCellEditing();

					// fire events
					ActionListener[] m;
					m = listenerList.getListeners(ActionListener.class);

					if (m != null) {
						for (int i = 0; i < m.length; i++) {
							// Each event uses the new value as its command string.
							m[i].actionPerformed(new ActionEvent(
									MultilineCellEditor.this,
									ActionEvent.ACTION_PERFORMED, getValue()));
						}
					}
				}
			}
		});
	}
}
