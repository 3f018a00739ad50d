/* Stand-in for LitePal's LitePalSupport (org.litepal.crud, not served): the base class of the
 * stored models. save() inserts a new object, or updates the row the object came from. */
package org.litepal.crud;

public class LitePalSupport {

    /** Row id of this object, 0 while it has not been saved or loaded. */
    long baseObjId;

    public boolean save() {
        return TableHelper.save(this);
    }
}
