/*
 * Packs packets with Packer and reads them back with Unpacker: the largest payload survives whole,
 * an empty stream gives opcode 0, and both a cut packet and reading past the payload give
 * BAD_PROTOCOL. assertFails compares messages because two RSException objects are never equal.
 */
package welredex.ml.rs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

// the packet rules that Packer and Unpacker share
public class PacketCodecTest
{
    private static final RSException BAD_PROTOCOL = new RSException( RSException.RSE.BAD_PROTOCOL );

    private static byte[] packet( int opcode, byte[] payload )
    { Packer packer = new Packer();
      packer.putUint16( opcode );
      packer.putRest( payload, 0, payload.length );
      packer.theEnd();
      // Only the used bytes are copied, since the raw buffer is 65536 long.
      return Arrays.copyOf( packer.getRawPacket(), packer.getRawSize() );
    }

    // run throws an RSException with the message of expected
    static void assertFails( RSException expected, ThrowingRunnable run )
    { assertEquals( expected.getMessage(), assertThrows( RSException.class, run ).getMessage() );
    }

    @Test
    public void fullPacketIsReadBackWholeThenEndOfStream() throws Exception
    { byte[] payload = new byte[65532];
      for ( int i = 0; i < payload.length; i++ ) payload[i] = (byte)i;
      ByteArrayInputStream in = new ByteArrayInputStream( packet( 2, payload ) );
      Unpacker unpacker = new Unpacker();
      unpacker.readNextPacket( in );
      assertEquals( 2, unpacker.getOpcode() );
      ByteArrayOutputStream rest = new ByteArrayOutputStream();
      unpacker.scanTheRest( rest );
      assertArrayEquals( payload, rest.toByteArray() );
      unpacker.readNextPacket( in );
      assertEquals( 0, unpacker.getOpcode() );
    }

    @Test
    public void cutPacketAndScanPastPayloadAreBadProtocol() throws Exception
    { byte[] hello = packet( 3, new byte[] { 4, 5 } );
      // Without the last byte only 3 of the 4 announced bytes arrive.
      assertFails( BAD_PROTOCOL, () -> new Unpacker().readNextPacket( new ByteArrayInputStream( hello, 0, hello.length - 1 ) ) );
      Unpacker unpacker = new Unpacker();
      unpacker.readNextPacket( new ByteArrayInputStream( hello ) );
      assertEquals( 0x405, unpacker.scanUint16() );
      // Nothing is left after 0x0405, and lenRemain() is 0.
      assertFails( BAD_PROTOCOL, unpacker::scanUint16 );
    }
}
