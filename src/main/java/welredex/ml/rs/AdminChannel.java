package welredex.ml.rs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/******************************************************************************

This is front-line class which connects to the relay server's admin
port to perform tasks such as reconfiguring, pinging, environment
discovery, etc.

Most of the commands on this class (such as hello) will not executed if
there has not been a previous call to 'connect' and some command which
changes the administrative state on the relay server (such as applyRSConfig)
must not be followed by any other command. disconnect() should always be
called.

******************************************************************************/

public class AdminChannel
{
        private RelayServerFarm rsf;
        private RelayServer rs;
	private URL url;
	private String authorization;
	private HttpURLConnection conn;
	private OutputStream out;
	private InputStream in;
	private Packer packer;
	private Unpacker unpacker;

        /**
         * The four timestamps come from System.currentTimeMillis and stay 0 until their step runs,
         * so the durations below only mean something once connect, a command and disconnect have
         * all run.
         */
        private long connectBegin;       // time of beginning of connection
        private long requestBegin;       // time of the beginning of transmission of request
        private long responseBegin;      // time that we began receiving the response
        private long disconnectBegin;    // time that disconnect() was called


        /**
         * For example, connect at 1000, request sent from 1040, response at 1300 and disconnect at
         * 1320 give 40, 260, 20 and 320 ms.
         */
        public long connectMS()  { return requestBegin - connectBegin; }
        public long requestMS()  { return responseBegin - requestBegin; }
        public long responseMS() { return disconnectBegin - responseBegin; }
        public long totalMS()    { return disconnectBegin - connectBegin; }


	// Some helpfully things for testing
	private static PrintStream print = null;
	/**
	 * Only main writes through this stream, to print a retrieved configuration; it stays null
	 * until set.
	 */
	public static void SetPrint(PrintStream p) { print = p; }

        // tell the RS how long the application is willing to stay connected
        public static final int RS_APP_TIMEOUT_MINUTE = 1;

        /**
         * Runs once when the class loads, before any channel can be built.
         */
        static
        { Resource.loadDefault();
        }

	// Create a new session command from an existing Relay Server Config
        // this constructor pulls the admin user, password, host, and port from the RS configuration
        // it can be used to represent the administrative interface of an existing connected relay server
        public AdminChannel(RelayServerFarm _rsf, RelayServer _rs) throws RSException
        {
		super();

                rsf = _rsf;
                rs = _rs;
                // required for talking with the relay server.
                if ( rsf.admin_user != null )
                {
                        // Basic credentials are "user:password" bytes in the platform default
                        // charset, Base64-encoded; with no user name no Authorization header is
                        // sent.
                        authorization = rsf.admin_user + ":" + rsf.admin_password;
                        authorization = "Basic " + Base64.encodeString(authorization.getBytes());
                }
                else authorization = null;

		// check if the URL creation works and things like that
		try
		{
			// Always HTTPS; admin_extension is appended directly after the port, so it forms the
			// path.
			url = new URL( "https://" + rs.host + ":" + rs.https_port.toString() + rsf.admin_extension );
		}
		catch (MalformedURLException e)
		{
			// The cause's message is dropped, and callers see only BAD_URL.
			throw new RSException(RSException.RSE.BAD_URL);
		}
        }

        // connect to the specified URL-- this allows admin access over any relay server
        public AdminChannel( String _address, String _username, String _password ) throws RSException
        {
		super();

                // required for talking with the relay server.
                if ( _username != null )
                {
                        authorization = _username + ":" + _password;
                        authorization = "Basic " + Base64.encodeString(authorization.getBytes());
                }
                else authorization = null;

		// check if the URL creation works and things like that
		try
		{
			// The address is used as given, so it must carry its own scheme, host, port and path.
			url = new URL( _address );
		} catch ( MalformedURLException e )
		{
			throw new RSException(RSException.RSE.BAD_URL);
		}
        }




	// Attempt to connect to the remote server and (if successful)
	// leave an open connection for sending data to the RS
        public synchronized void connect() throws IOException
        { connectBegin = System.currentTimeMillis();
          // All request properties must be set before getOutputStream, because that call opens the
          // connection and HttpURLConnection rejects header changes after that.
          conn = (HttpURLConnection) url.openConnection();
          // The 60 s read timeout matches the one minute advertised in IAS-RS-App-Timeout-Minute.
          conn.setReadTimeout( 60000 );
          conn.setDoOutput(true);
          conn.setDoInput(true);
          conn.setRequestMethod("POST");
          conn.setRequestProperty("User-Agent","welredex.ml.rs.AdminChannel");
          // One request per connection: beginReceive ends the request body, so a channel carries
          // exactly one command.
          conn.setRequestProperty("Connection","close");
          conn.setRequestProperty("IAS-RS-App-Timeout-Minute",String.valueOf(RS_APP_TIMEOUT_MINUTE));
          if ( authorization != null )
          { conn.setRequestProperty("Authorization", authorization );
          }
	  out = conn.getOutputStream();
	  // A fresh packer lets the first command write without a reset, and hello, ping, archiveLog
	  // and getRSConfig rely on that.
	  packer = new Packer();
          requestBegin = System.currentTimeMillis();
        }


