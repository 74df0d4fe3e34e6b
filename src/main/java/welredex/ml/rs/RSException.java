package welredex.ml.rs;

// an error reported by, or while talking to, the relay server's admin port
public class RSException extends Exception
{
    public enum RSE
    { BAD_URL, BAD_AUTH, BAD_HTTP_RESPONSE, BAD_CONFIG, ARCHIVE_LOG_FAILED, OUT_OF_SHM,
      UNKNOWN_ERROR_ID, BAD_PROTOCOL, UNEXPECTED_RESPONSE_PACKET
    }

    public RSException( RSE rse )
    { this( rse, null, null );
    }

    // httpCode and httpMessage are the HTTP status that BAD_HTTP_RESPONSE reports
    public RSException( RSE rse, String httpCode, String httpMessage )
    { super( Resource.getString( rse.name(), httpCode, httpMessage ) );
    }
}
