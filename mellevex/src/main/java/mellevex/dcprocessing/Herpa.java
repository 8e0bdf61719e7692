package mellevex.dcprocessing;

import mellevex.dicom.DicomParser;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.types.number.IMTypeATNM;
import mellevex.util.Helper;
import mellevex.util.Lock;
import mellevex.util.RepositoryHandler;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Streams a study's thumbnails and processed files into one output, either a HERPA stream or the
 * per-study blob file. Each blob record is a 2-byte little-endian name length, the name, a 4-byte
 * little-endian size and then the payload. HERPA output: unless the thumbnail mode is NONE, 'T'
 * ('t' in part modes 1 and 2), a 2-byte little-endian count, that many thumbnail records and a
 * 4-byte zero; then, except in part mode 2, the processed-file records, each a type char and a
 * record, after "DEF" in a deflate stream when pre-compressed. A missing payload has size 0.
 */
public class Herpa
{
	private static int DEBUGCNT = 0;
	private BufferedWriter m_debugWriter = null;
	private static final String HERPA_CONF = IMEnv.ENV_CONF + "/herpa.cfg";
	private final boolean DO_DEBUG = "true".equals( IMEnv.getConfigProperty( HERPA_CONF, "doDebug", "false" ) );
	private final int THREAD_LIMIT = getIntFromCfg( "thread_limit", 4 );
	private final int m_outputBufferSize = getIntFromCfg( "buffer_size", 64 * 1024 );
	private final int m_blobBufferSize = getIntFromCfg( "blob_buffer_size", 4 * 1024 * 1024 );
	/**
	 * Read once, when the class loads, and shared by all instances.
	 */
	private static boolean m_useBlob = "true".equals( IMEnv.getConfigProperty( HERPA_CONF, "useBlob", "false" ) );
	public static final TagMode m_tagMode = TagMode.fromConf();
	private static final String HERPATAG = "herpaTag";
	public static final String CACHETAG = "CacheTag";

	// Counters incremented by the nested reader jobs
	private int FRTCNT = 0;
	private int FROCNT = 0;

	public static boolean useBlob()
	{
		return m_useBlob;
	}

	/**
	 * Accepts a plain number or one with a case-sensitive "k" or "M" suffix. Example: "64k" gives
	 * 65536 and "4M" gives 4194304. A value that fails to parse is logged, and the default is
	 * returned.
	 */
	private int getIntFromCfg(String itemName, int defaultVal)
	{
		String strValue = IMEnv.getConfigProperty( HERPA_CONF, itemName );
		if (strValue != null)
			try{
				int multiplier = 1;
				if(strValue.endsWith( "k" ))
				{
					multiplier = 1024;
					strValue = strValue.substring( 0, strValue.length() - 1 );
				}
				else if(strValue.endsWith( "M" ))
				{
					multiplier = 1024 * 1024;
					strValue = strValue.substring( 0, strValue.length() - 1 );
				}
				return multiplier * Integer.parseInt( strValue );
			}catch(Throwable t)
		{
			Helper.defaultCatch( t );
		}
		return defaultVal;
	}

	/**
	* Formats a millisecond timestamp as a 24h time string (HH:mm:ss.SSS)
	* 
	* @param l the timestamp in milliseconds
	* @return the formatted time, or an empty string on failure
	*/
	private static String longToTime(long l)
	{
		try
		{
			Date date = new Date( l );
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime( date );
			StringBuffer s = new StringBuffer();
			s.append( Helper.getIntWithZeros( gc.get( GregorianCalendar.HOUR_OF_DAY ), 2 ) ).append( ":" ).append(
				Helper.getIntWithZeros( gc.get( GregorianCalendar.MINUTE ), 2 ) ).append( ":" ).append(
				Helper.getIntWithZeros( gc.get( GregorianCalendar.SECOND ), 2 ) ).append( "." ).append(
				Helper.getIntWithZeros( gc.get( GregorianCalendar.MILLISECOND ), 3 ) );
			return s.toString();
		}catch(Throwable t)
		{
		}
		return "";
	}
    
    /**
     * Removes the "-t<hex>" part made by getTagPart, up to the next '_'. Example: "img-t1a2b_3"
     * becomes "img_3", and "img-t1a2b" becomes "img". Only the first "-t" is handled.
     */
    public static String stripTag(String s)
    {
        int nTag = s.indexOf("-t");
        if (0 <= nTag) {
          int nTagEnd = s.indexOf('_', nTag);
          if (nTagEnd < 0)
            return s.substring(0, nTag);
          else
            return s.substring(0, nTag) + s.substring( nTagEnd );
        }
        return s;
    }

 
	synchronized void doDebug(String title, String s)
	{
		// m_debugWriter is null unless debugging is on, so this check must come first.
		// Synchronized so that concurrent lines do not interleave.
		if(!DO_DEBUG) return;
		try
		{
			m_debugWriter.write( "\n" + longToTime( System.currentTimeMillis() ) + " : " + ( title == null ? "" : title + " : " ) + s );
		}catch(IOException ex)
		{
			Helper.defaultCatch( ex );
		}
	}

	private String m_procDir;
	int nPartMode = 0;

	public void setPartMode(int nPartMode)
	{
		// Only 0 (full), 1 (header only for classified-out frames) and 2 (thumbnails only) are
		// accepted. Other values leave the current mode unchanged.
		if (nPartMode < 0 || nPartMode > 2)
			return;
		this.nPartMode = nPartMode;
	}

	private String getProcDir()
	{
		// Created on first use and cached for the life of the instance.
		if(m_procDir == null)
		{
			m_procDir = RepositoryHandler.createDirectory( RepositoryHandler.PROCESSED, m_study, false );
		}
		return m_procDir;
	}

	final String m_study;

	Collection< String > m_objects;

	ThumbnailMode m_thumbnailMode;
	boolean m_includePbR;
	boolean m_includeMammoSR;
	boolean m_separateAttachments;
	boolean m_includeRegistrationClasses;
	File m_blPbrFile;
	File m_blCoercionFile;
	File m_blTempDir;

	boolean isFileIncluded(String fileName)
	{
		// A null list includes every file.
		return m_objects == null ? true : m_objects.contains( fileName );
	}

	/**
	 * Takes the low size bytes, least significant first. Example: 0x1234 with size 2 gives {0x34,
	 * 0x12}; higher bytes are dropped.
	 */
	static byte[] numberToLittleEndian(long number, int size)
	{
		byte[] result = new byte[ size ];
		long tmp = number;

		for(int i = 0; i < size; ++i)
		{
			result[i] = ( byte ) ( tmp & 0xFF );
			tmp = tmp >> 8;
		}
		return result;
	}

	static byte[] shortToLittleEndian(short s)
	{
		return numberToLittleEndian( s, 2 );
	}

