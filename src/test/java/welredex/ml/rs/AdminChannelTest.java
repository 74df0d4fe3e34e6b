/*
 * Runs AdminChannel's static calls, its instance calls and its command-line main against one HTTPS
 * admin-port server, started once for the whole class in a temporary folder with user admin,
 * password secret, version 1203 and a 200000-byte configuration limit. All tests share that
 * server's folder, so relay.ini, relay.log and the archives carry over between tests; each test
 * that checks the stored configuration first writes one of its own. What main prints is captured
 * by swapping System.out.
 */
package welredex.ml.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static welredex.ml.rs.PacketCodecTest.assertFails;

import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.stream.Stream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import welredex.ml.rs.stub.AdminPortStub;

// AdminChannel's jobs against the stand-in admin port, which all tests share with its one key
public class AdminChannelTest
{
    /**
     * As a class rule the folder exists before startStub runs and lasts until after stopStub, so
     * the key, relay.ini and logs stay for the whole class.
     */
    @ClassRule public static TemporaryFolder folder = new TemporaryFolder();
    /**
     * refusedConfigurationsLeaveTheStoredOne sends SHM + 1 bytes to get OUT_OF_SHM.
     */
    private static final int SHM = 200000;
    private static HttpsServer stub;
    private static String url;

    @BeforeClass
    public static void startStub() throws Exception
    { stub = AdminPortStub.start( "port=0", "folder=" + folder.getRoot(), "user=admin", "password=secret", "version=1203", "shm=" + SHM );
      url = "https://localhost:" + stub.getAddress().getPort() + "/admin";
      // The client trusts the server's self-signed key through the same p12 file; the default SSL
      // context reads these properties when it is first created, so they are set before any test
      // connects.
      System.setProperty( "javax.net.ssl.trustStore", new File( folder.getRoot(), "stub.p12" ).getPath() );
      System.setProperty( "javax.net.ssl.trustStorePassword", AdminPortStub.KEY_PASSWORD );
    }

    @AfterClass
    public static void stopStub()
    { stub.stop( 0 );
    }

    // runs main against the stand-in and returns what it prints
    private static String run( String... switches ) throws Exception
    { String[] args = Stream.concat( Stream.of( "-url", url, "-uid", "admin", "-pwd", "secret" ), Stream.of( switches ) ).toArray( String[]::new );
      PrintStream out = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      System.setOut( new PrintStream( printed ) );     // main hands System.out to SetPrint
      // The finally restores System.out even when main throws, which invalidSwitches relies on.
      try { AdminChannel.main( args ); }
      finally { System.setOut( out ); }
      return printed.toString();
    }

    private static String config() throws Exception
    { return new String( AdminChannel.getRSConfig( url, "admin", "secret" ) );
    }

    private static File file( String text ) throws Exception
    { File file = folder.newFile();
      Files.writeString( file.toPath(), text );
      return file;
    }

    @Test
    public void hello() throws Exception
    { run( "-hello" );
      // 1203 is the version the server was started with.
      assertEquals( 1203, AdminChannel.hello( url, "admin", "secret" ) );
    }

    @Test
    public void ping() throws Exception
    { assertEquals( "", run( "-ping" ) );
    }

    @Test
    public void configurationOfThreeChunksComesBackUnchanged() throws Exception
    { StringBuilder text = new StringBuilder( "[relay_server]\n" );
      // The loop stops only once the text is longer than 131064 = 2 × 65532, so it needs three
      // payloads of at most 65532 bytes on the way out and three DATA packets on the way back, yet
      // stays under SHM.
      for ( int i = 0; text.length() <= 131064; i++ ) text.append( "name" ).append( i ).append( " = value " ).append( i ).append( '\n' );
      run( "-config", file( text.toString() ).getPath() );
      assertEquals( text.toString(), run( "-getRSConfig" ) );
    }

    @Test
    public void archiveLog() throws Exception
    { AdminChannel.ping( url, "admin", "secret" );
      // Archives count from relay.log.1 without gaps, so k existing ones mean the next is
      // relay.log.(k+1); the ping first makes sure relay.log exists.
      int archived = folder.getRoot().list( (dir, name) -> name.startsWith( "relay.log." ) ).length;
      run( "-archiveLog" );
      assertTrue( new File( folder.getRoot(), "relay.log." + (archived + 1) ).exists() );
    }

    @Test
    public void switchesRunInMainsOrder() throws Exception
    { AdminChannel.applyRSConfig( url, "admin", "secret", "[old]\na = 1\n".getBytes() );
      File next = file( "[new]\nb = 2\n" );
      // The whole printed text is the old configuration, even though -config comes first among the
      // switches: the configuration is read before the new one is applied, and the other switches
      // print nothing.
      assertEquals( "[old]\na = 1\n", run( "-config", next.getPath(), "-archiveLog", "-getRSConfig", "-ping", "-hello" ) );
      assertEquals( "[new]\nb = 2\n", config() );
    }

    @Test
    public void farmConfigurationIsAppliedToItsRelayServer() throws Exception
    { RelayServerFarm farm = new RelayServerFarm();
      farm.admin_user = "admin";
      farm.admin_password = "secret";
      farm.admin_extension = "/admin";
      RelayServer server = new RelayServer();
      server.host = "localhost";
      server.https_port = stub.getAddress().getPort();
      // localhost, the port and /admin make the same URL as url.
      AdminChannel channel = new AdminChannel( farm, server );
      channel.connect();
      channel.applyRSConfig();
      channel.disconnect();
      assertEquals( farm.generateRSConfig( server ), config() );
    }

    @Test
    public void connectionErrors()
    { assertFails( new RSException( RSException.RSE.BAD_AUTH ), () -> AdminChannel.ping( url, "admin", "wrong" ) );
      assertFails( new RSException( RSException.RSE.BAD_HTTP_RESPONSE, "404", "Not Found" ),
                   () -> AdminChannel.ping( url.replace( "/admin", "/other" ), "admin", "secret" ) );
      assertFails( new RSException( RSException.RSE.BAD_URL ), () -> new AdminChannel( "localhost/admin", "admin", "secret" ) );
    }

    @Test
    public void refusedConfigurationsLeaveTheStoredOne() throws Exception
    { AdminChannel.applyRSConfig( url, "admin", "secret", "[kept]\n".getBytes() );
      // A name = value line before any section fails the ini check; SHM + 1 bytes fails the size
      // check, which comes first.
      assertFails( new RSException( RSException.RSE.BAD_CONFIG ),
                   () -> AdminChannel.applyRSConfig( url, "admin", "secret", "a = 1\n[late]\n".getBytes() ) );
      assertFails( new RSException( RSException.RSE.OUT_OF_SHM ),
                   () -> AdminChannel.applyRSConfig( url, "admin", "secret", new byte[SHM + 1] ) );
      assertEquals( "[kept]\n", config() );
    }

    @Test
    public void archiveWithoutLogFails() throws Exception
    { Files.deleteIfExists( new File( folder.getRoot(), "relay.log" ).toPath() );
      assertFails( new RSException( RSException.RSE.ARCHIVE_LOG_FAILED ), () -> AdminChannel.archiveLog( url, "admin", "secret" ) );
    }

    @Test
    public void invalidSwitches()
    { assertEquals( "Invalid switch -bogus", assertThrows( Exception.class, () -> AdminChannel.main( new String[] { "-bogus" } ) ).getMessage() );
      // -config is the last argument, so it has no value.
      assertEquals( "Missing -config value", assertThrows( Exception.class, () -> run( "-config" ) ).getMessage() );
    }
}
