package com.obvivio.birt.data.impl.datamart;

import com.obvivio.birt.data.api.datamart.IDataMartStorage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.core.util.IOUtil;
import org.eclipse.birt.data.engine.core.DataException;

/**
 * A data mart stored in an archive. Its unique id is kept in the archive's
 * "/uniqueId" stream, written when first asked for.
 */
public class DataMartStorage implements IDataMartStorage
{

	/**
	 * The unique id is kept in the archive under this stream name, so every later open of the same
	 * archive reads it back.
	 */
	private static final String UNIQUE_ID_STREAM = "/uniqueId"; //$NON-NLS-1$

	private IArchiveFile archive;
	private String uniqueId;

	public DataMartStorage( IArchiveFile archive ) throws DataException
	{
		this.archive = archive;
	}

	public IArchiveFile getArchive( )
	{
		return archive;
	}

	public String getUniqueId( )
	{
		// Once read or written, the id is cached for the life of this object.
		if ( uniqueId != null )
			return uniqueId;
		try
		{
			if ( archive.exists( UNIQUE_ID_STREAM ) )
			{
				DataInputStream in = new DataInputStream( new ArchiveReader( archive ).getInputStream( UNIQUE_ID_STREAM ) );
				uniqueId = IOUtil.readString( in );
				in.close( );
			}
			else
			{
				// The field is set only after the write has finished, so a failed write leaves no
				// id cached.
				String id = UUID.randomUUID( ).toString( );
				DataOutputStream out = new DataOutputStream( new ArchiveWriter( archive ).createRandomAccessStream( UNIQUE_ID_STREAM ) );
				try
				{
					IOUtil.writeString( out, id );
				}
				finally
				{
					out.close( );
				}
				uniqueId = id;
			}
		}
		catch ( IOException e )
		{
			// Rethrown unchecked because IDataMartStorage.getUniqueId declares no exceptions.
			throw new IllegalStateException( e );
		}
		return uniqueId;
	}

	/**
	 * Ends the use of the storage; whoever opened the archive closes it.
	 */
	public void close( ) throws DataException
	{
	}
}