	/**
	 * The value is a signed short widened to int, so a length of 32768 or more reads back
	 * negative. Name lengths must stay below that.
	 */
	static int littleEndianToShort(byte[] bytes, int off)
	{
		return ByteBuffer.wrap( bytes, off, 2 ).order( ByteOrder.LITTLE_ENDIAN ).getShort();
	}

	static byte[] intToLittleEndian(int i)
	{
		return numberToLittleEndian( i, 4 );
	}

	static int littleEndianToInt(byte[] bytes, int off)
	{
		return ByteBuffer.wrap( bytes, off, 4 ).order( ByteOrder.LITTLE_ENDIAN ).getInt();
	}

	/**
	 * The 2-byte prefix counts bytes, not chars.
	 */
	static String littleEndianToStringUTF8(byte[] bytes, int off)
	{
		int len = littleEndianToShort( bytes, off );
		return new String( Arrays.copyOfRange( bytes, off + 2, off + 2 + len ), Charset.forName( "UTF-8" ) );
	}
	
	private boolean m_bEncodeThumbNames = false;

	public void SetEncodeThumbNames(boolean flag)
	{
		m_bEncodeThumbNames = flag;
	}	

	// Character coding for substituting common substrings
	//  80-fe  -  the common substring length. The substring is taken
	//      at the same position from the preceding string. 
	//  ff     -  increment current substring length by 0x7f
	//  other  -  the same char
	synchronized void streamStringDelta(OutputStream os, byte[] bytes) throws IOException
	{
		byte[] oldBytes = m_lastString;
		int i = 0;
		if (oldBytes != null)
		{
			int maxLen = Math.min(oldBytes.length, bytes.length);
			while (i < maxLen)
			{
				byte b = 0;
				while (i < maxLen && oldBytes[i] == bytes[i])
				{
					b++;
					i++;
					if (b == 127) // add substring length
					{
						os.write(255);
						b = 0;
					}
				}
				if (b > 0) // write substring length
					os.write(0x80 | b);
				// Stop at the end of the shorter string; whatever follows in the longer current
				// string is copied verbatim below.
				if (i == maxLen) // otherwize we're going to write a character later
					break;
				os.write(bytes[i]);
				i++;
			}
		}
		if( i < bytes.length)
			os.write(bytes, i, bytes.length - i);
		m_lastString = bytes;
	}	
	
	byte[] m_lastString = null;
	
	public Herpa(String study, Collection< String > objectList, ThumbnailMode thumbnailMode
		)
	{
		this(study, objectList, thumbnailMode, 0);
	}
	
	public Herpa(String study, Collection< String > objectList, ThumbnailMode thumbnailMode, int nPartMode)
	{
		m_study = study;
		m_objects = objectList;
		m_thumbnailMode = thumbnailMode;
		m_includePbR = true; 
		m_includeMammoSR = true;
		m_separateAttachments = true;
		m_includeRegistrationClasses = true;
		m_blPbrFile = null;
		m_blCoercionFile = null;
		m_blTempDir = null;
		setPartMode(nPartMode);
	}

	public Herpa(String study, ThumbnailMode thumbnailMode
		)
	{
		this( study, null, thumbnailMode);
	}

	// Stores the PbR and coercion files and creates a temp directory when either is given
	public void applyChangesFrom(File pbrFile, File coercionFile)
	{
		m_blPbrFile = pbrFile;
		m_blCoercionFile = coercionFile;
		// The temp directory is created only when at least one of the files is given. The time
		// plus the counter keeps names distinct; cleanupTempDir removes it.
		if( null != m_blPbrFile || null != m_blCoercionFile )
		{
			String tmpDirName = IMEnv.getEnv( "TMP" ) + "/blueline." + System.currentTimeMillis() +"." + Helper.getCounter();  
			m_blTempDir = new File(tmpDirName);
			m_blTempDir.mkdir();
		}
	}	

	public void cleanupTempDir()
	{
		if( null != m_blTempDir && m_blTempDir.exists() )
		{
			Helper.removeDirectoryRecursively( m_blTempDir.getAbsolutePath() ); 
		}
	}

	public void setViewerVersion(String viewVersion)
	{
		if(viewVersion != null)
		{
			m_includePbR = viewVersion.compareTo( "05.00.01.05" ) > 0;
			m_includeMammoSR = m_includePbR;
			m_separateAttachments = viewVersion.compareTo( "07.00.00.00" ) > 0;
			m_includeRegistrationClasses = viewVersion.compareTo( "07.02.101.00" ) > 0;
		}
		else
		{
			m_includePbR = false;
			m_includeMammoSR = false;
			m_separateAttachments = false;
			m_includeRegistrationClasses = false;
		}
	}

	HashMap< String, Map< String, BlobEntry > > blobMap = new HashMap< String, Map< String, BlobEntry > >();
	RandomAccessFile blobRAF = null;
	FileChannel blobFileChannel = null;
	ByteBuffer blobBuffer = null;

	private static String DELPREFIX = "ERDELETE";

	private void closeBlobFileChannel()
	{
		if(blobFileChannel != null)
		{
			try
			{
				blobFileChannel.close();
			}catch(IOException ex)
			{
			}
		}
		blobFileChannel = null;

		if(blobRAF != null)
		{
			try
			{
				blobRAF.close();
			}catch(IOException ex1)
			{
			}
		}
		blobRAF = null;
	}

	HashMap< String, Integer > indexMap = new HashMap< String, Integer >();
	private static String BLOB_NAME = "processed.blob";
	private static String BLOB_INDEX_NAME = "processed.index";

	/**
	 * <code>needBlobUpdate</code> is set to true if the blob has any delete records in it or if an entry replaces
	 * an earlier entry with the same name
	 */
	boolean needBlobUpdate = false;

	Lock blobLock = null;
	
   
    private static int THUMBSIZELIMIT;
    private static int THUMBNAILSIZEEXTRABASEK;
    private static float THUMBNAILSIZEEXTRAMULTIPLIERK;
    
      
    static
    {
		// Thumbnail size limit
		// 		Configurable:
		//       Base:         SIZELIMIT;
		//       Extend by:    MULTIPLIERK * pixels[K]
		//       if pixels above      BASEK;
		// Defaults: 4kB limit, 2048k pixels base, multiplier 1.0
		THUMBSIZELIMIT = 1024*4;  
		THUMBNAILSIZEEXTRABASEK = 1024*2;
		THUMBNAILSIZEEXTRAMULTIPLIERK = (float)1.0;
		
 		String strValue = IMEnv.getConfigProperty( IMEnv.SELF_REC, "ThumbnailSizeLimit" );
		if (strValue != null)
		{
			try{
				THUMBSIZELIMIT = Integer.parseInt(strValue);		
			}catch(Throwable t)
			{
	    		Helper.defaultCatch( t );
			}
		}
		
 		strValue = IMEnv.getConfigProperty( IMEnv.SELF_REC, "ThumbnailSizeExtraBaseM" );
		if (strValue != null)
		{
			try{
				// The setting is in M pixels and is stored in K pixels. Example: "2" becomes 2048.
				THUMBNAILSIZEEXTRABASEK = (int)(Float.parseFloat(strValue)*1024);		
			}catch(Throwable t)
			{
	    		Helper.defaultCatch( t );
			}
		}

 		strValue = IMEnv.getConfigProperty( IMEnv.SELF_REC, "ThumbnailSizeExtraMMultiplier" );
		if (strValue != null)
		{
			try{
				THUMBNAILSIZEEXTRAMULTIPLIERK = Float.parseFloat(strValue);		
			}catch(Throwable t)
			{
	    		Helper.defaultCatch( t );
			}
		}
    }
    

