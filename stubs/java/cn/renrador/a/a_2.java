// Stand-in for the pen SDK's device-size helper (cn.renrador.a.a_2): the width and height of
// a pen type's writing area. Names are kept as the app calls them.
package cn.renrador.a;

public class a_2 {
    /**
     * Width; landscape puts the longer side across.
     */
    public static float a(cn.renrador.a.a.a_2 size, boolean landscape) {
        return landscape ? Math.max(size.width, size.height) : Math.min(size.width, size.height);
    }

    /**
     * Height; landscape puts the shorter side down.
     */
    public static float b(cn.renrador.a.a.a_2 size, boolean landscape) {
        return landscape ? Math.min(size.width, size.height) : Math.max(size.width, size.height);
    }
}
