package SelveVik;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * A non-editable combo box of fixed strings that starts with nothing selected. index lets the
 * listener tell boxes apart.
 */
class StringComboBox extends JComboBox
{
    public int index;
    private ValueConsumer listener;

    public StringComboBox(int index, String[] options)
    {
        this.index = index;
        initItems(options);
    }

    public void setListener(ValueConsumer listener)
    {
        this.listener = listener;
    }

    public String getValue()
    {
        return (String) getSelectedItem();
    }

    private void initItems(String[] options)
    {
        setEditable(false);
        setBackground(Color.WHITE);
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        String[] items;
        int count = (items = options).length;
        for (int j = 0; j < count; j++)
        {
            String option = items[j];
            model.addElement(option);
        }
        setModel(model);
        // Setting no initial selection means the consumer is not notified until the user picks an
        // item.
        setSelectedItem(null);
        addActionListener(new ActionHandler());
    }

    private void fireSelectionChanged()
    {
        // Clearing the selection fires an action but does not reach the consumer.
        if ((getSelectedItem() != null) && (this.listener != null))
        {
            this.listener.accept(this);
        }
    }

    class ActionHandler implements ActionListener
    {
        ActionHandler() {}

        @Override
        public void actionPerformed(ActionEvent e)
        {
            StringComboBox.this.fireSelectionChanged();
        }
    }
}
