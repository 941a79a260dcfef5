/*
 * Builds, stores and reads back the device-selection query of a schedule. getSelectQuery starts
 * from Resources joined to interface address, vendor, model and state tables, kept to primary
 * interfaces. It then ANDs either an IN list of chosen device names or one condition per non-blank
 * filter field, and updateSelectQueryInDB writes that query over the stored one with the given
 * QUERYID. fillSelectQueryInformationInRequest works the other way: it flattens a stored query's
 * criteria tree into a map keyed by column name and infers the selection mode from the
 * RESOURCENAME comparator. It then puts the map, fixed choice lists and available and selected
 * host lists into the request. Callers reach all of this through the lazily built singleton, which
 * holds the Persistence handle.
 */
package com.adventnet.ncm.client.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMTopoUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * This class is used to manage the device criteria of a schedule formed by the user
 */
public class ScheduleCriteriaUtil {

    private static Logger   logger   = Logger.getLogger(ScheduleCriteriaUtil.class.getName());
    /**
     * The single shared instance, built on the first getInstance call and reused afterwards.
     */
    private static ScheduleCriteriaUtil inst = null;
    /**
     * Set once in initAPIs; updateSelectQueryInDB writes through it.
     */
    private Persistence persistence = null;

    /** singleton class so private constructor */
    private ScheduleCriteriaUtil() {
    }

    /**
     * Synchronized so concurrent first calls cannot build two instances. inst is assigned only
     * after initAPIs succeeds, so if the persistence lookup throws, inst stays null and the next
     * call tries again.
     */
    public static synchronized ScheduleCriteriaUtil getInstance() throws Exception {
        if (inst != null) {
            return inst;
        }

        ScheduleCriteriaUtil util = new ScheduleCriteriaUtil();
        util.initAPIs();
        inst = util;
        return inst;
    }

    private void initAPIs() throws Exception {
        persistence = NCMLookupUtil.getInstance().getPersistence();
    }

    /**
     * Replaces the stored query whose id is in QUERYID with one rebuilt from the current form
     * fields: the stored data object is loaded, refreshed in place from the new query under the
     * same id, then written back with persistence.update.
     */
    public void updateSelectQueryInDB(HttpServletRequest request) throws Exception {
        // Long.parseLong throws NumberFormatException when QUERYID is missing or not a number,
        // before anything is read or written.
        long queryId = Long.parseLong(request.getParameter("QUERYID"));
        DataObject selectQueryDO = QueryUtil.getSelectQueryDO(queryId);

        SelectQuery modifiedSelectQuery = getSelectQuery(request);

        QueryUtil.updateDOWithSelectQuery(selectQueryDO, modifiedSelectQuery, queryId);
        logger.finest("SelectQueryDO to be updated in DB is " + selectQueryDO);
        persistence.update(selectQueryDO);
    }

