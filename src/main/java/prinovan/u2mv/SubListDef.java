/*
 * Marks a field whose sub-values are read as a plain list.
 */
package prinovan.u2mv;

class SubListDef extends SubFieldDef {
    @Override
    String typeName(){
        return "List";
    }
    @Override
    String typeCode(){
        return "L";
    }
}
