import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage
{
	public static boolean	flag	= false;
	public static byte[]	buffer;
	private static RecordStore	store	= null;


	private static final int readInt( byte abyte0[], int i )
	{
		int j = ( abyte0[ i++ ] & 0xff ) << 24;
		j += ( abyte0[ i++ ] & 0xff ) << 16;
		j += ( abyte0[ i++ ] & 0xff ) << 8;
		j += abyte0[ i ] & 0xff;
		return j;
	}


	private static final int writeInt( int i, byte abyte0[], int j )
	{
		abyte0[ j++ ] = ( byte )( ( i >> 24 ) & 0xff );
		abyte0[ j++ ] = ( byte )( ( i >> 16 ) & 0xff );
		abyte0[ j++ ] = ( byte )( ( i >> 8 ) & 0xff );
		abyte0[ j ] = ( byte )( i & 0xff );
		return 4;
	}


	private static final int writeByte( byte byte0, byte abyte0[], int i )
	{
		abyte0[ i ] = byte0;
		return 1;
	}


	private static final boolean resetStore( String s )
	{
		store = null;
		try
		{
			store = RecordStore.openRecordStore( s, true );
			if ( store != null )
			{
				// A store is deleted only once closed; any RecordStoreException lands in the
				// empty catch and still reports success.
				store.closeRecordStore();
				RecordStore.deleteRecordStore( s );
				store = null;
			}
			return true;
		}
		catch ( RecordStoreException recordstoreexception )
		{
		}
		catch ( Exception exception )
		{
			return false;
		}
		return true;
	}


	private static byte[] loadRecord( String s )
	{
		byte abyte0[] = null;
		store = null;
		String s1 = SkySportsQuiz.instance.getAppProperty( "MIDlet-Version" );
		try
		{
			store = RecordStore.openRecordStore( s, false );
			int i = store.getNumRecords();
			if ( i == 0 )
			{
				resetStore( s );
				return null;
			}
			int j = 0;
			// Only the last record survives this loop, and saveRecord always writes exactly one
			// record into a freshly emptied store.
			while ( j < i ) 
			{
				abyte0 = store.getRecord( j + 1 );
				j++;
			}
			store.closeRecordStore();
			// The stored record must begin with the current MIDlet-Version text; a mismatch,
			// including one after an app update, discards the store so old layouts are never
			// parsed.
			if ( !( new String( abyte0, 0, s1.length() ) )
					.equals( s1 ) )
			{
				resetStore( s );
				return null;
			}
		}
		catch ( Exception exception )
		{
			resetStore( s );
			return null;
		}
		return abyte0;
	}


	private static void saveRecord( String s, int i )
	{
		if ( !resetStore( s ) )
		{
			return;
		}
		store = null;
		try
		{
			store = RecordStore.openRecordStore( s, true );
			// When the record does not fit, the store is left empty, so the next load finds no
			// records and returns defaults.
			if ( i > store.getSizeAvailable() )
			{
				store.closeRecordStore();
				return;
			}
			store.addRecord( buffer, 0, i );
			store.closeRecordStore();
		}
		catch ( Exception exception )
		{
			resetStore( s );
			return;
		}
	}


	public static final void loadSettings()
	{
		int i = 0;
		byte abyte0[] = null;
		char c[] = new char[ 5 ];
		// The read order and field widths here must match saveSettings byte for byte; adding or
		// reordering a field on one side only shifts every later value.
		if ( ( abyte0 = loadRecord(
				"SQ" ) ) != null )
		{
			i += SkySportsQuiz.instance
					.getAppProperty( "MIDlet-Version" ).length();
			GameSettings.currentSection = abyte0[ i++ ];
			GameSettings.finalRound = ( abyte0[ i++ ] != 0 );
			QuizScreen.hasSave = ( abyte0[ i++ ] != 0 );
			QuizScreen.hasProgress = ( abyte0[ i++ ] != 0 );
			GameSettings.playerCount = readInt( abyte0, i );
			i += 4;
			GameSettings.humanCount = readInt( abyte0, i );
			i += 4;
			for ( int j = 0; j < 4; j++ )
			{
				GameSettings.playerIconIds[ j ] = readInt( abyte0, i );
				i += 4;
				GameSettings.playerScore[ j ] = readInt( abyte0, i );
				i += 4;
				GameSettings.aiSkill[ j ] = abyte0[ i++ ];
				for ( int k = 0; k < 4; k++ )
				{
					c[ k ] = ( char )abyte0[ i++ ];
				}
				// Names are stored as four single-byte characters padded with spaces, so trim
				// restores names shorter than four; longer names lose everything after the fourth
				// character.
				GameSettings.defaultNames[ j ] = new String( c ).trim();
			}
			
			for (int m = 0; m < 5 ; ++m)
			{
				for (int n = 0; n < GameSettings.pickedBits[m].length ; ++n)
				{
					GameSettings.pickedBits[m][n] = readInt( abyte0, i );
					i += 4;
				}
				GameSettings.pickedCount[m] = readInt( abyte0, i );
				i += 4;
			}
			
			for ( int m = 0; m < 2; m++ )
			{
				for ( int n = 0; n < 4; n++ )
				{
					for ( int k = 0; k < 4; k++ )
					{
						c[ k ] = ( char )abyte0[ i++ ];
					}
					// Unlike player names, labels are not trimmed, so a short label comes back
					// with its padding spaces.
					QuizScreen.labels[ m ][ n ] = new String( c, 0, 4 );
					QuizScreen.scores[ m ][ n ] = readInt( abyte0, i );
					i += 4;
					QuizScreen.flags[ m ][ n ] = readInt( abyte0, i );
					i += 4;
				}
			}
			for ( int j = 0; j < 4; j++ )
			{
				GameSettings.aiNameIndex[ j ] = abyte0[ i++ ];
				for ( int k = 0; k < ( GameSettings.questionsPerSection.length * 2 ); k++ )
				{
					GameSettings.chartValues[ j ][ k ] = readInt( abyte0, i );
					i += 4;
				}
			}
		}
	}


	public static final void saveSettings()
	{
		int i = 0;
		// The fixed 7000-byte buffer must hold the whole layout; overrunning it throws inside the
		// try and nothing is saved.
		buffer = new byte[ 7000 ];
		try
		{
			char ac[] = SkySportsQuiz.instance
					.getAppProperty( "MIDlet-Version" ).toCharArray();
			for ( int j = 0; j < ac.length; j++ )
			{
				// Each version character is truncated to one byte, matching the length-based
				// prefix check in loadRecord.
				buffer[ i++ ] = ( byte )ac[ j ];
			}
			i += writeByte( GameSettings.currentSection, buffer, i );
			buffer[ i++ ] = ( byte )( GameSettings.finalRound ? 1 : 0 );
			buffer[ i++ ] = ( byte )( QuizScreen.hasSave ? 1 : 0 );
			buffer[ i++ ] = ( byte )( QuizScreen.hasProgress ? 1 : 0 );
			
			i += writeInt( GameSettings.playerCount, buffer, i );
			i += writeInt( GameSettings.humanCount, buffer, i );
			for ( int m = 0; m < 4; m++ )
			{
				i += writeInt( GameSettings.playerIconIds[ m ], buffer, i );
				i += writeInt( GameSettings.playerScore[ m ], buffer, i );
				i += writeByte( GameSettings.aiSkill[ m ], buffer, i );
				for ( int k = 0; k < 4; k++ )
				{
					if ( k < GameSettings.defaultNames[ m ].length() )
					{
						buffer[ i++ ] = ( byte )GameSettings.defaultNames[ m ].charAt( k );
					}
					else
					{
						buffer[ i++ ] = 32;
					}
				}
			}
			
			for (int m = 0; m < 5 ; ++m)
			{
				for (int n = 0; n < GameSettings.pickedBits[m].length ; ++n)
				{
					i += writeInt( GameSettings.pickedBits[m][n], buffer, i );
				}
				i += writeInt( GameSettings.pickedCount[m], buffer, i );
			}
			
			for ( int m = 0; m < 2; m++ )
			{
				for ( int n = 0; n < 4; n++ )
				{
					for ( int k = 0; k < 4; k++ )
					{
						if ( k < QuizScreen.labels[ m ][ n ].length() )
						{
							buffer[ i++ ] = ( byte )QuizScreen.labels[ m ][ n ].charAt( k );
						}
						else
						{
							buffer[ i++ ] = 32;
						}
					}
					i += writeInt( QuizScreen.scores[ m ][ n ], buffer, i );
					i += writeInt( QuizScreen.flags[ m ][ n ], buffer, i );
				}
			}
			for ( int m = 0; m < 4; m++ )
			{
				buffer[ i++ ] = GameSettings.aiNameIndex[ m ];
				for ( int k = 0; k < ( GameSettings.questionsPerSection.length * 2 ); k++ )
				{
					i += writeInt( GameSettings.chartValues[ m ][ k ], buffer, i );
				}
			}
			saveRecord(
					"SQ", i );
		}
		catch ( Exception exception )
		{
		}
		buffer = null;
	}


	public static final void loadStrings( int i, String s[], short aword0[] )
	{
		short sc;
		int j = 0;
		int k = 0;
		int l = 0;
		int ai[] = null;
		char ac[] = null;
		DataInputStream dis = null;
		System.gc();
		try
		{
			dis = new DataInputStream( SkySportsQuiz.instance.getClass()
					.getResourceAsStream( GameState.resourcePaths[ i ] ) );
			if ( i < 3 )
			{
				// read this table's offset from the header and jump to it
				dis.skip( ( i * 4 ) );
				// Tables 0 to 2 share a header of 4-byte offsets; after skipping i entries and
				// reading one, the remaining skip subtracts what was already consumed, for example
				// i = 2 and offset 40 skips 8, reads 4, then skips 28.
				dis.skip( dis.readInt() - i * 4 - 4 );
			}
			else
			{
				// Later tables live in files of their own and only skip a 4-byte header.
				dis.skip( 4 );
			}
			ai = new int[ sc = dis.readShort() ];
			ac = new char[ sc = dis.readShort() ];
			for ( j = 0; j < ai.length; j++ )
			{
				ai[ j ] = dis.readByte();
				// Lengths use a 7-bit varint of up to two bytes: 0x85 then 0x02 gives 5 | (2 << 7)
				// = 261.
				if ( ( ai[ j ] & 0x80 ) != 0 )
				{
					ai[ j ] = ( ai[ j ] & 0x7F )
							| ( dis.readByte() << 7 );
				}
			}
			for ( j = 0; j < ai.length; j++ )
			{
				for ( k = 0; k < ai[ j ]; k++ )
				{
					int l1;
					// Bytes are widened to 0 to 255 so each maps to a Latin-1 character.
					if ( ( l1 = dis.readByte() ) < 0 )
					{
						l1 = 256 + l1;
					}
					ac[ k ] = ( char )l1;
				}
				// With no filter every string is kept; otherwise only indices listed in aword0 are
				// built and the rest set to null, though their bytes are still read to keep the
				// stream position.
				if ( aword0 == null )
				{
					s[ j ] = new String( ac, 0, ai[ j ] );
					continue;
				}
				for ( l = 0; l < aword0.length; )
				{
					if ( aword0[ l ] == j )
					{
						break;
					}
					l++;
				}
				if ( l < aword0.length )
				{
					s[ j ] = new String( ac, 0, ai[ j ] );
					continue;
				}
				s[ j ] = null;
			}
		}
		catch ( Exception exception )
		{
		}
		try
		{
			dis.close();
		}
		catch ( Exception exception )
		{
		}
		System.gc();
	}
}
