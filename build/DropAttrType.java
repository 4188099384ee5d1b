/*
 * A build step after Debian's aapt: drops the empty attr type that aapt always numbers 1 from a
 * linked resource file (.ap_), so drawable, raw and the rest move down one type id to the ids in
 * R.java. It removes attr's typeSpec chunk and its name from the type-string pool, moves every
 * later type id down by one, and does the same to each 0x7fTT reference in resources.arsc and in
 * the binary AndroidManifest.xml. Run: java build/DropAttrType.java target/netmonitor.ap_
 */
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class DropAttrType {

    public static void main(String[] args) throws Exception {
        Path apk = Path.of(args[0]);
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (ZipFile zip = new ZipFile(apk.toFile())) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                files.put(e.getName(), zip.getInputStream(e).readAllBytes());
            }
        }
        byte[] table = files.get("resources.arsc");
        if (typeName(table, 0).equals("attr")) {
            files.put("resources.arsc", dropAttr(table));
            files.put("AndroidManifest.xml", moveXmlRefs(files.get("AndroidManifest.xml")));
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk.toFile()))) {
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                // Stored, as aapt leaves resources.arsc, so it can be read in place.
                ZipEntry e = new ZipEntry(f.getKey());
                CRC32 crc = new CRC32();
                crc.update(f.getValue());
                e.setMethod(ZipEntry.STORED);
                e.setSize(f.getValue().length);
                e.setCrc(crc.getValue());
                out.putNextEntry(e);
                out.write(f.getValue());
                out.closeEntry();
            }
        }
    }

    private static ByteBuffer le(byte[] b) { return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN); }

    /** Offset of the one package chunk: after the table header and the global string pool. */
    private static int packageAt(byte[] t) {
        ByteBuffer b = le(t);
        int pool = b.getShort(2) & 0xffff;
        return pool + b.getInt(pool + 4);
    }

    private static String typeName(byte[] t, int index) {
        int pkg = packageAt(t);
        return strings(t, pkg + le(t).getInt(pkg + 268)).get(index);
    }

    /** The strings of the string-pool chunk at {@code at}. */
    private static List<String> strings(byte[] t, int at) {
        ByteBuffer b = le(t);
        int count = b.getInt(at + 8);
        boolean utf8 = (b.getInt(at + 16) & 0x100) != 0;
        int data = at + b.getInt(at + 20);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int p = data + b.getInt(at + (b.getShort(at + 2) & 0xffff) + 4 * i);
            if (utf8) {
                p += (t[p] & 0x80) != 0 ? 2 : 1;                 // length in characters
                int n = t[p] & 0x7f;
                if ((t[p] & 0x80) != 0) { n = (n << 8) | (t[p + 1] & 0xff); p++; }
                out.add(new String(t, p + 1, n, java.nio.charset.StandardCharsets.UTF_8));
            } else {
                int n = b.getShort(p) & 0xffff;
                if ((n & 0x8000) != 0) { n = ((n & 0x7fff) << 16) | (b.getShort(p + 2) & 0xffff); p += 2; }
                out.add(new String(t, p + 2, 2 * n, java.nio.charset.StandardCharsets.UTF_16LE));
            }
        }
        return out;
    }

    /** A UTF-16 string pool holding {@code list}, with no styles. */
    private static byte[] pool(List<String> list) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] offsets = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            offsets[i] = data.size();
            String s = list.get(i);
            ByteBuffer b = ByteBuffer.allocate(2 + 2 * s.length() + 2).order(ByteOrder.LITTLE_ENDIAN);
            b.putShort((short) s.length());
            for (char c : s.toCharArray()) b.putChar(c);
            b.putShort((short) 0);
            data.writeBytes(b.array());
        }
        while (data.size() % 4 != 0) data.write(0);
        int start = 28 + 4 * list.size();
        ByteBuffer b = ByteBuffer.allocate(start + data.size()).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 0x0001).putShort((short) 28).putInt(start + data.size());
        b.putInt(list.size()).putInt(0).putInt(0).putInt(start).putInt(0);
        for (int o : offsets) b.putInt(o);
        b.put(data.toByteArray());
        return b.array();
    }

    private static byte[] dropAttr(byte[] t) {
        ByteBuffer b = le(t);
        int pkg = packageAt(t);
        int pkgHeader = b.getShort(pkg + 2) & 0xffff;
        int typePool = pkg + b.getInt(pkg + 268);
        int keyPool = pkg + b.getInt(pkg + 276);
        List<String> types = strings(t, typePool);
        byte[] newTypes = pool(types.subList(1, types.size()));

        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        int end = pkg + b.getInt(pkg + 4);
        for (int at = keyPool + b.getInt(keyPool + 4); at < end; ) {
            int type = b.getShort(at) & 0xffff, size = b.getInt(at + 4);
            byte[] chunk = java.util.Arrays.copyOfRange(t, at, at + size);
            at += size;
            if (type == 0x0202 || type == 0x0201) {          // typeSpec, type
                if (chunk[8] == 1) continue;                 // attr: empty, dropped
                chunk[8]--;
                if (type == 0x0201) moveTableRefs(chunk);
            }
            chunks.writeBytes(chunk);
        }
        byte[] keys = java.util.Arrays.copyOfRange(t, keyPool, keyPool + b.getInt(keyPool + 4));
        int pkgSize = pkgHeader + newTypes.length + keys.length + chunks.size();
        ByteBuffer out = ByteBuffer.allocate(pkg + pkgSize).order(ByteOrder.LITTLE_ENDIAN);
        out.put(t, 0, pkg + pkgHeader);
        out.putInt(4, pkg + pkgSize);
        out.putInt(pkg + 4, pkgSize);
        out.putInt(pkg + 268, pkgHeader);
        out.putInt(pkg + 272, types.size() - 1);
        out.putInt(pkg + 276, pkgHeader + newTypes.length);
        out.put(newTypes).put(keys).put(chunks.toByteArray());
        return out.array();
    }

    private static int moved(int ref) {
        return (ref >>> 24) == 0x7f && ((ref >>> 16) & 0xff) > 1 ? ref - 0x10000 : ref;
    }

    /** Moves the references held by the entries of one type chunk. */
    private static void moveTableRefs(byte[] c) {
        ByteBuffer b = le(c);
        int header = b.getShort(2) & 0xffff, count = b.getInt(12), entries = b.getInt(16);
        for (int i = 0; i < count; i++) {
            int off = b.getInt(header + 4 * i);
            if (off == -1) continue;
            int e = entries + off, flags = b.getShort(e + 2) & 0xffff;
            if ((flags & 0x0001) == 0) { moveValue(b, e + 8); continue; }
            b.putInt(e + 8, moved(b.getInt(e + 8)));         // parent
            int n = b.getInt(e + 12);
            for (int m = 0, p = e + (b.getShort(e) & 0xffff); m < n; m++, p += 12) {
                b.putInt(p, moved(b.getInt(p)));
                moveValue(b, p + 4);
            }
        }
    }

    /** Res_value at {@code v}: references and attribute references carry a resource id. */
    private static void moveValue(ByteBuffer b, int v) {
        int type = b.get(v + 3) & 0xff;
        if (type == 0x01 || type == 0x02) b.putInt(v + 4, moved(b.getInt(v + 4)));
    }

    /** Moves the references in the attributes of a binary XML file. */
    private static byte[] moveXmlRefs(byte[] x) {
        ByteBuffer b = le(x);
        for (int at = b.getShort(2) & 0xffff; at < x.length; at += b.getInt(at + 4)) {
            if ((b.getShort(at) & 0xffff) != 0x0102) continue;  // start element
            int ext = at + (b.getShort(at + 2) & 0xffff);
            int first = ext + (b.getShort(ext + 8) & 0xffff);
            int size = b.getShort(ext + 10) & 0xffff, count = b.getShort(ext + 12) & 0xffff;
            for (int i = 0; i < count; i++) moveValue(b, first + i * size + 12);
        }
        return x;
    }
}
