/*
 * Serializes maps of field name to value into delimited byte buffers, and records the field names
 * and any nested structure in a FieldSet. Each nesting level is separated by a delimiter one byte
 * value below its parent's. extractMap writes one row and adds to the FieldSet kept by the
 * instance, so repeated calls gather field names across rows. fieldBuffer and subFieldBuffer then
 * render the gathered names and sub-structure definitions. A field holding different kinds of
 * structure in different rows raises ExtractionError, which extractMap rethrows as a
 * ConnectionFault naming the key.
 */
package prinovan.u2mv;

import java.util.Date;
import java.util.List;
import java.util.Map;

import prinovan.util.Convert;
import prinovan.util.Decimal;
import prinovan.util.xml.Tag;

class MapExtractor {
	
	private byte delim;
	/**
	 * Gathers field names and sub-definitions across every extractMap call on this instance.
	 */
	private FieldSet fieldSet;
	/**
	 * Set only by the map constructor; the other constructors leave it null for dataValues to
	 * return.
	 */
	private ByteBuffer dataBuffer;
	
	/**
	 * Unchecked, so it can leave the recursive extract methods without declarations; only
	 * extractMap catches it.
	 */
	class ExtractionError extends Error {
		public ExtractionError(String s) {
			super(s);
		}
	}
	
	MapExtractor(byte delim)
	{
		this.delim = delim;
		fieldSet = new FieldSet();
	}
	
	MapExtractor(byte delim, Map<String, Object> map) {
		this.delim = delim;
		fieldSet = new FieldSet(map.size());
		dataBuffer = extractMap(map);
	}
	
	MapExtractor(byte delim, FieldSet fieldSet) {
		this.delim = delim;
		this.fieldSet = fieldSet;
	}
	
	/**
	 * Always uses VM between names, whatever delim the extractor was built with.
	 */
	ByteBuffer fieldBuffer() {
		return bufferFieldList(ConnectionMechanism.VM, fieldSet.fields());
	}
	
	ByteBuffer subFieldBuffer() {
		return bufferSubFieldList(ConnectionMechanism.VM, fieldSet.subFields());
	}
	
	ByteBuffer dataValues() {
		return dataBuffer;
	}
	
	/**
	 * Values are written in fieldSet's order, not the map's order. A name in fieldSet that this
	 * map lacks reads as null and leaves an empty slot between delimiters. The initial size
	 * assumes about 15 bytes per key.
	 */
	ByteBuffer extractMap(Map<String, Object> map) {
		ByteBuffer buffer = new ByteBuffer(15*map.size());
		
		fieldSet.addFields(map.keySet());
		
		int fieldCount = fieldSet.fieldCount();
		
		for (int fld = 0; fld < fieldCount; fld++) {
			// A delimiter goes before every field but the first, so three fields give two
			// delimiters.
			if (fld > 0)
				buffer.put(delim);
			
			String key = fieldSet.getField(fld);
			Object value = map.get(key);
			try {
				extractField(delim, value, buffer, fieldSet, fld);
			} catch (ExtractionError e) {
				throw new ConnectionFault("Extraction error on field " + key, e);
			}
		}
		
		return buffer;
	}
	
	private void extractField(byte delim, Object value, ByteBuffer buffer, FieldSet fieldSet, int fld)	{
		
		// A null value writes nothing, leaving its slot empty.
		if (value == null)
			return;
		
		if (value instanceof Boolean) {
			boolean asBool = (Boolean) value;			
			buffer.put(asBool ? "1" : "0");
		}
		else if (value instanceof String) {
			bufferString(buffer, (String) value);
		}
		else if (value instanceof Decimal) {
			buffer.put(Convert.toString((Decimal) value));
		}
		else if (value instanceof Date) {
			buffer.put(Convert.toString((Date) value));
		}
		else if (value instanceof Tag) {
			// The tag definition is created the first time this field is seen and reused for later
			// rows, so attributes from all rows build up in one definition.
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
			
			FieldSet subFieldSet = tagDef.fieldSet();
			
			extractTag(delim, (Tag) value, buffer, subFieldSet);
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
			
			extractSubMap(delim, (Map<String, Object>) value, buffer, mapDef);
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
			
			extractSubList(delim, (List<Object>) value, buffer, tableDef);
		}
		else
			bufferString(buffer, value.toString());
	}
	
