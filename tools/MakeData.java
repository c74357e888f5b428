/*
 * Writes the game's resource files into one output directory: small one-colour PNGs, a packed
 * scene file and a WAV tune. The scene file is built from nested short arrays, with frame records
 * grouped into actions and actions into sheets; sheet() serialises each sheet and sprite()
 * serialises each picture entry around a PNG from png(). scene() writes both groups behind offset
 * tables from index(), so a reader can find each part without parsing the ones before it. main
 * sets the static output directory before anything is written, and write() resolves every file
 * name against it.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Makes the game's binary resources, every picture a flat one-colour placeholder for the missing
 * art: the scene file (the RenderResult sheets and the Sprite frame sheets they draw), the images
 * the code loads by name and a short placeholder tune. Run: java tools/MakeData.java
 * src/main/resources
 */
public class MakeData {
    /**
     * Set by main before any file is written; shared by every call to write.
     */
    static File dir;

    public static void main(String[] args) throws Exception {
        // With no argument the path is relative to the working directory.
        dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        for (int i = 1; i <= 5; i++) {
            // The size grows every second step, since (i + 1) / 2 gives 1, 1, 2, 2, 3 for i =
            // 1..5: spark1 and spark2 are 3x3 pixels and spark5 is 5x5.
            image("spark" + i, 2 + (i + 1) / 2, 2 + (i + 1) / 2, 0xFFF0A0);
        }
        image("zhan", 24, 16, 0xE0C040);
        image("ji", 24, 16, 0xC0E040);
        image("num1", 77, 10, 0xFFFFFF);
        image("num2", 77, 10, 0xFFFFFF);
        image("num3", 110, 14, 0xFFD040);
        image("num4", 66, 8, 0xFFFFFF);
        image("ui_num", 66, 8, 0xFFFFFF);
        image("hp", 40, 40, 0xC02020);
        image("mp", 40, 40, 0x2040C0);
        scene();
        tune();
    }

    // ---- scene file ----

    static byte[] scene() throws Exception {
        // A sheet's index in this array is its position in the offset table, so reordering entries
        // renumbers the sheets.
        byte[][] sheets = new byte[15][];
        // The box spans x -12..12 and y -40..0, 24 by 40, the same size as sprite 0; frame()
        // defaults the draw offset to -12, -40, so the picture's top-left meets the box's
        // top-left.
        short[] body = {-12, -40, 12, 0};
        short[] none = {0, 0, 0, 0};
        // 0: the arena's mark over an entity
        sheets[0] = sheet(new short[][][]{{frame(1, false, none, none, 5, -4, -8)}});
        // 1: the hero, sprite 0 (two palettes)
        short[][][] hero = new short[38][][];
        hero[0] = frames(2, 6, false, body, none, 0);
        hero[1] = frames(2, 3, false, body, none, 0);
        hero[2] = frames(1, 4, false, body, none, 0);
        hero[3] = frames(2, 4, false, body, none, 0);
        // Each of these actions has three frames, and only the middle one strikes with a reach
        // box; actions 12 and 13 reach further left (-72 against -44).
        for (int a : new int[]{4, 5, 6, 7, 8, 9, 11, 12, 13}) {
            short[] reach = a >= 12 ? new short[]{-72, -38, -6, -2} : new short[]{-44, -36, -6, -4};
            hero[a] = new short[][]{frame(2, false, body, none, 0, -12, -40), frame(2, true, body, reach, 0, -12, -40), frame(2, false, body, none, 0, -12, -40)};
        }
        // Action 10 is sixteen one-tick frames, all striking.
        hero[10] = frames(16, 1, true, body, new short[]{-64, -36, -6, -4}, 0);
        hero[14] = frames(4, 2, false, body, none, 0);
        hero[15] = frames(4, 2, false, body, none, 0);
        // A low, wide body box, 40 by 12.
        hero[16] = frames(6, 3, false, new short[]{-20, -12, 20, 0}, none, 0);
        hero[17] = frames(10, 2, false, body, none, 0);
        hero[18] = frames(2, 4, false, body, none, 0);
        for (int a = 19; a <= 21; a++) {
            hero[a] = frames(1, 6, false, body, none, 0);
        }
        // Actions 22..36 draw sprite 6 (16x8) with an empty body box and a 16 by 12 attack box
        // centred on the entity.
        for (int a = 22; a <= 36; a++) {
            hero[a] = new short[][]{frame(2, false, none, new short[]{-8, -6, 8, 6}, 6, -8, -4)};
        }
        hero[37] = new short[][]{frame(4, false, none, none, 2, -8, -8)};
        sheets[1] = sheet(hero);
        // The box is 24 by 36, matching sprite 1's size.
        sheets[2] = sheet(enemy(1, new short[]{-12, -36, 12, 0}));
        // 3: hit and item effects
        short[][][] effects = new short[10][][];
        for (int a = 0; a < effects.length; a++) {
            effects[a] = new short[][]{frame(4, false, none, none, 2, -8, -8)};
        }
        sheets[3] = sheet(effects);
        sheets[4] = sheet(icons(4));
        sheets[5] = sheet(enemy(7, new short[]{-14, -40, 14, 0}));
        // An empty sheet serialises to just its zero action count, two bytes.
        for (int i = 6; i <= 9; i++) {
            sheets[i] = sheet(new short[0][][]);
        }
        sheets[10] = sheet(icons(9));
        sheets[11] = sheet(icons(9));
        sheets[12] = sheet(icons(8));
        sheets[13] = sheet(icons(6));
        short[][] banner = new short[20][];
        for (int f = 0; f < banner.length; f++) {
            // The vertical offset runs from -60 to -79, lifting the picture one pixel per frame.
            banner[f] = frame(1, false, none, none, 4, -40, -60 - f);
        }
        sheets[14] = sheet(new short[][][]{banner});
        // sprites: {width, height, colour, second palette colour or -1}
        int[][] sprites = {{24, 40, 0x3070E0, 0xE07030}, {24, 36, 0xB04030, 0x40A040}, {16, 16, 0xFFE060, -1}, {20, 20, 0x7090B0, -1},
            {80, 16, 0xFFC020, -1}, {8, 8, 0xFF8000, -1}, {16, 8, 0x40E0E0, -1}, {28, 40, 0x9040B0, -1}};
        // File order: sheet count, sprite count, sheet offset table, sheet bytes, sprite offset
        // table, sprite bytes, all big-endian as DataOutputStream writes them.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(sheets.length);
        out.writeShort(sprites.length);
        index(out, sheets);
        for (byte[] s : sheets) {
            out.write(s);
        }
        byte[][] made = new byte[sprites.length][];
        for (int i = 0; i < sprites.length; i++) {
            made[i] = sprite(sprites[i]);
        }
        index(out, made);
        for (byte[] s : made) {
            out.write(s);
        }
        // main ignores the returned copy.
        write("scene.bin", bytes.toByteArray());
        return bytes.toByteArray();
    }

