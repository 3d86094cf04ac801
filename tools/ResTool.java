/*
 * Turns the readable sources in one directory into binary resource files in another. main stores
 * both directories in static fields and then runs writeTexts and writeArt. Each reader goes
 * through lines, which drops blank and comment lines. PNG sheets are written by ImageIO and the
 * other outputs through save. writeArt reads art.txt line by line: png and sex lines flush the
 * sheet or animation being built and start a new one, later lines add to it, and the last of each
 * is flushed after the loop. Binary layouts are big-endian through DataOutputStream, except the
 * WAV header, which littleInt writes little-endian.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Build-time tool: writes the game's resources from the readable sources in src/main/res.
 * Usage: java tools/ResTool.java SOURCE_DIR OUTPUT_DIR
 * texts.txt becomes /sr.ini (ScoreMidlet.getText); art.txt lists the sheets, the .sex animations
 * (Controller.load), the sound and the archive /res.raw (ScoreMidlet.openResourceEntry).
 */
public class ResTool {
    /**
     * Set once in main and read by lines (sources) and save/savePng (outputs), so main must run
     * before any other method.
     */
    static File src;
    static File out;

    public static void main(String[] args) throws IOException {
        src = new File(args[0]);
        out = new File(args[1]);
        // Creates the output directory so the later FileOutputStream and ImageIO writes find it.
        out.mkdirs();
        writeTexts();
        writeArt();
    }

