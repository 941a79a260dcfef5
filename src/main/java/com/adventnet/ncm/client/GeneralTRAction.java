package com.adventnet.ncm.client;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ncm.util.NCMUserMgmtUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Limits some list views to rows tied to the logged-in user unless that user has the Administrator
 * role; all other views pass through unchanged.
 */
public class GeneralTRAction extends TableRetrieverAction {

    private static Logger logger = Logger.getLogger(GeneralTRAction.class.getName());

    /**
     * Each branch filters on a different column: login ID for the schedule list, login name for
     * the audit, rule and template lists.
     */
    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        //.get the corresponding view name
        String viewName = viewCtx.getModel().getViewName();
        //.apply the criteria only for a particular view
        if (viewName.equals("NCMScheduleListView")) {
            //.apply criteria only when the user is not administrator. the administrator can view everything
            if (!request.isUserInRole("Administrator")) {
                // If the login lookup fails, the error is logged and rethrown, so the view is
                // never listed without this filter.
                try {
                    //.get the loginID of the logged in user
                    Long loginID = NCMUserMgmtUtil.getInstance().getLoginID(request);
                    //.build the criteria
                    Criteria cri = new Criteria(new Column("AaaLogin", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
                    query.setCriteria(cri);
                } catch(Exception ex) {
                    logger.log(Level.SEVERE, "Exception while setting schedule list criteria", ex);
                    throw new IllegalStateException("Unable to set schedule list criteria", ex);
                }
            }
        } else if (viewName.equals("NCMAllSchedulesAuditView")) {
            //.apply criteria only when the user is not administrator. the administrator can view everything
            if (!request.isUserInRole("Administrator")) {
                try {
                    //.get the login name of the logged in user
                    String loginName = NCMUserMgmtUtil.getInstance().getLoginName(request);
                    //.build the criteria
                    Criteria cri = new Criteria(new Column("NCMScheduleResultAudit", "LOGIN_NAME"), loginName, QueryConstants.EQUAL);
                    query.setCriteria(cri);
                } catch(Exception ex) {
                    logger.log(Level.SEVERE, "Exception while setting schedule audit list criteria", ex);
                    throw new IllegalStateException("Unable to set schedule audit list criteria", ex);
                }

            }
        } else if (viewName.equals("NCMChangeMgmtRulesView")) {
            //.apply criteria only when the user is not administrator. the administrator can view everything
            if (!request.isUserInRole("Administrator")) {
                try {
                    //.get the login name of the logged in user
                    String loginName = NCMUserMgmtUtil.getInstance().getLoginName(request);
                    //.build the criteria
                    Criteria cri = new Criteria(new Column("NCMChangeMgmtRule", "CREATED_BY"), loginName, QueryConstants.EQUAL);
                    query.setCriteria(cri);
                } catch(Exception ex) {
                    logger.log(Level.SEVERE, "Exception while setting rule list criteria", ex);
                    throw new IllegalStateException("Unable to set rule list criteria", ex);
                }

            }
        } else if (viewName.equals("NCMCustomTemplatesTableView")) {
            //.apply criteria only when the user is not administrator. the administrator can view everything
            if (!request.isUserInRole("Administrator")) {
                try {
                    //.get the login name of the logged in user
                    String loginName = NCMUserMgmtUtil.getInstance().getLoginName(request);
                    //.build the criteria
                    Criteria cri = new Criteria(new Column("NCMTemplate", "OWNER_NAME"), loginName, QueryConstants.EQUAL);
                    // Templates owned by "system" stay visible to every user alongside the user's
                    // own templates.
                    Criteria cri1 = new Criteria(new Column("NCMTemplate", "OWNER_NAME"), "system", QueryConstants.EQUAL); //No I18N
                    query.setCriteria(cri.or(cri1));
                } catch(Exception ex) {
                    logger.log(Level.SEVERE, "Exception while setting custom template criteria", ex);
                    throw new IllegalStateException("Unable to set custom template criteria", ex);
                }

            }
        }
        //.do the actual list criteria setting now
        super.setCriteria(query, viewCtx);
    }
}