    /**
     * Builds the device-selection query afresh from the form fields; it only constructs the query
     * and does not store it.
     */
    public SelectQuery getSelectQuery(HttpServletRequest request) throws Exception {
        /* Construct the select query from the request object */
        SelectQuery sq = new SelectQueryImpl(new Table("Resources"));
        sq.addSelectColumn(new Column("Resources", "*"));

        // Every join is inner, so a device lacking any of its component, interface, address,
        // resource info, template, vendor, state or NCMResource rows is left out of the result.
        Join join1 = new Join("Resources", "NEComponent", new String[] {
                    "RESOURCEID"
                },
                new String[] {
                    "NETWORKELEMENTID"
                },
                Join.INNER_JOIN);
        sq.addJoin(join1);

        Join join2 = new Join("NEComponent", "NEInterface", new String[] {
                    "RESOURCEID"
                },
                new String[] {
                    "RESOURCEID"
                },
                Join.INNER_JOIN);
        sq.addJoin(join2);

        // The interface reaches its IPv4 address through NEINTERFACEADDRESSID matching ADDRESSID;
        // the ADDRESS filter works on this joined table.
        Join join3 = new Join("NEInterface", "IPv4Address", new String[] {
                    "NEINTERFACEADDRESSID"
                },
                new String[] {
                    "ADDRESSID"
                },
                Join.INNER_JOIN);
        sq.addJoin(join3);

        Join join4 = new Join("Resources", "NCMResourcesInfo", new String[] {
                    "RESOURCEID"
                },
                new String[] {
                    "RESOURCEID"
                },
                Join.INNER_JOIN);
        sq.addJoin(join4);

        // The vendor is reached through the device template, from NCMResourcesInfo to
        // NCMDeviceTemplate to NCMVendorDevice to NCMVendor, which the VENDORNAME filter uses.
        Join join5 = new Join("NCMResourcesInfo", "NCMDeviceTemplate", new String[] {
                    "DEVICETEMPLATEID"
                },
                new String[] {
                    "DEVICETEMPLATEID"
                },
                Join.INNER_JOIN);
        sq.addJoin(join5);

        Join join6 = new Join("NCMDeviceTemplate", "NCMVendorDevice", new String[] {
                    "DEVICETEMPLATEID"
                },
                new String[] {
                    "DEVICETEMPLATEID"
                },
                Join.INNER_JOIN);
        sq.addJoin(join6);

        Join join7 = new Join("NCMVendorDevice", "NCMVendor", new String[] {
                    "VENDORID"
                },
                new String[] {
                    "VENDORID"
                },
                Join.INNER_JOIN);
        sq.addJoin(join7);

        Join join8 = new Join("NCMResourcesInfo", "NCMResourceStateHolder", new String[] {
                    "RESOURCEID"
                },
                new String[] {
                    "RESOURCEID"
                },
                Join.INNER_JOIN);
        
        sq.addJoin(join8);
        
        Join join9 = new Join("Resources", "NCMResource", new String[] {
                    "RESOURCEID"
                },
                new String[] {
                    "RESOURCEID"
                },
                Join.INNER_JOIN);
        
        sq.addJoin(join9);
        
        // The primary-interface condition becomes the base criteria. It must be set before either
        // helper runs, since both call and() on the criteria already in the query.
        Criteria neInterfaceCriteria = new Criteria(new Column("NEInterface", "ISPRIMARY"),
                new Boolean(true),
                QueryConstants.EQUAL);
        
        sq.setCriteria(neInterfaceCriteria);

        /* Construct criteria by checking which type is selected: "DeviceByCriteria" or specific devices */
        String criteriaSelection = request.getParameter("CriteriaSelection");
        request.getParameterValues("SELECTEDDEVICES");

        // Any value other than DeviceByCriteria takes the selected-devices branch, not just one
        // naming specific devices.
        if (criteriaSelection.equals("DeviceByCriteria")) {
            addCriteriaForDeviceByCriteria(request, sq);
        } else {
            addCriteriaForSpecificDevice(request, sq);
        }

        logger.finest("Constructed SelectQuery object is:" + sq);

        return sq;
    }

    /*
     * Construct the criteria for the selected devices by the user and add it to existing criteria
     */
    private void addCriteriaForSpecificDevice(HttpServletRequest request,
            SelectQuery sq)
            throws Exception {
        // SELECTEDDEVICES holds device names matched against RESOURCENAME with IN;
        // fillSelectQueryInformationInRequest later recognises this mode by that IN comparator.
        String[] addressArr = request.getParameterValues("SELECTEDDEVICES");
        Column column = new Column("Resources", "RESOURCENAME");
        Criteria cri = new Criteria(column, addressArr, QueryConstants.IN);
        Criteria sqCriteria = sq.getCriteria();
        sqCriteria = sqCriteria.and(cri);
        sq.setCriteria(sqCriteria);
    }

