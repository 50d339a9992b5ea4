package prinovan.u2mv.result;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import prinovan.u2mv.ConnectionFault;
import prinovan.u2mv.ResultFieldSet;
import prinovan.util.Convert;
import prinovan.util.Decimal;
import prinovan.util.DynamicList;
import prinovan.util.xml.Tag;

/** Base representation for results that store data.  Provides functionality for returning element data.
 */
public abstract class DataResult extends TransferResult
{
  // Initializes the object.
  DataResult(String transferClass)
  {
    // The transfer class stored here is passed on to every sub-result built by getSubTable,
    // getSubMap, getSubTag, getSubTagSet and getSlice.
    super(transferClass);
  }

  /** Returns the raw result value for a field.
   * @param fieldName Name of the field.
   * @return <code>String</code>, <code>List</code>, <code>Map</code>, or null.
   */
  public abstract Object getValue(String fieldName);

  /** Indicates whether the value for a field is empty.
   * @param fieldName Name of the field.
   * @return True if the value is null or equal to an empty <code>String</code>, <code>List</code>, or <code>Map</code>.
   */
  public boolean isValueEmpty(String fieldName) // Returns boolean
  {
    return isObjectEmpty(getValue(fieldName));
  }

  // Determines if a value is empty.
  protected boolean isObjectEmpty(Object object) // Returns boolean
  {
    // Only String, Map and List values can be empty. Any other non-null value, such as a Tag or a
    // Set, counts as not empty.
    if (object == null)
    {
      return true;
    }

    if (object instanceof String)
    {
      return ((String)object).isEmpty();
    }
    else if (object instanceof Map)
    {
      return ((Map<?,?>)object).isEmpty();
    }
    else if (object instanceof List)
    {
      return ((List<?>)object).isEmpty();
    }
    else
    {
      return false;
    }
  }

  /** Reports whether the object contains data.
   * @return true if the object contains no data, false if it contains data.
   */
  public abstract boolean isEmpty();

  /** Returns an <code>String</code> value in the result.
   * @param fieldName Name of the field.
   * @return The value of the field.
   */
  public String getString(String fieldName)
  {
    // A missing field and an empty string both come back as "". A List or Map value raises
    // ConnectionFault instead of being converted.
    String result = getResultValue(fieldName);
    if (result == null)
    {
      result = "";
    }

    return result;
  }

  /** Returns an <code>int</code> value in the result.
   * @param fieldName Name of the field.
   * @return The value of the field.
   */
  public int getInt(String fieldName)
  {
    // An empty or missing value gives 0, not a fault. Only text that Convert.toInt rejects raises
    // ConnectionFault.
    String errorMessage = "Unable to return int for "+'\"'+fieldName+'\"';
    String intString = getString(fieldName);
    return toInt(intString, errorMessage);
  }

  /** Returns a <code>Integer</code> value in the result.
   * @param fieldName Name of the field.
   * @return The value of the field.
   */
  public Integer getInteger(String fieldName)
  {
    String errorMessage = "Unable to return Integer for "+'\"'+fieldName+'\"';
    String intString = getString(fieldName);
    // This boxes the same conversion as getInt, so the result is never null: a missing field gives
    // 0.
    return new Integer(toInt(intString, errorMessage));
  }

  /** Returns a <code>Decimal</code> value in the result.
   * @param fieldName Name of the field.
   * @return The value of the field.
   */
  public Decimal getDecimal(String fieldName)
  {
    String errorMessage = "Unable to return Decimal for "+'\"'+fieldName+'\"';
    String decimalString = getString(fieldName);
    return toDecimal(decimalString, errorMessage);
  }

  /** Returns a <code>Date</code> value in the result.
   * @param fieldName Name of the field.
   * @return The value of the field.
   */
  public Date getDate(String fieldName)
  {
    String errorMessage = "Unable to return Date for "+'\"'+fieldName+'\"';
    String dateString = getString(fieldName);
    return toDate(dateString, errorMessage);
  }

  /** Returns a <code>String</code> value in the result.
   * @param fieldName Name of the field.
   * @param elementNumber Element of the field value.
   * @return The value of the field element.
   */
  public String getString(String fieldName, int elementNumber)
  {
    // A scalar field acts as a one-element sequence: element 0 is the value and any other element
    // gives "". On a List value, an index out of range throws IndexOutOfBoundsException from
    // List.get rather than ConnectionFault.
    String result = getResultValue(fieldName, elementNumber);
    if (result == null)
    {
      result = "";
    }

    return result;
  }