        // this routine is the meat (vitals!) of reading any response--
        // it determines the current input stream in order for the unpacker to work.
	private void beginReceive() throws RSException, IOException
	{ responseBegin = System.currentTimeMillis();
          // Dropping the packer makes any further command on this channel fail, which keeps it to
          // one command per connect.
          packer = null;
          out.flush();
	  // Closing the output ends the POST body; only then can the response code be read.
	  out.close();
          int responseCode = conn.getResponseCode();
          switch ( responseCode )
          { case HttpURLConnection.HTTP_OK:
                 in = conn.getInputStream();
                 unpacker = new Unpacker();
                 break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                 throw new RSException(RSException.RSE.BAD_AUTH);
            default:
                 // Any other status carries its code and message in the exception.
                 throw new RSException(RSException.RSE.BAD_HTTP_RESPONSE, String.valueOf(responseCode), conn.getResponseMessage());
          }
	}


        // fetches a packet from the unpacker and determines if it's an ERROR packet,
        // returns true if it's a DATA packet, throws a RSException if it's an error packet
        private boolean hasDataPacket() throws RSException
        { unpacker.readNextPacket( in );
	  // Opcode 0 is end of stream and 1 is an error packet; every other opcode counts as data and
	  // is left in the unpacker for the caller to check.
	  switch (unpacker.getOpcode())
	  {   case 0:
	          // We have reached the end of file
                  return false;
	      case 1:
                  {
                        // error packet: error id followed by the error size, which is not needed
                        int eid = (int)unpacker.scanUint32();
                        // The size field is read only to skip it.
                        unpacker.scanUint16();
                        switch (eid)
                        { case 1:
                                  throw new RSException(RSException.RSE.BAD_CONFIG);
                          case 3:
                                  // couldn't archive the server log at this point
                                  throw new RSException(RSException.RSE.ARCHIVE_LOG_FAILED);
                          case 0:
                                  throw new RSException(RSException.RSE.OUT_OF_SHM);
                          default:
                                  throw new RSException(RSException.RSE.UNKNOWN_ERROR_ID);
                        }
                  }
            // Returns with the unpacker positioned after the opcode, so the caller can scan the
            // payload.
            default:
                  return true;
          }
        }




        // utility function for disconnect: safely closes the underlying stream
        // If we have not started our administrative transaction, this should not
        // be called.  Otherwise, it should be the last user function called.
	// it will explicitly close the output stream, the input stream, and the connection.
	public synchronized void disconnect() throws IOException
	{ disconnectBegin = System.currentTimeMillis();
	  // Each resource is closed only if it was created, so this also runs after a failed connect
	  // or before any command.
	  if ( out != null ) out.close();
          if ( in != null ) in.close();
          if ( conn != null ) conn.disconnect();
          unpacker = null;
        }




	// send a handshake to the server and get the version it reports
	public synchronized int hello() throws RSException, IOException
	{ packer.putUint16(40970);
	  packer.putUint16(0);
	  packer.theEnd();
          out.write( packer.getRawPacket(), 0, packer.getRawSize() );

          // ask for an immediate response
	  packer.reset();
	  // 40967 is the flush packet that makes the server answer; every command ends with it.
	  packer.putUint16(40967);
	  packer.theEnd();
	  out.write( packer.getRawPacket(), 0, packer.getRawSize() );

          beginReceive();

          // we expect a HELLO packet
          if ( !hasDataPacket() ) throw new RSException(RSException.RSE.BAD_PROTOCOL);

          // we're only interested in the HELLO packet-- the version ID reported by the server
	  if ( unpacker.getOpcode() != 3 ) throw new RSException(RSException.RSE.BAD_PROTOCOL);
	  // The HELLO payload is a single uint16 version.
	  int returnVersion = (int)unpacker.scanUint16();

          // we expect nothing after a HELLO packet-- so complain if there's anything we don't understand!
          if ( hasDataPacket() ) throw new RSException(RSException.RSE.UNEXPECTED_RESPONSE_PACKET);

	  return returnVersion;
	}




