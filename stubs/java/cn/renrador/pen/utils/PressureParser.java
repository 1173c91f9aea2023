// Stand-in for the pen SDK's pressure-check parser (cn.renrador.pen.utils.PressureParser): reads the
// result byte of a pressure-check reply.
package cn.renrador.pen.utils;

public class PressureParser {
    /**
     * The byte as an unsigned value.
     */
    public int parseCheckResult(byte result) {
        return result & 0xFF;
    }
}
