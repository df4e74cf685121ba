/*
 * Keeps a data mart's metadata and design inside a compound archive file. The create factories
 * remove every existing entry, write a fresh core stream (document tag, document version, core
 * version, then the property, parameter and variable maps) and mark the storage for update; open
 * only reads that core stream back. close releases the parent storage first, then, for storages
 * made by create, serializes the module handle to the design stream, and finally closes the
 * archive. If init or load fails, the archive is closed before the exception is rethrown, and
 * IOExceptions surface as DataException.
 */
package com.obvivio.birt.data.adapter;

import com.obvivio.birt.data.impl.datamart.DataMartStorage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

import org.eclipse.birt.core.archive.RAInputStream;
import org.eclipse.birt.core.archive.RAOutputStream;
import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.core.util.IOUtil;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.report.model.api.ModuleHandle;

/**
 * DataMart archive format and structure:
 * <li>"core" stream: It contains the document tag, version identifiers and
 * the property, parameter and variable maps.
 * <li>"/design" stream: the serialized data mart design.
 * 
 */
public class TransientDataMartStorage extends DataMartStorage
{

	static final String CORE_STREAM = "core";
	static final String DESIGN_STREAM = "/design";
	
	static final String DATAMART_DOCUMENT_TAG = "datamart";
	static final String DATAMART_DOCUMENT_VERSION_1 = "Version:1";
	static final String DATAMART_DOCUMENT_VERSION = DATAMART_DOCUMENT_VERSION_1;

	static final String DATAMART_CORE_VERSION_1 = "Version:1";
	
	static final String BIRT_ENGINE_BUILD_NUMBER = "BIRT ENGINE BUILD NUMBER";
	static final String ACTUATE_ENGINE_BUILD_NUMBER = "ACTUATE ENGINE BUILD NUMBER";

	private IArchiveFile af;
	
	/**
	 * True only for storages made by create; close then writes the design, so dataMartHandle must
	 * be non-null by that point.
	 */
	private boolean update = false;
	private ModuleHandle dataMartHandle = null;
	/**
	 * Lets close do its work once; later calls return at once.
	 */
	private boolean closed = false;
	
	/**
	 * Set only when opening, from the third string of the core stream.
	 */
	private String version;
	/**
	 * Empty for new storages, so create writes three empty maps; load replaces them with the maps
	 * read back.
	 */
	private HashMap<String, Object> parameters = new HashMap<String, Object>( );
	private HashMap<String, String> properties = new HashMap<String, String>( );
	private HashMap<String, Object> variables = new HashMap<String, Object>( );
	
	/**
	 * Constructor.
	 * 
	 * @param af
	 *            the input archive file.
	 * @throws DataException
	 */
	private TransientDataMartStorage( IArchiveFile af ) throws DataException
	{
		super(af);
		this.af = af;
	}
	
	/**
	 * Returns an updatable storage whose design is serialized from datamart at close; opt is
	 * passed straight to the ArchiveFile constructor.
	 */
	@SuppressWarnings("resource")
	public static TransientDataMartStorage create(String fileName,String opt, ModuleHandle datamart) throws DataException{
		try
		{
			TransientDataMartStorage out = new TransientDataMartStorage( new ArchiveFile(fileName, opt) );
			try
			{
				out.init( );
			}
			catch ( DataException ex )
			{
				out.af.close( );
				throw ex;
			}
			out.update = true;
			out.dataMartHandle = datamart;
			
			return out;
		}
		catch ( IOException ex )
		{
			throw new DataException(ex.getLocalizedMessage(), ex);
		}
	}
	
	public static DataMartStorage create( String fileName, String opt ) throws DataException
	{
		// With a null handle, setModuleHandle must be called before close, since saveDesign
		// serializes that handle.
		return create( fileName, opt, null );
	}

	@SuppressWarnings("resource")
	public static DataMartStorage open( String fileName, String opt )
			throws DataException
	{
		try
		{
			TransientDataMartStorage out = new TransientDataMartStorage( new ArchiveFile(fileName, opt) );
			try
			{
				out.load( );
			}
			catch ( DataException ex )
			{
				out.af.close( );
				throw ex;
			}
			return out;
		}
		catch ( IOException ex )
		{
			throw new DataException( ex.getLocalizedMessage( ), ex );
		}

	}
	

	/**
	 * init archive file as new one.
	 * 
	 * @throws DataException
	 */
	private void init( ) throws DataException
	{
		try
		{
			// Listing from the root and removing each entry leaves an empty archive before the
			// core stream is written.
			Collection<String> entries = af.listEntries( "/" );
			for (String entryName : entries)
				af.removeEntry(entryName);
			
			writeCoreStream( );
		}
		catch ( IOException ex )
		{
			throw new DataException( "Could not create DataMartStorage, because: <"
					+ ex + ">." );
		}
	}

