package prinovan.u2mv.result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import prinovan.u2mv.ConnectionFault;
import prinovan.u2mv.ResultFieldSet;
import prinovan.util.Decimal;

/**
 * A Result set consisting of a header RowResult and rows of detail data.
 */
public class HeaderDetailResult extends MultiRowResult
{
	/** The header portion of the result set. */
	private final Map<String,Object> headerResultSet;

	/** The field names of the header portion of the result set. */
	private final ResultFieldSet headerFields;

	/**
	 * Create a new HeaderDetailResult.
	 *
	 * @param header the Header portion of the result set.
	 * @param detailRows the Detail portion of the result set.
	 * @param headerFields field names from the Header.
	 * @param detailFields field names from the Details.
	 * @param totalRows total number of Detail rows being transfered in this
	 *    result set.
	 */
	public HeaderDetailResult(String transferClass,
							  Map<String,Object> header,
							  List<Map<String,Object>> detailRows,
							  ResultFieldSet headerFields,
							  ResultFieldSet detailFields,
							  int totalRows)
	{
		// The header map and field set are kept as given, not copied, so later changes to the
		// caller's map show through every header getter.
		super(transferClass, detailRows, detailFields, totalRows);
		headerResultSet = header;
		this.headerFields = headerFields;
	}

	/**
	 * Returns true if both the header and all of the detail rows are empty.
	 */
	public boolean isEmpty()
	{
		// A header with values but no detail rows is not empty; both parts must be empty. A null
		// header map throws here.
		return (headerResultSet.isEmpty() && (super.isEmpty()));
	}

	// Begin RowResult methods...

	/**
	 * Return the header value associated with "key".
	 * @param key the key of the value wanted.
	 */
	public Object getHeaderValue(String key)
	{
		return headerResultSet .get(key);
	}

	/**
	 * Returns true if the header <i>value</i> for "key" is empty, as decided
	 * by isObjectEmpty().
	 *
	 * @param key the key of the value wanted.
	 */
	public boolean isHeaderValueEmpty (String key)
	{
		return isObjectEmpty (getHeaderValue (key));
	}

	/**
	 * Return the list of field names for the result.
	 * @return the list of field names for the result.
	 */
	public List<String> headerFieldNames()
	{
		return headerFields.fieldNames();
	}

	/**
	 * Returns the ResultFieldSet associated with this result set.
	 * @return the ResultFieldSet associated with this result set.
	 */
	protected ResultFieldSet headerResultFields()
	{
		return headerFields;
	}

	/**
	 * Return the header result data set.
	 * @return the header result data set.
	 */
	public Map<String,Object> headerResultData()
	{
		return headerResultSet;
	}

	/**
	 * Return the list of sub-set names for the result.
	 * @return the list of sub-set names for the result.
	 */
	public List<String> headerSubSetNames()
	{
		return headerFields.subSetNames();
	}

	/**
	 * Return the String value associated with "key".
	 * @param key the key of the value wanted.
	 */
	public String getHeaderString (String key)
	{
		String s = getHeaderResultValue(key);
		// A missing key yields "" rather than null, so every typed getter below receives a
		// non-null string.
		if (s == null) s = "";
		return s;
	}

	/**
	 * Return the String value contained within the List associated with "key".
	 *
	 * @param key the key of the value wanted.
	 * @param index the zero-based index into the List for the value wanted
	 */
	public String getHeaderString (String key, int index)
	{
		String s = getHeaderResultValue(key, index);
		if (s == null) s = "";
		return s;
	}

	/**
	 * Return the boolean value associated with "key".
	 * @param key the key of the value wanted.
	 */
	public boolean getHeaderBool(String key)
	{
		// Only the exact string "1" is true; "true", "Y", " 1" and a missing value ("") are all
		// false.
		return getHeaderString (key).equals("1");
	}

	/**
	 * Return the boolean value contained within the List associated with "key".
	 *
	 * @param key the key of the value wanted.
	 * @param index the zero-based index into the List for the value wanted
	 */
	public boolean getHeaderBool (String key, int index)
	{
		return getHeaderString(key, index).equals("1");
	}

