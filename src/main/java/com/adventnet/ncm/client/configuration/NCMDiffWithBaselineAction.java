/*
 * Finds the version of the same configuration file that carries a given label and forwards to the
 * diff view for it and the selected version. If no version carries the label, or it is the
 * selected version itself, an error view is returned instead. Otherwise the two version numbers
 * decide which id is passed as FIRST_VERSION_ID, unless CHANGE_ORDER asks for the baseline first.
 */
package com.adventnet.ncm.client.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.versioning.utils.SelectQueryUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class NCMDiffWithBaselineAction extends Action {

	private static Logger logger = Logger.getLogger(NCMDiffWithBaselineAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		logger.log(Level.FINEST, "execute called in NCMDiffWithBaselineAction");

		Long currentVerId = new Long(request.getParameter("VERSION_ID"));
		logger.log(Level.FINE, "Current Version Id : " + currentVerId);
		String labelName = request.getParameter("LABEL_NAME");
		logger.log(Level.FINE, "Label Name : " + labelName);

		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		SelectQueryUtils.getInstance(persistence);

		// The selected version is joined to its file's version rows, to every labelled version of
		// the same file and to the label table. Filtering on the current version id and label name
		// leaves NCMConfigFileVersionLabel rows for the labelled version of that file.
		SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("NCMVersion"));
		queryImpl.addSelectColumn(new Column("NCMVersion", "VERSION_ID"));
		queryImpl.addSelectColumn(new Column("NCMVersion", "VERSION_NO"));
		queryImpl.addSelectColumn(new Column("NCMConfigFileVersion", "FILE_ID"));
		queryImpl.addSelectColumn(new Column("NCMConfigFileVersion", "VERSION_ID"));
		queryImpl.addSelectColumn(new Column("NCMConfigFileVersionLabel", "VERSION_ID"));
		queryImpl.addSelectColumn(new Column("NCMConfigFileVersionLabel", "FILE_ID"));
		queryImpl.addSelectColumn(new Column("NCMConfigFileVersionLabel", "LABEL_ID"));
		queryImpl.addSelectColumn(new Column("NCMConfigFile", "*"));

		Join join = new Join("NCMVersion", "NCMConfigFileVersion",new String[] { "VERSION_ID" }, new String[] { "VERSION_ID" }, Join.INNER_JOIN);
		queryImpl.addJoin(join);
		join = new Join("NCMConfigFileVersion", "NCMConfigFileVersionLabel",new String[] { "FILE_ID" }, new String[] { "FILE_ID" }, Join.INNER_JOIN);
		queryImpl.addJoin(join);
		join = new Join("NCMConfigFileVersion", "NCMConfigFile",new String[] { "FILE_ID" }, new String[] { "FILE_ID" }, Join.INNER_JOIN);
		queryImpl.addJoin(join);
		join = new Join("NCMConfigFileVersionLabel", "NCMLabel",new String[] { "LABEL_ID" }, new String[] { "LABEL_ID" }, Join.INNER_JOIN);
		queryImpl.addJoin(join);

		Criteria criteria = new Criteria(new Column("NCMVersion", "VERSION_ID"), currentVerId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(new Column("NCMLabel", "LABEL_NAME"), labelName, QueryConstants.EQUAL));
		queryImpl.setCriteria(criteria);
		DataObject dobj = persistence.get(queryImpl);
		logger.log(Level.FINEST, "Data Object : " + dobj);
		// A null here is treated as no version of the file carrying the label.
		Long baseLineVerId = (Long) dobj.getFirstValue("NCMConfigFileVersionLabel",	"VERSION_ID");
		logger.log(Level.FINE, "Base Line Version Id : " + baseLineVerId);
		if (baseLineVerId == null) {
			logger.log(Level.FINE, "No Baseline Version found for the given label");
			return new ActionForward("/NCMDiffErrorView.cc?MESSAGE=No version of the selected file "
					+ " carries the given label");
		}
		// Ids are compared by longValue because two Long objects with equal values need not be the
		// same reference.
		if (baseLineVerId.longValue() == currentVerId.longValue()) {
			logger.log(Level.FINE, "Selected version is same as Baseline Version");
			return new ActionForward("/NCMDiffErrorView.cc?MESSAGE=The selected version "
					+ " is same as the Baseline Version");
		}

		Row currentVersionRow = dobj.getFirstRow("NCMVersion");
		// The query's NCMVersion rows are limited to currentVerId, so this row is the selected
		// version; its VERSION_NO is read as an Integer.
		int currentVersionNo = ((Integer)currentVersionRow.get("VERSION_NO")).intValue();

		Row baseVersionRow = new Row("NCMVersion");
		baseVersionRow.set("VERSION_ID", baseLineVerId);
		// A separate key lookup is needed for the baseline's number, since the joined query
		// returned only the selected version's NCMVersion row.
		DataObject baseVerDO = persistence.get("NCMVersion", baseVersionRow);
		int baseVersionNo = ((Integer)baseVerDO.getFirstValue("NCMVersion", "VERSION_NO")).intValue();
		// new Boolean(String) is true only for "true" in any case, so a missing or other
		// CHANGE_ORDER value gives false.
		boolean changeOrder = new Boolean(request.getParameter("CHANGE_ORDER")).booleanValue();

		// For example, current 5 and baseline 3 put the baseline first. Current 2 and baseline 4
		// put the current version first unless CHANGE_ORDER is true, which forces the baseline
		// first.
		if (currentVersionNo > baseVersionNo || changeOrder) {
			return new ActionForward("/NCMConfigFileDiffView.cc?FIRST_VERSION_ID="
					+ baseLineVerId + "&SECOND_VERSION_ID=" + currentVerId);
		} else {
			return new ActionForward("/NCMConfigFileDiffView.cc?FIRST_VERSION_ID="
					+ currentVerId + "&SECOND_VERSION_ID=" + baseLineVerId);
		}
	}
}
