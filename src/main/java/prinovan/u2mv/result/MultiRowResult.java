package prinovan.u2mv.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import prinovan.u2mv.ConnectionFault;
import prinovan.u2mv.ResultFieldSet;

/**
 * A Result set consisting of rows of data.
 */
public abstract class MultiRowResult extends DataResult
{
	/** The fields within the result rows. */
	private final ResultFieldSet resultFields;

	/** The rows of data in the result set. */
	private final List<Map<String,Object>> resultRows;

	/** The total number rows of data contained in all result sets.
	 * This value may be larger than the number of rows returned. */
	int totalRows;

	/**  The active row.  Used by this class and its decendents for
	 * the purpose of keeping track of the active row. */
	int activeRow = -1;

	/**
	 * Create a new MultiRowResult.
	 *
	 * @param resultRows the data set.
	 * @param fields the field names of the data set.
	 */
	MultiRowResult (String transferClass, List<Map<String,Object>> resultRows, ResultFieldSet fields, int totalRows)
	{
		// resultRows may be null: rowCount and isEmpty treat that as zero rows.
		super(transferClass);
		resultFields = fields;
		this.resultRows = resultRows;
		this.totalRows = totalRows;
	}

	/**
	 * Advance to the next row.
	 * @return true if the new active row exists.
	 */
	public boolean hasNext()
	{
		// Advances the cursor as a side effect, so each call moves one row; with 3 rows the calls
		// return true, true, true, false and leave activeRow at 3.
		return ++activeRow < rowCount();
	}

	/**
	 * Reset the active row pointer.
	 */
	public void reset()
	{
		// -1 means before the first row; the next hasNext moves to row 0.
		activeRow = -1;
	}

	/**
	 * Return an int representing the number of rows contained in this result set.
	 */
	public int rowCount()
	{
		return (resultRows != null) ? resultRows.size(): 0;
	}

	/**
	 * Return an int representing the total number rows contained in all result sets.
	 */
	public int totalRows()
	{
		return totalRows;
	}

	/**
	 * Return the active row data element associated with "key".
	 * @param key the key of the value wanted.
	 */
	public Object getValue(String key)
	{
		// getRow throws ConnectionFault when there is no active row, so null is returned only for
		// a null row stored in the list.
		Map<String,Object> row = getRow(activeRow);
		if (row == null) return null;
		return row.get(key);
	}

	/**
	 * Returns true if this result set is empty.
	 */
	public boolean isEmpty()
	{
		return (rowCount() == 0);
	}


	/**
	 * Return the active row as a RowResult.
	 */
	public RowResult getRowResult()
	{
		return getRowResult(activeRow);
	}

	/**
	 * Return row as a RowResult.
	 */
	public RowResult getRowResult(int row)
	{
		return new RowResult(transferClass, getRow(row), resultFields);
	}

	/**
	 * Get a specified row or throw ConnectionFault.
	 * @param row the row wanted.
	 */
	protected Map<String,Object> getRow(int row)
	{
		// Rejects -1, so calling this before the first hasNext or after the last row fails.
		if (row < 0 || row >= rowCount()) throw new ConnectionFault("Row "+row+" not found.");
		return resultRows.get(row);
	}

	// Protected methods made public...

	/**
	 * Return the result data for the current row.
	 *
	 * @return a Map representing the data of the current row.
	 */
	public Map<String,Object> resultData()
	{
		if (activeRow < 0 || activeRow >= rowCount()) throw new ConnectionFault("No active row.");
		return resultRows.get(activeRow);
	}

	/**
	 * Returns the ResultFieldSet associated with this result set.
	 * @return the ResultFieldSet associated with this result set.
	 */
	protected ResultFieldSet resultFields()
	{
		return resultFields;
	}

	/**
	 * Return the list of field names for the result.
	 * @return the list of field names for the result.
	 */
	public List<String> fieldNames()
	{
		return resultFields.fieldNames();
	}

	/**
	 * Return the list of sub-set names for the result.
	 * @return the list of sub-set names for the result.
	 */
	public List<String> subSetNames()
	{
		return resultFields.subSetNames();
	}

	/**
	 * Display Result contents as a List of Strings.
	 *
	 * @param lines a List to store individual lines of the Result formatted as Strings.
	 * @param indent a String containing spaces or tabs to indent each line of the formatted response.
	 */
	void formatResult(ArrayList<String> lines, String indent)
	{
		formatResult(lines, indent, null);
	}

	/**
	 * Display Result contents as a List of Strings.  Allow the optional headerLines to be inserted
	 * between the header label and the "rowCount = ..." output.
	 *
	 * @param lines a List to store individual lines of the Result formatted as Strings.
	 * @param indent a String containing spaces or tabs to indent each line of the formatted response.
	 * @param headerLines an Optional List of Strings representing a formatted header portion of the Result.
	 */
	void formatResult(ArrayList<String> lines, String indent, ArrayList<String> headerLines)
	{
		super.formatResult(lines, indent);
		if (headerLines != null)
		{
			lines.add("Header:");
			lines.addAll(headerLines);
		}

		lines.add(indent+"rowCount = "+rowCount());
		lines.add(indent+"activeRow = "+activeRow);
		lines.add(indent+"resultRows = [");
		String rowsIndent = indent+"   ";

		// The loop below reuses hasNext and so moves the shared cursor; the caller's row is saved
		// here and restored at the end.
		int currentActiveRow = activeRow;
		activeRow = -1;

		String entryIndent = rowsIndent+"   ";

		// row and activeRow stay equal, both starting at 0.
		for (int row = 0; hasNext(); row++)
		{
			lines.add(rowsIndent+'['+row+']');
			mapToLines(lines, getRow(activeRow), resultFields, entryIndent);
		}

		lines.add(indent+']');
		activeRow = currentActiveRow;
	}
}