	/**
	 * Return the int value associated with "key".
	 * @param key the key of the value wanted.
	 */
	public int getHeaderInt(String key)
	{
		String errMsg = "Unable to return int for \""+key+'"';
		String str = getHeaderString (key);
		return toInt(str, errMsg);
	}

	/**
	 * Return the int value contained within the List associated with "key".
	 *
	 * @param key the key of the value wanted.
	 * @param index the zero-based index into the List for the value wanted
	 */
	public int getHeaderInt(String key, int index)
	{
		String errMsg = "Unable to return int for \""+key+'"'
					  + " at index "+index;
		String str = getHeaderString (key, index);
		return toInt(str, errMsg);
	}

	/**
	 * Return a Boolean class.
	 */
	public Boolean getHeaderBoolean (String key)
	{
		// Built from getHeaderBool, so the result is never null; a missing value gives
		// Boolean.FALSE.
		return getHeaderBool(key)? Boolean.TRUE: Boolean.FALSE;
	}

	/**
	 * Return a Boolean class.
	 */
	public Boolean getHeaderBoolean (String key, int index)
	{
		return getHeaderBool(key, index)? Boolean.TRUE: Boolean.FALSE;
	}

	/**
	 * Return an Integer class.
	 * @param key the key of the Integer value wanted.
	 */
	public Integer getHeaderInteger(String key)
	{
		String errMsg = "Unable to return Integer for \""+key+'"';
		String str = getHeaderString(key);
		return new Integer(toInt(str, errMsg));
	}

	/**
	 * Return an Integer class.
	 */
	public Integer getHeaderInteger(String key, int index)
	{
		String errMsg = "Unable to return Integer for \""+key+'"'
					  + " element "+index;
		String str = getHeaderString(key, index);
		return new Integer(toInt(str, errMsg));
	}

	/**
	 * Return a Decimal value associated with "key".
	 * @param key the key of the value wanted.
	 */
	public Decimal getHeaderDecimal(String key)
	{
		String errMsg = "Unable to return Decimal for \""+key+'"';
		String str = getHeaderString (key);
		return toDecimal(str, errMsg);
	}

	/**
	 * Return a Decimal value contained within the List associated with "key".
	 *
	 * @param key the key of the value wanted.
	 * @param index the zero-based index into the List for the value wanted
	 */
	public Decimal getHeaderDecimal(String key, int index)
	{
		String errMsg = "Unable to return Decimal for \""+key+'"'
					  + " element "+index;
		String str = getHeaderString(key, index);
		return toDecimal(str, errMsg);
	}

	/**
	 * Return a Date value associated with "key".
	 * @param key the key of the value wanted.
	 */
	public Date getHeaderDate (String key)
	{
		String errMsg = "Unable to return Date for \""+key+'"';
		String str = getHeaderString (key);
		return toDate(str, errMsg);
	}

	/**
	 * Return a Date value contained within the List associated with "key".
	 *
	 * @param key the key of the value wanted.
	 * @param index the zero-based index into the List for the value wanted
	 */
	public Date getHeaderDate (String key, int index)
	{
		String errMsg = "Unable to return Date for \""+key+'"'
					  + " element "+index;
		String str = getHeaderString (key, index);
		return toDate(str, errMsg);
	}

	/**
	 * Return the value(s) associated with "key" as a String array.
	 *
	 * @param key the key of the value wanted.
	 */
	public String[] getHeaderArray(String key)
	{
		String errMsg = "Unable to return array for \""+key+'"';
		List<Object> list = getHeaderList(key);
		return toScalarArray(list, errMsg);
	}

	/**
	 * Return the value(s) of the element at "index" of the List associated
	 * with "key" as a String array.
	 *
	 * @param key the key of the value wanted.
	 * @param index the zero-based index into the List for the value wanted
	 */
	public String[] getHeaderArray(String key, int index)
	{
		String errMsg = "Unable to return array for \""+key+'"'
					  + " and index "+index;
		List<Object> list = getHeaderList(key, index);
		return toScalarArray(list, errMsg);
	}

