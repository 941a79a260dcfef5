/*
 * Adds the baseline label name to a table query. NCMLabel is left-joined to
 * NCMConfigFileBaselineVersion on LABEL_ID, and LABEL_NAME is selected. Rows without a matching
 * baseline label stay in the result with an empty label.
 */
package com.adventnet.ncm.client.configuration;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;

import java.util.logging.Logger;

/**
 * ViewTableRetrieverAction of NCM WebClient
 * Used to add the baseline label name to the query
 */

public class ConfigurationTableRetrieverAction extends TableRetrieverAction {

    private static Logger logger = Logger.getLogger(ConfigurationTableRetrieverAction.class.getName());

    @Override
    public void setCriteria(SelectQuery query,ViewContext viewCtx) {
        /*Left join NCMLabel to get the BASELINE label name*/
        Criteria criteria = new Criteria(
			new Column("NCMConfigFileBaselineVersion", "LABEL_ID"), 
			new Column("NCMLabel","LABEL_ID"), QueryConstants.EQUAL);
		// The BASELINE name test is part of the join condition rather than the WHERE clause, so
		// non-matching rows are kept rather than filtered out.
		criteria = criteria.and(
			new Column("NCMLabel","LABEL_NAME"),"BASELINE",
			0);
	
		query.addSelectColumn(new Column("NCMLabel","LABEL_NAME"));
        query.addJoin(
            new Join("NCMConfigFileBaselineVersion","NCMLabel",criteria,Join.LEFT_JOIN));
        
        // The base criteria are applied after the join and column are added to the query.
        super.setCriteria(query,viewCtx);
    }
}// ConfigurationTableRetrieverAction
