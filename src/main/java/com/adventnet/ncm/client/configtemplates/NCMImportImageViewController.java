/*
 * Prepares the software-image import view by loading rows of the NCMSoftwareImage table through
 * the shared persistence service and publishing them as the IMAGENAME request attribute before the
 * default rendering runs.
 */
package com.adventnet.ncm.client.configtemplates;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NCMImportImageViewController extends DefaultViewController
{
    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(NCMImportImageViewController.class.getName());

    public NCMImportImageViewController() 
    {    
    }
    
    @Override
    public String processPreRendering(ViewContext viewCtx, HttpServletRequest request,
                                      HttpServletResponse response, String viewUrl) throws Exception
    {
	logger.finest("processPreRendering is called from NCMImportImageViewController");
	

	// row-retrieval
	String tableName = "NCMSoftwareImage";
	Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
	// The table is read with a null Row, and the resulting DataObject is handed to the page
	// unchanged. Nothing here filters or sorts it.
	DataObject imageNames = persistence.get(tableName, (Row) null);
	logger.finest("image names " + imageNames);
	// The attribute has to be set before delegating to super, so that the rendering that follows
	// can read IMAGENAME from the same request.
	request.setAttribute("IMAGENAME",imageNames);
	return super.processPreRendering(viewCtx, request, response, viewUrl);
    } 


}