	/**
	 * Return a RowResult containing the complete header result set.
	 *
	 * @return a RowResult containing the complete header result set.
	 */
	public RowResult getHeaderResult()
	{
		// Each call wraps the same header map in a new RowResult; the map itself is shared, not
		// copied.
		return new RowResult(transferClass, headerResultSet, headerResultFields());
	}

	/**
	 * Return a sub-TableResult associated with "key".
	 * @param key the key of the sub-TableResult.
	 * @return a Sub-TableResult.
	 */
	public TableResult getHeaderSubTable(String key)
	{
		ResultFieldSet subFieldSet = headerFields.subTableFieldSet(key);
		// A missing key gives an empty list, so the sub-table then has no rows and a total of
		// zero.
		int size = getHeaderList(key).size();
		ArrayList<Map<String,Object>> rows = new ArrayList<Map<String,Object>>(size);
		for (int n = 0; n < size; n++) rows.add(getHeaderMap(key, n));
		// The row count is passed as the total, so a sub-table never reports more rows than it
		// holds.
		return new TableResult(transferClass, rows, subFieldSet, size);
	}

	/**
	 * Return a sub-RowResult associated with "key".
	 * @param key the key of the sub-RowResult.
	 * @return a Sub-RowResult.
	 */
	public RowResult getHeaderSubMap(String key)
	{
		ResultFieldSet subFieldSet = headerFields.subMapFieldSet(key);
		// A missing key makes getHeaderMap return null, and that null becomes the RowResult's map.
		return new RowResult(transferClass, getHeaderMap(key), subFieldSet);
	}

	/**
	 * Return a slice of this result set.
	 * @param subSetName the name of the sub-set in the slice.
	 * @param slice the zero-based slice offset.
	 */
	public RowResult getHeaderSlice(String subSetName, int slice)
	{
		// The header is wrapped so RowResult's own slicing applies; this result is not changed.
		RowResult header = getHeaderResult();
		return header.getSlice(subSetName, slice);
	}

	/**
	 * Return a sliced Header/Detail set.  The header and every detail row
	 * are sliced; detail rows that are empty after slicing are left out.
	 * The active row is left unchanged.
	 *
	 * @param subSetName the name of the sub-set in the slice.
	 * @param slice the zero-based slice offset.
	 */
	public HeaderDetailResult getHeaderDetailSlice(String subSetName, int slice)
	{
		RowResult header = getHeaderResult();
		Map<String,Object> headerMap = sliceResult(header, subSetName, slice);
		ArrayList<Map<String,Object>> detailRows = new ArrayList<Map<String,Object>>(rowCount());

		// Iterating with hasNext moves the shared cursor, so the caller's position is saved here
		// and put back after the loop; without the restore activeRow would be left at rowCount.
		int currentActiveRow = activeRow;
		activeRow = -1;
		while (hasNext())
		{
			Map<String,Object> detail = sliceResult(this, subSetName, slice);
			// Rows that slice to nothing are dropped, so the new result can hold fewer rows than
			// this one.
			if (!detail.isEmpty()) detailRows.add(detail);
		}
		activeRow = currentActiveRow;

		// The total is the number of kept rows, not this result's totalRows, and both field sets
		// are reduced to their core fields.
		return new HeaderDetailResult(transferClass, headerMap, detailRows, headerFields.coreResultFields(), resultFields().coreResultFields(), detailRows.size());
	}

	/**
	 * Return the number of elements contained in the header Scalar or List[Scalar] result.
	 * Will return 1 if theresult is Scalar and zero if no value is found for "key"
	 *
	 * @param key the key of the Scalar or List value.
	 */
	public int getHeaderElementCount(String key)
	{
		Object scalarOrList = getHeaderValue(key);
		// An empty List counts 0 and null counts 0; any other value, including a Map or an empty
		// string, counts 1.
		if (scalarOrList instanceof List) return ((List)scalarOrList).size();
		return (scalarOrList==null)? 0: 1;
	}

