package welredex.ml.rs;

// one relay server of a RelayServerFarm, as AdminChannel reaches its admin port
public class RelayServer
{
    public String host;
    public Integer https_port;
}