    /*
     * Construct the criteria from the filter fields in the request and add it to existing criteria
     */
    private void addCriteriaForDeviceByCriteria(HttpServletRequest request,
            SelectQuery sq)
            throws Exception {
        // pick up each filter value and its operator from the request
        String addressValue = request.getParameter("ADDRESS");
        String addressOpt = request.getParameter("ADDRESS_OPT");

        addCriteria(new Column("IPv4Address", "ADDRESS"), addressValue, addressOpt, sq);

        String resourceNameValue = request.getParameter("RESOURCENAME");
        String resourceNameOpt = request.getParameter("RESOURCENAME_OPT");

        addCriteria(new Column("Resources", "RESOURCENAME"), resourceNameValue, resourceNameOpt,
                sq);

        String vendorNameValue = request.getParameter("VENDORNAME");
        String vendorNameOpt = request.getParameter("VENDORNAME_OPT");

        addCriteria(new Column("NCMVendor", "VENDORNAME"), vendorNameValue, vendorNameOpt, sq);

        String modelValue = request.getParameter("MODEL");
        String modelOpt = request.getParameter("MODEL_OPT");

        // MODEL and OSTYPE come from NCMResource, reached through join9, while DISPLAYTYPE and
        // RESOURCENAME come from Resources itself.
        addCriteria(new Column("NCMResource", "MODEL"), modelValue, modelOpt, sq);

        String displayTypeValue = request.getParameter("DISPLAYTYPE");
        String displayTypeOpt = request.getParameter("DISPLAYTYPE_OPT");

        addCriteria(new Column("Resources", "DISPLAYTYPE"), displayTypeValue, displayTypeOpt, sq);

        String osTypeValue = request.getParameter("OSTYPE");
        String osTypeOpt = request.getParameter("OSTYPE_OPT");

        addCriteria(new Column("NCMResource", "OSTYPE"), osTypeValue, osTypeOpt, sq);
        
        String statusValue = request.getParameter("STATUS");
        String statusOpt = request.getParameter("STATUS_OPT");

        // Each of the seven filters is added on its own, so their conditions are ANDed and only
        // the non-blank ones take effect.
        addCriteria(new Column("NCMResourceStateHolder", "STATUS"), statusValue, statusOpt, sq);
    }

    /**
     * Adds one column condition, ANDed onto the query's current criteria. The value is trimmed
     * first and a blank value adds nothing, so an empty form field is no filter. Example: value "
     * R1 " with operator LIKE gives a Criteria on the column with value "R1" and code 2.
     */
    private void addCriteria(Column column, String value, String operator, SelectQuery sq)
            throws Exception {
        
        value = value.trim();
        if(value.length() <= 0) {
            logger.finest("Value for the column:"+column+" is empty. So Criteria will not be formed.");
            return;
        }

        logger.finest("Going to add criteria with the following information Column:" + column + " Value:" + value + " operator:" + operator + " existing selectQuery:" + sq);
        // Runs after the blank check, so an unknown operator only throws for a field that actually
        // has a value.
        int opConst = getOperatorConst(operator);

        Criteria cri = new Criteria(column, value, opConst);

        // And the criteria with existing criteria
        Criteria sqCriteria = sq.getCriteria();
        sqCriteria = sqCriteria.and(cri);
        sq.setCriteria(sqCriteria);
    }

    /**
     * Maps the four operator names from the form to the codes 0 to 3 that addCriteria hands to
     * Criteria as the comparator. Matching is exact and case-sensitive, and any other name throws.
     */
    private int getOperatorConst(String operator) throws Exception {
        if (operator.equals("EQUAL")) {
            return 0;
        } else if (operator.equals("NOT_EQUAL")) {
            return 1;
        } else if (operator.equals("LIKE")) {
            return 2;
        } else if (operator.equals("NOT_LIKE")) {
            return 3;
        }
        throw new Exception("Unknown operator " + operator);
    }