  /** Returns a <code>boolean</code> value in the result
   * @param fieldName Name of the field.
   * @return The value of the field.
   */
  public boolean getBool(String fieldName)
  {
    // Only the exact string "1" is true. "true", "01", " 1" and a missing field are all false.
    return getString(fieldName).equals("1");
  }

  /** Returns a <code>boolean</code> value in the result
   * @param fieldName Name of the field.
   * @param elementNumber Element of the field value.
   * @return The value of the field element.
   */
  public boolean getBool(String fieldName, int elementNumber)
  {
    return getString(fieldName, elementNumber).equals("1");
  }

  /** Returns a <code>int</code> value in the result.
   * @param fieldName Name of the field.
   * @param elementNumber Element of the field value.
   * @return The value of the field element.
   */
  public int getInt(String fieldName, int elementNumber)
  {
    String errorMessage = "Unable to return int for "+'\"'+fieldName+'\"'+" element "+elementNumber;
    String intString = getString(fieldName, elementNumber);
    return toInt(intString, errorMessage);
  }

  /** Returns a <code>Integer</code> value in the result.
   * @param fieldName Name of the field.
   * @param elementNumber Element of the field value.
   * @return The value of the field element.
   */
  public Integer getInteger(String fieldName, int elementNumber)
  {
    String errorMessage = "Unable to return Integer for "+'\"'+fieldName+'\"'+" element "+elementNumber;
    String intString = getString(fieldName, elementNumber);
    return new Integer(toInt(intString, errorMessage));
  }

  /** Returns a <code>Decimal</code> value in the result.
   * @param fieldName Name of the field.
   * @param elementNumber Element of the field value.
   * @return The value of the field element.
   */
  public Decimal getDecimal(String fieldName, int elementNumber)
  {
    String errorMessage = "Unable to return Decimal for "+'\"'+fieldName+'\"'+" element "+elementNumber;
    String decimalString = getString(fieldName, elementNumber);
    return toDecimal(decimalString, errorMessage);
  }

  /** Returns a <code>Date</code> value in the result.
   * @param fieldName Name of the field.
   * @param elementNumber Element of the field value.
   * @return The value of the field element.
   */
  public Date getDate(String fieldName, int elementNumber)
  {
    String errorMessage = "Unable to return Date for "+'\"'+fieldName+'\"'+" element "+elementNumber;
    String dateString = getString(fieldName, elementNumber);
    return toDate(dateString, errorMessage);
  }

  /** Returns a <code>Boolean</code> value in the result
   * @param fieldName Name of the field.
   * @return The value of the field.
   */
  public Boolean getBoolean(String fieldName)
  {
    return (getBool(fieldName) ? Boolean.TRUE : Boolean.FALSE);
  }

  /** Returns a <code>Boolean</code> value in the result
   * @param fieldName Name of the field.
   * @param elementNumber Element of the field value.
   * @return The value of the field element.
   */
  public Boolean getBoolean(String fieldName, int elementNumber)
  {
    return (getBool(fieldName, elementNumber) ? Boolean.TRUE : Boolean.FALSE);
  }

  // Convert a string to an int value.
  protected int toInt(String intString, String description) // Returns int
  {
    // intString must not be null. The getters pass getString results, which never are.
    int intValue = 0;

    if (!intString.equals(""))
    {
      try
      {
        intValue = Convert.toInt(intString);
      }
      catch (NumberFormatException e)
      {
        throw new ConnectionFault(description, e);
      }
    }

    return intValue;
  }

  // Convert a string to a decimal value.
  protected Decimal toDecimal(String decimalString, String description) // Returns Decimal
  {
    Decimal decimalValue = new Decimal(0.0);

    if (!decimalString.equals(""))
    {
      try
      {
        decimalValue = Convert.toDecimal(decimalString);
      }
      catch (NumberFormatException e)
      {
        throw new ConnectionFault(description, e);
      }
    }

    return decimalValue;
  }

