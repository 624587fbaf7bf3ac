package app.font;

import android.content.Context;
import android.graphics.Typeface;

public class FontIconCodec {

    private static int rangeStart = 0x1000;
    private static int rangeEnd = 0x1097;
    private static int shiftedStart = 0xf100;
    private static int shiftedEnd = 0xf197;
    /**
     * Offset is 0xe100, mapping 0x1000 to 0xf100 and 0x1097 to 0xf197 one-to-one.
     */
    private static int shiftOffset = shiftedStart - rangeStart;

    private static Typeface typeface;

    /**
     * Moves characters in 0x1000-0x1097 up into 0xf100-0xf197.
     *
     * @param text text to convert, null gives ""
     * @return converted text
     */
    public static String shiftCharsUp(String text) {
        if (text == null) {
            return "";
        }

        int c;
        StringBuffer sb = new StringBuffer();
        for (int i = 0, l = text.length(); i < l; i++) {
            c = text.charAt(i);
            if (c >= rangeStart && c <= rangeEnd) {
                // Result is at most 0xf197, so the char cast never truncates.
                c += shiftOffset;
            }
            sb.append((char) c);
        }

        return sb.toString();
    }

    public static Typeface loadTypeface(Context context) {
        if (typeface == null) {
            // Loaded once into a static field; later calls ignore their context.
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ut_sm3_roboto_2020_20200815.ttf");
        }

        return typeface;
    }

    /**
     * Moves characters in 0xf100-0xf197 back down into 0x1000-0x1097.
     *
     * @param text text to convert, null gives ""
     * @return converted text
     */
    public static String shiftCharsDown(String text) {
        if (text == null) {
            return "";
        }

        int c;
        StringBuffer sb = new StringBuffer();
        for (int i = 0, l = text.length(); i < l; i++) {
            c = text.charAt(i);
            if (c >= shiftedStart && c <= shiftedEnd) {
                // Characters already in 0xf100-0xf197 before shiftCharsUp also move down, so they
                // do not round-trip.
                c -= shiftOffset;
            }
            sb.append((char) c);
        }
        return sb.toString();
    }
}
