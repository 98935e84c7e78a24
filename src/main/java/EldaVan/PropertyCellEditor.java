/*
 * Edits the value cells of a property table, building a new Swing editor for each edit from the
 * flags of the property in that row. The editor is wrapped as the delegate, and each editor
 * component remembers its row. Enter in text, password or custom editors, focus loss from text or
 * password fields, and combo selection all call commitValue, which looks the row up again and
 * passes the property name and value to the commit listener. Cell editor listeners sit in an
 * EventListenerList and are told only when editing stops.
 */
package EldaVan;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

class PropertyCellEditor
    implements ActionListener, FocusListener, TableCellEditor, SelectionListener
{

    public PropertyCellEditor(PropertyTable table)
    {
        model = table;
        listenerList = new EventListenerList();
    }

    public void setCommitListener(ValueChangeListener listener)
    {
        commitListener = listener;
    }

    @Override
    public Object getCellEditorValue()
    {
        // Null before the first edit, when no delegate exists yet.
        if(delegate != null)
            return delegate.getCellEditorValue();
        else
            return null;
    }

    @Override
    public boolean isCellEditable(EventObject anEvent)
    {
        // Mouse events reach the table first; every event is accepted as starting an edit.
        if(anEvent instanceof MouseEvent)
            model.handleMouseEvent((MouseEvent)anEvent);
        return true;
    }

    @Override
    public boolean shouldSelectCell(EventObject anEvent)
    {
        return true;
    }

    @Override
    public boolean stopCellEditing()
    {
        Object listeners[] = listenerList.getListenerList();
        // EventListenerList stores class and listener pairs, so the loop steps by two and reads
        // the listener at i + 1.
        for(int i = 0; i < listeners.length; i += 2)
            if(listeners[i] == javax.swing.event.CellEditorListener.class)
                ((CellEditorListener)listeners[i + 1]).editingStopped(new ChangeEvent(this));

        // Always succeeds; values reach the model through commitValue, not through this call.
        return true;
    }

    @Override
    public void cancelCellEditing()
    {
    }

    @Override
    public void addCellEditorListener(CellEditorListener l)
    {
        listenerList.add(javax.swing.event.CellEditorListener.class, l);
    }

    @Override
    public void removeCellEditorListener(CellEditorListener l)
    {
        listenerList.remove(javax.swing.event.CellEditorListener.class, l);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
        // A row holding no Property gets no editor, and null is returned.
        Object object = model.getRowItem(row);
        if(object instanceof PropertySheet.Property)
        {
            PropertySheet.Property property = (PropertySheet.Property)object;
            // The checks run in this order, so a secret property gets a password field even if it
            // is also custom or enumerated.
            if(property.secret)
            {
                // Secret and custom editors start from rawValue instead of the value the table
                // shows.
                value = property.rawValue;
                JPasswordField field = new RowPasswordField(row);
                field.addActionListener(this);
                field.addFocusListener(this);
                delegate = new DefaultCellEditor(field);
            } else
            if(property.custom)
            {
                value = property.rawValue;
                RowCustomEditor customEditor = new RowCustomEditor(row);
                customEditor.addActionListener(this);
                customEditor.addFocusListener(this);
                delegate = customEditor;
            } else
            if(property.enumerated)
            {
                String strings[] = property.choices;
                RowComboBox comboBox = new RowComboBox(row, strings);
                comboBox.setSelectionListener(this);
                delegate = new DefaultCellEditor(comboBox);
            } else
            if(property.hasDefaultChoices())
            {
                // A property without choices of its own may still offer the shared
                // DEFAULT_CHOICES.
                String strings[] = PropertySheet.Property.DEFAULT_CHOICES;
                RowComboBox comboBox = new RowComboBox(row, strings);
                comboBox.setSelectionListener(this);
                delegate = new DefaultCellEditor(comboBox);
            } else
            {
                JTextField field = new RowTextField(row);
                field.addActionListener(this);
                field.addFocusListener(this);
                delegate = new DefaultCellEditor(field);
            }
            // Replaces the previous delegate, so getCellEditorValue reports only the newest
            // editor.
            return delegate.getTableCellEditorComponent(table, value, isSelected, row, column);
        } else
        {
            return null;
        }
    }

    @Override
    public void focusGained(FocusEvent e)
    {
    }

    @Override
    public void focusLost(FocusEvent e)
    {
        // Only text and password fields commit on focus loss; custom editors commit on action and
        // combo boxes on selection.
        if(e.getSource() instanceof RowTextField)
        {
            RowTextField field = (RowTextField)e.getSource();
            commitValue(field.row, field.getText());
        } else
        if(e.getSource() instanceof RowPasswordField)
        {
            RowPasswordField field = (RowPasswordField)e.getSource();
            commitValue(field.row, new String(field.getPassword()));
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if(e.getSource() instanceof RowTextField)
        {
            RowTextField field = (RowTextField)e.getSource();
            commitValue(field.row, field.getText());
        } else
        if(e.getSource() instanceof RowPasswordField)
        {
            RowPasswordField field = (RowPasswordField)e.getSource();
            commitValue(field.row, new String(field.getPassword()));
        } else
        if(e.getSource() instanceof RowCustomEditor)
        {
            RowCustomEditor field = (RowCustomEditor)e.getSource();
            commitValue(field.getRow(), field.getValue());
        }
    }

    @Override
    public void selectionChanged(Object object)
    {
        if(object instanceof RowComboBox)
        {
            RowComboBox comboBox = (RowComboBox)object;
            commitValue(comboBox.row, comboBox.getSelectedText());
        }
    }

    private void commitValue(int row, String value)
    {
        // The row is looked up again, so a row that no longer holds a Property is ignored.
        Object object = model.getRowItem(row);
        if(object instanceof PropertySheet.Property)
        {
            PropertySheet.Property property = (PropertySheet.Property)object;
            String propertyName = property.name;
            // Without a commit listener the value is dropped.
            if(commitListener != null)
            {
                // Encoded text is decoded before it is passed on.
                if(EscapeUtil.isEncoded(value))
                    value = EscapeUtil.decode(value);
                commitListener.propertyChanged(propertyName, value);
            }
        }
    }

    private PropertyTable model;
    private EventListenerList listenerList;
    private ValueChangeListener commitListener;
    private TableCellEditor delegate;
}
