/*
 * Narrows the table query to rows whose label name equals the SELECTEDLABEL parameter and whose
 * resource id is one of the RESOURCEID values, then hands over to the base table retriever.
 */
package com.adventnet.ncm.client.download;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DownloadTableRetrieverAction  extends TableRetrieverAction {

  private static Logger logger = Logger.getLogger(DownloadTableRetrieverAction.class.getName());  
    
  public void setCriteria(SelectQuery query, ViewContext viewCtx){
    HttpServletRequest request = viewCtx.getRequest();
    String selectedLabel = request.getParameter("SELECTEDLABEL");
    List residList = getAsList(request.getParameterValues("RESOURCEID"));
    Long[] resourceIDArray = (Long[])residList.toArray(new Long[residList.size()]);
    Criteria criteria = new Criteria (new Column("NCMLabel","LABEL_NAME"),selectedLabel,QueryConstants.EQUAL);
     // Both conditions must hold, and the combined criteria is set before super.setCriteria is
     // called.
     criteria=criteria.and(new Column("Resources","RESOURCEID"),resourceIDArray,QueryConstants.IN);
      query.setCriteria(criteria);
      super.setCriteria(query, viewCtx);
  }
     
  /**
   * Needs a non-null array of numeric strings; otherwise it throws.
   */
  private  List getAsList (String[] values ) {
    List list = new ArrayList();
    for (int i=0;i<values.length;i++){
      list.add(new Long(values[i]));
    }
    return list;
  }
}