  // Convert a string to a date value.
  protected Date toDate(String dateString, String description) // Returns Date
  {
    // An empty value gives the epoch date, which callers cannot tell apart from a stored epoch.
    Date dateValue = new Date(0);

    if (!dateString.equals(""))
    {
      try
      {
        dateValue = Convert.toDate(dateString);
      }
      catch (ParseException e)
      {
        throw new ConnectionFault(description, e);
      }
    }

    return dateValue;
  }

  /** Returns a map field as a Tag.
   * @param fieldName Name of the field.
   * @return A <code>Tag</code> from the field.
   */
  public Tag getTag(String fieldName)
  {
    Object result = getValue(fieldName);
    if (result == null)
    {
      return null;
    }

    // It's already a tag.
    if (result instanceof Tag)
    {
      return ((Tag)result);
    }

    if (result instanceof Map)
    {
      // The result contains a map.  Convert to a Tag.
      ResultFieldSet mapFields = resultFields().subMapFieldSet(fieldName);
      // A Map value with no map field set for this name gives null rather than a fault.
      if (mapFields == null)
      {
        return null;
      }

      // Convert any problems from reading the map to faults.
      try
      {
        return Convert.mapToTag(getMap(fieldName));
      }
      catch (Exception e)
      {
        // Any exception from the conversion becomes a fault. Only its message is carried over,
        // with the field name appended.
        throw new ConnectionFault(e.getMessage()+" for "+fieldName);
      }
    }

    // Any other value type, such as a String or List, is a fault.
    throw new ConnectionFault("Value for "+fieldName+" is not a tag");
  }

  /** Returns a table field as a list of <code>Tag</code> objects.
   * @param fieldName Name of the table.
   * @return A <code>List</code> of <code>Tag</code> objects, one per row in the table.
   */
  public List<Tag> getTagSet(String fieldName)
  {
    // This gives null when the field is not a table in the field set or has no value.
    ResultFieldSet tableFields = resultFields().subTableFieldSet(fieldName);
    if (tableFields == null)
    {
      return null;
    }

    if (getValue(fieldName) == null)
    {
      return null;
    }

    // A single String value becomes a one-element list here, and that element then fails the Tag
    // check below.
    List plainTagSet = getList(fieldName);
    int rows = plainTagSet.size();

    ArrayList<Tag> resultSet = new ArrayList<Tag>(rows);
    for (int n=0;n<rows;++n)
    {
      Object element = plainTagSet.get(n);
      if (element instanceof Tag)
      {
        resultSet.add((Tag)element);
      }
      else
      {
        // The first non-Tag row stops the whole call; no partial list is returned.
        throw new ConnectionFault("Value "+n+" for "+fieldName+" is not a tag");
      }
    }

    return resultSet;
  }

  /** Returns a sequence field as a list of <code>String</code> values.
   * @param fieldName Name of the field.
   * @return A <code>DynamicList</code> of <code>String</code> values.
   */
  public DynamicList<String> getSubValueList(String fieldName)
  {
    String errorMessage = "Unable to return list for "+'\"'+fieldName+'\"';
    // A missing value gives an empty list and a single String gives a one-element list. Null
    // elements are kept as null, and any non-String element raises ConnectionFault.
    return toStringList(getList(fieldName), errorMessage);
  }

  /** Returns the number of elements in a field.
   * @param fieldName Name of the field.
   * @return The list size for a list, 0 for no value, otherwise 1.
   */
  public int getElementCount(String fieldName)
  {
    // Examples: ["a","b"] gives 2, "a" gives 1, "" gives 1, a Map gives 1, null gives 0.
    Object value = getValue(fieldName);
    if (value instanceof List)
    {
      return ((List)value).size();
    }

    return (value == null ? 0 : 1);
  }

  /** Returns a sequence field as an array of <code>String</code> values.
   * @param fieldName Name of the field.
   * @return An array of <code>String</code> values.
   */
  public String[] getArray(String fieldName)
  {
    String errorMessage = "Unable to return array for "+'\"'+fieldName+'\"';
    // getList never returns null, so toScalarArray's empty-array branch is not reached from here.
    return toScalarArray(getList(fieldName), errorMessage);
  }