	/**
	 * Write core stream into archive file.
	 * 
	 * @throws IOException
	 */
	private void writeCoreStream( ) throws IOException
	{
		ArchiveWriter writer = new ArchiveWriter( af );
		RAOutputStream out = writer.createRandomAccessStream( CORE_STREAM );
		try
		{
			DataOutputStream coreStream = new DataOutputStream(
					new BufferedOutputStream( out ) );
			try
			{
				// The write order here must match readCoreStream and readCoreStreamV1 field for
				// field.
				IOUtil.writeString( coreStream, DATAMART_DOCUMENT_TAG );
				IOUtil.writeString( coreStream, DATAMART_DOCUMENT_VERSION );

				IOUtil.writeString( coreStream, DATAMART_CORE_VERSION_1 );
				IOUtil.writeMap( coreStream, properties );
				IOUtil.writeMap( coreStream, parameters );
				IOUtil.writeMap( coreStream, variables );
				coreStream.flush( );
			}
			finally
			{
				coreStream.close( );
			}
		}
		finally
		{
			out.close( );
		}
	}

	/**
	 * Load dataMart storage's meta data from archive file.
	 * 
	 * @throws DataException
	 */
	private void load( ) throws DataException
	{
		try
		{
			readCoreStream( );
		}
		catch ( IOException ex )
		{
			throw new DataException( "Could not load DataMartStorage, because <"
					+ ex + ">." );
		}
	}

	/**
	 * Read core stream from archive file.
	 * 
	 * @throws IOException
	 */
	private void readCoreStream( ) throws IOException
	{
		ArchiveReader reader = new ArchiveReader( af );
		RAInputStream in = reader.getInputStream( CORE_STREAM );
		try
		{
			DataInputStream coreStream = new DataInputStream(
					new BufferedInputStream( in ) );
			try
			{
				String documentTag = IOUtil.readString( coreStream );
				if ( !DATAMART_DOCUMENT_TAG.equals( documentTag ) )
				{
					throw new IOException(
							"DataMartStorage does not contain '"
									+ DATAMART_DOCUMENT_TAG + "' tag." );
				}

				// This second string is the one written from DATAMART_DOCUMENT_VERSION; both
				// constants are "Version:1", so a stream from writeCoreStream passes the check.
				String coreVersion = IOUtil.readString( coreStream );
				if ( !coreVersion.equals( DATAMART_CORE_VERSION_1 ) )
				{
					throw new IOException(
							"DataMartStorage does not have an supported version <"
									+ coreVersion + ">." );
				}
				readCoreStreamV1( coreStream );
			}
			finally
			{
				coreStream.close( );
			}
		}
		finally
		{
			in.close( );
		}
	}

	/**
	 * @param coreStream
	 * @throws IOException
	 */
	private void readCoreStreamV1( DataInputStream coreStream )
			throws IOException
	{
		// The third string, written from DATAMART_CORE_VERSION_1, followed by the maps in the
		// order properties, parameters, variables.
		version = IOUtil.readString( coreStream );
		properties = (HashMap) IOUtil.readMap( coreStream );
		parameters = (HashMap) IOUtil.readMap( coreStream );
		variables = (HashMap) IOUtil.readMap( coreStream );
	}

	@Override
	public void close( ) throws DataException
	{
		if ( closed )
			return;

		// The parent is closed before the design is saved and the archive is closed.
		super.close();

		DataException failure = null;
		if (update)
		{
			try
			{
				saveDesign();
			}
			catch ( Exception e )
			{
				// A save failure is held back so the archive still gets closed; it is thrown only
				// after closed is set.
				failure = new DataException( e.getLocalizedMessage( ), e );
			}
		}

		if ( af != null )
		{
			try
			{
				af.close( );
				af = null;
			}
			catch ( IOException e )
			{
				throw new DataException( e.getLocalizedMessage( ), e );
			}
		}
		closed = true;
		if ( failure != null )
			throw failure;
	}
	
	/**
	 * write the design into archive file.
	 * 
	 * @throws IOException
	 */
	private void saveDesign( ) throws IOException
	{
		assert dataMartHandle != null;

		RAOutputStream out = null;
		try
		{
			out = ( new ArchiveWriter( af ) )
					.createRandomAccessStream( DESIGN_STREAM );
			dataMartHandle.serialize( out );
			out.close( );
			// Nulling out after a normal close stops the finally block from closing the stream a
			// second time; on a serialize failure the finally closes it quietly and the exception
			// propagates.
			out = null;
		}
		finally
		{
			if ( out != null )
			{
				try
				{
					out.close( );
				}
				catch ( Exception ignore )
				{
					// Do nothing
				}
			}

			out = null;
		}

	}

	/**
	 * setModuleHandle.
	 * @param handle
	 */
	public void setModuleHandle( ModuleHandle handle )
	{
		dataMartHandle = handle;
	}
}