	// send a ping packet to the server
	public synchronized void ping() throws RSException, IOException
	{
	  packer.putUint16(40967);
	  packer.theEnd();
          out.write( packer.getRawPacket(), 0, packer.getRawSize() );

          // Errors reported by the server surface here as an RSException from hasDataPacket.
          beginReceive();

          // we do NOT expect ANY packet
          if ( hasDataPacket() ) throw new RSException(RSException.RSE.UNEXPECTED_RESPONSE_PACKET);

	}



	// request that the server immediately archive its internal log
	public synchronized void archiveLog() throws RSException, IOException
	{ packer.putUint16(40968);
	  packer.theEnd();
          out.write( packer.getRawPacket(), 0, packer.getRawSize() );

          // set up a flush command so the request gets processed
          packer.reset();
	  packer.putUint16(40967);
	  packer.theEnd();
          out.write( packer.getRawPacket(), 0, packer.getRawSize() );

          // A server-side archive failure arrives as error id 3 and is raised as
          // ARCHIVE_LOG_FAILED.
          beginReceive();
          if ( hasDataPacket() ) throw new RSException(RSException.RSE.UNEXPECTED_RESPONSE_PACKET);
	}



       // update the server's configuration file—
       // if it is not valid, throw a BadConfig error
	public synchronized void applyRSConfig() throws RSException, IOException
	{ applyRSConfig( rsf.generateRSConfig(rs).getBytes() );
	}
     /**
      * Sends configBuf in chunks of at most 65532 bytes, the first under 40963 and the rest under
      * 40964, then commit 40966 and flush 40967. For example, 150000 bytes go as 65532, 65532 and
      * 18936. An empty array sends no chunk, only commit and flush.
      */
     public synchronized void applyRSConfig( byte[] configBuf ) throws RSException, IOException
     {
        for ( int newConfigOffset = 0; newConfigOffset < configBuf.length; newConfigOffset += 65532 )
        {
            // we have at least one more chunk of data to send
            int toWrite = Math.min( configBuf.length - newConfigOffset, 65532 );
            // The packer is reused, so each chunk needs a reset; this also makes the method usable
            // as the first command.
            packer.reset();
            if ( newConfigOffset == 0 ) packer.putUint16( 40963 );
            else packer.putUint16( 40964 );
            packer.putRest( configBuf, newConfigOffset, toWrite );
            packer.theEnd();
            out.write( packer.getRawPacket(), 0, packer.getRawSize() );
        }

        // tell the RS it's time to commit the change-- if the change is bad, we get the BAD_CONFIG
        packer.reset();
	// A rejected configuration comes back as error id 1 and is raised as BAD_CONFIG when the
	// response is read.
	packer.putUint16(40966);
	packer.theEnd();
        out.write( packer.getRawPacket(), 0, packer.getRawSize() );

        // flush our communication channels to make sure our command is processed
        packer.reset();
	packer.putUint16(40967);
	packer.theEnd();
	out.write( packer.getRawPacket(), 0, packer.getRawSize() );

        beginReceive();

        // we're done, we expect no data packet back
        if ( hasDataPacket() ) throw new RSException(RSException.RSE.UNEXPECTED_RESPONSE_PACKET);
    }

    /**
     * Returns the server's configuration as raw bytes, gathered from opcode-2 data packets until a
     * zero-length one ends it.
     */
    public synchronized byte[] getRSConfig() throws RSException, IOException
    {
	packer.putUint16(40969);
	packer.theEnd();
	out.write( packer.getRawPacket(), 0, packer.getRawSize() );

        // flush our communication channels to make sure our command is processed
        packer.reset();
	packer.putUint16(40967);
	packer.theEnd();
	out.write( packer.getRawPacket(), 0, packer.getRawSize() );

        beginReceive();

        boolean foundZeroLengthData = false;
        // This local buffer shadows the field out, which beginReceive has already closed.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while ( hasDataPacket() )
        {
            // all we are expecting here is a bunch of Data packets
            if ( unpacker.getOpcode() != 2 ) throw new RSException(RSException.RSE.BAD_PROTOCOL);
            if ( unpacker.lenRemain() == 0 )
            {    // zero-length data packet indicates we should STOP
                 foundZeroLengthData = true;
                 break;
            }
            unpacker.scanTheRest( out );        // for now, store the config in an in-memory buffer.
        }
        // Reaching the end of the stream without the zero-length terminator counts as a protocol
        // error.
        if ( !foundZeroLengthData ) throw new RSException(RSException.RSE.BAD_PROTOCOL);

        // we expect NOTHING else to arrive from the server
        if ( hasDataPacket() ) throw new RSException(RSException.RSE.UNEXPECTED_RESPONSE_PACKET);
        return out.toByteArray();
    }



