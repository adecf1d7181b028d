/*
 * Shows another table model's rows in sorted order without copying their values: every row access
 * goes through modelIndex, which maps a view row to a model row through an array built lazily. The
 * header listener calls toggleSortKey, which edits the key list, drops the array and fires a data
 * change. A change in the wrapped model also drops the array and is passed on, so the order is
 * rebuilt on the next row access.
 */
package cseo.jodaf.client.desktop.view;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * A table model that shows another one sorted. A click on a header sorts by that column,
 * ascending, then descending, then unsorted; a Ctrl-click adds the column as a further key.
 * Row indexes given to this model are view indexes.
 */
public class TableSorter extends AbstractTableModel
{
	TableModel model;
	/**
	 * The list order is the priority: the first key decides, and later keys only break its ties.
	 */
	List sortKeys = new ArrayList(); // int[] {column, 1 ascending or -1 descending}, first key first
	/**
	 * Null means the order must be rebuilt; once built it has one entry per model row counted at
	 * that time.
	 */
	Integer[] viewToModel;

	public TableSorter(TableModel model)
	{
		this.model = model;
		model.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				// Dropping the array makes the next access count the rows again, so added or
				// removed rows are mapped.
				viewToModel = null;
				fireTableChanged(new TableModelEvent(TableSorter.this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType()));
			}
		});
	}

	public void setTableHeader(final JTableHeader header)
	{
		header.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int column = header.columnAtPoint(e.getPoint());
				if (column < 0) return;
				// The view column is converted to a model column, so the keys stay right after the
				// user reorders the columns.
				toggleSortKey(header.getTable().convertColumnIndexToModel(column), e.isControlDown());
			}
		});
	}

	void toggleSortKey(int column, boolean bAddKey)
	{
		int direction = 1;
		for (int i = 0; i < sortKeys.size(); i++)
		{
			int[] key = (int[]) sortKeys.get(i);
			if (key[0] == column)
			{
				// An absent column starts ascending, an ascending one turns descending, and a
				// descending one gets 0, so it is not added back.
				direction = key[1] == 1 ? -1 : 0;
				sortKeys.remove(i);
				break;
			}
		}
		// Without Ctrl only the clicked column stays: from {A ascending}, a Ctrl-click on B gives
		// {A ascending, B ascending}, then a plain click on B gives {B descending}. A Ctrl-click
		// on a present key moves it to the end.
		if (!bAddKey) sortKeys.clear();
		if (direction != 0) sortKeys.add(new int[] {column, direction});
		viewToModel = null;
		fireTableDataChanged();
	}

	int modelIndex(int viewIndex)
	{
		if (viewToModel == null)
		{
			viewToModel = new Integer[model.getRowCount()];
			for (int i = 0; i < viewToModel.length; i++) viewToModel[i] = Integer.valueOf(i);
			Arrays.sort(viewToModel, new Comparator() {
				public int compare(Object o1, Object o2) {
					int row1 = ((Integer) o1).intValue(), row2 = ((Integer) o2).intValue();
					for (int i = 0; i < sortKeys.size(); i++)
					{
						int[] key = (int[]) sortKeys.get(i);
						int c = compareValues(model.getValueAt(row1, key[0]), model.getValueAt(row2, key[0]));
						if (c != 0) return c * key[1];
					}
					// Rows equal on every key keep their model order, so an empty key list yields
					// the identity mapping.
					return row1 - row2;
				}
			});
		}
		return viewToModel[viewIndex].intValue();
	}

	static int compareValues(Object o1, Object o2)
	{
		// A null sorts before any value and two nulls are equal: with o1 null and o2 not, 0 - 1
		// gives -1.
		if (o1 == null || o2 == null) return (o1 == null ? 0 : 1) - (o2 == null ? 0 : 1);
		if (o1 instanceof Comparable && o1.getClass() == o2.getClass()) return ((Comparable) o1).compareTo(o2);
		// Values of different classes are compared as text, so an Integer 10 sorts before a Long
		// 9.
		return o1.toString().compareTo(o2.toString());
	}

	public int getRowCount() { return model.getRowCount(); }
	public int getColumnCount() { return model.getColumnCount(); }
	public String getColumnName(int column) { return model.getColumnName(column); }
	public Class getColumnClass(int column) { return model.getColumnClass(column); }
	public boolean isCellEditable(int row, int column) { return model.isCellEditable(modelIndex(row), column); }
	public Object getValueAt(int row, int column) { return model.getValueAt(modelIndex(row), column); }
	public void setValueAt(Object value, int row, int column) { model.setValueAt(value, modelIndex(row), column); }
}
