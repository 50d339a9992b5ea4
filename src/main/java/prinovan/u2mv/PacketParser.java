/*
 * Turns delimited packet bytes into maps keyed by field name, guided by a FieldSet that names each
 * top-level field and may attach a sub-field definition to it. The FieldSet is either built from
 * caller-supplied names and definitions, or parsed from two definition byte arrays, field names
 * first and sub-field definitions second. toHash walks a Tokenizer across the peer values at the
 * base level and hands each value to parseFieldValue. parseFieldValue recurses into lists, maps,
 * tables, tag sets and indexed sets, lowering the Tokenizer one level on entry to each and raising
 * it on exit.
 */
package prinovan.u2mv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import prinovan.util.Convert;
import prinovan.util.xml.Tag;

class PacketParser {

    /**
     * Tokenizer level at which top-level fields are read; each nested structure is read one level
     * lower. Constructors that do not take it use 1.
     */
    final int baseLevel;
    final FieldSet fieldSet;
    /**
     * Cached from fieldSet at construction; caps how many values toHash reads, so trailing values
     * beyond the defined fields are ignored.
     */
    final int fieldCount;

    /**
     * Constructor for data with no subfield defs
     */
    PacketParser(String[] fieldNames) {
        this(fieldNames, 1);
    }

    /**
     * @param baseLevel -- Master low value for reading this structure
     */
    PacketParser(String[] fieldNames, int baseLevel) {
        this.baseLevel = baseLevel;
        fieldSet = new FieldSet(fieldNames);
        fieldCount = fieldSet.fieldCount();
    }

    /**
     * Sub-field definitions pair with fieldNames by array position, at base level 1.
     */
    PacketParser(String[] fieldNames, SubFieldDef[] subDefArray) {
        baseLevel = 1;
        fieldSet = new FieldSet(fieldNames, subDefArray);
        fieldCount = fieldSet.fieldCount();
    }

    /**
     * For parsing both header and subheaders with more than one row 
     */
    PacketParser(byte[] fieldNameBytes, byte[] subFieldBytes) {
        this(fieldNameBytes, subFieldBytes, 1);
    }

    /**
     * The definition bytes themselves are always tokenized at level 2, independent of the
     * baseLevel used for data.
     */
    PacketParser(byte[] fieldNameBytes, byte[] subFieldBytes,
            int baseLevel) {
        this.baseLevel = baseLevel;
        fieldSet = parseFieldSet(fieldNameBytes, subFieldBytes);
        fieldCount = fieldSet.fieldCount();
    }

    Map<String, Object> toHash(IncomingPacket packet) {
        return toHash(packet.contents());
    }

    /**
     * Hash uses field names as keys and includes only fields that have values
     */
    Map<String, Object> toHash(byte[] dataBytes) {
        // A fresh Tokenizer per call, so one parser can decode many packets with the same field
        // set.
        Tokenizer data = new Tokenizer(dataBytes, baseLevel);
        Map<String, Object> hash = new LinkedHashMap<String, Object>(fieldCount);
        // Stops at whichever ends first, the defined fields or the packet's values, so a short
        // packet yields only its leading fields.
        for (int index = 0; index < fieldCount && data.hasNextPeer(); index++) {
            String key = fieldSet.getField(index);
            SubFieldDef subDef = fieldSet.getSubField(index);
            // Empty values add no key at all rather than a null entry; the field index still
            // advances, keeping later values on their own names.
            if (data.hasValue()) {
                hash.put(key, parseFieldValue(data, subDef));
            }
        }
        return hash;
    }

    /**
     * Interprets the current Tokenizer position as the data defined
     * by the given SubFieldDef.
     */
    private Object parseFieldValue(Tokenizer data, SubFieldDef subDef){
        try {
            // SubTagSetDef must be tested before SubTableDef, and SubTagDef before SubMapDef: each
            // extends the other, whose branch would otherwise take it.
            if (subDef instanceof SubTagSetDef){
                return parseSubToTagSet(data, (SubTagSetDef)subDef);
            } else
            if (subDef instanceof SubTableDef){
                return parseSubToTable(data, (SubTableDef)subDef);
            } else
            if (subDef instanceof SubTagDef){
                return Convert.mapToTag(parseSubToMap(data, (SubMapDef)subDef));
            } else
            if (subDef instanceof SubMapDef){
                return parseSubToMap(data, (SubMapDef)subDef);
            } else
            if (subDef instanceof SubIndexedDef){
                return parseIndexed(data, (SubIndexedDef)subDef);
            } else
            if (subDef instanceof SubListDef){
                return parseSubToList(data);
            } else {
                return data.getValue();
            }
        } catch (ConnectionFault cf){
            throw cf;
        } catch (Exception e) {
            throw new ConnectionFault(e.getMessage() + 
                    " for " + subDef.typeName());
        }
    }