  /** Determines if a field is stored as a list.
   * @param fieldName Name of the field.
   * @return A <code>boolean</code> value indicating if the field is a list.
   */
  public boolean isList(String fieldName)// Returns boolean
  {
    // A typed field takes its type from the result fields.
    String typeName = resultFields().subFieldTypeName(fieldName);
    // A declared type decides the result even when the stored value disagrees.
    if (typeName != null)
    {
      return typeName.equals("List");
    }

    // Untyped.  Check the value itself.
    Object value = getValue(fieldName);
    return value instanceof List;
  }

  /** Determines if a field is an actual data map.
   * @param fieldName Name of the field.
   * @return A <code>boolean</code> value indicating if the field is a basic map.
   */
  public boolean isMap(String fieldName)// Returns boolean
  {
    // These is* checks read only the declared type name, so an untyped field always gives false.
    String typeName = resultFields().subFieldTypeName(fieldName);
    if ((typeName != null) && (typeName.equals("Map")))
    {
      return true;
    }

    return false;
  }

  /** Determines if a field is stored as a table.
   * @param fieldName Name of the field.
   * @return A <code>boolean</code> value indicating if the field is a table.
   */
  public boolean isTable(String fieldName)// Returns boolean
  {
    String typeName = resultFields().subFieldTypeName(fieldName);
    if ((typeName != null) && (typeName.equals("Table")))
    {
      return true;
    }

    return false;
  }

  /** Determines if a field is stored as an indexed list.
   * @param fieldName Name of the field.
   * @return A <code>boolean</code> value indicating if the field is an indexed list.
   */
  public boolean isIndexed(String fieldName)// Returns boolean
  {
    String typeName = resultFields().subFieldTypeName(fieldName);
    if ((typeName != null) && (typeName.equals("Indexed")))
    {
      return true;
    }

    return false;
  }

  /** Determines if a field is stored as a tag.
   * @param fieldName Name of the field.
   * @return A <code>boolean</code> value indicating if the field is a tag object.
   */
  public boolean isTag(String fieldName)// Returns boolean
  {
    String typeName = resultFields().subFieldTypeName(fieldName);
    if ((typeName != null) && (typeName.equals("Tag")))
    {
      return true;
    }

    return false;
  }

  /** Determines if a field is stored as a list of tag objects.
   * @param fieldName Name of the field.
   * @return A <code>boolean</code> value indicating if the field is a tag set.
   */
  public boolean isTagSet(String fieldName)// Returns boolean
  {
    String typeName = resultFields().subFieldTypeName(fieldName);
    if ((typeName != null) && (typeName.equals("Tag Set")))
    {
      return true;
    }

    return false;
  }

  /** Returns a <code>Class</code> object defining the data type of the object returned by getValue for a field.
   * @param fieldName Name of the field.
   * @return A <code>Class</code> object representing the data type such as <code>String.class</code>
   */
  public Class<? extends Object> getFieldType(String fieldName)
  {
    String subFieldTypeName = resultFields().subFieldTypeName(fieldName);
    // Only the type names List, Map and Table map to a class. getSubFieldType raises
    // ConnectionFault for any other declared name.
    Class result = getSubFieldType(subFieldTypeName, fieldName);
    if (result == null)
    {
      // No type defined.
      // Infer the type from the result values.
      Object value = getValue(fieldName);
      // A Map is not a Collection, so an untyped Map value reaches getString, which raises
      // ConnectionFault for non-String values.
      if (value instanceof Collection)
      {
        result = value.getClass();
      }
      else
      {
        result = getScalarFieldType(getString(fieldName));
      }
    }

    return result;
  }

  /** Returns a <code>Class</code> object defining the data type of the object returned by getValue for an element of a field.
   * @param fieldName Name of the field.
   * @param elementNumber Element of the field value.
   * @return A <code>Class</code> object representing the data type
   */
  public Class<? extends Object> getFieldType (String fieldName, int elementNumber)
  {
    // A scalar String counts as a one-element list, so only element 0 is valid for it. An index
    // out of range throws IndexOutOfBoundsException.
    List elementList = getList(fieldName);
    Object value = elementList.get(elementNumber);
    if (value instanceof Collection)
    {
      // Single-values don't have their own sub-sub-types -
      // the type is inferred from the value.
      return value.getClass();
    }

    if (value != null)
    {
      return getScalarFieldType(getString(fieldName, elementNumber));
    }

    // Couldn't derive the type.
    return null;
  }

