/*
 * Splits one packed int into type, object id and courseware id.
 */
package com.obbelix.pellemex.model;

// type: 8bit, obj id: 12bit, cw id: 12bit
public class PackedId {
    public int cwId;
    public int objId;
    public int type;

    /**
     * Example: 0x01002003 gives cwId 3, objId 2, type 1; >>> keeps type within 0..255.
     */
    public PackedId(int packed) {
        cwId = packed & 0x00000fff;
        objId = (packed >>> 12) & 0x00000fff;
        type = (packed >>> 24) & 0x000000ff;
    }

    @Override
    public String toString() {
        return String.format("type: %d, objId: %d, cwId: %d", type, objId, cwId);
    }
}
