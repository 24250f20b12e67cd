/*
 * Turns a byte array into hexadecimal text returned as ASCII bytes, two output bytes per input
 * byte, by running one shared Bouncy Castle HexEncoder into an in-memory stream.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bouncycastle.util.encoders.Encoder;
import org.bouncycastle.util.encoders.HexEncoder;

public final class Hex
{
    private static final Encoder encoder = new HexEncoder();

    public static byte[] encode(byte[] data)
    {
        return encodeRange(data,data.length);
    }

    private static byte[] encodeRange(byte[] data, int length)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try
        {
            encoder.encode(data,0,length,out);
        }
        catch (IOException e)
        {
            // The checked IOException is rethrown unchecked, so encode needs no throws clause.
            throw new RuntimeException("exception encoding Hex string: "+e);
        }

        return out.toByteArray();
    }
}
