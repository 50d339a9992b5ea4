package prinovan.u2mv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import prinovan.u2mv.result.HeaderDetailResult;
import prinovan.u2mv.result.RowResult;
import prinovan.util.xml.Tag;

/**
 * Provides access to information about fields in results.  
 */
public class ResultFieldSet {

    /**
     * Read-only view over a FieldSet shared with whoever built it.
     */
    private final FieldSet fieldSet;

    ResultFieldSet(FieldSet fieldSet){
        this.fieldSet = fieldSet;
    }

    FieldSet fieldSet(){
        return fieldSet;
    }

    /**
     * The list of field names.  Number of names corresponds to 
     * column values.
     */
    public List<String> fieldNames(){
        return fieldSet.getFields();
    }

    /**
     * A ResultFieldSet with the result set for each field instead of 
     * sub-field contents.
     */
    public ResultFieldSet coreResultFields(){
        return new ResultFieldSet(fieldSet.coreFieldSet());
    }

    /**
     * The sub-field structure type of a value.
     */
    public String subFieldTypeName(String key){
        return fieldSet.subFieldTypeName(key);
    }

    /**
     * A {@link ResultFieldSet} may be generated from a table sub-field
     * structure, where the field names correspond to the row value 
     * columns. 
     * @param key -- the field name for the sub-structure to be turned
     * into a {@link ResultFieldSet}
     * @throws ConnectionFault if the field with 
     * the key is not a table sub-structure.  
     */
    public ResultFieldSet subTableFieldSet(String key){
        // Returns null when the field has no sub-structure and throws when it is not a table.
        // Tag-set fields are SubTableDefs, so they pass too.
        SubFieldDef subDef = fieldSet.getSubField(key);
        if (subDef == null){
            return null;    // key has no sub-fields
        }
        if (subDef instanceof SubTableDef){
            return new ResultFieldSet(subDef.fieldSet());
        } else {
            throw new ConnectionFault(
                    "Sub-structure for field " + key + " is not a table "
                    + "it's a " + subDef.typeName());
        }
    }

    /**
     * A {@link ResultFieldSet} may be generated from a map sub-field
     * structure, where the field names correspond to the key names.
     * @param key -- The field name for the sub-structure to be turned
     * into a {@link ResultFieldSet}
     * @throws ConnectionFault if the field with 
     * the key is not a map sub-structure.  
     */
    public ResultFieldSet subMapFieldSet(String key){
        SubFieldDef subDef = fieldSet.getSubField(key);
        if (subDef == null){
            return null;    // key has no sub-fields
        }
        // Only SubMapDef passes; any other sub-structure type throws.
        if (subDef instanceof SubMapDef){
            return new ResultFieldSet(subDef.fieldSet());
        } else {
            throw new ConnectionFault(
                    "Sub-structure for field " + key + " is not a map "
                    + "it's a " + subDef.typeName());
        }
    }

    /**
     * Return the list of indexed sub-set names.
     */
    public List<String> subSetNames(){
        return fieldSet.subSetNames();
    }

    /**
     * The list of field names in the given indexed subset.
     */
    public List<String> subSetFieldNames(String subSetName){
        IndexedSubSet subSet = fieldSet.getSubSet(subSetName);
        if (subSet == null){
            // Unlike the sub-table and sub-map lookups, an unknown name throws instead of
            // returning null.
            throw new ConnectionFault("Indexed subset " + 
                    subSetName + " not found.");
        }
        return extractSubSetFieldNames(subSet.iterator(), fieldSet);
    }

    private List<String> extractSubSetFieldNames(
            Iterator<Integer> iterator, FieldSet fieldSet){
        ArrayList<String> fieldNames = new ArrayList<String>();
        while (iterator.hasNext()){
            // Subset indexes are zero-based field positions, already shifted down from the 1-based
            // definition values.
            int fieldIndex = iterator.next();
            fieldNames.add(fieldSet.getField(fieldIndex));
        }
        return fieldNames;
    }

    /**
     * Returns the contents of one subrow of a paired value list.
     * Note that if a subset field contains only a single value, it is
     * returned for slice 0 and null for any slice greater than 0.
     * @throws IndexOutOfBoundsException when index is beyond the size of 
     * any of the value lists.
     */
    public Map<String, Object> sliceHeaderDetailResult(
            HeaderDetailResult result, String subSetName, int slice){
        HashMap<String, Object> map = new HashMap<String, Object>();
        List<String> fieldNames = fieldNames();
        List<String> subSetFieldNames = subSetFieldNames(subSetName);
        for (String field : fieldNames){
            Object value = result.getValue(field);
            // Only subset fields are sliced; all other fields are copied whole. With a value of
            // [a, b, c], slice 1 gives b. A single value x gives x for slice 0 and null for slice
            // 1.
            if (subSetFieldNames.indexOf(field) != -1){ 
                // field belongs to indexed subset
                if (value instanceof List){
                    List list = (List)value;
                    // Throws IndexOutOfBoundsException when slice is past this list's end.
                    value = list.get(slice);
                } else {
                    if (slice > 0){
                        value = null;
                    }
                }
            }
            map.put(field, value);
        }
        return map;
    }

    public static ResultFieldSet generateFieldSet(String[] fieldNames){
        return new ResultFieldSet(
                new FieldSet(fieldNames));
    }

    /**
     * Collects the fields of a map that may contain nested lists and 
     * maps, and wraps them in a ResultFieldSet.
     */
    public static ResultFieldSet generateFieldSet(Map<String, Object> map){
        MapFieldCollector collector = new MapFieldCollector();
        return new ResultFieldSet(collector.collectMapFields(map));
    }

    /**
     * Generates an entire RowResult, including dual layers of 
     * fieldset -- tag attributes and tag values, from the tag. 
     */
    public static RowResult generateRowResult(String transferClass, Tag tag){
        Map<String, Object> map = new HashMap<String, Object>();
        // The attributes and the value are stored under separate keys, so the generated field set
        // has one entry for each.
        map.put("&attributes", tag.attributes());
        map.put("&value", tag.value());
        return generateRowResult(transferClass, map);
    }

    /**
     * Generates an entire RowResult from an arbitrary map; allows
     * access to lists and sub-maps.
     */
    public static RowResult generateRowResult(String transferClass,
            Map<String, Object> map){
        ResultFieldSet fieldSet = generateFieldSet(map);
        return new RowResult(transferClass, map, fieldSet);
    }

}
