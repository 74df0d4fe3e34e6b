package welredex.ml.rs;

/**
 * Builds one packet of the admin protocol: a uint16 length of what follows it, a uint16
 * opcode, then the payload (at most 65532 bytes), all big-endian.
 */
public class Packer
{
    private final byte[] packet = new byte[65536];
    private int size = 2;       // the length field comes first; theEnd writes it

    // appends a big-endian uint16; the first one after an empty packer is the opcode
    public void putUint16( int value )
    { packet[size++] = (byte)(value >> 8);
      packet[size++] = (byte)value;
    }

    // appends length bytes of data from offset
    public void putRest( byte[] data, int offset, int length )
    { System.arraycopy( data, offset, packet, size, length );
      size += length;
    }

    // writes the length field, so that the packet can be sent
    public void theEnd()
    { packet[0] = (byte)((size - 2) >> 8);
      packet[1] = (byte)(size - 2);
    }

    public byte[] getRawPacket() { return packet; }
    public int getRawSize()      { return size; }

    // empties the packer for the next packet
    public void reset()
    { size = 2;
    }
}