    private ArrayList<Object> parseSubToList(Tokenizer data){
        // Every sub-parser lowers the Tokenizer on entry and raises it before returning, so the
        // caller resumes reading at its own level.
        data.lowerLevel();
        ArrayList<Object> list = new ArrayList<Object>();
        // do-while reads the first value without a hasNextPeer check, so the list always has at
        // least one element; empty positions become null, e.g. values a, empty, c give [a, null,
        // c].
        do {
            Object value = null;
            if (!data.isEmpty()){
                value = data.getValue();
            }
            list.add(value);
        } while (data.hasNextPeer());
        data.raiseLevel();
        return list;
    }

    private HashMap<String, Object> parseSubToMap(Tokenizer data, 
            SubFieldSetDef subDef){
        data.lowerLevel();
        HashMap<String, Object> map = new HashMap<String, Object>();
        FieldSet subFieldSet = subDef.fieldSet();
        int index = 0;
        do {
            // Values past the last defined subfield are skipped but still advance index.
            if (index < subFieldSet.fieldCount()){
                String field = subFieldSet.getField(index);
                SubFieldDef nestedSubDef = subFieldSet.getSubField(index);
                if (data.hasValue()){
                    map.put(field, parseFieldValue(data, nestedSubDef));
                }
            }
            // Index advances for empty values too, so each later value still lines up with its
            // subfield name.
            index++;
        } while (data.hasNextPeer());
        data.raiseLevel();
        return map;
    }

    private ArrayList<HashMap<String, Object>> parseSubToTable(Tokenizer data, 
            SubTableDef subDef){
        data.lowerLevel();
        ArrayList<HashMap<String, Object>> list = 
            new ArrayList<HashMap<String, Object>>();
        do {
            // Empty rows are kept as null entries so a row's list position matches its position in
            // the data.
            HashMap<String, Object> row = null;
            if (data.hasValue()){
                // parseSubToMap lowers the level again, so a row's columns are read one level
                // below the row list.
                row = parseSubToMap(data, subDef);
            }
            list.add(row);
        }  while (data.hasNextPeer());
        data.raiseLevel();
        return list;
    }

    private ArrayList<Tag> parseSubToTagSet(Tokenizer data, 
            SubTableDef subDef){
        data.lowerLevel();
        ArrayList<Tag> list = new ArrayList<Tag>();
        do {
            Tag tag = null;
            if (data.hasValue()){
                try {
                    // Failures from building the Tag are wrapped as ConnectionFault.
                    tag = Convert.mapToTag(parseSubToMap(data, subDef));
                } catch (Exception e) {
                    throw new ConnectionFault(e);
                }
            }
            list.add(tag);
        } while (data.hasNextPeer());
        data.raiseLevel();
        return list;
    }

    private ArrayList<Object> parseIndexed(Tokenizer data,
            SubIndexedDef subDef){
        data.lowerLevel();
        ArrayList<Object> list = new ArrayList<Object>();
        SubFieldDef nestedSubDef = subDef.nestedSubDef();
        do {
            // Every element, empty or not, is parsed with the same nested definition.
            list.add(parseFieldValue(data, nestedSubDef)); 
        } while (data.hasNextPeer());
        data.raiseLevel();
        return list;
    }

    /*
     * Parsing field and subfield definitions
     */

    private FieldSet parseFieldSet(byte[] fieldNameBytes, byte[] subFieldBytes) {
        FieldSet fieldSet = new FieldSet();
        parseFields(fieldSet, fieldNameBytes);
        parseSubFieldSet(fieldSet, subFieldBytes);
        return fieldSet;
    }

    private void parseFields(FieldSet fieldSet, byte[] fieldNameBytes) {
        Tokenizer data = new Tokenizer(fieldNameBytes, 2);
        int index = 0;
        while (data.hasNextPeer()) {
            String name = data.getValue();
            // Blank names get a positional placeholder, e.g. a blank third name becomes Field_2.
            if (name.equals("")) {
                name = "Field_" + index;
            }
            fieldSet.addField(name);
            index++;
        }
    }

