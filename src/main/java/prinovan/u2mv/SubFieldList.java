package prinovan.u2mv;

import java.util.ArrayList;

/**
 * Works much like a FieldList except that get returns null values for
 * non-existent indexes, and set increases the number of elements
 * to the field index.
 */
class SubFieldList extends ArrayList<SubFieldDef> {

    SubFieldList(){
        super(16);
    }
    SubFieldList(int capacity){
        super(capacity);
    }

    SubFieldList(SubFieldDef[] subDefArray){
        super(subDefArray.length);
        // Null entries in the array are kept, so positions still match field indexes.
        for (SubFieldDef subDef : subDefArray){
            add(subDef);
        }
    }

    /**
     * Uses the fieldIndex to pad the list if there is no field present
     * at the given index.
     */
    @Override
    public SubFieldDef set(int index, SubFieldDef subDef){
        // newCount is how far index lies past the end, plus one. With size 2, set(5) gives 4:
        // nulls go in at 2, 3 and 4, the def at 5, and null is returned. A negative index reaches
        // super.set and throws.
        int newCount = (index - size() + 1);
        if (newCount < 1){
            return super.set(index, subDef);
        } else {
            while (newCount > 1){
                add(null);
                newCount--;
            }
            add(subDef);
            return null;
        }
    }

    /**
     * Returns null if the index is invalid.
     */
    @Override
    public SubFieldDef get(int index){
        try {
            // Any index out of range, negative included, gives null.
            return super.get(index);
        } catch (IndexOutOfBoundsException e){
            return null;
        }
    }
    
}