  // Get the type of a sequence field's sub-type.
  protected Class<? extends Object> getSubFieldType(String subFieldTypeName, String fieldName)
  {
    if (subFieldTypeName == null)
    {
      return null;
    }

    try
    {
      // Classes are looked up by literal name, so renaming or moving RowResult or TableResult only
      // fails at run time, as a ConnectionFault.
      if (subFieldTypeName.equals("List"))
      {
        return Class.forName("java.util.List");
      }

      if (subFieldTypeName.equals("Map"))
      {
        // The type name "Map" maps to RowResult, not java.util.Map, because getSubMap returns a
        // RowResult for map fields.
        return Class.forName("prinovan.u2mv.result.RowResult");
      }

      if (subFieldTypeName.equals("Table"))
      {
      return Class.forName("prinovan.u2mv.result.TableResult");
      }

      throw new ConnectionFault("Unrecognized sub-field type "+subFieldTypeName+" for field "+fieldName);
    }
    catch (ClassNotFoundException e)
    {
      throw new ConnectionFault("Error retrieving sub-type for field "+fieldName, e);
    }
  }

  // Get the type of a a scalar field
  protected Class<? extends Object> getScalarFieldType(String stringValue)
  {
    // Order matters: a string that several converters accept reports the earliest type. Date is
    // tried first, and Integer before Decimal. "String" matches no branch below, so the loop
    // simply ends.
    String[] fieldTypes = new String[] {"Date", "Integer", "Decimal", "String"};

    for (String fieldType : fieldTypes)
    {
      try
      {
        if (fieldType.equals("Date"))
        {
          Convert.toDate(stringValue);
          return Date.class;
        }

        if (fieldType.equals("Integer"))
        {
          Convert.toInt(stringValue);
          return Integer.class;
        }

        if (fieldType.equals("Decimal"))
        {
          Convert.toDecimal(stringValue);
          return Decimal.class;
        }
      }
      catch (Exception e)
      {
        // Try the next type.
      }
    }

    // It wasn't an Integer, Decimal, or Date.
    return stringValue.getClass();
  }

  /** Returns a sequence field as a <code>TableResult</code> object.
   * @param fieldName Name of the field.
   * @return A <code>TableResult</code> object built from the field values.
   */
  public TableResult getSubTable(String fieldName)// Returns TableResult
  {
    // This gives null when the field has no table field set or no value.
    ResultFieldSet subTableFields = resultFields().subTableFieldSet(fieldName);
    if (subTableFields == null)
    {
      return null;
    }

    if (getValue(fieldName) == null)
    {
      return null;
    }

    // A single String value counts as one row, but getMap(fieldName, 0) then faults because the
    // value is not a List. Null rows become empty maps.
    int rows = getList(fieldName).size();
    ArrayList<Map<String, Object>> subTableSeries = new ArrayList<Map<String, Object>>(rows);
    for (int n=0;n<rows;++n)
    {
      subTableSeries.add(getMap(fieldName, n));
    }

    return new TableResult(transferClass, subTableSeries, subTableFields, rows);
  }

  /** Returns a map field as a <code>RowResult</code> object.
   * @param fieldName Name of the field.
   * @return A <code>RowResult</code> object.
   */
  public RowResult getSubMap(String fieldName)// Returns RowResult
  {
    ResultFieldSet subMapFields = resultFields().subMapFieldSet(fieldName);
    if (subMapFields == null)
    {
      return null;
    }

    // A non-null value must be a Map, or getMap raises ConnectionFault.
    if (getValue(fieldName) == null)
    {
      return null;
    }

    return new RowResult(transferClass, getMap(fieldName), subMapFields);
  }

  /** Returns a map or tag field as a <code>TagResult</code> object.
   * @param fieldName Name of the field.
   * @return A <code>TagResult</code> object.
   */
  public TagResult getSubTag(String fieldName)// Returns TagResult
  {
    // Tag fields are looked up as map field sets, so a tag field needs a map entry in the field
    // set.
    ResultFieldSet subTagFields = resultFields().subMapFieldSet(fieldName);
    if (subTagFields == null)
    {
      return null;
    }

    Object fieldValue = getValue(fieldName);
    if (fieldValue instanceof Tag)
    {
      return new TagResult(transferClass, (Tag)fieldValue, subTagFields);
    }
    else if (fieldValue instanceof Map)
    {
      return new TagResult(transferClass, (Map)fieldValue, subTagFields);
    }
    else if (fieldValue == null)
    {
      return null;
    }
    else
    {
      throw new ConnectionFault("Unable to return Tag for "+'\"'+fieldName+'\"'+".  Value is a "+fieldValue.getClass().getName());
    }
  }

