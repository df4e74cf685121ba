package com.obvivio.birt.data.adapter;

import com.obvivio.birt.data.api.IDataMartRepository;
import com.obvivio.birt.data.api.datamart.IDataMartDesign;
import com.obvivio.birt.data.api.datamart.IDataMartStorage;
import com.obvivio.birt.data.impl.DataMartRepository;
import com.obvivio.birt.data.impl.datamart.DataMartStorage;
import com.obvivio.birt.report.model.api.DataMartDataSourceHandle;
import com.obvivio.birt.report.model.api.DataMartHandle;
import com.obvivio.birt.report.model.api.LinkedDataModelHandle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.IBaseDataSetDesign;
import org.eclipse.birt.data.engine.api.IBaseDataSourceDesign;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.report.data.adapter.api.AdapterException;
import org.eclipse.birt.report.data.adapter.api.DataSessionContext;
import org.eclipse.birt.report.data.adapter.impl.DataModelAdapter;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.DataSourceHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.DynamicFilterParameterHandle;
import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.ParameterGroupHandle;
import org.eclipse.birt.report.model.api.ScalarParameterHandle;
import org.eclipse.birt.report.model.api.SlotHandle;

public class DataMartUtil {

    /**
     * Returns the data set with this name, or else a new data set handle for the first linked data
     * model whose name equals dataSetName. Returns null when neither matches. dataSetName must not
     * be null once the direct lookup fails, since equals is called on it.
     */
    public static DataSetHandle findDataSet(String dataSetName,
            DataMartHandle handle) throws BirtException {
        DataSetHandle dataSet = handle.findDataSet(dataSetName);
        if (dataSet == null) {
            List<LinkedDataModelHandle> ldms = handle.getAllLinkedDataModels();
            if (ldms != null) {
                for (Iterator<LinkedDataModelHandle> iter = ldms.iterator(); iter
                        .hasNext();) {
                    LinkedDataModelHandle ldm = iter.next();
                    if (dataSetName.equals(ldm.getName())) {
                        dataSet = ldm.getElementFactory()
                                .newLinkedDataModelDataSetHandle(ldm);
                        // The first match wins, and later linked data models with the same name
                        // are ignored.
                        break;
                    }
                }
            }
        }
        return dataSet;
    }

    /**
     * Create a data mart repository which contains all data mart used in report
     * design.
     * 
     * @param dataSourceHandles
     *      all data sources used in report design
     * @param storageList
     *      contains all data mart storages used in data engine
     * @param fileNameList
     *      a list that receives the opened data mart archive files
     * @param path
     *      the directory where data mart is located in 
     * @return
     *      data mart repository which contains all data specified in data sources in report design
     */
    public static IDataMartRepository createDataMartRepository(
            List<DataSourceHandle> dataSourceHandles, List<IDataMartStorage> storageList,
            List fileNameList, String path) throws BirtException, IOException {
        // Both maps are keyed by qualified name, so a repeated name keeps only the last design and
        // storage. The two lists still receive every archive opened.
        Map<String, IDataMartStorage> dataMartStorage = new HashMap<String, IDataMartStorage>();
        Map<String, IDataMartDesign> dataMartDesigns = new HashMap();
        for (int i = 0; i < dataSourceHandles.size(); i++) {
            DataSourceHandle handle = dataSourceHandles.get(i);
            // Data sources that are not data mart sources are skipped and open no archive.
            if (handle instanceof DataMartDataSourceHandle) {
                DataMartHandle dataMart = ((DataMartDataSourceHandle) handle)
                        .getDataMart();
                IDataMartDesign design = createDataMartDesign(dataMart);
                dataMartDesigns.put(((DataMartDataSourceHandle) handle)
                        .getQualifiedName(), design);
                // The archive path is the directory, a separator and the qualified name, e.g.
                // "/marts" and "sales" give "/marts/sales" on Unix.
                String file = path
                        + File.separatorChar
                        + ((DataMartDataSourceHandle) handle)
                                .getQualifiedName();
                // The archive is opened in "rw+" mode and handed to the caller through
                // fileNameList. Nothing in this method closes it.
                IArchiveFile ar = new ArchiveFile(file, "rw+"); //$NON-NLS-1$
                fileNameList.add(ar);
                IDataMartStorage storage = new DataMartStorage(ar);
                storageList.add(storage);
                dataMartStorage.put(
                        ((DataMartDataSourceHandle) handle)
                                .getQualifiedName(), storage);
            }
        }
        return new DataMartRepository(dataMartDesigns, dataMartStorage);
    }
    
    public static IDataMartDesign createDataMartDesign( DataMartHandle handle )
			throws BirtException
	{
    	// The cast selects the ScriptContext constructor, because a bare null would match both
    	// constructors and not compile.
    	return new DataMartDesign( handle, (ScriptContext)null );
	}
    
    public static IDataMartDesign createDataMartDesign( DataMartHandle handle, ScriptContext context )
		throws BirtException
	{
    	return new DataMartDesign( handle, context );
	}
    
    public static IDataMartDesign createDataMartDesign( DataMartHandle handle, DataSessionContext context )
			throws BirtException
	{
    	return new DataMartDesign( handle, context );
	}
    
