/*
 * Renders the cells of a switch port table by filling the map of rendered attributes that the
 * table framework displays. After the default rendering, the column alias picks one branch, which
 * writes VALUE and sometimes ICON, SUFFIX_ICON, LINK or title entries, using the row's associated
 * property values. Port counts, scan status, port status and availability become HTML fragments or
 * icon paths. A port with several VLANs triggers a database lookup that joins its VLAN numbers.
 * Interface speed is passed through getBaudRate to give a readable rate.
 */
package com.adventnet.ncm.client.tools.switchportmapper;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SwitchPortMapperTransformer extends DefaultTransformer {

	/**
	 * Shared by all instances; in this class only getBaudRate writes to it.
	 */
	public static Logger logger = Logger.getLogger(SwitchPortMapperTransformer.class.getName());	

	public void renderCell(TransformerContext context) throws Exception {

		// The default rendering runs first so that VALUE already holds the raw column value; the
		// IFSPEED branch reads it, and every other branch overwrites or removes it.
		super.renderCell(context);
		HashMap columnProperties = context.getRenderedAttributes();
		ViewContext viewCtx = context.getViewContext();
		HttpServletRequest request = viewCtx.getRequest();
		// The alias must be present, since it is compared with equals; an alias matching no branch
		// keeps the default rendering.
		String columnAlias=(String)context.getColumnConfigRow().get("COLUMNALIAS");

		if(columnAlias.equals("PORT_DETAILS"))
		{
			// USED_PORT alone is tested, but AVAILABLE_PORT and TRANSIENT_PORT are then cast to
			// Integer and dereferenced, so all three must be set together.
			if((context.getAssociatedPropertyValue("USED_PORT"))!=null)
			{
				String usedPort = "<td title='Used Port' class='usedPortimagecss' style='padding:0px 0px 0px 2px;' width='15' height='15'></td><td>"+(((Integer)context.getAssociatedPropertyValue("USED_PORT")).toString())+"</td>";
				String availablePort = "<td title='Available Port' class='availablePortimagecss' style='padding:0px 0px 0px 2px;' width='15' height='15'></td><td>"+(((Integer)context.getAssociatedPropertyValue("AVAILABLE_PORT")).toString())+"</td>";
				String transientPort = "<td title='Transient Port' class='transientPortimagecss' style='padding:0px 0px 0px 2px;' width='15' height='15'></td><td>"+(((Integer)context.getAssociatedPropertyValue("TRANSIENT_PORT")).toString())+"</td>";
				// Builds one table row with an icon cell and a count cell for each kind, in the
				// order used, available, transient.
				String portDetails= "<table class='port_details'><tr>"+usedPort+availablePort+transientPort+"</tr></table>";
				columnProperties.put("VALUE",portDetails); 
			}
			else
			{
				columnProperties.put("VALUE","Data Not Available");
			}	
		}
		else if(columnAlias.equals("SCAN_STATUS")){
			// A null status shows "-"; any status other than the three handled keeps the default
			// VALUE.
			String scanStatus = (String)context.getAssociatedPropertyValue("SCAN_STATUS");
			String viewname = "SPM_DG_DetailsView";
			if(scanStatus == null){
				columnProperties.put("VALUE", "-");
			}else if(scanStatus.equals("SUCCESS")){
				columnProperties.put("ICON", "/images/compliant_ico.gif");
				columnProperties.put("VALUE", "Success");
			}else if(scanStatus.equals("FAILURE")){
				columnProperties.put("ICON", "/images/violation_ico.gif");
				columnProperties.put("VALUE", "Failure");
			}else if(scanStatus.equals("INPROGRESS")){
				StringBuffer value = new StringBuffer();
				// The image path is prefixed with the request's context path because this branch
				// writes raw HTML instead of an ICON attribute.
				value.append(new StringBuilder("<img src='").append(request.getContextPath()).append("/images/icon_csh_inprogress.gif' class='scanstatusimgcss'/>").append("Inprogress").toString());
				// Schedule the auto-refresh script only once per page
				if(context.getPageContext().getAttribute("ALREADYGENERATED") == null)
				{
					// The parent window refreshes the named sub-view after 10000 ms, that is ten
					// seconds.
					value.append("<script>parent.setTimeout('refreshSubView(\"").append(viewname).append("\")',10000);</script>");
					context.getPageContext().setAttribute("ALREADYGENERATED","true");
				}
				columnProperties.put("VALUE", value.toString());
			}
		}
		else if(columnAlias.equals("VLAN_COUNT"))
		{
			if((context.getAssociatedPropertyValue("VLAN_COUNT"))!=null)
			{	
				String vlan = ((Integer)context.getAssociatedPropertyValue("VLAN_COUNT")).toString();
				columnProperties.put("VALUE", vlan);
			}	
			else{
				columnProperties.put("VALUE", "-");				
			}	
		}
		else if(columnAlias.equals("MACADDRESS")) {

			// RESOURCEID, IFINDEX and MULTIMACPORT are dereferenced, so each row must carry them;
			// the flag counts as set only for "1" or "true".
			String resid=context.getAssociatedPropertyValue("RESOURCEID").toString();
			String ifindex=context.getAssociatedPropertyValue("IFINDEX").toString();
			String multimacStr=context.getAssociatedPropertyValue("MULTIMACPORT").toString();
			boolean isMultimacport=multimacStr.equals("1")||multimacStr.equals("true")? true:false;
			String title="Multiple MAC Addresses for the Port : ";
			Object macaddrObj=context.getAssociatedPropertyValue("MACADDRESS");
			String macaddr=macaddrObj!=null?macaddrObj.toString():"";
			
			// Without a MAC address the multi-MAC icon and link are dropped, so an empty cell
			// never offers the popup.
			if(macaddrObj==null){
			isMultimacport=false;}			
			if(isMultimacport) {
				Object portnoObj=context.getAssociatedPropertyValue("PORTNO");
				String portno=portnoObj!=null?portnoObj.toString():" ";
				columnProperties.put("SUFFIX_ICON","/images/more_info.gif");
				columnProperties.put("VALUE",macaddr);
				// The three values go into the JavaScript call unquoted; a missing port number
				// becomes a single space.
				String link="javascript:openMultiMac("+resid+","+ifindex+","+portno+")";
				columnProperties.put("LINK",link);
			}else {
				columnProperties.put("VALUE",macaddr);

			}
		}
		else if(columnAlias.equals("VLAN")) {

			Integer multivlan=null;
			// MULTIVLAN must be non-null, because it is dereferenced.
			String multivlanStr=context.getAssociatedPropertyValue("MULTIVLAN").toString();
			boolean isMultivlan=multivlanStr.equals("1")||multivlanStr.equals("true")? true:false;
			if(isMultivlan) {
				String resid=context.getAssociatedPropertyValue("RESOURCEID").toString();
				String ifindex=context.getAssociatedPropertyValue("IFINDEX").toString();

				// IFINDEX is parsed into an Integer for the query, so text that is not numeric
				// throws NumberFormatException.
				Criteria cri=new Criteria(new Column("NCMSwitchPortVlan","IFINDEX"),new Integer(ifindex),QueryConstants.EQUAL);
				cri=cri.and(new Criteria(new Column("NCMSwitchPortVlan","RESOURCEID"),resid,QueryConstants.EQUAL));
				com.adventnet.persistence.Persistence persistence=NCMLookupUtil.getInstance().getPersistence();
				com.adventnet.persistence.DataObject dataObject=persistence.get("NCMSwitchPortVlan",cri);
				Iterator it=dataObject.getRows("NCMSwitchPortVlan");
				Row vlanRow=null;		
				String commastr="";
				// Joins the VLAN numbers of every matching row; rows 10, 20 and 30 give "10", then
				// "10,20", then "10,20,30". VALUE is written on each pass, so it ends with the
				// full list, and if no rows come back it keeps the default value.
				while(it.hasNext()){
					vlanRow=(Row)it.next();
					multivlan=(Integer)vlanRow.get("VLAN");
					// Appends a comma only once the list has something in it, so the list never
					// starts with a comma.
					commastr=commastr.length()==0?commastr:commastr+",";
					commastr=commastr+multivlan;
					columnProperties.put("VALUE", commastr);
				}
			}else {
				Object vlanObj=context.getAssociatedPropertyValue("VLAN");
				if(vlanObj!=null) {
					// A missing VLAN removes VALUE altogether instead of leaving the default.
					columnProperties.put("VALUE", new Integer(vlanObj.toString()));
				}else {
					columnProperties.remove("VALUE");
				}
			}
		}else if(columnAlias.equals("STATUS")){
			// Both statuses must be non-null; "1" means up and any other value means down.
			String operstat= (String) context.getAssociatedPropertyValue("OPERATIONALSTATUS");
			String adminstat= (String) context.getAssociatedPropertyValue("ADMINSTATUS");
			String oper_img=null,admin_img=null;
			StringBuffer toolTipSB=new StringBuffer();
			if(operstat.equals("1")){
				oper_img="/images/operationally_up.gif";
			}else{
				oper_img="/images/operationally_down.gif";
			}
			if(adminstat.equals("1")){
				admin_img="/images/administratively_up.gif";
			}else{
				admin_img="/images/administratively_down.gif";
			}
			columnProperties.put("ICON", oper_img);
			columnProperties.put("ICONTITLE", operstat.equals("1")?"Operationally Up":"Operationally Down");
			// VALUE is blanked so that the cell shows only the operational icon and the
			// administrative suffix icon.
			columnProperties.put("VALUE", "");
			columnProperties.put("SUFFIX_ICON", admin_img);
			columnProperties.put("SUFFIXICONTITLE", adminstat.equals("1")?"Administratively Up":"Administratively Down");
		}
		else if(columnAlias.equals("AVAILABILITY"))
		{
			// AVAILABILITY must be non-null; the three values are distinct, so at most one block
			// applies, and other values keep the default rendering.
			String avail = (String) context.getAssociatedPropertyValue("AVAILABILITY");
			if(avail.equals("Used"))
			{
				columnProperties.put("ICON", "/images/unchanged_bg.gif");
				columnProperties.put("VALUE", "");
				columnProperties.put("SUFFIX_TEXT", "Used");
                columnProperties.put("ICONTITLE", "Used Port");
			}
			if(avail.equals("Available"))
			{
				columnProperties.put("ICON", "/images/changed_bg.gif");
				columnProperties.put("VALUE", "");
				columnProperties.put("SUFFIX_TEXT", "Available");
                columnProperties.put("ICONTITLE", "Available Port");
			}
			if(avail.equals("Transient"))
			{
				columnProperties.put("ICON", "/images/conflict_bg.gif");
				columnProperties.put("VALUE", "");				
				columnProperties.put("SUFFIX_TEXT", "Transient");
                columnProperties.put("ICONTITLE", "Transient Port");
			}
		}
		else if(columnAlias.equals("IFSPEED")){
			// Concatenating with an empty string turns a missing value into the text "null", which
			// the next check screens out along with blank text.
			String value = columnProperties.get("VALUE")+"";
			if(value != null  && !value.equalsIgnoreCase("null") && value.trim().length() > 0){
				// A value that is not numeric throws NumberFormatException out of renderCell.
				long val = (new Long(value)).longValue();
				String getDataRate = SwitchPortMapperTransformer.getBaudRate(val);
				columnProperties.put("VALUE", getDataRate);
			}
		}

	}
	
	/**
	 * Picks the largest unit, truncating by integer division: 100000000 gives "100 Mbps",
	 * 1500000000 gives "1 Gbps", 56000 gives "56 Kbps", and anything below 1000 gives "0 Mbps".
	 */
	public static String getBaudRate(long bitsPerSecond){
		String showBitsPerSecond = "0 Mbps";
		try{
			if ( bitsPerSecond >= (long) Math.pow(10, 6) ){
				Long returnBits = new Long(bitsPerSecond / (long)Math.pow(10, 6));
				showBitsPerSecond = returnBits.toString() + " Mbps";
				// At 1000 Mbps or more the rate is recomputed in Gbps, so 2500000000 becomes "2
				// Gbps" rather than "2500 Mbps".
				if(returnBits >= 1000){
					returnBits = new Long(bitsPerSecond / (long)Math.pow(10, 9));
					showBitsPerSecond = returnBits.toString() + " Gbps";
				}
			}else if ( bitsPerSecond >= (long) Math.pow(10, 3) ){
				Long returnBits = new Long(bitsPerSecond / (long)Math.pow(10, 3));
				showBitsPerSecond = returnBits.toString() + " Kbps";
			}
		}catch(Exception e){
			logger.log(Level.WARNING," getBaudRate Exception ",e);
		}
		return showBitsPerSecond;
	}	

}
