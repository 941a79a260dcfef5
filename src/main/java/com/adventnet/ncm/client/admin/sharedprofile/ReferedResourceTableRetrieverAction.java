/*
 * Narrows a table view to the resources whose credentials use one shared profile, taken from the
 * request parameter PROFILEID. setCriteria first runs its own query, from Resources through
 * NCMCredentialValue to NCMCredentialProfileValue, filtered on that profile, and collects the
 * matching resource ids. It then puts an IN criteria on those ids into the view's query before
 * passing the query on to the parent's setCriteria.
 */
package com.adventnet.ncm.client.admin.sharedprofile;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class ReferedResourceTableRetrieverAction extends TableRetrieverAction {

	private static Logger logger = Logger.getLogger(ReferedResourceTableRetrieverAction.class.getName());

	public void setCriteria(SelectQuery query, ViewContext viewCtx) {

		try {
			Long profileId = new Long(viewCtx.getRequest().getParameter("PROFILEID"));
			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			SelectQueryImpl queryImpl = new SelectQueryImpl (new Table("Resources"));

			Column column = new Column ("Resources","RESOURCEID");
			queryImpl.addSelectColumn(column);

			// Inner joins keep only resources that have a credential value row, and only those
			// credential values that link to a profile value row.
			Join join = new Join("Resources","NCMCredentialValue",new String []{"RESOURCEID"} ,new String []{"RESOURCEID"},Join.INNER_JOIN);
			queryImpl.addJoin(join);

			join = new Join("NCMCredentialValue","NCMCredentialProfileValue",new String[] {"CREDENTIALID"}, new String[] {"CREDENTIALID"}, Join.INNER_JOIN);
			queryImpl.addJoin(join);

			// A resource can hold several credential values tied to the same profile; grouping by
			// RESOURCEID returns it once.
			queryImpl.addGroupByColumn(new Column("Resources","RESOURCEID"));

			Criteria cri = new Criteria(new Column("NCMCredentialProfileValue","PROFILEID"),profileId,QueryConstants.EQUAL);
			queryImpl.setCriteria(cri);

			DataObject dobj = persistence.get(queryImpl);

			List resourceList = new ArrayList();
			Iterator it = dobj.getRows("Resources");
			while(it.hasNext()) {
				Row row = (Row) it.next();
				// Only RESOURCEID is selected, so each Resources row carries just the id that the
				// IN list needs.
				Long resourceId = (Long)row.get("RESOURCEID");
				resourceList.add(resourceId);
			}

			Long[] resourceIdArr = (Long[])resourceList.toArray(new Long[resourceList.size()]);

			// For example, profile 5 used by resources 11 and 14 gives RESOURCEID IN (11, 14).
			Criteria resourceCriteria = new Criteria(new Column("Resources","RESOURCEID"),resourceIdArr,QueryConstants.IN);
			query.setCriteria(resourceCriteria);

		} catch(Exception e) {
			e.printStackTrace();
			query.setCriteria(new Criteria(new Column("Resources","RESOURCEID"),null,QueryConstants.EQUAL));
		}
		// Runs whether or not the lookup failed. A missing or non-numeric PROFILEID lands in the
		// catch, and the view query is then narrowed so that it lists no resources.
		super.setCriteria(query,viewCtx);
	}
}