    /**
     * Prepares the criteria form for display. With a null queryId nothing is loaded, the map stays
     * empty and the page opens in device-by-criteria mode with every available host unselected.
     * Otherwise the stored query's conditions fill the map, keyed by column name.
     */
    public void fillSelectQueryInformationInRequest(HttpServletRequest request, Long queryId)
            throws Exception {
        SelectQuery sq = null;

        if (queryId != null) {
            sq = QueryUtil.getSelectQuery(queryId);
        }
        HashMap queryContents = new HashMap();
        fillupQueryInformation(sq, queryContents);
        request.setAttribute("SelectQueryContents", queryContents);
        // Choices offered for the criteria fields
        request.setAttribute("VendorList", Arrays.asList(new String[] { "Cisco" }));
        request.setAttribute("StatusList", Arrays.asList(new String[] { "READY", "NOTREADY", "DISABLED" }));
        request.setAttribute("ModelList",Arrays.asList(new String[] { "2501","805", "catalyst2924XLV" }));
        request.setAttribute("DisplayTypeList",Arrays.asList(new String[] { "CiscoRouter", "CiscoSwitch" }));
        request.setAttribute("OSTypeList", Arrays.asList(new String[] { "IOS" }));
        // Host names come from NCMTopoUtil; the chosen ones are taken out of this list further
        // down.
        ArrayList allHostsList = NCMTopoUtil.getInstance().getAvailableHostNames();
        
        // The mode is inferred from the stored query: an IN condition on RESOURCENAME means
        // specific devices were chosen.
        boolean isDeviceByCriteriaSelected = getSelectionMode(queryContents);
        ArrayList selectedHostList = new ArrayList();

        if (!isDeviceByCriteriaSelected) {
            ((Criteria) queryContents.get("RESOURCENAME")).getValue();
            // In specific-device mode the IN condition's value is the String array of chosen
            // names, copied here into a list.
            selectedHostList = getSelectedHostList((String[]) ((Criteria) queryContents.get("RESOURCENAME")).getValue());
        }

        // removeAll matches by equals, so each chosen name leaves the available list and the two
        // lists put in the request share no entries.
        allHostsList.removeAll(selectedHostList);
        request.setAttribute("DeviceByCriteria", new Boolean(isDeviceByCriteriaSelected));
        request.setAttribute("HostList", allHostsList);
        request.setAttribute("SelectedHostList", selectedHostList);

        // Set only for a stored query, so QUERYID is in the request only when an existing query is
        // being edited.
        if (queryId != null) {
            request.setAttribute("QUERYID", queryId);
        }
    }

    /**
     * Copies the array into a new list; a null array gives an empty list.
     */
    private ArrayList getSelectedHostList(String[] arr) {
        ArrayList selectedHostList = new ArrayList();

        if (arr == null) {
            return selectedHostList;
        }

        for (int i = 0; i < arr.length; i++) {
            selectedHostList.add(arr[i]);
        }

        return selectedHostList;
    }

    /*
     * Checks whether the RESOURCENAME criteria in the map uses the IN comparator;
     * returns true if it does not, otherwise false
     */
    private boolean getSelectionMode(HashMap queryContents) {
        Criteria cri = (Criteria) queryContents.get("RESOURCENAME");

        // A missing RESOURCENAME condition also counts as device-by-criteria, which covers a new
        // query and a filter form whose name field was left blank.
        if ((cri == null) || (cri.getComparator() != QueryConstants.IN)) {
            return true;
        }

        return false;
    }

    /*
     * Accepts a SelectQuery object, traverses it and fills up its Criteria information into the map
     */
    private void fillupQueryInformation(SelectQuery sq, HashMap queryContents)
            throws Exception {
        // A null query leaves the map empty, as when fillSelectQueryInformationInRequest gets no
        // queryId.
        if (sq == null) {
            logger.finest("Select Query is null. returning from view controller.");
            return;
        }

        // Traverse the Criteria and fill up the contents from it
        Criteria cri = sq.getCriteria();
        fillCriteriaInformation(cri, queryContents);
        logger.finest("HashMap containing Criteria information is " + queryContents);
    }

    /*
     * Traverse the criteria recursively and put each leaf criteria into the map by its column name
     */
    private void fillCriteriaInformation(Criteria cri, HashMap map) {
        logger.finest("Passed Criteria" + cri + " HashMap " + map);

        Criteria leftCriteria = cri.getLeftCriteria();
        Criteria rightCriteria = cri.getRightCriteria();

        // A node with neither child is a single column condition; compound nodes are walked left
        // child first, then right.
        if ((leftCriteria == null) && (rightCriteria == null)) {
            // The current node is of type column; so add this criteria to the HashMap and get out
            String columnName = cri.getColumn().getColumnName();
            // Keyed by column name only, so a later leaf on the same column name replaces an
            // earlier one. For a query from getSelectQuery the keys are ISPRIMARY plus one for
            // each filter used, such as ADDRESS or RESOURCENAME.
            map.put(columnName, cri);
            return;
        }

        if (leftCriteria != null) {
            fillCriteriaInformation(leftCriteria, map);
        }

        if (rightCriteria != null) {
            fillCriteriaInformation(rightCriteria, map);
        }
    }
}