	@SuppressWarnings("unchecked")
	private void extractSubMap(byte delim, Map<String, Object> map, ByteBuffer buffer, SubFieldSetDef subDef) {
		// One less than the parent delimiter; the mask makes 0x00 wrap to 0xFF instead of going
		// negative.
		byte subDelim = (byte) ((delim-1)&0xff);
		
		subDef.addFields(map.keySet());
		
		FieldSet subFieldSet = subDef.fieldSet();
		
		int fieldCount = subDef.fieldCount();
		
		for (int fld = 0; fld < fieldCount; fld++) {
			if (fld > 0)
				buffer.put(subDelim);
			
			String fieldName = subDef.getField(fld);
			Object value = map.get(fieldName);
			extractField(subDelim, value, buffer, subFieldSet, fld);
		}		
	}
	
	@SuppressWarnings("unchecked")
	private void extractSubList(byte delim, List valueList, ByteBuffer buffer, SubTableDef tableDef) {
		byte subDelim = (byte) ((delim-1)&0xff);

		int elementCount = valueList.size();
		
		for (int elem = 0; elem < elementCount; elem++) {
			if (elem > 0)
				buffer.put(subDelim);
			
			Object value = valueList.get(elem);
			
			if (value instanceof Tag) {
				tableDef.becomeMultiTagDef();
				FieldSet fieldSet = tableDef.fieldSet();
				extractTag(subDelim, (Tag) value, buffer, fieldSet);
			}
			else if (value instanceof Map) {
				extractSubMap(subDelim, (Map<String, Object>) value, buffer, tableDef);
			}
			else if (value instanceof List)
				throw new ExtractionError("List contains a nested list which is not supported.");
			else {
				extractField(subDelim, value, buffer, null, -1);
			}
		}
	}
	
	/**
	 * Attributes go in slot 0 and the tag's value in slot 1. The delimiter is written even when
	 * there are no attributes, so the value always sits in the second position.
	 */
	private void extractTag(byte delim, Tag tag, ByteBuffer buffer, FieldSet fieldSet) {
		byte subDelim = (byte) ((delim-1)&0xff);
		
		Map<String, String> attributes = tag.attributes();
		
		if (!attributes.isEmpty())
			extractField(subDelim, attributes, buffer, fieldSet, 0);
		
		buffer.put(subDelim);
		extractField(subDelim, tag.value(), buffer, fieldSet, 1);		
	}
	
	private void bufferString(ByteBuffer buffer, String value) {
		// Each character below the smallest delimiter value is written as one byte; characters at
		// or above it are dropped, so text cannot produce a delimiter byte.
		int minDelimValue = Tokenizer.minDelimValue();
		
		for (char ch : value.toCharArray()) {
			if (ch >= 0 && ch < minDelimValue)
				buffer.put((byte) ch);
		}
	}
	
	ByteBuffer bufferFieldList(byte delim, FieldList fields) {
		ByteBuffer buffer = new ByteBuffer(15*fields.size());
	
		boolean first = true;
		
		for (String elem : fields) {
			if (first)
				first = false;
			else
				buffer.put(delim);
			
			bufferString(buffer, elem);
		}
		
		return buffer;
	}
	
	/**
	 * Writes one slot per field, left empty where a field has no definition, so the slots line up
	 * with the names that bufferFieldList writes.
	 */
	ByteBuffer bufferSubFieldList(byte delim, SubFieldList subFields) {
		ByteBuffer buffer = new ByteBuffer(15*subFields.size());
	
		byte subDelim = (byte) ((delim-1)&0xff);
		
		boolean first = true;
		
		for (SubFieldDef subDef : subFields) {
			if (first)
				first = false;
			else
				buffer.put(delim);
	
			if (subDef != null)
				bufferSubField(subDelim, buffer, subDef);
		}
		
		return buffer;
	}
	
	/**
	 * Writes the type code, then, for field-set kinds, each field name with its nested definition
	 * after subDelim. A table definition with no fields, such as a list of scalars, is written as
	 * a plain list definition.
	 */
	void bufferSubField(byte delim, ByteBuffer buffer, SubFieldDef subDef) {
		byte subDelim = (byte) ((delim-1)&0xff);
		
		if (subDef instanceof SubTableDef && subDef.fieldCount() == 0)
			subDef = new SubListDef();
		
		buffer.put(subDef.typeCode());
		
		if (subDef instanceof SubFieldSetDef) {
			buffer.put(delim);
			
			FieldSet fieldSet = ((SubFieldSetDef) subDef).fieldSet();
			int fieldCount = fieldSet.fieldCount();
			
			for (int fld = 0; fld < fieldCount; fld++) {
				if (fld > 0)
					buffer.put(delim);
				
				String fieldName = fieldSet.getField(fld);
				bufferString(buffer, fieldName);
				
				SubFieldDef nestedSubDef = fieldSet.getSubField(fld);
				
				if (nestedSubDef != null) {
					buffer.put(subDelim);
					bufferSubField(subDelim, buffer, nestedSubDef);
				}
			}
		}
	}

}
