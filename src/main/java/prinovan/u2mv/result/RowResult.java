package prinovan.u2mv.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import prinovan.u2mv.ResultFieldSet;

/**
 * A simple data class for storing the result of a u2mv download.
 *
 * The RowResult class models results that contain a single row.
 */
public class RowResult extends DataResult
{
	/** The result set. */
	private final Map<String,Object> resultSet;

	/** The field names associated with the result set. */
	private final ResultFieldSet resultFields;

	/**
	 * Create a new RowResult.
	 *
	 * @param transferClass the transfer class as named by the server that generated the result set.
	 * @param hash the result Map.
	 * @param fields the field names associated with the results.
	 */
	public RowResult(String transferClass, Map<String,Object> hash, ResultFieldSet fields)
	{
		super(transferClass);
		// The map is kept as given, without copying or a null check; getValue and isEmpty
		// dereference it.
		resultSet = hash;
		resultFields = fields;
	}

	/**
	 * Return the data element associated with "key".
	 * @param key the key of the value wanted.
	 */
	public Object getValue(String key)
	{
		return resultSet.get(key);
	}

	/**
	 * Returns true if the result set is empty.
	 */
	public boolean isEmpty()
	{
		return (resultSet.isEmpty());
	}

	// Protected methods made public...

	/**
	 * Return the result data set.
	 *
	 * @return the result data set.
	 */
	public Map<String,Object> resultData()
	{
		// Returns the stored map itself, so changes made through it alter this result.
		return resultSet;
	}

	/**
	 * Return a List of String objects that identify the fields of this row result.
	 *
	 * @return a List of String objects that identify the fields of this row result.
	 */
	public List<String> fieldNames()
	{
		// Names come from the field set, not from the map's keys, so the two can differ.
		return resultFields.fieldNames();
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
		// DataResult's base lines come first, then the map.
		super.formatResult(lines, indent);
		lines.add(indent+"resultSet =");
		// Map entries are indented three spaces deeper than the "resultSet =" label.
		mapToLines(lines, resultSet, resultFields, indent+"   ");
	}
}
