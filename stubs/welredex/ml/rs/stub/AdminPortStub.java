/*
 * A stand-in for the relay server's admin port, so that AdminChannel can be tried and tested here.
 * It is not the relay server: it answers the admin packets from a folder of its own, on HTTPS on
 * this machine's loopback only, with a self-signed key for localhost that it makes with keytool.
 *
 * Settings, as name=value arguments: port (8443; 0 takes a free one), path (/admin), user and
 * password (without a user it checks no credentials), folder (stubdata), version (12), shm, the
 * largest configuration it holds in bytes (1048576).
 * In its folder: stub.p12, the key (store password changeit); relay.ini, the stored configuration;
 * relay.log, a line for each command handled; relay.log.N, the archived logs.
 */
package welredex.ml.rs.stub;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import welredex.ml.rs.Packer;
import welredex.ml.rs.RSException;
import welredex.ml.rs.Unpacker;

public class AdminPortStub
{
    public static final String KEY_PASSWORD = "changeit";

    private final File folder;
    private final int version;
    private final int shm;

    private AdminPortStub( File _folder, int _version, int _shm )
    { folder = _folder;
      version = _version;
      shm = _shm;
    }

    public static void main( String[] args ) throws Exception
    { HttpsServer server = start( args );
      System.out.println( "admin port stand-in listening on https://localhost:" + server.getAddress().getPort() );
    }

    // starts the stand-in with the name=value settings above
    public static HttpsServer start( String... args ) throws Exception
    { Map<String, String> settings = new HashMap<>();
      for ( String arg : args ) settings.put( arg.substring( 0, arg.indexOf('=') ), arg.substring( arg.indexOf('=') + 1 ) );
      File folder = new File( settings.getOrDefault( "folder", "stubdata" ) );
      folder.mkdirs();

      File key = new File( folder, "stub.p12" );
      if ( !key.exists() )
      { Process keytool = new ProcessBuilder( System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-validity", "3650", "-storetype", "PKCS12", "-keystore", key.getPath(), "-storepass", KEY_PASSWORD )
                .inheritIO().start();
        if ( keytool.waitFor() != 0 ) throw new IOException( "keytool could not make " + key );
      }
      KeyManagerFactory keys = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
      keys.init( KeyStore.getInstance( key, KEY_PASSWORD.toCharArray() ), KEY_PASSWORD.toCharArray() );
      SSLContext ssl = SSLContext.getInstance( "TLS" );
      ssl.init( keys.getKeyManagers(), null, null );

      HttpsServer server = HttpsServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(),
                Integer.parseInt( settings.getOrDefault( "port", "8443" ) ) ), 0 );
      server.setHttpsConfigurator( new HttpsConfigurator( ssl ) );
      AdminPortStub stub = new AdminPortStub( folder, Integer.parseInt( settings.getOrDefault( "version", "12" ) ),
                Integer.parseInt( settings.getOrDefault( "shm", "1048576" ) ) );
      HttpContext context = server.createContext( settings.getOrDefault( "path", "/admin" ), stub::handle );
      String user = settings.get( "user" ), password = settings.get( "password" );
      if ( user != null ) context.setAuthenticator( new BasicAuthenticator( "relay server admin" )
      { public boolean checkCredentials( String u, String p ) { return user.equals(u) && p.equals(password); }
      });
      server.start();
      return server;
    }

    // reads the request's packets and answers what is queued at each flush
    private void handle( HttpExchange exchange ) throws IOException
    { ByteArrayOutputStream queued = new ByteArrayOutputStream();
      ByteArrayOutputStream answer = new ByteArrayOutputStream();
      ByteArrayOutputStream config = new ByteArrayOutputStream();
      Packer packer = new Packer();
      Unpacker unpacker = new Unpacker();
      File log = new File( folder, "relay.log" );
      File stored = new File( folder, "relay.ini" );
      try ( InputStream body = exchange.getRequestBody() )
      { for ( unpacker.readNextPacket( body ); unpacker.getOpcode() != 0; unpacker.readNextPacket( body ) )
        { String command;
          switch ( unpacker.getOpcode() )
          { case 40970:
                command = "HELLO";
                packer.putUint16( 3 );
                packer.putUint16( version );
                queue( packer, queued );
                break;
            case 40967:
                command = "FLUSH";
                queued.writeTo( answer );
                queued.reset();
                break;
            case 40968:
                command = "ARCHIVE LOG";
                int n = 1;
                while ( new File( folder, "relay.log." + n ).exists() ) n++;
                if ( !log.renameTo( new File( folder, "relay.log." + n ) ) ) error( packer, queued, 3, "no log to archive" );
                break;
            case 40963:
                config.reset();     // the first chunk starts a new configuration
            case 40964:
                command = "CONFIGURATION CHUNK";
                unpacker.scanTheRest( config );
                break;
            case 40966:
                command = "COMMIT CONFIGURATION";
                if ( config.size() > shm ) error( packer, queued, 0, "out of shared memory" );
                else if ( !isIni( config.toString( StandardCharsets.UTF_8 ) ) ) error( packer, queued, 1, "bad configuration" );
                else Files.write( stored.toPath(), config.toByteArray() );
                config.reset();
                break;
            case 40969:
                command = "GET CONFIGURATION";
                byte[] data = stored.exists() ? Files.readAllBytes( stored.toPath() ) : new byte[0];
                for ( int offset = 0; offset < data.length; offset += 65532 )
                { packer.putUint16( 2 );
                  packer.putRest( data, offset, Math.min( data.length - offset, 65532 ) );
                  queue( packer, queued );
                }
                packer.putUint16( 2 );      // a zero-length DATA ends the configuration
                queue( packer, queued );
                break;
            default:
                command = "UNKNOWN " + unpacker.getOpcode();
                error( packer, queued, 2, "unknown command" );
          }
          Files.writeString( log.toPath(), command + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND );
        }
        exchange.sendResponseHeaders( 200, 0 );
        answer.writeTo( exchange.getResponseBody() );
      }
      catch ( RSException e )
      { exchange.sendResponseHeaders( 400, -1 );
      }
      exchange.close();
    }

    private static void queue( Packer packer, ByteArrayOutputStream queued )
    { packer.theEnd();
      queued.write( packer.getRawPacket(), 0, packer.getRawSize() );
      packer.reset();
    }

    // an ERROR reply: uint32 error id, uint16 size, then the text
    private static void error( Packer packer, ByteArrayOutputStream queued, int id, String text )
    { byte[] bytes = text.getBytes( StandardCharsets.UTF_8 );
      packer.putUint16( 1 );
      packer.putUint16( 0 );
      packer.putUint16( id );
      packer.putUint16( bytes.length );
      packer.putRest( bytes, 0, bytes.length );
      queue( packer, queued );
    }

    // plain ini text: [section] lines, # or ; comments, and name = value lines under a section
    private static boolean isIni( String text )
    { boolean inSection = false;
      for ( String line : text.split( "\\R" ) )
      { line = line.trim();
        if ( line.matches( "\\[[^\\]]+\\]" ) ) inSection = true;
        else if ( !line.isEmpty() && !line.startsWith("#") && !line.startsWith(";") && !(inSection && line.matches( "[^=]+=.*" )) ) return false;
      }
      return true;
    }
}
