/*
 * Walks the values of one column of a Swing table model from the first row down; the row count is
 * read once at construction, so rows added later are not visited.
 */
package com.adventnet.ncm.client.tools.switchportmapper;

public class  TableColumnIterator implements java.util.Iterator
{
	private javax.swing.table.TableModel tm = null;
	private int colIdx = -1;
	
	int curPosition = 0;
	
	int rowCount = -1;
	
	public TableColumnIterator(javax.swing.table.TableModel tm, int colIdx)
	{
		this.tm = tm;
		this.colIdx = colIdx;
		
		curPosition =  0;
		rowCount  = tm.getRowCount();
	}
	
	public boolean hasNext()
	{
		return curPosition < rowCount;
	}
	
	public void remove()
	{
		// Removal is not supported, so the table model is never changed through this iterator.
		throw new RuntimeException("Not supported");
	}

	public Object next()
	{
		Object value =tm.getValueAt( curPosition, colIdx);		
		
		curPosition++;
		
		return value;
	}
}
