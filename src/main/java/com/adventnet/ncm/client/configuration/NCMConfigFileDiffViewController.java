/*
 * Builds a comparison of two configuration versions. processPreRendering takes the pair of ids
 * from two VERSION_ID values or from FIRST_VERSION_ID and SECOND_VERSION_ID, with the latter pair
 * taking precedence, and passes them to getIndividualDataObjects. That method loads both versions
 * in one query and splits the result per version. When neither file is Binary it computes a diff
 * that takes each device's personality into account, then stores the two per-version data objects
 * for the page.
 */
package com.adventnet.ncm.client.configuration;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.versioning.utils.SelectQueryUtils;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is used to get the two different versions of the configuration file.
 * It also get the two different configfile details
 */
public class NCMConfigFileDiffViewController extends DefaultViewController {

    private static Logger logger = Logger.getLogger(NCMConfigFileDiffViewController.class.getName());

    /**
     * This method is overriden to prepare the two versions to be compared
     * @param viewCtx
     * @param request
     * @param response
     * @param viewUrl
     */
   @Override
   public String processPreRendering(ViewContext viewCtx,HttpServletRequest request,HttpServletResponse response,String viewUrl) throws Exception {
        logger.log(Level.FINEST, "processPreRendering called in NCMConfigFileDiffViewController");
        // Both ids default to 0 when neither form of parameter is supplied.
        Long firstVersionId = new Long(0);
        Long secondVersionId = new Long(0);
        String[] versionIds = null;
        versionIds = request.getParameterValues("VERSION_ID");

        // Exactly two VERSION_ID values are needed; any other count leaves the defaults in place.
        if(versionIds != null && versionIds.length == 2) {
            firstVersionId = new Long(versionIds[0]);
            secondVersionId = new Long(versionIds[1]);
        }

        // When FIRST_VERSION_ID is present it overrides the VERSION_ID pair, and SECOND_VERSION_ID
        // is then read as well.
        if(request.getParameter("FIRST_VERSION_ID") != null) {
            firstVersionId = new Long(request.getParameter("FIRST_VERSION_ID"));
            secondVersionId = new Long(request.getParameter("SECOND_VERSION_ID"));
        }

        logger.log(Level.FINE, "First Version Id : " + firstVersionId + " second version Id " + secondVersionId);

        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        SelectQueryUtils selectQueryUtils = SelectQueryUtils.getInstance(persistence);
        getIndividualDataObjects(selectQueryUtils,firstVersionId,secondVersionId,request);
        return super.processPreRendering(viewCtx,request,response,viewUrl);

    }

    /**
     *This Method is used to get both the versions of each configuration file and
     * generate the diff between the two files when neither is binary.
     * @param selectQueryUtils
     * @param firstVersionId
     * @param secondVersionId
     * @param request
     * @throws Exception
     */
    public static void getIndividualDataObjects(SelectQueryUtils selectQueryUtils,Long firstVersionId,Long secondVersionId,HttpServletRequest request) throws Exception {
        // A single query covers both ids; the rows are separated per version below.
        DataObject dobj = selectQueryUtils.getConfigFileDetails(new Long[]{firstVersionId,secondVersionId});
        logger.log(Level.FINEST,"Config File Details DO : "+dobj);

        // These are the tables kept when each version's rows are pulled out of the combined
        // result.
        List tableList=new ArrayList();
        tableList.add("NCMVersion");
        tableList.add("NCMConfigFileVersion");
        tableList.add("NCMConfigFile");
        tableList.add("NCMResourceConfigFile");
        tableList.add("Resources");

        Row firstVersionRow= new Row ("NCMVersion");
        firstVersionRow.set("VERSION_ID", firstVersionId);
        // findRow swaps the template row for the matching stored row, which carries the
        // FILE_CONTENTS read later.
        firstVersionRow = dobj.findRow(firstVersionRow);

        DataObject dObj1 = dobj.getDataObject(tableList,firstVersionRow);

        Row secondVersionRow = new Row("NCMVersion");
        secondVersionRow.set("VERSION_ID", secondVersionId);
        secondVersionRow = dobj.findRow(secondVersionRow);

        DataObject dObj2 = dobj.getDataObject(tableList,secondVersionRow);

        String fileFormat1 = (String)dObj1.getFirstValue("NCMConfigFile","FILE_FORMAT");
        String fileFormat2 = (String)dObj2.getFirstValue("NCMConfigFile","FILE_FORMAT");

        // The diff is computed only when neither format is Binary. Otherwise the page gets
        // DataObject1 and DataObject2 but no DiffContents.
        if (!"Binary".equals(fileFormat1) && !"Binary".equals(fileFormat2)) {
            // The first version's contents are passed to getDiff as the current side and the
            // second version's as the previous side.
            byte [] currentVerContents = com.adventnet.ncm.versioning.utils.VersionUtils.getByteArrayFromStream((InputStream)firstVersionRow.get("FILE_CONTENTS"));
            byte [] prevVerContents = com.adventnet.ncm.versioning.utils.VersionUtils.getByteArrayFromStream((InputStream)secondVersionRow.get("FILE_CONTENTS"));
            NCMLookupUtil.getInstance().getPersistence();
            // A personality is looked up for each version's own device, since the two versions may
            // belong to different devices.
            String personality_1 = NCMServerUtil.getPersonality((Long)dObj1.getFirstValue("Resources", "RESOURCEID"));
            String personality_2 = NCMServerUtil.getPersonality((Long)dObj2.getFirstValue("Resources", "RESOURCEID"));
            request.setAttribute("DiffContents",com.adventnet.ncm.versioning.utils.VersionUtils.getDiff(currentVerContents,prevVerContents,personality_1, personality_2));
            request.setAttribute("PERSONALITY_1", personality_1);
            request.setAttribute("PERSONALITY_2", personality_2);
        }        
        request.setAttribute("DataObject1",dObj1);
        request.setAttribute("DataObject2",dObj2);     
        
    }
}
