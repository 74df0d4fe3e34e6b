package welredex.ml.rs;

// Base64 text for the Basic Authorization header
class Base64
{
    static String encodeString( byte[] data )
    { return java.util.Base64.getEncoder().encodeToString( data );
    }
}
