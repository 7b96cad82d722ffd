/*
 * Build step: packs the plain-text tables of src/main/data into the game's resource formats
 * (/lng, /q1-/q5, /sprdata, /pal), as RecordStorage.loadStrings and Gfx.loadTables read them.
 * Lines starting with '#' are comments. Usage: java Pack.java DATA_DIR RESOURCE_DIR OUTPUT_DIR
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

public class Pack {

    public static void main(String[] args) throws IOException {
        File data = new File(args[0]), res = new File(args[1]), out = new File(args[2]);
        out.mkdirs();
        byte[][] lng = {table(lines(new File(data, "lng0.txt"))), table(lines(new File(data, "lng1.txt"))),
                table(lines(new File(data, "lng2.txt")))};
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // A header of absolute offsets, one per table.
        int offset = 4 * lng.length;
        for (byte[] t : lng) {
            d.writeInt(offset);
            offset += t.length;
        }
        for (byte[] t : lng) {
            d.write(t);
        }
        Files.write(new File(out, "lng").toPath(), b.toByteArray());
        for (int q = 1; q <= 5; q++) {
            b = new ByteArrayOutputStream();
            d = new DataOutputStream(b);
            // A one-entry header that loadStrings skips.
            d.writeInt(4);
            d.write(table(lines(new File(data, "q" + q + ".txt"))));
            Files.write(new File(out, "q" + q).toPath(), b.toByteArray());
        }
        Files.write(new File(out, "sprdata").toPath(), sprdata(lines(new File(data, "sprdata.txt")), res));
        Files.write(new File(out, "pal").toPath(), pal(lines(new File(data, "pal.txt"))));
    }

    /**
     * Only lines whose first character is '#' are dropped; blank lines are kept, so a blank line
     * in a string table becomes an empty string at its index.
     */
    static List<String> lines(File f) throws IOException {
        List<String> l = new ArrayList<>();
        for (String s : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (!s.startsWith("#")) {
                l.add(s);
            }
        }
        return l;
    }

    // A value below 128 takes one byte; otherwise the low 7 bits with the top bit set, then the rest.
    static void varint(DataOutputStream d, int v) throws IOException {
        // A length of 200 is written as 0xC8 (0x80 | 72), then 0x01 (200 >> 7).
        if (v >= 0 && v < 128) {
            d.writeByte(v);
        } else {
            d.writeByte(0x80 | (v & 0x7F));
            d.writeByte((v >> 7) & 0xFF);
        }
    }

    // Count, longest length, the lengths, then the strings as Latin-1 bytes.
    static byte[] table(List<String> strings) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        int max = 0;
        for (String s : strings) {
            // The length is counted in chars, and it also counts bytes, since ISO-8859-1 encoding
            // gives one byte per char ('?' for an unmappable one).
            max = Math.max(max, s.length());
        }
        d.writeShort(strings.size());
        d.writeShort(max);
        for (String s : strings) {
            varint(d, s.length());
        }
        for (String s : strings) {
            d.write(s.getBytes(StandardCharsets.ISO_8859_1));
        }
        return b.toByteArray();
    }

    static byte[] sprdata(List<String> lines, File res) throws IOException {
        List<String[]> frames = new ArrayList<>();
        List<String[]> entries = new ArrayList<>();
        int entryCount = 0;
        for (String line : lines) {
            // Lines are trimmed and split on runs of whitespace; a line whose first word is
            // neither frame nor entry, a blank one included, is skipped.
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("frame")) {
                frames.add(w);
            } else if (w[0].equals("entry")) {
                entries.add(w);
                // The table is sized by the highest index plus one, so a lone "entry 5 ..." line
                // gives six slots, five of them empty.
                entryCount = Math.max(entryCount, Integer.parseInt(w[1]) + 1);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(frames.size());
        for (String[] w : frames) {
            // Frames keep file order; the size written is that of the named file in the resource
            // directory, which File.length reports as 0 when the file is absent.
            d.writeUTF(w[2]);
            d.writeInt((int) new File(res, w[2]).length());
            d.writeInt(Integer.parseInt(w[3]));
            d.writeByte(Integer.parseInt(w[4]));
        }
        String[][] byIndex = new String[entryCount][];
        for (String[] w : entries) {
            // Slots are filled by index rather than line order; a repeated index keeps the later
            // line.
            byIndex[Integer.parseInt(w[1])] = w;
        }
        d.writeShort(entryCount);
        for (String[] w : byIndex) {
            // An empty slot writes a count of 0; "entry 3 5 200" writes 2, then 05, then C8 01.
            d.writeByte(w == null ? 0 : w.length - 2);
            for (int i = 2; w != null && i < w.length; i++) {
                varint(d, Integer.parseInt(w[i]));
            }
        }
        return b.toByteArray();
    }

    // A count byte, count+1 absolute offsets, then each palette's PLTE data followed by its CRC.
    static byte[] pal(List<String> lines) throws IOException {
        List<byte[]> palettes = new ArrayList<>();
        for (String line : lines) {
            String[] colours = line.trim().split("\\s+");
            ByteArrayOutputStream p = new ByteArrayOutputStream();
            for (String c : colours) {
                int rgb = Integer.parseInt(c, 16);
                // OutputStream.write keeps the low 8 bits, so 0x12AB34 gives the bytes 12, AB and
                // 34.
                p.write(rgb >> 16);
                p.write(rgb >> 8);
                p.write(rgb);
            }
            CRC32 crc = new CRC32();
            // As for a PNG chunk, the CRC covers the type "PLTE" and then the data, and is taken
            // before being appended to that same buffer.
            crc.update("PLTE".getBytes(StandardCharsets.ISO_8859_1));
            crc.update(p.toByteArray());
            DataOutputStream d = new DataOutputStream(p);
            d.writeInt((int) crc.getValue());
            palettes.add(p.toByteArray());
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(palettes.size());
        // The extra offset marks the end, so palette i spans offsets i to i+1; two 52-byte
        // palettes give 13, 65 and 117.
        int offset = 1 + 4 * (palettes.size() + 1);
        for (byte[] p : palettes) {
            d.writeInt(offset);
            offset += p.length;
        }
        d.writeInt(offset);
        for (byte[] p : palettes) {
            d.write(p);
        }
        return b.toByteArray();
    }
}
