package welredex.ml.rs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the packets that Packer builds, one at a time, and scans their payload field by field.
 */
public class Unpacker
{
    private final byte[] packet = new byte[65535];   // what follows the length field
    private int opcode;
    private int pos;
    private int end;

    // reads one whole packet; when the stream ends before a packet starts, the opcode is 0
    public void readNextPacket( InputStream in ) throws RSException
    { try
      { opcode = pos = end = 0;
        int read = in.readNBytes( packet, 0, 2 );
        if ( read == 0 ) return;
        int length = read < 2 ? 0 : ((packet[0] & 0xff) << 8) | (packet[1] & 0xff);
        if ( length < 2 || in.readNBytes( packet, 0, length ) < length ) throw new RSException(RSException.RSE.BAD_PROTOCOL);
        end = length;
        opcode = (int)scanUint16();
      }
      catch ( IOException e )
      { throw new RSException(RSException.RSE.BAD_PROTOCOL);
      }
    }

    public int getOpcode() { return opcode; }

    // what is left of the payload
    public int lenRemain() { return end - pos; }

    public long scanUint16() throws RSException
    { if ( lenRemain() < 2 ) throw new RSException(RSException.RSE.BAD_PROTOCOL);
      pos += 2;
      return ((packet[pos - 2] & 0xff) << 8) | (packet[pos - 1] & 0xff);
    }

    public long scanUint32() throws RSException
    { return (scanUint16() << 16) | scanUint16();
    }

    // writes what is left of the payload
    public void scanTheRest( OutputStream out ) throws IOException
    { out.write( packet, pos, end - pos );
      pos = end;
    }
}