  /** Returns a table field as a list of <code>TagResult</code> objects, one for each row in the table.
   * @param fieldName Name of the field.
   * @return A <code>List</code> of <code>TagResult</code> objects, one for each row in the table.
   */
  public List<TagResult> getSubTagSet(String fieldName)// Returns List<TagResult>
  {
    ResultFieldSet subTagSet = resultFields().subTableFieldSet(fieldName);
    List<TagResult> resultSet = new ArrayList<TagResult>();

    // Like getSubTable, a field that is no table or has no value gives null.
    List<Tag> plainTagSet = getTagSet(fieldName);
    if (plainTagSet == null)
    {
      return null;
    }

    for (Tag rowTag : plainTagSet)
    {
      // Every row Tag is wrapped with the same table field set.
      resultSet.add(new TagResult(transferClass, rowTag, subTagSet));
    }

    return resultSet;
  }

  /** Returns a slice of the result for a specific row.
   * Fields in the subset are reduced to their element for the row; other fields are included whole.
   * @param subSetName Name of the subset defining the fields to slice.
   * @param slice A zero-based value indicating the row to return.  When non-zero, single-valued subset fields are omitted.
   * @return A <code>RowResult</code> containing the slice values.
   */
  public RowResult getSlice(String subSetName, int slice)// Returns RowResult
  {
    ResultFieldSet totalFieldSet = resultFields();
    Map<String, Object> resultMap = sliceResult(this, subSetName, slice);
    // The row is described by the core result fields, not the full field set.
    return new RowResult(transferClass, resultMap, totalFieldSet.coreResultFields());
  }

  // Builds a row that is a slice of a larger data result.
  static Map<String, Object> sliceResult(DataResult totalResult, String subSetName, int slice)
  {
    Map<String, Object> resultMap = new HashMap<String, Object>();

    ResultFieldSet totalFieldSet = totalResult.resultFields();
    List<String> totalFieldNames = totalFieldSet.fieldNames();
    List<String> subSetFieldNames = totalFieldSet.subSetFieldNames(subSetName);
    for (String fieldName : totalFieldNames)
    {
      Object value = totalResult.getValue(fieldName);
      // Only subset fields are sliced; fields outside the subset are copied whole into every
      // slice. Example: subset {A,B} with A=["x","y"], B="z", and C="k" outside it. Slice 0 gives
      // {A:"x", B:"z", C:"k"} and slice 1 gives {A:"y", C:"k"}.
      if (subSetFieldNames.indexOf(fieldName) != -1)
      {
        // In the slice.
        if (value instanceof List)
        {
          // Multi-valued.  Take only the slice value.
          List valueList = (List)value;
          try
          {
            // A slice beyond a short list, for example slice 3 of a two-element list, leaves that
            // field out instead of failing.
            value = valueList.get(slice);
          }
          catch (IndexOutOfBoundsException e)
          {
            value = null;
          }
        }
        else if (slice > 0)
        {
          // Not the first row.  Scalars are only in row 0.
          value = null;
        }
      }

      // Null values are never stored, so a missing key in the row means the value is null.
      if (value != null)
      {
        resultMap.put(fieldName, value);
      }
    }

    return resultMap;
  }

  // Converts a list to a string array of scalar values.
  protected String[] toScalarArray(List<Object> resultList, String label) // Returns String[]
  {
    if (resultList == null)
    {
      // A null list gives an empty array, not null.
      return new String [0];
    }

    int rows = resultList.size();
    String[] values = new String[rows];
    // row is declared outside the loop so the catch can report which element failed.
    int row = 0;

    try
    {
      for (row=0;row<rows;++row)
      {
        // Null elements stay null in the array.
        values[row] = scalar(resultList.get(row));
      }
    }
    catch (InvalidScalar e)
    {
      throw new ConnectionFault(label+". Element "+row+" is a "+e.getMessage());
    }

    return values;
  }


