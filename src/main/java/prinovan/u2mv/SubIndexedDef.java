/*
 * Describes a field whose repeated values are each parsed with nestedSubDef and tied to an
 * IndexedSubSet; PacketParser reads it as a list.
 */
package prinovan.u2mv;

class SubIndexedDef extends SubFieldDef {

    private final IndexedSubSet subSet;
    private final SubFieldDef nestedSubDef;

    public SubIndexedDef(IndexedSubSet subSet, SubFieldDef subDef){
        this.subSet = subSet;
        this.nestedSubDef = subDef;
    }
    
    public SubFieldDef nestedSubDef(){
        return nestedSubDef;
    }
    
    public IndexedSubSet subSet(){
        return subSet;
    }

    @Override
    String typeName(){
        return "Indexed";
    }
    @Override
    String typeCode(){
        return "I";
    }

}