    /**
     * Writes one more int than there are parts: 0, then running totals, so part i spans offsets i
     * to i + 1. Parts of 2 and 5 bytes give 0, 2, 7; offsets count from the start of that group's
     * bytes.
     */
    static void index(DataOutputStream out, byte[][] parts) throws Exception {
        int at = 0;
        out.writeInt(at);
        for (byte[] p : parts) {
            at += p.length;
            out.writeInt(at);
        }
    }

    // enemy actions: idle, run, attack, recoil, falling, lying, dying
    static short[][][] enemy(int sprite, short[] body) {
        short[] none = {0, 0, 0, 0};
        // The draw offset is the box's top-left, so sprite 7's box gives -14, -40 for its 28x40
        // picture.
        int dx = body[0];
        int dy = body[1];
        short[] reach = {-40, -32, -6, -4};
        // As with the hero, the attack's middle frame alone strikes, with a fixed reach box.
        return new short[][][]{frames(2, 6, false, body, none, sprite, dx, dy), frames(2, 3, false, body, none, sprite, dx, dy),
            {frame(4, false, body, none, sprite, dx, dy), frame(2, true, body, reach, sprite, dx, dy), frame(4, false, body, none, sprite, dx, dy)},
            frames(4, 2, false, body, none, sprite, dx, dy), frames(4, 2, false, body, none, sprite, dx, dy),
            frames(6, 3, false, body, none, sprite, dx, dy), frames(6, 2, false, body, none, sprite, dx, dy)};
    }

    static short[][][] icons(int count) {
        short[][][] icons = new short[count][][];
        for (int a = 0; a < count; a++) {
            // Zero body and attack boxes; sprite 3 is 20x20, so the offset -10, -10 centres it.
            icons[a] = new short[][]{frame(1, false, new short[4], new short[4], 3, -10, -10)};
        }
        return icons;
    }

    static short[][] frames(int count, int duration, boolean strike, short[] body, short[] attack, int sprite) {
        return frames(count, duration, strike, body, attack, sprite, -12, -40);
    }

    static short[][] frames(int count, int duration, boolean strike, short[] body, short[] attack, int sprite, int dx, int dy) {
        short[][] list = new short[count][];
        for (int f = 0; f < count; f++) {
            list[f] = frame(duration, strike, body, attack, sprite, dx, dy);
        }
        return list;
    }

