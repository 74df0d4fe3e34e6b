package welredex.ml.rs;

// a farm of relay servers, which share its admin settings
public class RelayServerFarm
{
    public String admin_user;
    public String admin_password;
    public String admin_extension;      // the admin URL's path, written right after the port

    // the configuration text of the farm's relay server rs
    public String generateRSConfig( RelayServer rs )
    { String config = "[relay_server]\n"
                    + "host = " + rs.host + "\n"
                    + "https_port = " + rs.https_port + "\n"
                    + "admin_extension = " + admin_extension + "\n";
      if ( admin_user != null ) config += "admin_user = " + admin_user + "\nadmin_password = " + admin_password + "\n";
      return config;
    }
}