    /**
     * Turns data mart model handles into data engine designs through one adapter in direct
     * presentation mode.
     */
    private static class DataMartDesign implements IDataMartDesign
    {
        private DataMartHandle  handle;
        private DataModelAdapter adapter = null;
        
        /**
         * Only the script context and app context are taken from the given context. A null context
         * gives a session with neither.
         */
        DataMartDesign( DataMartHandle handle, DataSessionContext context )
        	throws BirtException
        {
        	this.handle = handle;
    		DataSessionContext sessionContext = new DataSessionContext( DataSessionContext.MODE_DIRECT_PRESENTATION, null, context == null ? null: context.getDataEngineContext( ).getScriptContext( ), null );
    		if( context != null )
    			sessionContext.setAppContext( context.getAppContext( ) );
        	adapter = new DataModelAdapter( sessionContext );        	
        }
        
        DataMartDesign( DataMartHandle handle, ScriptContext context )
    		throws AdapterException
    	{
        	this.handle = handle;
    		DataSessionContext sessionContext = new DataSessionContext( DataSessionContext.MODE_DIRECT_PRESENTATION, null, context, null );
    		adapter = new DataModelAdapter( sessionContext );
    	}
        
        public IBaseDataSetDesign getDataSet(String dataSetName)
                throws BirtException {
            // A null handle yields null rather than an exception.
            if ( handle == null )
                return null;
            // This may be null when no data set or linked data model has the name.
            DataSetHandle dataSet = 
                DataMartUtil.findDataSet( dataSetName, handle );
            return adapter.adaptDataSet(dataSet);
        }

        public IBaseDataSourceDesign getDataSource(String dataSourceName)
                throws BirtException {
            return adapter.adaptDataSource(handle
                    .findDataSource(dataSourceName));
        }
        
        public boolean isEnableACL(  )
        {
        	return handle.isEnableACL( );
        }

		/**
		 * Maps each hidden parameter's name to its default values, adapted to expressions. It
		 * covers top-level scalar and dynamic filter parameters and scalar parameters one level
		 * inside a group. A parameter with no default values is absent. A later parameter with the
		 * same name replaces an earlier one. A null handle or parameter list gives the immutable
		 * empty map.
		 */
		@Override
		public Map<String,List<IScriptExpression>> getHidenParameterIterator( )
		{
			if ( handle == null || handle.getParameters() == null )
			{
				return Collections.EMPTY_MAP;
			}
			Iterator paramIter = handle.getParameters().iterator();
			Map<String,List<IScriptExpression>> paramMap = new HashMap( );
			Object obj = null;
			List defaultValue = null; 
			while (paramIter.hasNext())
			{
				obj = paramIter.next();
				if (obj instanceof ScalarParameterHandle)
				{
					if( ((ScalarParameterHandle) obj).isHidden() )
					{
						defaultValue = ((ScalarParameterHandle) obj).getDefaultValueList();
						List<IScriptExpression> expressionList = new ArrayList<IScriptExpression>();
						for( int i = 0; i < defaultValue.size(); i++ )
						{
							// Each default value entry must be an Expression, or the cast throws
							// ClassCastException.
							expressionList.add( adapter.adaptExpression( (Expression)defaultValue.get( i )));
						}
						if( expressionList != null && expressionList.size() > 0 )
						{
							paramMap.put( ((ScalarParameterHandle) obj).getName( ), expressionList );
						}
					}	
				}
				else if( obj instanceof ParameterGroupHandle)
				{
					SlotHandle parameters = ((ParameterGroupHandle) obj).getParameters( );
					for( int i = 0; i < parameters.getCount( ); i++ )
					{
						// This local shadows the handle field. Here it is the group member.
						DesignElementHandle handle = parameters.get( i );
						if( handle instanceof ScalarParameterHandle )
						{
							if( ((ScalarParameterHandle) handle).isHidden() )
							{
								defaultValue = ((ScalarParameterHandle) handle).getDefaultValueList();
								List<IScriptExpression> expressionList = new ArrayList<IScriptExpression>();
								for( int j = 0; j < defaultValue.size(); j++ )
								{
									expressionList.add( adapter.adaptExpression( (Expression)defaultValue.get( j )));
								}
								if( expressionList != null && expressionList.size() > 0 )
								{
									paramMap.put( ((ScalarParameterHandle) handle).getName( ), expressionList );
								}
							}	
						}
					}
				}
				else if( obj instanceof DynamicFilterParameterHandle ){
					if( ((DynamicFilterParameterHandle) obj).isHidden() )
					{
						defaultValue = ((DynamicFilterParameterHandle) obj).getDefaultValueList();
						List<IScriptExpression> expressionList = new ArrayList<IScriptExpression>();
						for( int i = 0; i < defaultValue.size(); i++ )
						{
							expressionList.add( adapter.adaptExpression( (Expression)defaultValue.get( i )));
						}
						if( expressionList != null && expressionList.size() > 0 )
						{
							paramMap.put( ((DynamicFilterParameterHandle) obj).getName( ), expressionList );
						}
					}
				}
			}
			
			return paramMap;
		}
    }
}