	/**
	 * Returns true if the header value for "key" is a List.
	 *
	 * @param key the key of the Scalar or List value.
	 */
	public boolean isHeaderList (String key)
	{
		Object scalarOrList = getHeaderValue(key);
		return scalarOrList instanceof List;
	}

	/**
	 * Attempt to return the Field data type for the Field at "key".
	 * An attempt will be made to return defined subfield type before resoring to
	 * interrogating the data element.
	 *
	 * @param key the key of the Scalar or List value.
	 */
	public Class getHeaderFieldType(String key)
	{
		// A declared subfield type takes precedence; the stored value is inspected only when none
		// is found.
		Class fieldType = getSubFieldType(headerFields.subFieldTypeName(key), key);
		if (fieldType == null)
		{
			Object value = getHeaderValue(key);
			// For a Collection the concrete class of the stored value is returned, e.g. ArrayList.
			if (value instanceof Collection)
				fieldType = value.getClass();
			else
				fieldType = getScalarFieldType(getHeaderString(key));
		}
		return fieldType;
	}

	/**
	 * Attempt to return the data type for the element from Field "key".
	 *
	 * @param key the key of the Scalar or List value.
	 * @param index the zero-based index into the List for the value wanted
	 */
	public Class getHeaderFieldType(String key, int index)
	{
		Object value = getHeaderList(key).get(index);
		if (value instanceof Collection)
			return value.getClass();
		if (value != null)
			return getScalarFieldType(getHeaderString(key, index));
		return null;
	}

	// Private methods...

	/**
	 * Return a String value from the header for "key".
	 *
	 * @param key the key of value wanted
	 * @return a String representation of the value.
	 * @throws ConnectionFault if the value is not a scalar.
	 */
	private String getHeaderResultValue(String key)
	{
		// InvalidScalar's message names the offending type; it is rethrown as ConnectionFault with
		// the key added.
		try { return scalar (getHeaderValue(key)); }
		catch (InvalidScalar e)
		{
 			throw new ConnectionFault("Unable to return value for \""+key+'"'
									   + ". Value is a " + e.getMessage());
		}
	}

	/**
	 * Return a String value contained within the List associated with "key".
	 *
	 * @param key the key of value wanted
	 * @param index the zero-based index into the List for the value wanted
	 * @return a String representation of the value.
	 * @throws ConnectionFault if the element is not a scalar.
	 */
	private String getHeaderResultValue(String key, int index)
	{
		try { return scalar (getHeaderValue(key), index); }
		catch (InvalidScalar e)
		{
 			throw new ConnectionFault("Unable to return value for \""+key+'"'
									   + " element " + index
									   + ". Value is a " + e.getMessage());
		}
	}

	/**
	 * Return a List value from the header for "key".  A missing value gives
	 * an empty List and a String gives a List of one element.
	 *
	 * @param key the key of the List wanted
	 * @return the List value contained within result set of "key".
	 * @throws ConnectionFault if the value is neither a List nor a String
	 */
	private List<Object> getHeaderList(String key)
	{
		Object o = getHeaderValue(key);
		// Each missing key gets a new mutable list, so callers may add to it without touching the
		// header.
		if (o == null) return new ArrayList<Object>();
		// A List is returned as stored, so changes made to it change the header data.
		if (o instanceof List) return (List<Object>)o;
		// A single String is wrapped in a fixed-size list: set works, but add and remove throw.
		if (o instanceof String) return Arrays.asList(o);
 		// Any other type, such as a Map or a number, is rejected.
 		throw new ConnectionFault("Unable to return List for \""+key+'"'
									+".  Value is a "+o.getClass().getName());
	}