    static List<String> lines(String name) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(new File(src, name).toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
            // Trimming also strips leading spaces from texts, and lines holding only whitespace
            // count as blank.
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                result.add(line);
            }
        }
        return result;
    }

    static void save(String name, byte[] data) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(new File(out, name))) {
            stream.write(data);
        }
    }

    // sr.ini: int locale count; per locale a UTF prefix and the int absolute offset of its block;
    // a block is int count, int 0, then count pairs of int id and UTF text.
    static void writeTexts() throws IOException {
        String locale = "";
        List<Integer> ids = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        for (String line : lines("texts.txt")) {
            // The limit of 2 keeps any spaces inside the text; a line with only an id gets an
            // empty text.
            String[] parts = line.split(" ", 2);
            if (parts[0].equals("locale")) {
                // A later locale line replaces the earlier one, and all ids are gathered into the
                // one block.
                locale = parts[1];
            } else {
                ids.add(Integer.parseInt(parts[0]));
                texts.add(parts.length > 1 ? parts[1] : "");
            }
        }
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(block);
        data.writeInt(ids.size());
        data.writeInt(0);
        for (int i = 0; i < ids.size(); i++) {
            // Ids must strictly ascend, so a duplicate also throws; an empty texts.txt gives a
            // block with count 0.
            if (i > 0 && ids.get(i) <= ids.get(i - 1)) {
                throw new IOException("texts.txt: ids must ascend at " + ids.get(i));
            }
            data.writeInt(ids.get(i));
            data.writeUTF(texts.get(i));
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream head = new DataOutputStream(file);
        head.writeInt(1);
        head.writeUTF(locale);
        // The block starts after the count int, the two-byte UTF length, the locale bytes and this
        // offset int; for locale "en" that is 4+2+2+4 = 12.
        head.writeInt(4 + 2 + locale.getBytes("UTF-8").length + 4);
        head.write(block.toByteArray());
        save("sr.ini", file.toByteArray());
    }

    static void writeArt() throws IOException {
        BufferedImage sheet = null;
        String sheetName = null;
        ByteArrayOutputStream sex = null;
        String sexName = null;
        List<int[]> frames = new ArrayList<>();
        List<String> seqs = new ArrayList<>();
        for (String line : lines("art.txt")) {
            // Splits on runs of whitespace, so columns may be aligned with extra spaces.
            String[] p = line.split("\\s+");
            switch (p[0]) {
                case "png":
                    // Flushes the previous sheet first; savePng ignores the null before the first
                    // png line.
                    savePng(sheet, sheetName);
                    sheetName = "_" + p[1].toUpperCase() + ".png";
                    sheet = new BufferedImage(Integer.parseInt(p[2]), Integer.parseInt(p[3]), BufferedImage.TYPE_INT_ARGB);
                    break;
                case "rect":
                case "oval":
                    // Needs a preceding png line, because it draws onto the current sheet.
                    Graphics2D g = sheet.createGraphics();
                    // The colour is 8 hex digits, ARGB; parsing as long lets values above 7FFFFFFF
                    // through before the cast, and the true flag keeps the top byte as alpha, so
                    // 80FF0000 is half-transparent red.
                    g.setColor(new Color((int) Long.parseLong(p[1], 16), true));
                    int x = Integer.parseInt(p[2]), y = Integer.parseInt(p[3]);
                    int w = Integer.parseInt(p[4]), h = Integer.parseInt(p[5]);
                    if (p[0].equals("rect")) {
                        g.fillRect(x, y, w, h);
                    } else {
                        g.fillOval(x, y, w, h);
                    }
                    g.dispose();
                    break;
                case "sex":
                    // Must run before the clears below, since saveSex reads the collected frames
                    // and sequences.
                    saveSex(sexName, frames, seqs);
                    sexName = "_" + p[1].toUpperCase() + ".sex";
                    frames.clear();
                    seqs.clear();
                    break;
                case "sheet":
                    // Columns are sprite id in hex, then cell width and cell height in decimal.
                    frames.add(new int[] { Integer.parseInt(p[1], 16), Integer.parseInt(p[2]), Integer.parseInt(p[3]) });
                    break;
                case "seq":
                    // Keeps the whole line; saveSex parses it once the animation is complete.
                    seqs.add(line);
                    break;
                case "wav":
                    // The hz and ms columns go to tone, and the file gets the .wav suffix.
                    save(p[1] + ".wav", tone(Integer.parseInt(p[2]), Integer.parseInt(p[3])));
                    break;
                case "raw":
                    save(p[1], archive(Integer.parseInt(p[2]), p[3]));
                    break;
                default:
                    throw new IOException("art.txt: unknown line " + line);
            }
        }
        // Flushes whatever was being built when the file ended.
        savePng(sheet, sheetName);
        saveSex(sexName, frames, seqs);
    }

    static void savePng(BufferedImage sheet, String name) throws IOException {
        if (sheet != null) {
            ImageIO.write(sheet, "png", new File(out, name));
        }
    }

    // Layout read by Controller.load: int header, short version 4096, boolean embedded (false),
    // boolean, byte frame count, per frame sprite id, cell width, cell height, byte sequence count,
    // per sequence boolean loop, byte step count, per step byte frame, byte cell, short x,
    // short y, short duration, boolean mirrored, boolean flipped.
    static void saveSex(String name, List<int[]> frames, List<String> seqs) throws IOException {
        if (name == null) {
            return;
        }
        // Holds one entry per sequence index, so a range shares one parsed line.
        List<String[]> bySequence = new ArrayList<>();
        for (String line : seqs) {
            String[] p = line.split("\\s+");
            // A seq line reads "seq first-last mode step...", with each step as
            // frame.cell.x.y.duration.
            String[] range = p[1].split("-");
            int first = Integer.parseInt(range[0]);
            int last = Integer.parseInt(range[1]);
            // Ranges must start at 0 and follow without gaps: after "seq 0-2" the next one must
            // start at 3.
            if (first != bySequence.size()) {
                throw new IOException(name + ": sequences must follow each other at " + first);
            }
            for (int s = first; s <= last; s++) {
                bySequence.add(p);
            }
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(buffer);
        data.writeInt(0);
        data.writeShort(4096);
        data.writeBoolean(false);
        data.writeBoolean(false);
        // Counts and ids go out as single bytes, which keep only the low 8 bits, so each must stay
        // below 256.
        data.writeByte(frames.size());
        for (int[] frame : frames) {
            data.writeByte(frame[0]);
            data.writeByte(frame[1]);
            data.writeByte(frame[2]);
        }
        data.writeByte(bySequence.size());
        for (String[] p : bySequence) {
            // Any mode word other than "loop" gives a non-looping sequence.
            data.writeBoolean(p[2].equals("loop"));
            // Columns from the fourth onward are the steps.
            data.writeByte(p.length - 3);
            for (int i = 3; i < p.length; i++) {
                String[] step = p[i].split("\\.");
                data.writeByte(Integer.parseInt(step[0]));
                data.writeByte(Integer.parseInt(step[1]));
                data.writeShort(Integer.parseInt(step[2]));
                data.writeShort(Integer.parseInt(step[3]));
                data.writeShort(Integer.parseInt(step[4]));
                data.writeBoolean(false);
                data.writeBoolean(false);
            }
        }
        save(name, buffer.toByteArray());
    }

    // res.raw: 4 bytes, a count byte, per entry id, flags, int offset from the end of the index
    // and int size, then the data.
    static byte[] archive(int id, String file) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String line : lines(file)) {
            for (String number : line.split("\\s+")) {
                // Each decimal number is one byte of data, again keeping only its low 8 bits.
                body.write(Integer.parseInt(number));
            }
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(buffer);
        data.writeInt(0);
        data.writeByte(1);
        data.writeByte(id);
        // Flags 0 and offset 0 put the data straight after the 15-byte index, holding a single
        // entry.
        data.writeByte(0);
        data.writeInt(0);
        data.writeInt(body.size());
        data.write(body.toByteArray());
        return buffer.toByteArray();
    }

    // 8 kHz, 8-bit mono PCM WAV of a square tone.
    static byte[] tone(int hz, int ms) throws IOException {
        // For example 250 ms gives 2000 samples, one byte each.
        int samples = 8000 * ms / 1000;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write("RIFF".getBytes("US-ASCII"));
        // The RIFF size counts everything after its first 8 bytes: 36 header bytes plus the
        // samples.
        littleInt(buffer, 36 + samples, 4);
        buffer.write("WAVEfmt ".getBytes("US-ASCII"));
        littleInt(buffer, 16, 4);
        littleInt(buffer, 1, 2);
        littleInt(buffer, 1, 2);
        littleInt(buffer, 8000, 4);
        littleInt(buffer, 8000, 4);
        littleInt(buffer, 1, 2);
        littleInt(buffer, 8, 2);
        buffer.write("data".getBytes("US-ASCII"));
        littleInt(buffer, samples, 4);
        for (int i = 0; i < samples; i++) {
            // i*hz*2/8000 counts half-periods, so the level flips at each one; at 1000 Hz samples
            // 0–3 are 0xA0 and 4–7 are 0x60, around the 8-bit midpoint 0x80.
            buffer.write((i * hz * 2 / 8000) % 2 == 0 ? 0xA0 : 0x60);
        }
        return buffer.toByteArray();
    }

    static void littleInt(ByteArrayOutputStream buffer, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            // Writes the lowest byte first, so 8000 (0x1F40) with 4 bytes becomes 40 1F 00 00.
            buffer.write(value >> (8 * i) & 0xFF);
        }
    }
}
