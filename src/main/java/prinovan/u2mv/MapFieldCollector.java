/*
 * Walks a map of field name to value to build a FieldSet describing its names and nested tag, map
 * and list structures, without serializing any values. collectMapFields returns a new FieldSet on
 * each call, and recursion into maps, list elements and tags adds sub-definitions along the way. A
 * field whose structure kind differs from one already recorded raises ExtractionError, which is
 * rethrown as a ConnectionFault naming the key.
 */
package prinovan.u2mv;

import java.util.List;
import java.util.Map;

import prinovan.util.xml.Tag;

class MapFieldCollector
{
	class ExtractionError extends Error {
		public ExtractionError(String s) {
			super(s);
		}
	}
	
	/**
	 * The set is sized to the map's key count before the keys are added.
	 */
	FieldSet collectMapFields(Map<String, Object> map) {
		FieldSet fieldSet = new FieldSet(map.size());
		
		fieldSet.addFields(map.keySet());
		
		int fieldCount = fieldSet.fieldCount();
		
		for (int fld = 0; fld < fieldCount; fld++) {
			String key = fieldSet.getField(fld);
			Object value = map.get(key);      
			try {
				extractSubField(value, fieldSet, fld);
			} catch (ExtractionError e) {
				throw new ConnectionFault("Extraction error on field " + key, e);
			}
		}
		
		return fieldSet;
	}

	/**
	 * Only tags, maps and lists create or reuse a sub-definition; null and scalar values leave the
	 * field without one.
	 */
	private void extractSubField(Object value, FieldSet fieldSet, int fld) {
		if (value instanceof Tag) {
			SubFieldDef subDef = fieldSet.getSubField(fld);
			SubTagDef tagDef;
			
			if (subDef == null) {
				tagDef = new SubTagDef();
				fieldSet.setSubField(fld, tagDef);
			}
			else
				if (subDef instanceof SubTagDef)		
					tagDef = (SubTagDef) subDef;
				else
					throw new ExtractionError("Value being extracted is a tag but another row already contains a " + subDef.typeName() + " structure for this field.");
			
			extractSubTag((Tag) value, tagDef);
		}
		else if (value instanceof Map) {
			@SuppressWarnings("unchecked")
			SubFieldDef subDef = fieldSet.getSubField(fld);
			SubMapDef mapDef;
			
			if (subDef == null) {
				mapDef = new SubMapDef();
				fieldSet.setSubField(fld, mapDef);
			}
			else
				if (subDef instanceof SubMapDef)		
					mapDef = (SubMapDef) subDef;
				else
					throw new ExtractionError("Value being extracted is a map but another row already contains a " + subDef.typeName() + " structure for this field.");
			
			extractSubMap((Map) value, mapDef);
		}
		else if (value instanceof List) {
			@SuppressWarnings("unchecked")
			SubFieldDef subDef = fieldSet.getSubField(fld);
			SubTableDef tableDef;
			
			if (subDef == null) {
				tableDef = new SubTableDef();
				fieldSet.setSubField(fld, tableDef);
			}
			else
				if (subDef instanceof SubTableDef)		
					tableDef = (SubTableDef) subDef;
				else
					throw new ExtractionError("Value being extracted is a list but another row already contains a " + subDef.typeName() + " structure for this field.");
			
			extractSubList((List) value, tableDef);
		}
	}
	
	/**
	 * The keys are added to the definition, which may already hold names from maps seen earlier,
	 * so fieldCount can be larger than this map's size and absent names read as null.
	 */
	private void extractSubMap(Map<String, Object> map, SubFieldSetDef subDef) {
		subDef.addFields(map.keySet());
		
		FieldSet mapFieldSet = subDef.fieldSet();
		
		int fieldCount = subDef.fieldCount();
		
		for (int fld = 0; fld < fieldCount; fld++) {
			String fieldName = subDef.getField(fld);
			Object value = map.get(fieldName);
				
			extractSubField(value, mapFieldSet, fld);
		}		
	}
	
	/**
	 * Only map elements add fields to the shared table definition; a nested list throws, and any
	 * other element is skipped.
	 */
	private void extractSubList(List valueList, SubTableDef tableDef) {
		int elementCount = valueList.size();
		
		for (int elem = 0; elem < elementCount; elem++) {
			Object value = valueList.get(elem);
			
			if (value instanceof Map) {
				extractSubMap((Map) value, tableDef);
			}
			else if (value instanceof List)
				throw new ExtractionError("List contains a nested list which is not supported.");
		}
	}
	
	/**
	 * Attributes are recorded in slot 0 and the tag's value in slot 1 of the tag's field set.
	 */
	private void extractSubTag(Tag tag, SubFieldSetDef tagDef) {
		FieldSet tagFieldSet = tagDef.fieldSet();
		
		Map<String, String> attributes = tag.attributes();
		
		if (!attributes.isEmpty())
			extractSubField(attributes, tagFieldSet, 0);
		
		extractSubField(tag.value(), tagFieldSet, 1);		
	}

}
