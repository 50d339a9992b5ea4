/*
 * Base for sub-field definitions that own a FieldSet of named subfields, exposing its names, count
 * and iteration through SubFieldDef's accessors.
 */
package prinovan.u2mv;

import java.util.Collection;
import java.util.Iterator;

abstract class SubFieldSetDef extends SubFieldDef {
    
    private FieldSet fieldSet;
    
    SubFieldSetDef(){
        fieldSet = new FieldSet();
    }
    
    SubFieldSetDef(FieldSet fieldSet){
        this.fieldSet = fieldSet;
    }

    SubFieldSetDef(Collection<String> fieldNames){
        fieldSet = new FieldSet(fieldNames);
    }
    
    void addFields(Collection<String> fieldNames){
        fieldSet.addFields(fieldNames);
    }
    
    String getField(int index){
        return fieldSet.getField(index);
    }
    
    @Override
    FieldSet fieldSet(){
        return fieldSet;
    }
    
    @Override
    FieldList fieldList(){
        // The null checks cover a FieldSet passed in as null: fieldCount then reports 0, and
        // fieldList and fieldIterator return null, as SubFieldDef's defaults do.
        if (fieldSet != null) return fieldSet.fields();
        return null;
    }
    
    @Override
    int fieldCount(){
        if (fieldSet != null) return fieldSet.fieldCount();
        return 0;
    }

    @Override
    Iterator<String> fieldIterator(){
        if (fieldSet != null) return fieldSet.fieldIterator();
        return null;
    }
}
