// Stand-in for the pen SDK's device info (cn.renrador.pen.model.d): what the pen service
// reports about the connected pen. Names are kept as the app calls them.
package cn.renrador.pen.model;

public class d {
    private final String name;
    private final String address;
    private final int type;

    public d(String name, String address, int type) {
        this.name = name;
        this.address = address;
        this.type = type;
    }

    /**
     * Device name.
     */
    public String b() {
        return name;
    }

    /**
     * Bluetooth MAC address.
     */
    public String c() {
        return address;
    }

    /**
     * Device type id; cn.renrador.a.a.a_2.a(int) gives the size of its writing area.
     */
    public int h() {
        return type;
    }
}
