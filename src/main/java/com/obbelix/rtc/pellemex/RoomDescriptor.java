/*
 * Turns raw integer codes for identity, permissions, session mode and lock state into readable
 * labels. Unknown identity and mode codes fall back to a label carrying the raw value, while an
 * unknown lock state gets the fixed label [unknown].
 */
package com.obbelix.rtc.pellemex;

public class RoomDescriptor {

    public static String describeIdentity(int i) {
        String label;

        switch (i) {
            case 3:
                label = "observer";
                break;
            case 9:
                label = "teacher";
                break;
            case 6:
                label = "student";
                break;
            case 12:
                label = "admin";
                break;
            case 0:
                label = "identityUnknown";
                break;
            default:
                // Unmatched values, negatives included, keep the raw number in the label, for
                // example 5 gives "unknow identity: 5".
                label = "unknow identity: " + i;
        }

        return label;
    }

    /**
     * Collapses a masked bit to 0 or 1 so it prints as a single digit; for flags 5 and flag 4 the
     * result is 1, not 4.
     */
    public static int flagValue(int flags, int flag) {
        return (flags & flag) == 0 ? 0 : 1;
    }

    /**
     * True when any bit of flag is set in flags, so a multi-bit flag matches on partial overlap.
     */
    public static boolean hasFlag(int flags, int flag) {
        return (flags & flag) != 0;
    }

    /**
     * Reports the six bits 1 through 32; flags 5 gives mic 1, stage 0, chat 1 and 0 for the rest.
     * Bits above 32 are ignored.
     */
    public static String describePermissions(int flags) {
        return String.format("[mic: %d, stage: %d, chat: %d, kick: %d, auth: %d, head: %d]",
                flagValue(flags, 1),
                flagValue(flags, 2),
                flagValue(flags, 4),
                flagValue(flags, 8),
                flagValue(flags, 16),
                flagValue(flags, 32));
    }

    public static String describeSessionMode(int mode) {
        String label;
        // Only the low byte of mode is matched, so 0x102 is read as 2 and labelled [LECTURE],
        // while the default label still shows the full original int.
        switch (((byte) mode) & 0xff) {
            case 1:
                label = "[SUPERVISOR]";
                break;
            case 2:
                label = "[LECTURE]";
                break;
            case 3:
                label = "[DISCUSSING]";
                break;
            case 4:
                label = "[LIVE]";
                break;
            default:
                label = "[UNKNOWN]: " + mode;
                break;
        }
        return label;
    }

    public static String describeLockState(int state) {

        String label;
        switch (state) {
            case 0:
                label = "[normal]";
                break;
            case 2:
                label = "[idle]";
                break;
            case 1:
                label = "[locked]";
                break;
            default:
                label = "[unknown]";

        }
        return label;
    }
}
