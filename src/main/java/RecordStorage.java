/*
 * Saves and restores the game's settings, players, picks, high scores and chart values as one byte
 * record in a record store, and reads string tables from bundled resources. saveSettings packs
 * every field into the shared buffer in a fixed order, with the app's version text as a prefix,
 * and passes it to saveRecord. loadSettings gets that record back through loadRecord and reads the
 * fields in the same order. The record is dropped and the store deleted when it is missing, empty
 * or from another version. loadStrings is separate and decodes length-prefixed byte strings from a
 * resource stream.
 */
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage
{
	public static boolean	busy	= false;
	/**
	 * Filled by saveSettings and read by saveRecord during the same call, then set back to null so
	 * the 7000-byte array can be collected.
	 */
	public static byte[]	buffer;
	/**
	 * Shared by every store method and reset to null before each open.
	 */
	private static RecordStore	store	= null;


	/**
	 * Reads four bytes big-endian: bytes 00 00 01 02 give 258.
	 */
	private static final int readInt( byte data[], int offset )
	{
		int value = ( data[ offset++ ] & 0xff ) << 24;
		value += ( data[ offset++ ] & 0xff ) << 16;
		value += ( data[ offset++ ] & 0xff ) << 8;
		value += data[ offset ] & 0xff;
		return value;
	}


	/**
	 * Returns the byte count written so callers can advance their offset with i += writeInt(...).
	 */
	private static final int writeInt( int value, byte data[], int offset )
	{
		data[ offset++ ] = ( byte )( ( value >> 24 ) & 0xff );
		data[ offset++ ] = ( byte )( ( value >> 16 ) & 0xff );
		data[ offset++ ] = ( byte )( ( value >> 8 ) & 0xff );
		data[ offset ] = ( byte )( value & 0xff );
		return 4;
	}


	private static final int writeByte( byte value, byte data[], int offset )
	{
		data[ offset ] = value;
		return 1;
	}


	/**
	 * Opens with create set to true so the later delete has a store to remove even when none
	 * existed. It returns false only for an exception other than RecordStoreException.
	 */
	private static final boolean resetStore( String name )
	{
		store = null;
		try
		{
			store = RecordStore.openRecordStore( name, true );
			if ( store != null )
			{
				// A store is deleted only once closed; any RecordStoreException lands in the
				// empty catch and still reports success.
				store.closeRecordStore();
				RecordStore.deleteRecordStore( name );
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


	/**
	 * Opening with create set to false makes a missing store throw. That lands in the catch, which
	 * deletes the store and returns null, the same as an empty or wrong-version store.
	 */
	private static byte[] loadRecord( String name )
	{
		byte record[] = null;
		store = null;
		String version = SkySportsQuiz.instance.getAppProperty( "MIDlet-Version" );
		try
		{
			store = RecordStore.openRecordStore( name, false );
			int count = store.getNumRecords();
			if ( count == 0 )
			{
				resetStore( name );
				return null;
			}
			int index = 0;
			// Reads every record id from 1 to count and keeps only the last one read.
			while ( index < count ) 
			{
				record = store.getRecord( index + 1 );
				index++;
			}
			store.closeRecordStore();
			// The record must start with the MIDlet-Version text. A shorter record throws here,
			// which also leads to a reset.
			if ( !( new String( record, 0, version.length() ) )
					.equals( version ) )
			{
				resetStore( name );
				return null;
			}
		}
		catch ( Exception exception )
		{
			resetStore( name );
			return null;
		}
		return record;
	}


	private static void saveRecord( String name, int size )
	{
		// Deleting first leaves exactly one record in the store after a successful add.
		if ( !resetStore( name ) )
		{
			return;
		}
		store = null;
		try
		{
			store = RecordStore.openRecordStore( name, true );
			// When the data does not fit, the store is left empty, because it has already been
			// deleted and recreated.
			if ( size > store.getSizeAvailable() )
			{
				store.closeRecordStore();
				return;
			}
			store.addRecord( buffer, 0, size );
			store.closeRecordStore();
		}
		catch ( Exception exception )
		{
			resetStore( name );
			return;
		}
	}


	/**
	 * Offsets must follow saveSettings byte for byte. Reading starts after the version prefix that
	 * loadRecord has already checked.
	 */
	public static final void loadSettings()
	{
		int i = 0;
		byte record[] = null;
		char chars[] = new char[ 5 ];
		if ( ( record = loadRecord(
				"SQ" ) ) != null )
		{
			i += SkySportsQuiz.instance
					.getAppProperty( "MIDlet-Version" ).length();
			GameSettings.currentSection = record[ i++ ];
			GameSettings.finalRound = ( record[ i++ ] != 0 );
			QuizScreen.hasSave = ( record[ i++ ] != 0 );
			QuizScreen.savedMultiplayer = ( record[ i++ ] != 0 );
			GameSettings.playerCount = readInt( record, i );
			i += 4;
			GameSettings.humanCount = readInt( record, i );
			i += 4;
			// Each player takes 17 bytes: icon, score, one skill byte and a 4-byte name.
			for ( int j = 0; j < 4; j++ )
			{
				GameSettings.playerIconIds[ j ] = readInt( record, i );
				i += 4;
				GameSettings.playerScore[ j ] = readInt( record, i );
				i += 4;
				GameSettings.aiSkill[ j ] = record[ i++ ];
				for ( int k = 0; k < 4; k++ )
				{
					chars[ k ] = ( char )record[ i++ ];
				}
				// The unused fifth char stays zero, and trim removes it together with any padding
				// spaces.
				GameSettings.defaultNames[ j ] = new String( chars ).trim();
			}
			
			// The width of each pickedBits row comes from the live array, so changing its size
			// makes older records misread.
			for (int m = 0; m < 5 ; ++m)
			{
				for (int n = 0; n < GameSettings.pickedBits[m].length ; ++n)
				{
					GameSettings.pickedBits[m][n] = readInt( record, i );
					i += 4;
				}
				GameSettings.pickedCount[m] = readInt( record, i );
				i += 4;
			}
			
			for ( int m = 0; m < 2; m++ )
			{
				for ( int n = 0; n < 4; n++ )
				{
					for ( int k = 0; k < 4; k++ )
					{
						chars[ k ] = ( char )record[ i++ ];
					}
					// Unlike player names, high-score names are not trimmed, so a short one comes back
					// with its padding spaces.
					QuizScreen.highScoreNames[ m ][ n ] = new String( chars, 0, 4 );
					QuizScreen.highScores[ m ][ n ] = readInt( record, i );
					i += 4;
					QuizScreen.highScoreIcons[ m ][ n ] = readInt( record, i );
					i += 4;
				}
			}
			for ( int j = 0; j < 4; j++ )
			{
				GameSettings.aiNameIndex[ j ] = record[ i++ ];
				// Each player has questionsPerSection.length * 2 chart ints, matching the count
				// written by saveSettings.
				for ( int k = 0; k < ( GameSettings.questionsPerSection.length * 2 ); k++ )
				{
					GameSettings.chartValues[ j ][ k ] = readInt( record, i );
					i += 4;
				}
			}
		}
	}


	/**
	 * Any exception while packing is swallowed, and nothing is saved in that case.
	 */
	public static final void saveSettings()
	{
		int i = 0;
		buffer = new byte[ 7000 ];
		try
		{
			// The version text is stored one byte per char as the record's prefix, so loadRecord
			// can reject data from other versions.
			char version[] = SkySportsQuiz.instance
					.getAppProperty( "MIDlet-Version" ).toCharArray();
			for ( int j = 0; j < version.length; j++ )
			{
				buffer[ i++ ] = ( byte )version[ j ];
			}
			i += writeByte( GameSettings.currentSection, buffer, i );
			buffer[ i++ ] = ( byte )( GameSettings.finalRound ? 1 : 0 );
			buffer[ i++ ] = ( byte )( QuizScreen.hasSave ? 1 : 0 );
			buffer[ i++ ] = ( byte )( QuizScreen.savedMultiplayer ? 1 : 0 );
			
			i += writeInt( GameSettings.playerCount, buffer, i );
			i += writeInt( GameSettings.humanCount, buffer, i );
			for ( int m = 0; m < 4; m++ )
			{
				i += writeInt( GameSettings.playerIconIds[ m ], buffer, i );
				i += writeInt( GameSettings.playerScore[ m ], buffer, i );
				i += writeByte( GameSettings.aiSkill[ m ], buffer, i );
				// Names are cut or padded with spaces to exactly 4 bytes, and each char keeps only
				// its low 8 bits.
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
						if ( k < QuizScreen.highScoreNames[ m ][ n ].length() )
						{
							buffer[ i++ ] = ( byte )QuizScreen.highScoreNames[ m ][ n ].charAt( k );
						}
						else
						{
							buffer[ i++ ] = 32;
						}
					}
					i += writeInt( QuizScreen.highScores[ m ][ n ], buffer, i );
					i += writeInt( QuizScreen.highScoreIcons[ m ][ n ], buffer, i );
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


	/**
	 * When filter is non-null, strings must have room for every entry in the table, and entries
	 * outside filter come back null.
	 */
	public static final void loadStrings( int table, String strings[], short filter[] )
	{
		int j = 0;
		int k = 0;
		int l = 0;
		int lengths[] = null;
		char chars[] = null;
		DataInputStream dis = null;
		// Collects garbage before and after loading to free memory around the temporary arrays.
		System.gc();
		try
		{
			dis = new DataInputStream( SkySportsQuiz.instance.getClass()
					.getResourceAsStream( GameState.resourcePaths[ table ] ) );
			if ( table < 3 )
			{
				// read this table's offset from the header and jump to it
				dis.skip( ( table * 4 ) );
				// Tables 0 to 2 share a header of 4-byte offsets; after skipping table entries and
				// reading one, the remaining skip subtracts what was already consumed, for example
				// table = 2 and offset 40 skips 8, reads 4, then skips 28.
				dis.skip( dis.readInt() - table * 4 - 4 );
			}
			else
			{
				// Tables 3 and above skip a single 4-byte field and then read their counts.
				dis.skip( 4 );
			}
			// Two shorts follow: the string count and the size of the shared char buffer, which
			// must hold the longest string.
			lengths = new int[ dis.readShort() ];
			chars = new char[ dis.readShort() ];
			for ( j = 0; j < lengths.length; j++ )
			{
				lengths[ j ] = dis.readByte();
				// A length with the high bit set continues into the next byte: 0x85 then 0x02
				// gives 5 | (2 << 7) = 261.
				if ( ( lengths[ j ] & 0x80 ) != 0 )
				{
					lengths[ j ] = ( lengths[ j ] & 0x7F )
							| ( dis.readByte() << 7 );
				}
			}
			for ( j = 0; j < lengths.length; j++ )
			{
				for ( k = 0; k < lengths[ j ]; k++ )
				{
					int value;
					// Bytes are mapped to chars 0 to 255, so -1 becomes 255.
					if ( ( value = dis.readByte() ) < 0 )
					{
						value = 256 + value;
					}
					chars[ k ] = ( char )value;
				}
				// With no filter every string is kept; otherwise only indices listed in filter are
				// built and the rest set to null, though their bytes are still read to keep the
				// stream position.
				if ( filter == null )
				{
					strings[ j ] = new String( chars, 0, lengths[ j ] );
					continue;
				}
				for ( l = 0; l < filter.length; )
				{
					if ( filter[ l ] == j )
					{
						break;
					}
					l++;
				}
				if ( l < filter.length )
				{
					strings[ j ] = new String( chars, 0, lengths[ j ] );
					continue;
				}
				strings[ j ] = null;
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
