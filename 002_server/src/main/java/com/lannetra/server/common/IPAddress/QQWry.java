/*
 * Loads the whole data file into memory when it is constructed and looks up IPv4 addresses in it.
 * The first two little-endian 4-byte values are the offsets of the first and the last index entry.
 * Each entry takes 7 bytes: a 4-byte start IP and a 3-byte offset to a record that begins with the
 * 4-byte end IP, followed by the area text. findIP turns the dotted address into a number,
 * binary-searches the entries by start IP, rejects the address if it lies past the record's end
 * IP, and readMain reads the area text, following the offsets given by the mode bytes.
 */
package com.lannetra.server.common.IPAddress;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

/**
 * 纯真IP库（qqwry.dat，从 classpath 根目录读取）查询 IP 归属地
 */
public class QQWry {

    private static final String DATA_FILE = "/qqwry.dat";
    private static final Charset GBK = Charset.forName("GBK");

    private final byte[] data;
    private final long indexStart;
    private final long indexEnd;

    public QQWry() throws IOException {
        try (InputStream in = QQWry.class.getResourceAsStream(DATA_FILE)) {
            if (in == null) {
                throw new IOException(DATA_FILE + " not found on the classpath");
            }
            data = IOUtils.toByteArray(in);
        }
        indexStart = read4(0);
        indexEnd = read4(4);
    }

    /**
     * 查询IP所在地区，非IPv4地址返回 null
     */
    public IPZone findIP(String ip) {
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) {
            return null;
        }
        long value = 0;
        for (String p : parts) {
            value = (value << 8) | (Integer.parseInt(p) & 0xFF);
        }
        // 二分查找起始IP不大于该IP的最后一条索引
        long low = 0, high = (indexEnd - indexStart) / 7;
        while (low < high) {
            // Rounding mid up lets low = mid always make progress; the loop ends on the last entry
            // whose start is not above the value, or on entry 0.
            long mid = (low + high + 1) / 2;
            if (read4((int) (indexStart + mid * 7)) <= value) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        int record = read3((int) (indexStart + low * 7 + 4));
        // An end IP below the value means the address falls between two ranges.
        if (read4(record) < value) {
            return null;
        }
        return new IPZone(readMain(record + 4));
    }

    private String readMain(int offset) {
        // A mode byte of 0x01 moves to a 3-byte offset and reads the mode again there; 0x02 moves
        // to one more offset; any other byte is the start of the text itself.
        int mode = data[offset] & 0xFF;
        if (mode == 0x01) {
            offset = read3(offset + 1);
            mode = data[offset] & 0xFF;
        }
        if (mode == 0x02) {
            offset = read3(offset + 1);
        }
        int end = offset;
        while (data[end] != 0) {
            end++;
        }
        // The text runs up to the zero byte and is decoded as GBK.
        return new String(data, offset, end - offset, GBK).trim();
    }

    private long read4(int offset) {
        // Adding the fourth byte as a long keeps values of 2^31 and above positive, so they
        // compare correctly with IPs such as 200.x.x.x.
        return (read3(offset) | ((long) (data[offset + 3] & 0xFF) << 24));
    }

    private int read3(int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8) | ((data[offset + 2] & 0xFF) << 16);
    }

    /**
     * IP所在地区
     */
    public static class IPZone {
        private final String mainInfo;

        public IPZone(String mainInfo) {
            this.mainInfo = mainInfo;
        }

        public String getMainInfo() {
            return mainInfo;
        }
    }
}