  // Returns a list as a String List
  protected DynamicList<String> toStringList(List<Object> plainList, String label) // Returns DynamicList<String>
  {
    // plainList must not be null. getList guarantees this for getSubValueList.
    int listSize = plainList.size();
    DynamicList<String> stringList = new DynamicList<String>(listSize);
    // listItem is declared outside the loop so the fault message can name the failing element.
    int listItem = 0;

    try
    {
      for (listItem=0;listItem<listSize;++listItem)
      {
        stringList.add(scalar(plainList.get(listItem)));
      }
    }
    catch (InvalidScalar e)
    {
      throw new ConnectionFault(label+". Element "+listItem+" is a "+e.getMessage());
    }

    return stringList;
  }

  // Returns the value of a field as a string.
  private String getResultValue(String fieldName)
  {
    try
    {
      return scalar(getValue(fieldName));
    }
    catch (InvalidScalar e)
    {
      throw new ConnectionFault("Unable to return value for "+'\"'+fieldName+'\"'+". Value is a "+e.getMessage());
    }
  }

  // Returns an element of a field as a string.
  private String getResultValue(String fieldName, int element)
  {
    try
    {
      return scalar(getValue(fieldName), element);
    }
    catch (InvalidScalar e)
    {
      throw new ConnectionFault("Unable to return value for "+'\"'+fieldName+'\"'+" element "+element+". Value is a "+e.getMessage());
    }
  }

  // Returns an element of a list as a string.
  protected String scalar(Object value, int element) throws InvalidScalar
  {
    // A List value is indexed directly, so an index out of range throws IndexOutOfBoundsException.
    // A scalar acts as a one-element list: element 0 is the value, and any other index, including
    // a negative one, gives null.
    if (value instanceof List)
    {
      List list = (List)value;
      return scalar(list.get(element));
    }
    else if (element == 0)
    {
      // Return the value itself.
      return scalar(value);
    }
    else
    {
      // An element greater than zero.  There is no value (top-map sequence simulation).
      return null;
    }
  }

  // Casts an object as a string..
  protected String scalar(Object value) throws InvalidScalar
  {
    if (value instanceof String)
    {
      return (String)value;
    }
    else if (value != null)
    {
      // The message is just the class name, because callers append it after "is a".
      throw new InvalidScalar(value.getClass().getName());
    }

    return null;
  }

  // Thrown if a string scalar is requested but the element is not a string scalar.
  class InvalidScalar extends Exception
  {
    public InvalidScalar(String msg)
    {
      super(msg);
    }
  }

  // Returns a field as a list.
  List<Object> getList(String fieldName)// Returns List<Object>
  {
    Object fieldValue = getValue(fieldName);
    if (fieldValue == null)
    {
      // No value to return in the sequence.
      return new ArrayList<Object>();
    }
    else if (fieldValue instanceof List)
    {
      // Sequence list.
      return (List<Object>)fieldValue;
    }
    else if (fieldValue instanceof String)
    {
      // Single value that represents a list.
      return Arrays.asList(fieldValue);
    }
    else
    {
      // Something that is not a sequence.
      throw new ConnectionFault("Unable to return List for "+'\"'+fieldName+'\"'+".  Value is a "+fieldValue.getClass().getName());
    }
  }

  // Returns an element of a lists sequence as a list itself.
  List<Object> getList(String fieldName, int elementNumber)// Returns List<Object>
  {
    // Unlike getList(fieldName), a top-level String is not wrapped here and raises
    // ConnectionFault. An index out of range throws IndexOutOfBoundsException.
    Object fieldValue = getValue(fieldName);
    if (fieldValue == null)
    {
      return new ArrayList<Object>();
    }
    else if (fieldValue instanceof List)
    {
      Object subValue = ((List)fieldValue).get(elementNumber);
      if (subValue instanceof List)
      {
        return (List<Object>)subValue;
      }
      else if (subValue instanceof String)
      {
        return Arrays.asList(subValue);
      }
      else if (subValue == null)
      {
        return new ArrayList<Object>();
      }
      else
      {
        throw new ConnectionFault("Unable to return sub-List for "+'\"'+fieldName+'\"'+" element "+elementNumber+".  Element is a "+subValue.getClass().getName());
      }
    }
    else
    {
      throw new ConnectionFault("Unable to return List for "+'\"'+fieldName+'\"'+".  Value is a "+fieldValue.getClass().getName());
    }
  }

