package welredex.ml.rs;

import java.text.MessageFormat;
import java.util.ResourceBundle;

// the message texts, one per RSException.RSE, from welredex/ml/rs/messages.properties
class Resource
{
    private static ResourceBundle messages;

    static
    { loadDefault();
    }

    // loads the default message texts
    static void loadDefault()
    { messages = ResourceBundle.getBundle( "welredex.ml.rs.messages" );
    }

    // the text stored under key, with {0}, {1}, ... filled in from args
    static String getString( String key, Object... args )
    { return MessageFormat.format( messages.getString( key ), args );
    }
}
