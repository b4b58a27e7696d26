package it.fenletec.walk_by.bluetooth.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import me.aflak.bluetooth.reader.SocketReader;

/**
 * Splits the receiver's byte stream into frames for me.aflak.bluetooth (the library builds it
 * through its (InputStream) constructor). A frame ends at ETX (0x03): the frames are DLE-stuffed,
 * and WalkByBluetooth un-stuffs 10 82 / 10 83 / 10 90 into 02 / 03 / 10, so a bare 0x03 only ever
 * closes a frame. The delimiter is not returned, like the library's own LineReader.
 */
public class DelimiterReader extends SocketReader {
    private static final int DELIMITER = 0x03;

    public DelimiterReader(InputStream inputStream) {
        super(inputStream);
    }

    @Override
    public byte[] read() throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int b;
        while ((b = inputStream.read()) != DELIMITER) {
            if (b == -1) {
                throw new IOException("End of stream");
            }
            frame.write(b);
        }
        return frame.toByteArray();
    }
}