  // Returns a field as a Map object.
  // This method provides access to the raw data.
  Map<String, Object> getMap(String fieldName)// Returns Map<String, Object>
  {
    Object value = getValue(fieldName);
    if (value == null)
    {
      // A missing value gives a new empty map that is not attached to the result. A stored Map is
      // returned as the same object.
      return new HashMap<String, Object>();
    }
    else if (value instanceof Map)
    {
      return (Map<String, Object>)value;
    }
    else
    {
      throw new ConnectionFault("Unable to return Map for "+'\"'+fieldName+'\"'+".  Value is a "+value.getClass().getName());
    }
  }

  // Returns an element of a sequence as a Map object.
  Map<String, Object> getMap(String fieldName, int elementNumber)// Returns Map<String, Object>
  {
    // A null element of the list gives an empty map, as a missing field does. Any other non-Map
    // element raises ConnectionFault.
    Object value = getValue(fieldName);
    if (value == null)
    {
      return new HashMap<String, Object>();
    }
    else if (value instanceof List)
    {
      Object subValue = ((List)value).get(elementNumber);
      if (subValue instanceof Map)
      {
        return (Map<String, Object>)subValue;
      }
      else if (subValue == null)
      {
        return new HashMap<String, Object>();
      }
      else
      {
        throw new ConnectionFault("Unable to return sub-Map for "+'\"'+fieldName+'\"'+" element "+elementNumber+".  Subvalue is a "+subValue.getClass().getName());
      }
    }
    else
    {
      throw new ConnectionFault("Unable to return List for "+'\"'+fieldName+'\"'+".  Value is a "+value.getClass().getName());
    }
  }

  /** Gets the result data as a map.
   * @deprecated {@link #resultData()}
   */
  @Deprecated
  public final Map<String, Object> getResultMap()// Returns Map<String, Object>
  {
    return resultData();
  }

  /** Returns all field data in the result object.
   * @return a <code>Map<String, Object></code> containing all the result data.
   */
  public abstract Map<String, Object> resultData();

  /** Returns all field names in the result object in presented in the order they came from the server.
   * @return a <code>List<String></code> containing all of the result field names.  This value is used to guide presenting data in a tabular format.
   */
  public abstract List<String> fieldNames();

  /** Returns all subset names in the result object in presented in the order they came from the server.
   * @return a <code>List<String></code> containing all of the result subset names.  This value is used to guide presenting data in a tabular format.
   */
  public abstract List<String> subSetNames();

  // Returns the fields in the result object.
  protected abstract ResultFieldSet resultFields();

  // Translates a field map to a set of string lines.
  void mapToLines(List<String> lines, Map<String, Object> fieldData, ResultFieldSet fieldSet, String margin)
  {
    // Output for margin "" and field A holding "x" is three lines: "{", two spaces then A = "x",
    // and "}". Non-String values are quoted using their toString text.
    lines.add(margin+'{');

    String embeddedMargin = margin + "  ";
    List<String> fieldNames = fieldSet.fieldNames();
    for (String fieldName : fieldNames)
    {
      Object value = (fieldData == null) ? null : fieldData.get(fieldName);
      StringBuilder subFieldLine = new StringBuilder(embeddedMargin+fieldName+" = ");
      if (value != null)
      {
        subFieldLine.append('"'+value.toString()+'"');
      }
      else
      {
        subFieldLine.append("null");
      }

      lines.add(subFieldLine.toString());
    }

    lines.add(margin+'}');
  }

  /** Formats the details of the object into a series of <code>String</code> lines.
   * @param lines <code>List</code> into which formatted elements of the object are stored.
   * @param margin <code>String</code> value indicating the indent pattern for the object.
   */
  @Override
  void formatResult(ArrayList<String> lines, String margin)
  {
    // This writes only the class name and transfer class. Subclasses add their own lines.
    lines.add(margin+getClass().getName()+ ':');
    lines.add(margin+"transferClass = "+transferClass);
  }
}