	/**
	 * Return a sub-List value contained within the List of "key".
	 *
	 * @param key the of of the List result to be inspected
	 * @param index the zero-based index into the List
	 * @return the List value contained within the key=List result of "key".
	 * @throws ConnectionFault if the value of "key" is not a List or
	 * if the element at "index" is neither a List nor a String
	 */
	private List<Object> getHeaderList(String key, int index)
	{
		Object o = getHeaderValue(key);
		// A missing key gives an empty list for any index; the index is not checked.
		if (o == null) return new ArrayList<Object>();
		if (o instanceof List)
		{
			// An index outside the list throws IndexOutOfBoundsException from List.get, not
			// ConnectionFault.
			Object subO = ((List)o).get(index);
			if (subO instanceof List) return (List<Object>) subO;
			if (subO instanceof String) return Arrays.asList(subO);
			if (subO == null) return new ArrayList<Object>();
 			throw new ConnectionFault("Unable to return sub-List for \""+key+'"'
										+ " element " + index
										+".  Element is a " + subO.getClass().getName());
		}
 		throw new ConnectionFault("Unable to return List for \""+key+'"'
									+".  Value is a "+o.getClass().getName());
	}

	/**
	 * Return a Map from the header for "key".
	 *
	 * @param key the key of the Map wanted
	 * @return the Map value contained within result set of "key", or null if there is none.
	 * @throws ConnectionFault if the value is not a Map
	 */
	@SuppressWarnings ("unchecked")
	private Map<String,Object> getHeaderMap(String key)
	{
		Object o = getHeaderValue(key);
		// Unlike the indexed form, a missing key here gives null rather than an empty map.
		if (o instanceof Map) return (Map<String,Object>) o;
		if (o != null)
 			throw new ConnectionFault("Unable to return Map for \""+key+'"'
								  +". Value is a "+o.getClass().getName());
		return null;
	}

	/**
	 * Return a Map contained within the List of "key".
	 *
	 * @param key the key of the List that contains the Map to be returned.
	 * @param index the index into the List
	 */
	@SuppressWarnings ("unchecked")
	private Map<String,Object> getHeaderMap(String key, int index)
	{
		Object value = getHeaderValue(key);
		// A missing key gives a new empty map for any index, never null.
		if (value == null) return new HashMap<String, Object>();
		if (value instanceof List)
		{
			// As in getHeaderList, an index outside the list throws IndexOutOfBoundsException.
			Object mapObj = ((List)value).get(index);
			if (mapObj instanceof Map) return ((Map<String,Object>)mapObj);
			// A null element also becomes an empty map, so getHeaderSubTable still gets a row for
			// it.
			if (mapObj == null) return new HashMap<String,Object>();
 			throw new ConnectionFault("Unable to return sub-Map for \""+key+'"'
								+ " element " + index
								+ ".  Subvalue is a " + mapObj.getClass().getName());
		}
 		throw new ConnectionFault("Unable to return List for \""+key+'"'
								  +".  Value is a "+value.getClass().getName());
	}

	/**
	 * Display Result contents as a List of Strings.
	 *
	 * @param lines a List to store individual lines of the Result formatted as Strings.
	 * @param indent a String containing spaces or tabs to indent each line of the formatted response.
	 */
	void formatResult(ArrayList<String> lines, String indent)
	{
		// The header lines are built separately so MultiRowResult can place them after the base
		// lines and before "rowCount = ...".
		ArrayList<String> headerLines = new ArrayList<String>();
		headerLines.add(indent+"Header =");
		headerMapToLines(headerResultSet, headerFields, headerLines, indent+"   ");

		super.formatResult(lines, indent, headerLines);
	}

	void headerMapToLines(Map<String,Object> map, ResultFieldSet headerFields, List<String> lines, String indent)
	{
		lines.add(indent+'{');
		String entryIndent = indent+"  ";
		// Only names in the field set are printed, in its order; a name with no stored value
		// prints as "null".
		for (String key: headerFields.fieldNames())
		{
			Object value = map.get(key);
			lines.add(entryIndent+key+" = "+'"'+value+'"');
		}
		lines.add(indent+'}');
	}
}
