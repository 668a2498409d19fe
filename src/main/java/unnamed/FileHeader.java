/*
 * Reads fixed-offset fields from a byte header: a version, two four-character tags and a flag
 * word.
 */
package unnamed;

public final class FileHeader {
    public int version;
    public String signature;
    public String codeTag;
    public int flags;

    private FileHeader() {
    }

    public FileHeader(byte[] data) {
        int length = 0;
        // Counts bytes up to and including the first zero, stopping at 32, so the header must hold
        // at least 78 bytes for the reads below.
        while (data[length++] != 0 && length < 32)
            ;

        byte[] returnString = new byte[length];
        System.arraycopy(data, 0, returnString, 0, length);
        TextRenderer.decode(returnString);

        // Big-endian 16-bit value from bytes 32 and 33; for example, 0x01 and 0x02 give 258.
        version = ((data[32] & 0xFF) << 8) | (data[33] & 0xFF);

        signature = "" + (char) (data[60]) + (char) (data[61]) + (char) (data[62]) + (char) (data[63]);
        codeTag = "" + (char) (data[64]) + (char) (data[65]) + (char) (data[66]) + (char) (data[67]);
        flags = ((data[76] & 0xFF) << 8) | (data[77] & 0xFF);
    }
}
