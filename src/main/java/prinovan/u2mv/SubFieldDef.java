package prinovan.u2mv;

import java.util.Iterator;

/**
 * Base sub-field definition. Types without named fields keep the null and 0 defaults.
 */
abstract class SubFieldDef {
	
    abstract String typeName();
    abstract String typeCode();
    
    FieldList fieldList(){
        return null;
    }
    
    FieldSet fieldSet(){
        return null;
    }
    /**
     * 
     * @return A field count, or 0 if no field count is defined
     */
    int fieldCount(){
        return 0;
    }

    Iterator<String> fieldIterator(){
        return null;
    }

    /**
     * Fully qualified class name, unlike typeName.
     */
    String selfName(){
        return getClass().getName();
    }
    
}