    // {duration, strike, body box, attack box, part count, sprite, palette, sprite frame, dx, dy}
    static short[] frame(int duration, boolean strike, short[] body, short[] attack, int sprite, int dx, int dy) {
        // Every record is 16 shorts with part count 1 and the palette and sprite frame fields 0.
        return new short[]{(short) duration, (short) (strike ? 1 : 0), body[0], body[1], body[2], body[3],
            attack[0], attack[1], attack[2], attack[3], 1, (short) sprite, 0, 0, (short) dx, (short) dy};
    }

    static byte[] sheet(short[][][] actions) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each level is prefixed with its length, records included, so a reader needs no fixed
        // record size.
        out.writeShort(actions.length);
        for (short[][] action : actions) {
            out.writeShort(action.length);
            for (short[] record : action) {
                out.writeShort(record.length);
                for (short v : record) {
                    out.writeShort(v);
                }
            }
        }
        return bytes.toByteArray();
    }

    // one frame sheet with its own tables; a second colour makes a second palette
    static byte[] sprite(int[] s) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Fixed header values, then the width and height from the table entry.
        out.writeByte(0);
        out.writeShort(1);
        out.writeShort(s[0]);
        out.writeShort(s[1]);
        out.writeShort(0);
        out.writeShort(0);
        byte[] png = png(s[0], s[1], s[2]);
        // With a second colour it writes 2 and 3 followed by two 3-byte colours; otherwise 1 and 0
        // with no colour bytes.
        if (s[3] >= 0) {
            out.writeByte(2);
            out.writeShort(3);
            out.write(rgb(s[2]));
            out.write(rgb(s[3]));
        } else {
            out.writeByte(1);
            out.writeShort(0);
        }
        // The PNG is length-prefixed so the next entry can follow directly.
        out.writeInt(png.length);
        out.write(png);
        return bytes.toByteArray();
    }

    // ---- pictures and sound ----

    static void image(String name, int w, int h, int color) throws Exception {
        write(name + ".png", png(w, h, color));
    }

    static byte[] rgb(int color) {
        // Each cast keeps the low 8 bits: 0x3070E0 becomes 0x30, 0x70, 0xE0.
        return new byte[]{(byte) (color >> 16), (byte) (color >> 8), (byte) color};
    }

    // an 8-bit indexed PNG of one colour, its palette in a PLTE chunk
    static byte[] png(int w, int h, int color) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The fixed PNG signature.
        out.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(header);
        hd.writeInt(w);
        hd.writeInt(h);
        // Bit depth 8, colour type 3 (indexed), then compression, filter and interlace methods 0.
        hd.write(new byte[]{8, 3, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "PLTE", rgb(color));
        // Each row is a filter byte 0 plus w index bytes, all zero, so every pixel takes palette
        // entry 0, the single colour in PLTE.
        byte[] raw = new byte[(w + 1) * h];
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        // The buffer exceeds the input by 64 bytes, and all-zero data compresses far below that,
        // so one deflate call takes all of it; n is the compressed length.
        byte[] packed = new byte[raw.length + 64];
        int n = deflater.deflate(packed);
        byte[] idat = new byte[n];
        System.arraycopy(packed, 0, idat, 0, n);
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws Exception {
        out.writeInt(data.length);
        // The CRC covers the type and data, not the length field, as PNG requires.
        byte[] t = type.getBytes("US-ASCII");
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }

    // a short square-wave tune, 8 kHz 8-bit mono
    static void tune() throws Exception {
        int[] notes = {262, 330, 392, 523, 392, 330};
        int rate = 8000;
        // Each note lasts a quarter second, 2000 samples, so six notes give 12000 samples, 1.5
        // seconds.
        int per = rate / 4;
        byte[] pcm = new byte[notes.length * per];
        for (int i = 0; i < pcm.length; i++) {
            // Period in samples: 8000 / 262 = 30, giving 15 samples of 0xA0 then 15 of 0x60, above
            // and below the unsigned 8-bit midpoint 0x80.
            int period = rate / notes[i / per];
            pcm[i] = (byte) ((i % period) < period / 2 ? 0xA0 : 0x60);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        // WAV fields are little-endian while DataOutputStream writes big-endian, hence every
        // reverseBytes; 36 is the header length after this size field, excluding the data.
        out.writeInt(Integer.reverseBytes(36 + pcm.length));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        // Format 1 (PCM), one channel, byte rate equal to the sample rate because each sample is
        // one byte, block align 1, 8 bits.
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(rate));
        out.writeInt(Integer.reverseBytes(rate));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(pcm.length));
        out.write(pcm);
        write("music0.wav", bytes.toByteArray());
    }

    static void write(String name, byte[] data) throws Exception {
        // Replaces any existing file of that name; try-with-resources closes the stream even when
        // the write throws.
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            f.write(data);
        }
    }
}
