package prinovan.util;

import java.util.ArrayList;

/**
 * A list whose get past the end gives null instead of throwing, so optional trailing values can be
 * read by position.
 */
public class DynamicList<T> extends ArrayList<T> {

    public DynamicList() {
        super();
    }

    public DynamicList(int capacity) {
        super(capacity);
    }

    @Override
    public T get(int index) {
        return (index < size()) ? super.get(index) : null;
    }
}
