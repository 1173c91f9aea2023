// Stand-in for the pen SDK's device-type table (cn.renrador.a.a.a_2): the writing area of a
// pen type, in the units of its position events (0.01 mm). Names are kept as the app calls them. The
// stand-in knows one type, the one its pen service reports: an A5 pad.
package cn.renrador.a.a;

public class a_2 {
    public static final int TYPE_PEN = 1;
    private static final a_2 PEN = new a_2(21000, 14800);

    public final int width;
    public final int height;

    private a_2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The size of the pen type with this id, or null for a type the stand-in does not know.
     */
    public static a_2 a(int typeId) {
        return typeId == TYPE_PEN ? PEN : null;
    }
}