	/**
	 * read the index file and the Blob file and populate the blobMap with BlobEntry objects for all of the files.
	 * 
	 * Create blobBuffer to have all of the records in the blob in a ByteBuffer. A missing blob reads as an empty
	 * one; any other failure is thrown, so that nothing is streamed or rewritten from part of the blob.
	 */
	private void readBlob() throws IOException
	{
		if(!m_useBlob)
			return;
		indexMap.clear();
		blobMap.clear();

		String blobFname = getBlobName();
		String blobIndex = getBlobIndexName();
		File idxFil = new File( blobIndex );
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader( new FileReader( idxFil ) );
			String line;
			while((line = reader.readLine()) != null)
			{
				String[] fields = line.split( " " );
				if(fields.length == 2)
				{
					final String key = fields[0];
					final int idx = Integer.parseInt( fields[1] );
					indexMap.put( key, idx );
				}
			}
		}catch(FileNotFoundException ex)
		{
		}catch(IOException ex1)
		{
		}finally
		{
			try
			{
				reader.close();
			}catch(Throwable t)
			{
			}
		}
		closeBlobFileChannel();
		try
		{
			File fil = new File( blobFname );
			blobRAF = new RandomAccessFile( fil, "r" );
			blobFileChannel = blobRAF.getChannel();
			final long blobFileLen = blobFileChannel.size();
			blobBuffer = ByteBuffer.allocate( ( int ) blobFileLen );
			blobFileChannel.read( blobBuffer );
			blobBuffer.flip();
			final byte[] bytes = blobBuffer.array();
			// Each call returns its record's total length, which moves the offset to the next
			// record.
			for(int offset = 0; offset < blobFileLen; offset += readBlobEntry( bytes, offset ));
		}catch(FileNotFoundException ex)
		{
		}catch(Exception ex)
		{
			throw new IOException( "Reading blob " + blobFname + " failed", ex );
		}finally
		{
			closeBlobFileChannel();
		}
	}

	/**
	 * Read the Blob Entry from blobBuffer starting at offset. The Blob Entry is 3 fields. First a 2 byte little endian
	 * field that specifies the length of the name. Tnen an entry with that length that is the name. Then a 4 byte
	 * little endian entry that is the the size of a unit. If the size is 0 then look in the indexMap for an entry. If
	 * that is 0 don't create a BlobEntry.
	 * 
	 * @param bytes
	 * @param off
	 * @return offset at next entry
	 */
	private int readBlobEntry(byte[] bytes, int off)
	{
		String fname = littleEndianToStringUTF8( bytes, off );
		if(fname.startsWith( DELPREFIX ))
		{
			String orgFname = fname.substring( DELPREFIX.length() );// Remove the delete prefix
			blobMap.remove( orgFname );
			needBlobUpdate = true;
		}
		// A stored size of 0 is looked up in the index file map; a name not there (every delete
		// record) has size 0, and no entry is created.
		int fileLen = littleEndianToInt( bytes, off + 2 + fname.length() );
		if(fileLen == 0)
			fileLen = indexMap.getOrDefault( fname, 0 );
		if(fileLen != 0)
		{//If its zero then it is deleted
			// Records are read front to back, so a later record with the same name replaces an
			// earlier one, and the blob is then marked for rewriting.
			if(putBlobEntry( fname, new BlobEntry( this, ( off + 2 + fname.length() + 4 ), fileLen ) ))
				needBlobUpdate = true;
		}
		return 2 + fname.length() + 4 + fileLen;
	}

	private String getObjectId(String blobName)
	{
		// Example: "abc_1.jpg" gives "abc". A name without '_' is its own id.
		String ret = blobName;
		int idx = ret.indexOf( "_" );
		if(idx != -1)
			ret = blobName.substring( 0, idx );
		return ret;
	}

	/**
	 * gets a blob entry given the fname of the object. fname may be an object fname or a derived file name.
	 * 
	 * @param fname
	 * @return the entry, or null if none exists
	 */
	private BlobEntry findBlobEntry(String fname)
	{
		try
		{
			// An unknown object id makes the first get return null, and the resulting exception is
			// turned into a null result.
			return ( blobMap.get( getObjectId( fname ) ).get( fname ) );
		}catch(NullPointerException ex)
		{// If any of these throw an exception then this method should return null
		}
		return null;
	}

	/**
	 * put a blob Entry into thie blobMap.
	 * 
	 * @param fname
	 * @param entry
	 * @return true if an existing entry was replaced
	 */
	private boolean putBlobEntry(String fname, BlobEntry entry)
	{
		String objId = getObjectId( fname );
		Map< String, BlobEntry > ht = blobMap.get( objId );
		if(ht == null)
		{
			ht = new HashMap< String, BlobEntry >();
			blobMap.put( objId, ht );
		}
		return null != ht.put( fname, entry );
	}

	public String getBlobName()
	{
		return getProcDir() + "/" + BLOB_NAME;
	}

	public String getBlobIndexName()
	{
		return getProcDir() + "/" + BLOB_INDEX_NAME;
	}

	public void lockBlob()
	{
		// The lock name depends only on the study, so every Herpa instance for the same study
		// shares it. It waits up to 30 seconds.
		String lockName = "processed_blob_" + m_study;
		blobLock = new Lock( lockName, "HerpaBlobRead" );
		blobLock.lock( 30 * 1000 );
	}

	public void unlockBlob()
	{
		// Does nothing when no lock is held.
		if(blobLock != null)
		{
			blobLock.unlock();
		}
		blobLock = null;
	}

	/**
	 * Write a new blob under a new name and then rename it over the old blob name.
	 * 
	 * @throws FileNotFoundException
	 */
	public void writeBlob() throws FileNotFoundException
	{
		if(!m_useBlob)
			return;
		// Writing to ".new" and renaming over the old name means readers never see a half-written
		// blob.
		String blobOut = getBlobName() + ".new";

		try( FileOutputStream os = new FileOutputStream( new File( blobOut ) ) )
		{
			// The whole content is needed in the blob, whatever part, objects, viewer or thumbnail
			// mode this instance streams, so a full instance writes it from this one's entries.
			Herpa whole = new Herpa( m_study, ThumbnailMode.CW1 );
			whole.blobMap = blobMap;
			whole.writeTo( os, false, Target.BLOB, Source.BLOBENTRY, TagType.NONE );
		}catch(Exception e)
		{
			// The old blob stays when the new one could not be written.
			Helper.defaultCatch( e );
			return;
		}
		File from = new File(blobOut);
		File to = new File(getBlobName());
		try
		{
			Helper.renameTo(from, to);
		}catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Read the blob and rewrite it if <code>needBlobUpdate</code> is set, dropping delete records and replaced
	 * entries.
	 */
	public void compactBlob()
	{
		if(!m_useBlob)
			return;
		lockBlob();
		try
		{
			// Reset before reading, because readBlob only ever sets the flag.
			needBlobUpdate = false;
			readBlob();

			if(needBlobUpdate)
			{
				writeBlob();
			}
		}catch(Exception ex)
		{
			Helper.defaultCatch( ex );
		}finally
		{
			unlockBlob();
		}
	}

	/**
	 * Read in the blob compacting it of any delete or modified records. This version takes a study
	 * iuid as a parameter.
	 * 
	 * @param study
	 */
	public static void compactBlob(String study)
	{
		new Herpa( study, ThumbnailMode.CW1).compactBlob();
	} 
 
    // Append delete records for the given names to the blob
    public static boolean removeDerivedFilesFromBlob(String study, 
        Collection< String > fnames)
    {
        if (!Herpa.useBlob())
            return false;

        if (study == null)
            return false;

        Herpa herpa = new Herpa( study, null, ThumbnailMode.NONE);
              
        herpa.lockBlob();
        FileOutputStream os = null;
        boolean success = true;
        try
        {
            String file_path = herpa.getBlobName();
            os = new FileOutputStream( new File( file_path ), true );
            		
            for (String fname : fnames)
            {
                if (fname == null)
                    continue;
                String delName = Herpa.DELPREFIX + fname;
                Helper.DEBUG("Removing objects from blob "+herpa.getBlobName()+ " for "+ fname);
              
                os.write( Herpa.shortToLittleEndian( (short)delName.length() ) );
                os.write( delName.getBytes() );
                os.write( Herpa.intToLittleEndian( 0 ) );
            }
        }
        catch (Exception e)
        {
            Helper.ERRORLOG( "Herpa.removeDerivedFilesFromBlob","Error removing objects from blob " + herpa.getBlobName() + " Exception: " + e.getMessage() );
            success = false;
        }
        try
        {
            if( null != os )
            {
                os.close();
            }
        }
        catch (IOException e)
        {
            Helper.ERRORLOG( "Herpa.removeDerivedFilesFromBlob", "Error closing blob " + herpa.getBlobName() + " Exception: " + e.getMessage() );
            success = false;
        }

        herpa.unlockBlob();
        return success;
    }
    
	// Appends files from the temp directory to the blob; .desc files are moved to the processed directory
	public static boolean appendTempsToBlob(String tmp_dir_path, String study)
	{
		if (!Herpa.useBlob())
			return false;

		if (study == null)
			return false;

		File tmp_dir = new File(tmp_dir_path);
		Herpa herpa = new Herpa( study, null, ThumbnailMode.NONE);
		herpa.lockBlob();
		boolean success = true;
		OutputStream os = null;
		try
		{
			File tmp_files[] = tmp_dir.listFiles();
			if (tmp_files == null)
			{
				herpa.unlockBlob();
				return success;
			}
			String file_path = herpa.getBlobName();
			os = new FileOutputStream( new File( file_path ), true );
			for (File file : tmp_files)
			{
				String fname = file.getName();
				if (fname.endsWith(".desc"))
				{
					File p = null;
					try
					{
						p = new File(herpa.getProcDir(), fname);
					} catch (Exception ex)
					{
						success = false;
						Helper.ERRORLOG("Herpa.appendTempsToBlob", "The desc Path object cannot be constructed ( "
								+ herpa.getProcDir() + "/" + fname + " ): " + Helper.toString(ex));
						continue;
					}

					try
					{
						Helper.renameTo(file, p, false);
					} catch (IOException ex)
					{
						success = false;
						Helper.ERRORLOG(
								"Herpa.appendTempsToBlob",
								"Moving " + file.getAbsolutePath() + " to " + p.getAbsolutePath() + " failed: "
										+ Helper.toString(ex));
					}
				}
				else
				{
					try
					{
						RandomAccessFile buf = new RandomAccessFile( file, "r" );
						FileChannel chn = buf.getChannel();
						final int fileSize = ( int ) chn.size();
						ByteBuffer buffer = ByteBuffer.allocate( fileSize );
						chn.read( buffer );
						buffer.flip();
						chn.close();
						buf.close();
						os.write( Herpa.shortToLittleEndian( ( short ) fname.length() ) );
						os.write( fname.getBytes());
						os.write( Herpa.intToLittleEndian( fileSize ) );
						os.write( buffer.array() );
					} catch (Exception e)
					{
						success = false;
						e.printStackTrace();
						Helper.ERRORLOG("Herpa.appendTempsToBlob",
								"Exception appending file " + fname + " " + Helper.toString(e));
					}
				}
			}
			os.close();
		} catch (Exception e)
		{
			e.printStackTrace();
			success = false;
			try
			{
				if (null != os)
					os.close();
			} catch (IOException ex)
			{
			}
		}
		herpa.unlockBlob();
		return success;
	}
 
	public void writeTo(OutputStream os, final boolean gzipPreCompress, TagType tagType) throws IOException, SQLException
	{
		// Under the study lock: the blob is read, the output is streamed from it, and the blob is
		// rewritten if reading found replaced or deleted records.
		if(m_useBlob)
		{
			try {
				lockBlob();
				needBlobUpdate = false;
				readBlob();
				writeTo(os, gzipPreCompress, Target.HERPA, Source.BLOBENTRY, tagType );
				if( needBlobUpdate )
					writeBlob();
			}finally	{
				unlockBlob();
			}
		}else{
			writeTo(os, gzipPreCompress, Target.HERPA, Source.FILE, tagType);
		}		
	}	
	
	// Runs a query whose single parameter is the study UID
	private ResultSet queryForStudy(String sql) throws SQLException
	{
		// The SQL must have exactly one placeholder, which is bound to the study UID. The caller
		// closes the result set, and that closes the statement.
		PreparedStatement stmt = IMEnv.getDB().prepareStatement( sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
		stmt.closeOnCompletion();
		stmt.setString( 1, m_study );
		return stmt.executeQuery();
	}

	public void writeTo(OutputStream os, final boolean gzipPreCompress, final Target target, Source source, TagType tagType)
		throws IOException, SQLException
	{
		// One numbered log file per call, shared by every instance through the static counter.
		m_debugWriter = DO_DEBUG ? new BufferedWriter( new FileWriter(
			"/tmp/HerpaDebug" + DEBUGCNT++ + ".log") ) : null;
		try
		{
			final BufferedOutputStream bos = new BufferedOutputStream( os, target == Target.BLOB
				? m_blobBufferSize
				: m_outputBufferSize );
			StringBuilder sb = new StringBuilder( 256 );

			// Rows are ordered by series and then image number so that consecutive rows form one
			// series. Rows with zero rows or columns are left out.
			sb.append("SELECT "+
					getFields( new String[] { "FNAME", "SERIUID", "NOOFFRAMES", "ICOLUMNS", "IROWS" },
							tagType) +
					" FROM ").append( IMEnvBase.getEnv( "OBJECTTBL" ) ).append( " WHERE STYIUID=?" ).append(
				" AND IROWS<>0 AND ICOLUMNS<>0 ORDER BY SERIUID,IMNUMBER" );
			
			if( m_thumbnailMode != ThumbnailMode.NONE )
			{
				ResultSet rSetTh = null;
				try
				{
					rSetTh = queryForStudy( sb.toString() );
					
					// First pass: count frames per series. The second pass below walks the same
					// rows again after beforeFirst, so the result set must be scrollable. Both
					// passes must filter with isFileIncluded in the same way, or the series
					// indices drift apart.
					String sSeriesUidPrev = "";
					String sSeriesUid;
					int nNoOfFramesInSeries = 0;
					int nNoOfFramesTotal = 0;
					int nNoOfFramesRelevant;
					int nCur;
					
					List< SeriesInfo > lSi = new ArrayList<SeriesInfo>();
					while( rSetTh.next() )
					{
						if(!isFileIncluded( rSetTh.getString( "FNAME" ) ))
							continue;
						
						sSeriesUid = rSetTh.getString( "SERIUID" );
						// Since the previous UID starts as "", the first row opens a series.
						// Series with no frames are not recorded. Example: series A with 1 and 1
						// frames and B with 10 give [2, 10].
						if (!sSeriesUid.equals(sSeriesUidPrev))
						{
							if (nNoOfFramesInSeries > 0)
								lSi.add(new SeriesInfo(nNoOfFramesInSeries));
							sSeriesUidPrev = sSeriesUid;
							nNoOfFramesInSeries = 0;
						}
						nCur = rSetTh.getInt( "NOOFFRAMES" );
						nNoOfFramesInSeries += nCur;
						nNoOfFramesTotal += nCur;
					}
					if (nNoOfFramesInSeries > 0)
						lSi.add(new SeriesInfo(nNoOfFramesInSeries));
					
					nNoOfFramesRelevant = 0;
					if (nPartMode == 2)
					{
						for (int s = 0; s < lSi.size(); s++)
						{
							SeriesInfo si = lSi.get(s);
							nNoOfFramesRelevant += si.getNumRelevant(nPartMode);
						}
					}
					else
					{
						nNoOfFramesRelevant = nNoOfFramesTotal;
					}

					rSetTh.beforeFirst();
					  
					if( target == Target.HERPA )
					{
						if (nPartMode > 0)
							bos.write( 't' );
						else
						   	bos.write( 'T' );
						// The count is cast to a short, so it must fit in 16 bits.
						bos.write( shortToLittleEndian( (short) nNoOfFramesRelevant ) );  //THUMBS only partially below
					}

					QueueManager localQueueManager =  new QueueManager( this, bos, null );
					SeriesInfo si = null;
					String thProcDir = getProcDir();
					int n = 0;
					int s = 0;
					// An empty series list leaves si null, which turns off all part-mode handling.
					try
					{
						si = lSi.get(s);
					} catch(Throwable t)
					{
						si = null;
					}					
					
					while( rSetTh.next() )
					{
						if(!isFileIncluded( rSetTh.getString( "FNAME" ) ))
							continue;

						String what = getTagPart(tagType, rSetTh);						
						int thumbSizeLimit = getThumbSizeLimit( rSetTh );						
						String imgId = rSetTh.getString( "FNAME" );
						int frames = rSetTh.getInt( "NOOFFRAMES" );
						for( int f = 1; f <= frames; ++f )
						{
							boolean onlyHeader = false;
							// n counts frames within the current series. When it reaches that
							// series' nImages, the next SeriesInfo is taken and n restarts at 0.
							if (nPartMode != 0 && si != null)
							{
								if (n >= si.nImages)
								{
									++s;
									try
									{
										si = lSi.get(s);
									} catch(Throwable t)
									{
										si = null;
									}
									n = 0;
								}
								if (nPartMode == 1)
								{
									if (si.needImage(n) == 2)	// Frames to be classified out can be ignored
										onlyHeader = true;
								}
								if (nPartMode == 2)
								{
									// The frame is skipped but n still advances, so later indices
									// stay aligned with the series.
									if (si.needImage(n) == 1)	// Don't send any previous frames
									{
										++n;
										continue;
									}
								} 
							}
							++n;
							// Example: study S, image I, frame 2, tag part "-t1f" gives tagId
							// "S/I-t1f_2"; stripTag turns that back into "S/I_2".
							String reqObjFname = m_study+"/"+imgId+"_"+Integer.toString( f ) + m_thumbnailMode.getExt();
							String tagId = m_study+"/"+imgId+ what +"_"+Integer.toString( f ) ;	
							String pathPrefix = thProcDir+"/"+imgId+"_"+Integer.toString( f );

							ThumbnailMode [] tmodes;
							// CW3 queues both thumbnail modes, and the compression flag decides
							// which one comes first. Every other mode uses CW1 only.
							if( m_thumbnailMode == ThumbnailMode.CW3 )
							{								
								//Decide order based on compression mode.
								if ( DicomParser.CompressionFlag.CW3THUMBS.isSet() )
								{
									tmodes = new ThumbnailMode[]{ThumbnailMode.CW3, ThumbnailMode.CW1};
								}
								else
								{
									tmodes = new ThumbnailMode[]{ThumbnailMode.CW1, ThumbnailMode.CW3};
								}
							}
							else
							{
								tmodes = new ThumbnailMode[]{ThumbnailMode.CW1};
							}
							localQueueManager.addJob( new ThumbnailReaderObj( this, tmodes, pathPrefix , tagId, onlyHeader, new ThumbFileCreator( this, reqObjFname),target, source, thumbSizeLimit ));
						}
					}
					
					// Wait for all thumbnail jobs before writing the terminator, so it follows the
					// last thumbnail.
					localQueueManager.finish();

					if( target == Target.HERPA )
					{
						// A 4-byte zero ends the thumbnail section in HERPA output.
						bos.write( intToLittleEndian( 0 ) );
					}
				
				}catch(Throwable t)
				{
					Helper.defaultCatch( t );
					// Any failure while streaming thumbnails reaches the caller as an unchecked
					// exception.
					throw new RuntimeException( t );
				}
				finally{
					rSetTh.close();
				}
			}

			// return if we have only thumbs
			if (nPartMode == 2)
			{
				bos.flush();	// does not flush the deflate stream
				os.flush();
				return;
			}
			
			DeflaterOutputStream defl = null;
			if( gzipPreCompress )
			{
				// The marker is written uncompressed, before the deflate stream starts.
				bos.write( "DEF".getBytes() );
				defl = new DeflaterOutputStream( bos, new Deflater(), 1024 * 1024 );
			}

			QueueManager queueManager = new QueueManager( this, defl == null ? bos : defl, null );

			// The PbR object is read from the DATA location, not the processed directory, and only
			// the first matching row is used.
			if( target==Target.HERPA && m_includePbR )
			{
				ResultSet rs = null;
				try
				{
					rs = queryForStudy(
						"SELECT FNAME FROM Dcobject WHERE STYIUID=? AND SOPCLUID='"
							+ IMEnvBase.getEnv( "PBREPORT_SOPCLASS" ) + "'" );
					if(rs.next())
					{
						String imgId = rs.getString( "FNAME" );
						String reqObjFname = m_study + "/" + imgId;
						String prefix = RepositoryHandler.getLocation( RepositoryHandler.DATA, m_study );
						String pathPrefix = prefix + "/" + imgId;
						queueManager.addJob( new ProcFileReaderObj( this, new File(pathPrefix ), 'R', reqObjFname, null, target, Source.FILE ) );
					}
				}finally
				{
					rs.close();
				}
			}
			
			// Without separate attachments, sb still holds the thumbnail query, and that query is
			// reused for the 'F' records below.
			if( m_separateAttachments )
			{
				sb = new StringBuilder( 256 );

				sb.append( "SELECT "+getFields( new String[] { "FNAME", "SERIUID", "NOOFFRAMES" },tagType)+" FROM " ).append(
					IMEnvBase.getEnv( "OBJECTTBL" ) ).append( " WHERE STYIUID=?" )
					.append( " AND IROWS<>0 AND ICOLUMNS<>0" )
					.append( " AND NOT " ).append( IMTypeATNM.isAttachmentClause() );
			}

			ResultSet rs = null;
			try
			{
				rs = queryForStudy( sb.toString() );
				writeProcessedFilesFromResult( queueManager, 'F', rs, target, source,tagType);
			}finally
			{
				rs.close();
			}

			if( m_includeMammoSR )
			{
				String mammoProcQuery =  "SELECT "
						+ getFields( new String[]{ "FNAME" }, tagType ) + " from Dcobject where ( SOPCLUID='1.2.840.10008.5.1.4.1.1.11.1' OR SOPCLUID='1.2.840.10008.5.1.4.1.1.88.50' ) AND STYIUID=?";
				rs = null;
				try {
					rs = queryForStudy( mammoProcQuery );
					writeProcessedFilesFromResult( queueManager, 'P', rs, target, source,tagType );
				} finally {
					rs.close();
				}

			}			
			if( m_separateAttachments )
			{
				// Add attachments (which are currently secondary captures with I/O options)
				String attachProcQuery = "SELECT " + getFields(
						new String[]{ "FNAME" }, tagType ) + " from "
						+ IMEnvBase.getEnv( "OBJECTTBL" ) + " where  STYIUID=?"
						+ " AND " + IMTypeATNM.isSCAttachmentClause();
				rs = null;
				try
				{
					rs = queryForStudy( attachProcQuery );
					writeProcessedFilesFromResult( queueManager, 'a', rs, target, source,tagType );
				}finally
				{
					rs.close();
				}

				// Not supported in blob for now.
				if( target != Target.BLOB )
				{
					// Add opaque attachments
					// For these we use the routine ProcFileReaderObj as well and pass 'p'
					attachProcQuery = "SELECT " 
						+ getFields( new String[]{ "FNAME" }, tagType ) 
						+ " from "+ IMEnvBase.getEnv( "OBJECTTBL" ) 
						+ " where  STYIUID=?"
						+ " AND " + IMTypeATNM.isPDFAttachmentClause();
					rs = null;
					try
					{
						rs = queryForStudy( attachProcQuery );
						writeProcessedFilesFromResult( queueManager, 'p', rs, target, Source.FILE, tagType );
					}finally
					{
						rs.close();
					}
				}
			}
			
			if( m_includeRegistrationClasses )
			{
				String reglistProcQuery = "SELECT "
						+ getFields( new String[]{ "FNAME" }, tagType )
						+ " from " + IMEnvBase.getEnv( "OBJECTTBL" )
						+ " where  STYIUID=?"
						+ " AND SOPCLUID IN ( '1.2.840.10008.5.1.4.1.1.66.1', '1.2.840.10008.5.1.4.1.1.66.2', '1.2.840.10008.5.1.4.1.1.66.3' )";
				rs = null;
				try {
					rs = queryForStudy( reglistProcQuery );
					writeProcessedFilesFromResult( queueManager, 'B', rs, target, source, tagType );
				} finally {
					rs.close();
				}

			}
			
			// All jobs must be written before the deflater is finished, or their data would fall
			// after the end of the compressed stream.
			queueManager.finish(); // Give the QueueManger a chance to wrap up and wait for the outstanding jobs
			if( defl != null )
			{
				// finish writes the deflate trailer; the flush calls alone do not.
				defl.finish();
				defl.flush();
			}
			bos.flush();
			os.flush();
		}finally
		{
			// The writer exists only when debugging is on.
			if(DO_DEBUG)
			{
				m_debugWriter.close();
			}
		}
	}

	/**
	 * Example with the defaults: 3000x4000 pixels gives 11718 k pixels, minus the 2048 base gives
	 * 9670, times 1.0 plus 4096 gives 13766 bytes. At or below the base, the limit stays at 4096.
	 * If the rows or columns cannot be read, the base limit is used.
	 */
	private static int getThumbSizeLimit(final ResultSet rSetTh)
	{
		int ret = THUMBSIZELIMIT;
		int imageSize = -1;
		int IROWS = -1;
		int ICOLUMNS = -1;
		int pixels = -1;

		try
		{
			ICOLUMNS = rSetTh.getInt( "ICOLUMNS" );
			IROWS = rSetTh.getInt( "IROWS" );
			pixels = ICOLUMNS * IROWS;
			pixels = pixels / 1024;
		}catch(SQLException ex)
		{
			Helper.defaultCatch( ex );
			return ret;
		}
		
		ret += (int) ( Math.max(pixels - THUMBNAILSIZEEXTRABASEK,0) * THUMBNAILSIZEEXTRAMULTIPLIERK );
		
		Helper.DEBUG("Herpa.getThumbSizeLimit","returning "+ret+" for image("+ICOLUMNS+"x"+IROWS+"), params: "
				+"Limit(B):"+THUMBSIZELIMIT
				+", Base(kP):"+THUMBNAILSIZEEXTRABASEK
				+", Multiplier(kB/MP):"+THUMBNAILSIZEEXTRAMULTIPLIERK);
		
		return ret;
	}
	
	private static final List< String > TAGFIELDS = Arrays.asList( "PBACQDATE", "PBACQTIME", "ICOLUMNS", "IROWS" );
	/**
	 * A HashSet drops duplicates such as ICOLUMNS, so the column order is unspecified and columns
	 * must be read by name. The array must not be empty, or substring(1) throws.
	 */
	private String getFields(String[] strings, TagType tagType)
	{
		Set<String> set = new HashSet< String >( Arrays.asList( strings ) );
		if (tagType == TagType.OBJECT)
			set.addAll(TAGFIELDS);
		StringBuilder sb = new StringBuilder();
		for (String name : set)
			sb.append(",").append(name);
		return sb.substring(1);
	}

	/**
	 * Only for TagType.OBJECT with positive rows and columns. The tag is "-t" plus the hex CRC32
	 * of "date_time", at most 8 hex digits. A null date or time is concatenated as the text
	 * "null". The bytes use the platform default charset.
	 */
	private String getTagPart(TagType tagType, ResultSet rSet) throws SQLException {

		if (tagType == TagType.OBJECT) {
			boolean valid = false;
			try 
			{
				int IROWS = Integer.parseInt( rSet.getString( "IROWS" ) );
				int ICOLUMNS = Integer.parseInt( rSet.getString( "ICOLUMNS" ) );				
				valid = IROWS > 0 && ICOLUMNS > 0;
			}catch(Throwable t)  	{}	
            if (valid) {					
				String t1 = rSet.getString( "PBACQDATE" ) + "_" + rSet.getString( "PBACQTIME" );
				Checksum c = new CRC32();
				byte[] bytes = t1.getBytes();		
 				c.update( bytes, 0 , bytes.length );
				long l = c.getValue();
				return "-t" + Long.toHexString( l );
			}
		}
		return "";
	}

	private void writeProcessedFilesFromResult(QueueManager queueManager, char typeChar, ResultSet rs, Target target, Source source, TagType tagType)
		throws SQLException, IOException
	{
		String procDir = getProcDir();
		while(rs.next())
		{
			String imgId = rs.getString( "FNAME" );
			if(!isFileIncluded( imgId ))
				continue;
			String tagPart = getTagPart( tagType, rs );
			String reqObjFname = m_study + "/" + imgId + tagPart;
			String pathPrefix = procDir + "/" + imgId;
			Helper.DEBUG("Adding Proc file: " + reqObjFname);
			queueManager.addJob(
				new ProcFileReaderObj( this, new File(pathPrefix), typeChar, reqObjFname, new ProcFileCreator(this, m_study, imgId ), target, source) );
		}
	}

	/**
	 * Any existing cache file is deleted first. includeProc is passed through as the deflate flag.
	 * Returns 0 on success, -1 if the file cannot be opened and -2 on any other failure.
	 */
	public static int cacheHerpa(String study, ThumbnailMode thumbnailMode, boolean includeProc, TagType tagType)
	{
		String tt = tagType.name();
		File cacheFile = new File(RepositoryHandler.getLocation( RepositoryHandler.CACHE, study )
			+ "/" + "herpa-"+tt+".bin");
		if(cacheFile.exists())
			cacheFile.delete();
		final Herpa herpa = new Herpa(study, null, thumbnailMode);

		try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
			herpa.writeTo( fos, includeProc, tagType );
			return 0;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		} catch (Exception e) {
			Helper.defaultCatch(e);
			return -2;
		}
	}

	/**
	 * Runs reader jobs on up to thread_limit threads and writes their records to the output in the
	 * order the jobs were added. The listener, when given, runs once finish has written every job.
	 * Idle threads end after a second, so an abandoned queue leaves none behind.
	 */
	static class QueueManager
	{
		private final Herpa herpa;
		private final OutputStream os;
		private final Runnable listener;
		private final ThreadPoolExecutor pool;
		private final LinkedList< Future< ReaderObj > > pending = new LinkedList< Future< ReaderObj > >();

		QueueManager(Herpa herpa, OutputStream os, Runnable listener)
		{
			this.herpa = herpa;
			this.os = os;
			this.listener = listener;
			pool = new ThreadPoolExecutor( herpa.THREAD_LIMIT, herpa.THREAD_LIMIT, 1, TimeUnit.SECONDS,
				new LinkedBlockingQueue< Runnable >() );
			pool.allowCoreThreadTimeOut( true );
		}

		void addJob(final ReaderObj job) throws IOException
		{
			pending.add( pool.submit( () -> {
				job.read();
				return job;
			} ) );
			// Jobs done at the head are written now; past twice the thread limit the head is waited for.
			while(!pending.isEmpty() && ( pending.peek().isDone() || pending.size() > 2 * herpa.THREAD_LIMIT ))
				writeHead();
		}

		/**
		 * Waits for the outstanding jobs and writes them.
		 */
		void finish() throws IOException
		{
			while(!pending.isEmpty())
				writeHead();
			herpa.doDebug( "QueueManager", "thumbnail records " + herpa.FRTCNT + ", other records " + herpa.FROCNT );
			if(listener != null)
				listener.run();
		}

		private void writeHead() throws IOException
		{
			try
			{
				pending.poll().get().write( os );
			}catch(InterruptedException | ExecutionException ex)
			{
				throw new IOException( ex );
			}
		}
	}

	/**
	 * A reader job: read runs on a pool thread, then write runs in the order the jobs were added.
	 */
	abstract static class ReaderObj
	{
		final Herpa herpa;
		final Target target;
		final Source source;

		ReaderObj(Herpa herpa, Target target, Source source)
		{
			this.herpa = herpa;
			this.target = target;
			this.source = source;
		}

		abstract void read() throws IOException;

		abstract void write(OutputStream os) throws IOException;

		/**
		 * The file's content, or from a blob source the payload of the blob record named as the file;
		 * null when missing.
		 */
		byte[] load(File file) throws IOException
		{
			if(source == Source.BLOBENTRY)
			{
				BlobEntry entry = herpa.findBlobEntry( file.getName() );
				return entry == null ? null : entry.getBytes();
			}
			return file.exists() ? Files.readAllBytes( file.toPath() ) : null;
		}

		/**
		 * A blob record; a null payload has size 0.
		 */
		static void writeRecord(OutputStream os, byte[] name, byte[] payload) throws IOException
		{
			os.write( shortToLittleEndian( ( short ) name.length ) );
			os.write( name );
			os.write( intToLittleEndian( payload == null ? 0 : payload.length ) );
			if(payload != null)
				os.write( payload );
		}
	}

	/**
	 * One frame's thumbnail. In HERPA output it is the first of the modes (in the given order) whose
	 * thumbnail exists, named by the tag id; a header-only frame, a missing thumbnail and one over
	 * the size limit (logged) give the record with no payload. A blob target copies the thumbnail of
	 * every mode that exists under its own name, with no size limit, so that compaction keeps them.
	 */
	static class ThumbnailReaderObj extends ReaderObj
	{
		private static final ThumbnailMode[] ALL_MODES = { ThumbnailMode.CW1, ThumbnailMode.CW3 };
		private final ThumbnailMode[] tmodes;
		private final String pathPrefix;
		private final String tagId;
		private final boolean onlyHeader;
		private final ThumbFileCreator creator;
		private final int thumbSizeLimit;
		private final List< String > names = new ArrayList< String >();
		private final List< byte[] > payloads = new ArrayList< byte[] >();

		ThumbnailReaderObj(Herpa herpa, ThumbnailMode[] tmodes, String pathPrefix, String tagId, boolean onlyHeader,
			ThumbFileCreator creator, Target target, Source source, int thumbSizeLimit)
		{
			super( herpa, target, source );
			this.tmodes = tmodes;
			this.pathPrefix = pathPrefix;
			this.tagId = tagId;
			this.onlyHeader = onlyHeader;
			this.creator = creator;
			this.thumbSizeLimit = thumbSizeLimit;
		}

		void read() throws IOException
		{
			if(target == Target.BLOB)
			{
				for(ThumbnailMode mode : ALL_MODES)
				{
					File file = new File( pathPrefix + mode.getExt() );
					byte[] data = load( file );
					if(data != null)
					{
						names.add( file.getName() );
						payloads.add( data );
					}
				}
				return;
			}
			names.add( tagId );
			byte[] data = null;
			if(!onlyHeader)
			{
				data = loadFirst();
				if(data == null)
				{
					creator.create();
					data = loadFirst();
				}
				if(data != null && data.length > thumbSizeLimit)
				{
					Helper.INFOLOG( "Herpa: thumbnail " + tagId + " has " + data.length + " bytes, over the limit of "
						+ thumbSizeLimit + "; only its header is sent" );
					data = null;
				}
			}
			payloads.add( data );
		}

		private byte[] loadFirst() throws IOException
		{
			for(ThumbnailMode mode : tmodes)
			{
				byte[] data = load( new File( pathPrefix + mode.getExt() ) );
				if(data != null)
					return data;
			}
			return null;
		}

		void write(OutputStream os) throws IOException
		{
			for(int i = 0; i < names.size(); i++)
			{
				byte[] name = names.get( i ).getBytes( "UTF-8" );
				if(target == Target.HERPA && herpa.m_bEncodeThumbNames)
				{
					ByteArrayOutputStream encoded = new ByteArrayOutputStream();
					herpa.streamStringDelta( encoded, name );
					name = encoded.toByteArray();
				}
				writeRecord( os, name, payloads.get( i ) );
				herpa.FRTCNT++;
				herpa.doDebug( "thumbnail", names.get( i ) + " " + ( payloads.get( i ) == null ? 0 : payloads.get( i ).length ) );
			}
		}
	}

	/**
	 * One processed file. In HERPA output it is the type char and the record named by the requested
	 * name; a missing file, once the creator (if any) has had its turn, gives the record with no
	 * payload. A blob target copies it under the file's own name, and nothing when it is missing.
	 */
	static class ProcFileReaderObj extends ReaderObj
	{
		private final File file;
		private final char typeChar;
		private final String reqObjFname;
		private final ProcFileCreator creator;
		private byte[] data;

		ProcFileReaderObj(Herpa herpa, File file, char typeChar, String reqObjFname, ProcFileCreator creator,
			Target target, Source source)
		{
			super( herpa, target, source );
			this.file = file;
			this.typeChar = typeChar;
			this.reqObjFname = reqObjFname;
			this.creator = creator;
		}

		void read() throws IOException
		{
			data = load( file );
			if(data == null && target == Target.HERPA && creator != null)
			{
				creator.create();
				data = load( file );
			}
		}

		void write(OutputStream os) throws IOException
		{
			if(target == Target.BLOB)
			{
				if(data == null)
					return;
				writeRecord( os, file.getName().getBytes( "UTF-8" ), data );
			}
			else
			{
				os.write( typeChar );
				writeRecord( os, reqObjFname.getBytes( "UTF-8" ), data );
			}
			herpa.FROCNT++;
			herpa.doDebug( "file " + typeChar, reqObjFname + " " + ( data == null ? 0 : data.length ) );
		}
	}

	/**
	 * Stand-in for the thumbnail renderer: nothing is rendered here, so the thumbnail stays missing;
	 * the call is logged.
	 */
	static class ThumbFileCreator
	{
		private final Herpa herpa;
		private final String reqObjFname;

		ThumbFileCreator(Herpa herpa, String reqObjFname)
		{
			this.herpa = herpa;
			this.reqObjFname = reqObjFname;
		}

		void create()
		{
			Helper.INFOLOG( "Herpa: no thumbnail renderer here, " + reqObjFname + " stays missing" );
			herpa.doDebug( "ThumbFileCreator", reqObjFname + " missing" );
		}
	}

	/**
	 * Stand-in for DICOM processing: nothing is processed here, so the processed file stays missing;
	 * the call is logged.
	 */
	static class ProcFileCreator
	{
		private final Herpa herpa;
		private final String study;
		private final String imgId;

		ProcFileCreator(Herpa herpa, String study, String imgId)
		{
			this.herpa = herpa;
			this.study = study;
			this.imgId = imgId;
		}

		void create()
		{
			Helper.INFOLOG( "Herpa: no DICOM processing here, the processed file of " + study + "/" + imgId + " stays missing" );
			herpa.doDebug( "ProcFileCreator", study + "/" + imgId + " missing" );
		}
	}

	/**
	 * A blob record's payload: its offset and length in the blob buffer read by readBlob.
	 */
	static class BlobEntry
	{
		private final byte[] blob;
		private final int offset;
		private final int length;

		BlobEntry(Herpa herpa, int offset, int length)
		{
			this.blob = herpa.blobBuffer.array();
			this.offset = offset;
			this.length = length;
		}

		byte[] getBytes()
		{
			return Arrays.copyOfRange( blob, offset, offset + length );
		}
	}

	/**
	 * The frames of one series, which is shown from its middle frame (index nImages / 2) on:
	 * needImage gives 1 for a frame before it (not sent in part mode 2), 0 for the middle frame and
	 * 2 for a frame after it (header only in part mode 1).
	 */
	static class SeriesInfo
	{
		final int nImages;

		SeriesInfo(int frames)
		{
			nImages = frames;
		}

		int needImage(int n)
		{
			int middle = nImages / 2;
			return n < middle ? 1 : ( n == middle ? 0 : 2 );
		}

		/**
		 * The frames sent in the part mode: part mode 2 leaves out those before the middle frame.
		 */
		int getNumRelevant(int partMode)
		{
			return partMode == 2 ? nImages - nImages / 2 : nImages;
		}
	}
}
