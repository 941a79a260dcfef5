/*
 * Fills a table cell with "Yes" or "No", depending on whether the row's series and model appear
 * together in a row of NCMDeviceSysOID. The default rendering runs first and its VALUE attribute
 * is then replaced with the lookup result.
 */
package com.adventnet.ncm.client.manualaddition;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ReadOnlyPersistence;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Custom transformer to display "Discovery Supported"
 *
 */
public class DiscoverySupportedTransformer extends DefaultTransformer {

	private Logger logger   =  Logger.getLogger(DiscoverySupportedTransformer.class.getName());

	/**
	 * Built once and shared by every render as the column references for the in-memory filter.
	 */
	private static Column seriesCol = new Column("NCMDeviceSysOID","SERIES");
	private static Column modelCol = new Column("NCMDeviceSysOID","MODEL");

	@Override
	public void renderCell(TransformerContext context) {
		try{
			super.renderCell( context );
			TableTransformerContext tableContext = (TableTransformerContext)context;
			HashMap columnProperties = tableContext.getRenderedAttributes();

			String isSupported = isDiscoverySupported( (String) context.getAssociatedPropertyValue("VENDORNAME"),
					(String) context.getAssociatedPropertyValue("SERIES"),
					(String) context.getAssociatedPropertyValue("MODEL") );

			columnProperties.put( "VALUE",  isSupported);
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception in DiscoverySupportedTransformer while rendering cell",e);
		}
	}


	private String isDiscoverySupported(String vendor, String series, String model) throws Exception{

		// The whole NCMDeviceSysOID table is read from the cached persistence and then filtered in
		// memory.
		ReadOnlyPersistence persistence =  NCMLookupUtil.getInstance().getCachedPersistence();
		DataObject dObj = persistence.get("NCMDeviceSysOID",(Criteria)null);

		Criteria seriesCr = new Criteria(seriesCol,series,QueryConstants.EQUAL);
		// Series and model must both match in the same row; for example, series "A" with model "B"
		// is "Yes" only when one row has both values.
		Criteria modelCr = seriesCr.and(new Criteria(modelCol,model,QueryConstants.EQUAL));

		Iterator itr = dObj.getRows("NCMDeviceSysOID",modelCr);

		if(itr.hasNext()){
			return "Yes";
		}

		return "No";
	}

}