      // say hello to the server at the given address and return its version
      public static int hello( String address, String username, String password ) throws RSException, IOException
      { AdminChannel channel = new AdminChannel( address, username, password );
        // Each static helper builds its own channel, since a channel carries one command.
        channel.connect();
        try { return channel.hello(); }
        finally { channel.disconnect(); }
      }

      public static void ping( String address, String username, String password ) throws RSException, IOException
      { AdminChannel channel = new AdminChannel( address, username, password );
        channel.connect();
        try { channel.ping(); }
        finally { channel.disconnect(); }
      }

      // update the server's configuration file—
      // if it is not valid, throw a BadConfig error
      public static void applyRSConfig( String address, String username, String password, byte config[] ) throws RSException, IOException
      { AdminChannel channel = new AdminChannel( address, username, password );
        channel.connect();
        try { channel.applyRSConfig( config ); }
        finally { channel.disconnect(); }
      }

       // retrieve the config file from the server
      public static byte[] getRSConfig( String address, String username, String password ) throws RSException, IOException
      { AdminChannel channel = new AdminChannel( address, username, password );
        channel.connect();
        try { return channel.getRSConfig(); }
	finally { channel.disconnect(); }
      }


        // archive the current log file
        public static void archiveLog( String address, String username, String password ) throws RSException, IOException
        { AdminChannel channel = new AdminChannel( address, username, password );
          channel.connect();
          try { channel.archiveLog(); }
          finally { channel.disconnect(); }
        }




      public static void main( String args[] ) throws Exception
      {
        String url = null;
        String uid = null;
        String pwd = null;
        boolean do_ping = false;
        boolean do_retrieve_cfg = false;
        boolean do_hello = false;
        boolean do_archive_log = false;
        String new_config_path = null;

        SetPrint(System.out);
        // Switches may come in any order and combine; a repeated -url, -uid, -pwd or -config
        // overwrites the earlier value.
        for ( int i = 0; i < args.length; ++i )
        {
          if ( args[i].equals("-url") )
          { ++i; if ( i >= args.length ) throw new Exception("Missing -url value"); url = args[i]; }
          else if ( args[i].equals("-uid") )
          { ++i; if ( i >= args.length ) throw new Exception("Missing -uid value"); uid = args[i]; }
          else if ( args[i].equals("-pwd") )
          { ++i; if ( i >= args.length ) throw new Exception("Missing -pwd value"); pwd = args[i]; }
          else if ( args[i].equals("-ping") )
          {	do_ping = true; }
          else if ( args[i].equals("-getRSConfig") )
	  { 	do_retrieve_cfg = true;	}
	  else if ( args[i].equals("-hello") )
	  { do_hello = true; }
          else if ( args[i].equals("-archiveLog") )
          { do_archive_log = true; }
          else if ( args[i].equals("-config") )
          { ++i; if ( i >= args.length ) throw new Exception("Missing -config value"); new_config_path = args[i]; }
          else throw new Exception("Invalid switch " + args[i] );
        }

        // Actions run in this fixed order, each over its own connection, whatever the switch
        // order.
        if ( do_hello ) hello( url, uid, pwd );
        if ( do_ping ) ping( url, uid, pwd );
        if ( do_retrieve_cfg )
        { byte rs_config[] = getRSConfig( url, uid, pwd );
          for ( int i = 0; i < rs_config.length; ++i ) print.print((char)rs_config[i]);
        }
        if ( do_archive_log ) archiveLog( url, uid, pwd );
        if ( new_config_path != null )
        { File cfg_file = new File(new_config_path);
          // The file length is cast to int, and the whole file is held in memory.
          int cfg_len = (int)cfg_file.length();
          FileInputStream in = new FileInputStream(cfg_file);
          byte cfg_buf[] = new byte[cfg_len];
          // read may return fewer bytes than asked, so loop until the buffer is full or the stream
          // ends.
          for ( int already_read = 0; already_read < cfg_len; )
          { int read = in.read( cfg_buf, already_read, cfg_len - already_read );
            if ( read == -1 ) break;
            already_read += read;
          }
          applyRSConfig( url, uid, pwd, cfg_buf );
          in.close();
        }
      }
}
