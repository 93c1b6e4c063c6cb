/*
 * Constructing it creates a StringBuffer and a Hashtable and keeps neither.
 */
import java.util.Hashtable;

final class ScratchHolder
{

    ScratchHolder()
    {
        new StringBuffer();
        new Hashtable();
    }
}
