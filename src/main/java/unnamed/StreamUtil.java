/*
 * Stream helpers. readAll drains an input stream to its end through a 512-byte buffer and returns
 * the collected bytes. readFully keeps reading until the given buffer is full or the stream ends.
 * Neither helper closes the stream.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtil
{

    private static int BUFFER_SIZE = 512;

    public static byte[] readAll(InputStream input) throws IOException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output);
        return output.toByteArray();

    }

    /**
     * Returns the number of bytes read. This is below buffer.length only when the stream ended
     * first; for an empty buffer it returns 0 without reading.
     */
    public static int readFully(InputStream input, byte[] buffer) throws IOException
    {
        int offset = 0;
        int length = buffer.length;
        while (offset < length)
        {
            int bytesRead = input.read(buffer, offset, length - offset);

            if (bytesRead < 0)
            {
                break;
            }
            offset += bytesRead;
        }

        return offset;
    }

    private static void copy(InputStream input, OutputStream output) throws IOException
    {
        int bytesRead;
        byte[] buffer = new byte[BUFFER_SIZE];
        // A read of 0 bytes writes nothing and loops again; only -1 ends the copy.
        while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0)
        {
            output.write(buffer, 0, bytesRead);
        }

    }
}
