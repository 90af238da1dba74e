package com.sellenex.crashdoctor.parse;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/**
 * Reads a bounded tail of a log file (bounded heap on large logs) without ever throwing, so one
 * bad/locked file can never abort a scan. Decoding is lossy UTF-8 so an irregular byte cannot fail the read.
 */
public final class SafeFileReader {

    /**
     * 4 MiB.
     */
    public static final int DEFAULT_MAX_BYTES = 4 * 1024 * 1024;

    private SafeFileReader() {}

    /**
     * Reads the last {@code maxBytes}. Empty when the file is missing/unreadable. Never throws.
     */
    public static Optional<FileText> readTail(Path file, int maxBytes) {
        if (file == null || !Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try (SeekableByteChannel channel = Files.newByteChannel(file)) {
            long size = channel.size();
            boolean truncated = size > maxBytes;
            if (truncated) {
                channel.position(size - maxBytes);
            }
            // The cast cannot overflow, because the result is at most maxBytes.
            int toRead = (int) Math.min(size, maxBytes);
            ByteBuffer buffer = ByteBuffer.allocate(toRead);
            // read() may return fewer bytes than asked. The loop stops when the buffer is full or
            // at end of file (-1). A file that shrank leaves only the bytes actually read.
            while (buffer.hasRemaining() && channel.read(buffer) >= 0) {
                // fill the buffer
            }
            buffer.flip();
            String text = decodeLossy(buffer);
            if (truncated) {
                // Drop the first (likely partial) line so no multi-byte char or stack frame is split.
                int firstNewline = text.indexOf('\n');
                if (firstNewline >= 0) {
                    text = text.substring(firstNewline + 1);
                }
            }
            // truncatedAtStart is true whenever the file is larger than maxBytes.
            return Optional.of(new FileText(file, text, truncated));
        } catch (IOException | RuntimeException e) {
            // A single unreadable file yields empty instead of failing the caller.
            return Optional.empty();
        }
    }

    private static String decodeLossy(ByteBuffer buffer) {
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        try {
            return decoder.decode(buffer).toString();
        } catch (CharacterCodingException e) {
            // Reads the backing array from 0 to limit, regardless of how far decode got. This
            // works because the buffer came from allocate().
            return new String(buffer.array(), 0, buffer.limit(), StandardCharsets.UTF_8);
        }
    }
}