    /**
     * Definitions pair with fields by position; an empty entry means the field at that position
     * has no sub-definition.
     */
    void parseSubFieldSet(FieldSet fieldSet, byte[] subFieldBytes) {
        Tokenizer data = new Tokenizer(subFieldBytes, 2);
        int fieldIndex = 0;
        while (data.hasNextPeer()) {
            if (!data.isEmpty()) {
                // An indexed-set definition describes a named subset rather than a field, so
                // fieldIndex stays put and the next definition still applies to the same field.
                if (!parseSubDef(fieldSet, fieldIndex, data)) {
                    // is indexedSubSet, do not increment field index
                    continue;
                }
            }
            // field with no sub def; increment the field index
            fieldIndex++;
        }
    }

    /**
     * @return true if sub def, false if indexed set def
     */
    boolean parseSubDef(FieldSet fieldSet,
            int fieldIndex, Tokenizer data) {
        boolean normalSubDef = true;
        data.lowerLevel();
        // The first token is the type code: I, L, T, M, E or EE.
        String subType = data.getValue();
        if (subType.equals("I")) { // indexed set
            if (data.hasNextValue()){
                parseIndexedSubSet(fieldSet, data);
            }
            normalSubDef = false;
        } else {
            // recursively parse subfield structure
            FieldSet subFieldSet = new FieldSet();
            // The remaining values are subfield names; a name carrying a sub-value has its own
            // nested definition, parsed recursively into subFieldSet.
            while (data.hasNextValue()) {
                String fieldName = data.getValue();
                int subFieldIndex = subFieldSet.addField(fieldName);
                if (data.hasSubValue()){
                    if (data.hasNextToken()){
                        parseSubDef(subFieldSet, subFieldIndex, data);
                    }
                }
            }
            if (subType != null) {
                if (subType.equals("L")) { // subvalues
                    fieldSet.setSubField(fieldIndex, new SubListDef());
                } else if (subType.equals("T")) { // subrecord
                    SubFieldDef subDef;
                    // The tag form is chosen when the subfield names include &value or
                    // &attributes; for T this gives a list of Tags, for M a single Tag.
                    if (isTagFieldSet(subFieldSet)){
                        subDef = new SubTagSetDef(subFieldSet);
                    } else {
                        subDef = new SubTableDef(subFieldSet);
                    }
                    fieldSet.setSubField(fieldIndex, subDef);
                } else if (subType.equals("M")) { // subfields
                    SubFieldDef subDef;
                    if (isTagFieldSet(subFieldSet)){
                        subDef = new SubTagDef(subFieldSet);
                    } else {
                        subDef = new SubMapDef(subFieldSet);
                    }
                    fieldSet.setSubField(fieldIndex, subDef);
                } else if (subType.equals("E")) { // expanded
                    // E and EE produce tag definitions whatever the subfield names are.
                    fieldSet.setSubField(fieldIndex, 
                            new SubTagDef(subFieldSet));
                } else if (subType.equals("EE")) { // nested expanded
                    fieldSet.setSubField(fieldIndex,
                            new SubTagSetDef(subFieldSet));
                } else {
                    // Any other type code is rejected.
                    throw new ConnectionFault(
                            "Sub-field definition type " + subType + 
                            " is not valid.");
                }

            }
        }
        // Reached on both branches, restoring the level lowered at entry.
        data.raiseLevel();
        return normalSubDef;
    }


    private boolean isTagFieldSet(FieldSet fieldSet){
        return fieldSet.contains("&value") || fieldSet.contains("&attributes");
    }

    void parseIndexedSubSet(FieldSet fieldSet, Tokenizer data) {
        String setName = data.getValue();
        ArrayList<Integer> indexedFields = new ArrayList<Integer>();
        while (data.hasNextPeer()) {
            // store database fields as zero-based position
            indexedFields.add( Convert.toInt(data.getValue()) - 1 );
        }
        fieldSet.addSubSet(setName, new IndexedSubSet(indexedFields));
    }

    ResultFieldSet fieldSet() {
        // Each call wraps the parser's own FieldSet in a new ResultFieldSet.
        return new ResultFieldSet(fieldSet);
    }

}
