/*
 * Reads images out of a packed .msr resource: a little-endian count and offset table, followed by
 * PNG image bodies stored without their shared header. openArchive reads the offset table and
 * readFrameData moves the forward-only stream to a frame. loadImage optionally rewrites the PLTE
 * palette, then splices the body into the 90-byte template from /png.hd so Image.createImage can
 * decode it. The position field records where the stream stands and is shared by every read.
 * Palette mapping and grayscale are reset whenever a different archive is opened.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class FrameLoader {
    public byte[] headerTemplate = new byte[90];
    public int[] paletteKeys, paletteValues;
    public int paletteSize, frameCount, position;
    public boolean grayscale;
    public String archiveName;
    public InputStream stream;
    public int[] frameOffsets;
    private int[] crcTable;

    public FrameLoader() {
        stream = null;
        frameOffsets = null;
        position = 0;
        loadHeaderTemplate();
        // This is the standard reflected CRC-32 table (polynomial 0xEDB88320), the checksum PNG
        // chunks carry; recolorPalette needs it to recompute the edited PLTE chunk's CRC.
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++)
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            crcTable[n] = c;
        }
    }

    public final void loadHeaderTemplate() {
        try {
            InputStream is = getClass().getResourceAsStream("/png.hd");
            DataInputStream dis = new DataInputStream(is);
            dis.read(headerTemplate);
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final int getMaxIndex() {
        // This equals the number of frames, because the offset table holds one more entry than
        // there are frames: the last offset only marks where the final frame ends.
        return frameCount - 1;
    }

    public final void openArchive(String name) {
        // Reopening the current archive does nothing, so its stream position and palette settings
        // survive.
        if ((new StringBuffer(String.valueOf(name))).append(".msr").toString().equals(archiveName)) {
            return;
        } else {
            if (stream != null)
                close();
            paletteSize = 0;
            grayscale = false;
            archiveName = new StringBuffer(String.valueOf(name)).append(".msr").toString();
            try {
                stream = getClass().getResourceAsStream(archiveName);
                // The first little-endian int n is followed by n + 1 offsets, which delimit n
                // frames.
                frameCount = readLeInt() + 1;
                frameOffsets = new int[frameCount];
                for (int i = 0; i < frameCount; i++) {
                    frameOffsets[i] = readLeInt();
                }
            } catch (Exception ex) {
            }
            // This records the stream as standing at the first frame, the reference point the skip
            // logic in readFrameData measures from.
            position = frameOffsets[0];
            return;
        }
    }

    public final void readFrameData(int index, byte[] buffer) {
        try {
            // An InputStream only moves forward, so a frame behind the current position is reached
            // by reopening the resource and skipping from its start.
            if (position > frameOffsets[index]) {
                stream.close();
                stream = null;
                stream = getClass().getResourceAsStream(archiveName);
                stream.skip(frameOffsets[index]);
            } else if (position < frameOffsets[index])
                stream.skip(frameOffsets[index] - position);
            stream.read(buffer);
            // The next frame starts where this one ends, which is why index + 1 must still be a
            // valid offset.
            position = frameOffsets[index + 1];
        } catch (Exception ex) {
        }
    }

    public final ByteBuffer readChunk(int index) {
        ByteBuffer buffer;
        (buffer = new ByteBuffer()).data = new byte[frameOffsets[index + 1] - frameOffsets[index]];
        readFrameData(index, buffer.data);
        return buffer;
    }

    // Wraps stored image data in the PNG header template, filling in size and header fields from its first 8 bytes.
    public final byte[] patchHeader(byte[] data) {
        // For example, 100 stored bytes give 100 + 90 - 8 = 182: the first 82 template bytes, the
        // 92 body bytes after the 8-byte prefix, then the template's last 8 bytes.
        byte[] patched = new byte[(data.length + headerTemplate.length) - 8];
        try {
            System.arraycopy(headerTemplate, 0, patched, 0, headerTemplate.length - 8);

            // In PNG layout, offsets 18-19 and 22-23 are the low two bytes of the IHDR width and
            // height, and 29-32 are the IHDR CRC. The stored prefix therefore supplies the
            // dimensions and their matching checksum.
            patched[18] = data[0];
            patched[19] = data[1];
            patched[22] = data[2];
            patched[23] = data[3];

            for (int k = 0; k < 4; k++) {
                patched[29 + k] = data[4 + k];
            }

            System.arraycopy(data, 8, patched, headerTemplate.length - 8, data.length - 8);

            System.arraycopy(headerTemplate, headerTemplate.length - 8, patched, patched.length - 8, 8);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return patched;
    }

    public final Image loadImage(int index) {
        byte[] rawData = new byte[frameOffsets[index + 1] - frameOffsets[index]];
        readFrameData(index, rawData);
        byte[] pngData;
        if (paletteSize > 0 || grayscale)
            recolorPalette(rawData);
        pngData = patchHeader(rawData);
        return Image.createImage(pngData, 0, pngData.length);
    }

    // Replaces palette entries in the PLTE chunk and rewrites the chunk's CRC.
    public final void recolorPalette(byte[] data) {
        int i = indexOfString(data, "PLTE");
        int colors = 0;
        int crcStart = i;
        // A PNG chunk length is the big-endian int just before the chunk type, and each palette
        // entry takes 3 bytes.
        colors = readIntAt(data, i - 4) / 3;
        i += 4;
        for (int c = 0; c < colors; c++) {
            // This reads 4 bytes, and the shift drops the last one, leaving the entry's 24-bit RGB
            // value.
            int color = readIntAt(data, i);
            int rgb = color >>> 8;
            boolean found = false;
            for (int j = 0; j < paletteSize; j++)
                if (rgb == paletteKeys[j]) {
                    found = true;
                    data[i] = (byte) ((paletteValues[j] >>> 16) & 0xFF);
                    data[i + 1] = (byte) ((paletteValues[j] >>> 8) & 0xFF);
                    data[i + 2] = (byte) (paletteValues[j] & 0xFF);
                    break;
                }

            if (!found && grayscale) {
                // In grayscale mode, any entry without a mapping becomes the average of its three
                // channels.
                int a = ((rgb >>> 16) & 0xFF) + ((rgb >>> 8) & 0xFF) + (rgb & 0xFF);
                data[i] = (byte) (a / 3);
                data[i + 1] = data[i];
                data[i + 2] = data[i];
            }

            i += 3;
        }
        // The chunk CRC covers the type and the data but not the length. With 16 colours that is
        // 52 bytes starting at PLTE, and the result is written at PLTE + 52.
        writeIntAt(data, crcStart + (colors * 3) + 4, crc32(data, crcStart, (colors * 3) + 4));
    }

    public final int readIntAt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) +
                ((data[offset + 1] & 0xFF) << 16) +
                ((data[offset + 2] & 0xFF) << 8) +
                (data[offset + 3] & 0xFF);
    }

    public final void writeIntAt(byte[] data, int offset, int value) {
        data[offset + 3] = (byte) (value & 0xFF);
        data[offset + 2] = (byte) ((value >> 8) & 0xFF);
        data[offset + 1] = (byte) ((value >> 16) & 0xFF);
        data[offset + 0] = (byte) ((value >> 24) & 0xFF);
    }

    public final int indexOfString(byte[] data, String target) {
        return indexOfBytes(data, target.getBytes());
    }

    public final int indexOfBytes(byte[] data, byte[] target) {
        for (int i = 0; i < data.length; i++) {
            if (data[i] == target[0]) {
                boolean matches = true;
                for (int j = 1; j < target.length; j++) {
                    if (data[i + j] != target[j]) {
                        matches = false;
                        break;
                    }
                }
                if (matches)
                    return i;
            }
        }
        return -1;
    }

    public final int updateCrc(int crc, byte[] data, int offset, int length) {
        // >>> binds tighter than ^, so each byte XORs the table entry with the CRC shifted right
        // by 8.
        for (int i = 0; i < length; i++)
            crc = crcTable[(crc ^ data[i + offset]) & 0xFF] ^ crc >>> 8;
        return crc;
    }

    public final int crc32(byte[] data, int offset, int length) {
        // CRC-32 requires the register to start as all ones and the result to be inverted.
        return updateCrc(0xFFFFFFFF, data, offset, length) ^ 0xFFFFFFFF;
    }

    public final int readLeInt()
            throws Exception {
        // The four bytes are assembled least significant first.
        int b = stream.read();
        b |= stream.read() << 8;
        b |= stream.read() << 16;
        b |= stream.read() << 24;
        return b;
    }

    public final void close() {
        frameOffsets = null;
        try {
            stream.close();
        } catch (Exception ex) {
        }
        stream = null;
        // Clearing the name makes a later openArchive call with the same name load the archive
        // again.
        archiveName = null;
    }
}
