/*
 * Converts between Java strings and GB2312 bytes, and draws text with one shared font and the
 * first entry of a shared color palette. The static initializer chooses the font and probes the
 * platform GB2312 charset. It then loads the bundled /unicode.map table used by decode and the
 * /uc2gb.map table used by encode; both probe flags end up false, so the table-based paths are the
 * ones that run. The drawing methods can convert text to traditional Chinese with opencc4j first.
 * The palette can be filled, set to a gradient, and saved and restored as a whole.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// GB2312 text decoding/encoding and drawing helpers.
public final class TextRenderer {
    /**
     * Shared palette of 24 colors. Index 0 is the text color used by drawBytes and drawString, and
     * setGradient fills entries 0 to divides - 1.
     */
    public static int[] colors = new int[24];

    /**
     * Snapshot buffer for saveColors and restoreColors, with the same length as colors.
     */
    public static int[] savedColors = new int[24];
    /**
     * When true, decode uses the platform charset instead of unicodeTable; gbEncodeOk plays the
     * same role for encode.
     */
    private static boolean gbDecodeOk;
    private static boolean gbEncodeOk;
    /**
     * Unicode characters indexed by GB2312 row * 94 + column, after the row shift done in decode.
     */
    public static char[] unicodeTable;
    /**
     * Raw encode table: 256 big-endian offsets followed by one block per high byte, see encode.
     */
    public static byte[] uc2gbMap;
    public static Font font;
    public static boolean useTraditional = false;

    static {
        // Pick the largest system font that is no taller than 16 pixels
        Font chinese_font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        // SIZE_SMALL is kept whatever its height.
        if (chinese_font.getHeight() > 16) {
            chinese_font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            if (chinese_font.getHeight() > 16) {
                chinese_font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            }
        }
        font = chinese_font;
        
        // A fixed eight-byte sample is compared with a fixed string to test whether the platform
        // decodes GB2312; the reverse conversion below tests encoding against the same bytes.
        byte a_text[] = {(byte)0xD4, (byte)0xC4, (byte)0xB6, (byte)0xC1,
                (byte)0xC8, (byte)0xED, (byte)0xBC, (byte)0xFE};
        try{
            String s = new String(a_text,"GB2312");
            if (s.equals("阅读软件"))  gbDecodeOk = true;
            else gbDecodeOk = false;
        }catch(Exception e1){
            gbDecodeOk = false;
        }
        
        try{
            byte b[] = "阅读软件".getBytes("GB2312");
            if (b==null || b.length!=8) gbEncodeOk = false;
            else {
                for (int i = 0; i < b.length; i ++)
                    if (b[i] != a_text[i])  {
                        gbEncodeOk = false;
                        break;
                    }
                gbEncodeOk = true;
            }
        }catch(Exception e2){
            gbEncodeOk = false;
        }
        
        // Always use the bundled mapping tables
        gbDecodeOk = false;
        gbEncodeOk = false;
        
        if (!gbDecodeOk) {
            try{
                InputStream is =
                    new TextRenderer().getClass().getResourceAsStream("/unicode.map");
                // available() is taken as the whole resource size, read to its end.
                byte utf8seg1[] = new byte[is.available()];
                new DataInputStream(is).readFully(utf8seg1);
                try {
                    unicodeTable = new char[7614];
                    for (int i = 0, j = 0; i < utf8seg1.length / 2; i++, j++)
                        unicodeTable[j] = (char)(((utf8seg1[i * 2] & 0x0FF) << 8) | (utf8seg1[i * 2 + 1] & 0x0FF));

                } catch (Exception e) {
                    // Ignore
                } finally {
                    is.close();
                }
            }catch(IOException ee){
                ee.printStackTrace();
            }
        }
        
        if (!gbEncodeOk) {

            try {
                InputStream is = new TextRenderer().getClass().getResourceAsStream("/uc2gb.map");
                uc2gbMap = new byte[is.available()];
                new DataInputStream(is).readFully(uc2gbMap);
                is.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Decodes GB2312 bytes and draws them top-left at x, y in colors[0] and the shared font, then
     * restores the previous graphics color. The font set on g is not restored.
     */
    public static final void drawBytes(Graphics g, byte b[], int x, int y) {
        
        String s = decode(b);
        int origColor = g.getColor();
        g.setColor(colors[0]);
        g.setFont(font);
        if (useTraditional)
        	s = ZhConverterUtil.toTraditional(s);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(origColor);

    }

    /**
     * Same as drawBytes but for a String; null or empty input draws nothing.
     */
    public static void drawString(Graphics g, String s, int x, int y) {
        if (s == null || "".equals(s)) return;
        int origColor = g.getColor();
        g.setColor(colors[0]);
        g.setFont(font);
        if (useTraditional)
        	s = ZhConverterUtil.toTraditional(s);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(origColor);
    }
    
    /**
     * Converts a string to GB2312 bytes using uc2gbMap. The first 512 bytes of the table are 256
     * big-endian offsets indexed by a char's high byte. Each offset points at a block whose first
     * byte is an entry count, followed by triples of low byte and the two GB2312 bytes. On any
     * exception the platform default encoding is used instead.
     */
    public static final byte[] encode(String s){
        
        byte utf8seg[];
        // Null input is encoded as empty text, like "".
        if (s == null) s = "";

            if (gbEncodeOk) {
                try {
                    utf8seg = s.getBytes("GB2312");
                    return utf8seg;                    
                } catch (Exception e) {
                    return new byte[0];
                }
            }
            try {
                char b[] = new char[256];
                // 768 bytes hold a block's count byte plus up to 255 triples (1 + 255 * 3 = 766).
                byte buf1[] = new byte[768];
                System.arraycopy(uc2gbMap, 0, buf1, 0, 512);
                for (int i = 0, j = 0; i < b.length; i ++, j+=2)
                    b[i] =  (char)(((buf1[j] & 0x0FF) << 8) + (buf1[j + 1] & 0x0FF));

                // Two bytes per char is enough: ASCII takes one byte (two for a newline) and every
                // table hit takes two.
                utf8seg = new byte[s.length() * 2];
                int k = 0;
                for (int i = 0; i < s.length(); i ++)  {
                    char c = s.charAt(i);
                    char high = (char)(c >> 8);
                    byte low = (byte)(c &  0x0FF);
                    
                    // Seven-bit ASCII is copied as a single byte, and a newline is written twice.
                    if (high == 0 && (low & 0x80) == 0) {
                        utf8seg[k++] = low;
                        if ((low & 0x0FF) == '\n') utf8seg[k++] = low;
                        continue;
                    }
                    
                    char offset = b[high];
                    System.arraycopy(uc2gbMap, offset, buf1, 0, buf1.length);
                    int charCount = buf1[0] & 0x0FF;
                    // A char whose low byte is not in its block produces no output bytes, so it is
                    // dropped from the result.
                    for (int j = 1; j < 1 + charCount * 3; j += 3) {
                        if (buf1[j] == low) {
                            j ++;
                            utf8seg[k++] = buf1[j];
                            j ++;
                            utf8seg[k++] = buf1[j];
                            break;
                        }
                    }
                }
                
                // Trims the result to the k bytes actually written.
                byte b1[] = new byte[k];
                for (int i = 0; i < b1.length; i ++)
                    b1[i] = utf8seg[i];
                    
                return b1;

            } catch (Exception e) {
                //ignore
            }
        return new String(s).getBytes();
    }

    /**
     * Sets all 24 entries to one color; it shares the class lock with setGradient, so the two do
     * not interleave.
     */
    public static synchronized void fillColors(int color) {
        for (int i = 0; i < colors.length; i++)
            colors[i] = color;
    }

    /**
     * Splits both colors into channels and steps linearly using integer division. Both colors must
     * be 0xRRGGBB without alpha, and divides must be at least 2 and at most 24. Example: start
     * 0xFF0000, end 0 and divides 4 give rStep 85 and colors 0xFF0000, 0xAA0000, 0x550000,
     * 0x000000. Entries from index divides upward keep their values.
     */
    public static synchronized void setGradient(int startColor, int endColor, int divides) {
        int rMax = startColor >> 16;
        int gMax = (startColor & 0x0FF00) >> 8;
        int bMax = (startColor & 0x0FF);

        int rMin = endColor >> 16;
        int gMin = (endColor & 0x0FF00) >> 8;
        int bMin = (endColor & 0x0FF);

        int rStep = (rMax - rMin) / (divides - 1);
        int gStep = (gMax - gMin) / (divides - 1);
        int bStep = (bMax - bMin) / (divides - 1);

        for (int i = 1; i < divides - 1; i++)
            colors[i] = ((rMax - rStep * i) << 16) | ((gMax - gStep * i) << 8) | (bMax - bStep * i);

        colors[0] = startColor;
        colors[divides - 1] = endColor;
    }

    /**
     * Copies the whole palette so a caller can change colors temporarily and put them back with
     * restoreColors.
     */
    public static final void saveColors() {
        System.arraycopy(colors, 0, savedColors, 0, colors.length);
    }

    public static final void restoreColors() {
        System.arraycopy(savedColors, 0, colors, 0, colors.length);
    }

    /**
     * Null or empty input gives an empty string. Otherwise the bytes are decoded through
     * unicodeTable unless gbDecodeOk selects the platform charset.
     */
    public static final String decode(byte b[]) {
        if (b == null || b.length == 0) return "";
        StringBuffer sb = new StringBuffer();
        if (gbDecodeOk == true) {
            try {
                sb.append(new String(b, "GB2312"));
            }catch(Exception ee){
                //ignore
            }
        } else {
            try {
                for (int i = 0; i < b.length; i ++) {
                    // A negative byte is a lead byte, and row and column count from 0xA1. Rows 0
                    // to 8 and 15 to 87 are valid, and rows above 8 move down by 6 so the table
                    // has no gap. For example, 0xB0 0xA1 gives row 15 and column 0, then row 9 and
                    // code 9 * 94 = 846.
                    if (b[i] < 0) {
                        int row = (b[i++] & 0x0FF) - 0xA1;
                        if (i >= b.length)  {
                            sb.append(" "); // incomplete trailing byte
                            break;
                        }
                        int col = (b[i] & 0x0FF) - 0xA1;
                        int code = -1;
                        // Invalid pairs and codes beyond the table become two spaces, one per
                        // consumed byte.
                        if (col > -1 && col < 94 && ((row > -1 && row < 9) || (row > 14 && row < 88))) {
                            if (row > 8) row -= 6;
                            code = row * 94 + col;
                            if (code > -1 && code < unicodeTable.length)
                                sb.append(unicodeTable[code]);
                            else
                                sb.append("  ");
                        } else
                            sb.append("  ");
                    } else {
                        // Non-negative bytes are taken as ASCII chars.
                        sb.append((char)b[i]);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
    
    public static int charWidth(char ch) {
        return font.charWidth(ch);
    }
    
    public static int stringWidth(String str) {
        return font.stringWidth(str);
    }
    
    public static int getHeight() {
    	return font.getHeight();
    }
    
    public static Font getFont() {
    	return font;
    }
    
    /**
     * Changes the font for all later drawing and measuring through this class.
     */
    public static void setFont(Font f) {
    	font = f;
    }
}
