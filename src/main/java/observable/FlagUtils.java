package observable;

/**
 * Utility functions.
 */
public final class FlagUtils
{
	/** 2 to the power of 30. */
    public final static int highBit = (int) Math.pow( 2, 30 );
    
    /** Check if flag is set. */
    public final static boolean hasFlag( int flags, int flag )
    {
    	// True only when every bit of flag is set in flags. A zero flag always matches.
    	return (flags & flag) == flag;
    }
    
    /** Enable/Disable flag. */
    public static int mergeFlags( int flags, int flag, boolean on )
    {
    	 // ~(~flags | flag) equals flags & ~flag; e.g. flags 0b110 with flag 0b010 off gives
    	 // 0b100.
    	 return on ? ( flags | flag ) : ~( ~flags | flag );
    }
}
