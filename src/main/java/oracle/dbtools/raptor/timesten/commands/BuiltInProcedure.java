package oracle.dbtools.raptor.timesten.commands;

public class BuiltInProcedure {

    private BuiltInProcedure() {
    }

    /**
     * Two upper-case hex digits a byte, e.g. {0x0A, 0xFF} gives 0AFF.
     */
    public static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }
}
