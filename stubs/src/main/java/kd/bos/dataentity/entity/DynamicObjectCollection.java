/*
 * Stand-in of the host platform's DynamicObjectCollection: the rows of an entry (such as
 * entryentity) of a DynamicObject, as a list.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final String entryName;

    DynamicObjectCollection(String entryName) {
        this.entryName = entryName;
    }

    /** Adds a new empty row and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entryName);
        add(row);
        return row;
    }
}
