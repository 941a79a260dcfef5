/*
 * Fetches end-of-life and end-of-sale data for device models from a remote source as a JSON array,
 * keeps it in public static fields, and reconciles it with the NCMDeviceEOL and NCMDeviceNotEOL
 * tables. getJSONArrayFromCreator downloads an encrypted URL, decrypts it, fetches the JSON from
 * that URL and stores its "deviceeoldata" array in creatorJsonArray. It then calls
 * dropTableAndGetNewData, which rebuilds both tables for every resource.
 * defineEOLNotEOLAndPutInRespectiveTable classifies one resource against the same cached array.
 * The table methods read only creatorJsonArray, so the fetch has to run first: without it the bulk
 * rebuild returns at once and the single-resource path records a not-EOL row.
 */
package com.adventnet.ncm.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.security.Key;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * To get EOL details of Devices from flower server and update in DB
 */
public class EOLUtil {
	
	private static Logger logger = Logger.getLogger(EOLUtil.class.getName());
	
	/**
	 * Lazily created single instance; every other member is static, so the instance itself carries
	 * no state.
	 */
	private static EOLUtil eolUtil=null;

	/** The local copy of the end-of-life / end-of-sale data. */
	public static final String EOLEOS_LOCAL_DATABASE_PATH = System.getProperty("server.home", ".") + "/conf/EOL.dat";
	
	/**
	 * The JSONArray to store the data from creator url
	 */
	public static  JSONArray creatorJsonArray = null ;
	
	/**
	 * It states whether EOL data has been fetched or not
	 */
	public static boolean eolDataFetched = false;
	
	/**
	 * Used to store the encryption Key
	 */
	public static Key key = null; 
	
	/**
	 * Used to stote the last report generation time
	 */
	public static String reportGenerationDate = null;
	
	
	/**
	 * It stores the status of connection to the vendor site...
	 */
	public static String creatorConnectionStatus = null;
	
	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static EOLUtil getInstance(){
		if(eolUtil==null){
			eolUtil = new EOLUtil();
		}
		return eolUtil;
	}
	
	
	/**
	 * To get JSON data here from flower make entries in EOL DO, NOT EOL DO
	 */
	public static void getJSONArrayFromCreator(){
		// This URL does not serve the data itself; it returns an encrypted string that is
		// decrypted into the real data URL before the second fetch.
		String creatorUrl = "http://www.vendor.example/products/device-expert/creatorurl.txt";
		try{
			long timeBeforeFetchingCreatorData = System.currentTimeMillis();
			com.adventnet.ncm.client.admin.proxy.HttpUtil.getInstance();
			String creatorEncryptedURL = com.adventnet.ncm.client.admin.proxy.HttpUtil.connectAndGetValueFromURL(creatorUrl);
			String jsonStringFromCreator = null;
			// A null result means the first fetch got nothing; the method returns without touching
			// creatorJsonArray, so any earlier array stays in place.
			if(creatorEncryptedURL == null){
				logger.warning(" URL to fetch EOL data is null. May be a problem with INTERNET CONNECTION");
				return ;
			}// end of if
			String actualCreatorUrl = com.adventnet.ncm.client.util.NCMClientUtil.decrypt(creatorEncryptedURL);
			com.adventnet.ncm.client.admin.proxy.HttpUtil.getInstance();
			jsonStringFromCreator = com.adventnet.ncm.client.admin.proxy.HttpUtil.connectAndGetValueFromURL(actualCreatorUrl);
			if(jsonStringFromCreator != null){
				JSONObject jsonobj = new JSONObject(jsonStringFromCreator);
				// getJSONArray throws when the key is absent, which lands in the catch below and
				// clears creatorJsonArray.
				creatorJsonArray = jsonobj.getJSONArray("deviceeoldata");
				long diff = System.currentTimeMillis()-timeBeforeFetchingCreatorData;
				logger.finest("The time taken to fetch data from creator is --"+ diff +" ms");
				// "serverStartup" matches neither calledFrom check in dropTableAndGetNewData, so
				// the rebuild runs whenever the array was parsed.
				dropTableAndGetNewData("serverStartup");
			}else{
				logger.finest("The vendor site connected but export failed so returning");

				// When the second fetch returns nothing, only reportGenerationDate is set to now;
				// eolDataFetched and creatorJsonArray keep their previous values.
				long miliSecond = System.currentTimeMillis();
				reportGenerationDate = com.adventnet.ncm.client.util.NCMClientUtil.getInstance().getFormatedDateString(miliSecond);
				return;
			}
		}catch (Exception expTion){
			expTion.printStackTrace();
			// Clearing the array makes later calls treat the data as absent rather than use a
			// partial result.
			creatorJsonArray = null;
			logger.finest("Exception while getting creator data @Server Startup");
		}
	}
	
	/**
	 * To drop EOL DO, not EOL DO and update the DB
	 */
	public static void dropTableAndGetNewData(String calledFrom){
		try{
			JSONArray local_creatorJsonArray = null;
			int lenght = 0;
			// With no data, "addDevice" returns here with its own log message; the null check
			// below would return anyway.
			if(creatorJsonArray==null && "addDevice".equalsIgnoreCase(calledFrom)){
				logger.finest("Called from add device, going to return and ll add in noteol...");
				return;
			}// end of if
			// Only logs; nothing is fetched here, and the null check that follows still returns.
			if(creatorJsonArray==null && "whileGrenratingReport".equalsIgnoreCase(calledFrom)){
				logger.finest("going to fetch data from creator while clicking report");
			}// end of if
			if(creatorJsonArray == null){
				return;
			}
			// The loop reads entries through this local reference, while its length comes from the
			// static field.
			local_creatorJsonArray = creatorJsonArray;
			int jArrayLength = local_creatorJsonArray.length();
			// An empty array leaves lenght at 0, so no entry is matched and both id lists stay
			// empty before the delete steps.
			if(jArrayLength >0){
				lenght = creatorJsonArray.length();
			} // end of if
			Persistence persistence = com.adventnet.ncm.util.NCMLookupUtil.getInstance().getPersistence();
			long thisTime = System.currentTimeMillis();
			persistence = com.adventnet.ncm.util.NCMLookupUtil.getInstance().getPersistence();
			// Every existing NCMDeviceEOL row is loaded once, so the per-resource lookups in the
			// loop run in memory.
			SelectQuery sq = new SelectQueryImpl(new Table("NCMDeviceEOL"));
			sq.addSelectColumn(new Column("NCMDeviceEOL", "*"));
			DataObject eolDO = persistence.get(sq);
			SelectQuery sq1 = new SelectQueryImpl(new Table("NCMResource"));
			sq1.addSelectColumn(new Column("NCMResource", "*"));
			sq1.addSelectColumn(new Column("Resources", "*"));
			// The inner join keeps only NCMResource rows that have a matching Resources row, so a
			// resource missing from Resources is never matched to an entry.
			Join join = new Join("NCMResource", "Resources", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.INNER_JOIN);
			sq1.addJoin(join);
			DataObject dobj = persistence.get(sq1);
			ArrayList deviceAddList = new ArrayList();
			ArrayList deviceUpdateList = new ArrayList();
			DataObject eolAddDobj = new WritableDataObject(); 
			// For each JSON entry, resources are found by SERIES and MODEL, then narrowed to those
			// whose Resources DISPLAYTYPE equals the entry's template name.
			for(int i =0;i<lenght;i++){
				String templatevalue = local_creatorJsonArray.getJSONObject(i).getString("Device_Template_Name");
				String seriesvalue = local_creatorJsonArray.getJSONObject(i).getString("Device_Series");
				String devicevalue = local_creatorJsonArray.getJSONObject(i).getString("Device_Model");
				String saledatevalue = local_creatorJsonArray.getJSONObject(i).getString("End_Of_Sale_Date");
				String enggvalue = local_creatorJsonArray.getJSONObject(i).getString("End_Of_Engg_Date");
				String contactvalue = local_creatorJsonArray.getJSONObject(i).getString("End_Of_Contact_Renewal_Date");
				String supportvalue = local_creatorJsonArray.getJSONObject(i).getString("End_Of_Support_Date");
				Criteria criteria2 = new Criteria(new Column("NCMResource", "SERIES"), seriesvalue, QueryConstants.EQUAL);
				Criteria criteria3 = new Criteria(new Column("NCMResource", "MODEL"), devicevalue, QueryConstants.EQUAL);
				Criteria seriesModelCri = criteria2.and(criteria3);
				Iterator itr = dobj.getRows("NCMResource",seriesModelCri);
				while(itr.hasNext()){
					Row idRow = (Row)itr.next();
					// Unboxing a null RESOURCEID throws, and the outer catch then ends the whole
					// rebuild with eolDataFetched false.
					long resourceId1 = (Long)idRow.get("RESOURCEID");
					Criteria idCriteria = new Criteria(new Column("Resources", "RESOURCEID"), resourceId1, QueryConstants.EQUAL);
					Criteria displayTypeCri=new Criteria(new Column("Resources", "DISPLAYTYPE"),templatevalue, QueryConstants.EQUAL);
					Criteria finalRresourcesCri = idCriteria.and(displayTypeCri);
					Iterator itr1 = dobj.getRows("Resources",finalRresourcesCri);
					while(itr1.hasNext()){
						Row nameRow = (Row) itr1.next();
						String resourceName=(String)nameRow.get("RESOURCENAME");
						long resourceId = (Long)nameRow.get("RESOURCEID");

						Criteria eolCri = new Criteria(new Column("NCMDeviceEOL", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
						Row eolRowAdd = eolDO.getRow("NCMDeviceEOL",eolCri);
						DateFormat formatter ; 
						Date saleDate;
						Date supportDate;
						// Dates use the "dd-MMM-yyyy" pattern with English month names, for
						// example "15-Mar-2030". A value that does not parse throws and aborts the
						// rebuild through the outer catch. The stored columns keep the original
						// strings.
						formatter = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
						saleDate = formatter.parse(saledatevalue);
						supportDate = formatter.parse(supportvalue);
						long sale_date_mili = saleDate.getTime();
						long support_date_mili = supportDate.getTime();
						long current_mili_sec = System.currentTimeMillis();

						// A resource with no EOL row gets a new row built in eolAddDobj; a
						// resource that already has one is updated in place in eolDO.
						if(eolRowAdd == null){
							eolRowAdd = new Row("NCMDeviceEOL");
							eolRowAdd.set("RESOURCEID", resourceId);
							eolRowAdd.set("RESOURCENAME", resourceName);
							eolRowAdd.set("PERSONALITYNAME", templatevalue);
							eolRowAdd.set("SERIES", seriesvalue);
							eolRowAdd.set("MODEL", devicevalue);
							eolRowAdd.set("ENDOFSALEDATE", saledatevalue);
							eolRowAdd.set("ENDOFSUPPORTDATE",  supportvalue);
							// FUTURE_EOL is true only when both the sale date and the support date
							// are after now. For example, a sale date already past with a support
							// date still ahead gives false.
							if((sale_date_mili > current_mili_sec) && ( support_date_mili > current_mili_sec)){
								eolRowAdd.set("FUTURE_EOL", true);
							}// end of inside if 
							else{
								eolRowAdd.set("FUTURE_EOL", false);
							}// end of else
							eolRowAdd.set("ENDOFENGINEERINGDATE", enggvalue);
							eolRowAdd.set("ENDOFCONTACTRENEWALDATE", contactvalue);
							try{
								// The row is added and its id recorded only when findRow does not
								// find it in the pending add set; continue then skips the
								// updateRow and update-list steps used for existing rows.
								if(eolAddDobj.findRow(eolRowAdd)==null){
									eolAddDobj.addRow(eolRowAdd);

									deviceAddList.add(resourceId);
								}// end of if
								continue;
							}catch(Exception e){
								logger.finest("Already a row is present in the DO :: "+ eolRowAdd  );
								continue;
							}
						}// end of if
						else {
							// The stored dates are compared with the entry as case-insensitive
							// strings, and all four are rewritten when any one differs. If several
							// entries match the same resource, the last one wins.
							String creatorendof_saleDate = (String)eolRowAdd.get("ENDOFSALEDATE");
							String creatorendof_supportDate = (String)eolRowAdd.get("ENDOFSUPPORTDATE");
							String creatorendof_engineeringDate = (String)eolRowAdd.get("ENDOFENGINEERINGDATE");
							String creatorendof_contactDate = (String)eolRowAdd.get("ENDOFCONTACTRENEWALDATE");
							if(!(creatorendof_saleDate.equalsIgnoreCase(saledatevalue)) || !(creatorendof_engineeringDate.equalsIgnoreCase(enggvalue))
								|| !(creatorendof_supportDate.equalsIgnoreCase(supportvalue)) || !(creatorendof_contactDate.equalsIgnoreCase(contactvalue))){
								eolRowAdd.set("ENDOFSALEDATE", saledatevalue);
								eolRowAdd.set("ENDOFENGINEERINGDATE", enggvalue);
								eolRowAdd.set("ENDOFSUPPORTDATE", supportvalue);
								eolRowAdd.set("ENDOFCONTACTRENEWALDATE", contactvalue);
							}// end of if

							// FUTURE_EOL is recomputed on every run even when no date changed,
							// because it depends on the current time.
							if((sale_date_mili > current_mili_sec) && ( support_date_mili > current_mili_sec)){
								eolRowAdd.set("FUTURE_EOL", true);
							}// end of inside if 
							else{
								eolRowAdd.set("FUTURE_EOL", false);
							}// end of else
						}//end of else
						// Update part of code
						
						eolDO.updateRow(eolRowAdd);
						// A resource matched by several entries is listed more than once; that
						// does not change the NOT_IN delete below.
						deviceUpdateList.add(resourceId);
					}
				}
			}
			// New rows are inserted first, then the modified existing rows are saved.
			persistence.add(eolAddDobj);
			persistence.update(eolDO);
			// The combined list holds every resource matched in this run, whether added or
			// updated.
			deviceAddList.addAll(deviceUpdateList);
			int len = deviceAddList.size();
			long[] ruleIdArray = new long[len];
			for (int i = 0; i < len ; i++) {
				// The ids are converted to long values for the NOT_IN criteria.
				ruleIdArray[i] = new Long(deviceAddList.get(i).toString());
			}
			// The table is reloaded after the writes, so the delete removes every EOL row whose
			// resource matched no entry in this run, including rows for resources that no longer
			// exist.
			eolDO = persistence.get(sq);
			Criteria idTODeleteCri = new Criteria(new Column("NCMDeviceEOL", "RESOURCEID"), ruleIdArray, QueryConstants.NOT_IN);
			eolDO.deleteRows("NCMDeviceEOL",idTODeleteCri);
			persistence.update(eolDO);
			// The second phase scans every NCMResource row, this time without the Resources join.
			sq1 = new SelectQueryImpl(new Table("NCMResource"));                 
            sq1.addSelectColumn(new Column("NCMResource", "*"));
            
     	 	DataObject eolDO1 = persistence.get(sq1);         
     	 	Iterator itr = eolDO1.getRows("NCMResource");
     	 	SelectQuery sq2 = new SelectQueryImpl(new Table("NCMDeviceNotEOL"));
			sq2.addSelectColumn(new Column("NCMDeviceNotEOL", "*"));
			DataObject noteolDO = persistence.get(sq2);
			DataObject noteolAddDobj = new WritableDataObject();
			deviceAddList = new ArrayList();
			deviceUpdateList = new ArrayList();
	 	 	while(itr.hasNext()){
	 	 		Row eolidRow = (Row)itr.next();
	 	 		long ncmresourceid = (Long)eolidRow.get("RESOURCEID");
	 	 		Criteria eolCri = new Criteria(new Column("NCMDeviceEOL", "RESOURCEID"), ncmresourceid, QueryConstants.EQUAL);
				// eolDO is the reloaded and pruned copy, so a null here means the resource matched
				// no entry in this run.
				Row eolRow = eolDO.getRow("NCMDeviceEOL",eolCri);
				if(eolRow == null){ //If the resoruce is not Eol and not contained in NONEOL then add if not contained, update if already contained
					Criteria noteolCri = new Criteria(new Column("NCMDeviceNotEOL", "RESOURCEID"), ncmresourceid, QueryConstants.EQUAL);
					Row notEOLRow = noteolDO.getRow("NCMDeviceNotEOL",noteolCri);
					// A new not-EOL row carries only RESOURCEID; an existing row is left as is,
					// and its id is only recorded so it survives the delete.
					if(notEOLRow == null){ //If the resource is not there in NOT EOL add to the DO
						Row noteolrow = new Row("NCMDeviceNotEOL");
						noteolrow.set("RESOURCEID", ncmresourceid);
						noteolAddDobj.addRow(noteolrow);
						deviceAddList.add(ncmresourceid);				
					}// end of if
					else{
						deviceUpdateList.add(ncmresourceid);
					}// end of else
				}// end of if
	 	 		
	 	 	}// end of while(itr.hasNext()){
	 	 	persistence.add(noteolAddDobj);
	 	 	deviceAddList.addAll(deviceUpdateList);
	 	 	noteolDO = persistence.get(sq2);
	 	 	// Not-EOL rows are removed for resources that now have an EOL row or that are no
	 	 	// longer in NCMResource.
	 	 	idTODeleteCri = new Criteria(new Column("NCMDeviceNotEOL", "RESOURCEID"), deviceAddList.toArray(), QueryConstants.NOT_IN);
	 	 	noteolDO.deleteRows("NCMDeviceNotEOL",idTODeleteCri);
	 	 	persistence.update(noteolDO);
			long thatTime = System.currentTimeMillis();
			long diff = thatTime - thisTime;
			// The elapsed milliseconds are split into hours, minutes and seconds. For example,
			// 3725000 ms gives 3725 s, which is 1 hour, 2 minutes and 5 seconds.
			long time = diff/1000;
			String seconds = Integer.toString((int)(time % 60));
			String minutes = Integer.toString((int)((time % 3600) / 60));
			String hours = Integer.toString((int)(time / 3600));
			logger.finest("The time taken to fill the EOL and NON EOL Table is-- hours-"+hours +"--minutes--"+minutes+"--seconds--"+seconds);
			// The flag is set only after both phases complete; any exception in either phase
			// resets it to false in the catch.
			eolDataFetched = true;
			long miliSecond = System.currentTimeMillis();
                        reportGenerationDate = com.adventnet.ncm.client.util.NCMClientUtil.getInstance().getFormatedDateString(miliSecond);
		}catch(Exception eeee){
			eolDataFetched = false;
			eeee.printStackTrace();
		}//end of catch
		
 	}
	
	/**
	 * To check and put Eol or Not Eol entry in DB accordingly
	 * @param resourceId
	 */
	public static void defineEOLNotEOLAndPutInRespectiveTable(long resourceId){
		try{
			// Series and model come from NCMResource, while the template to match is the
			// resource's personality.
			DataObject seriesModelDO = com.adventnet.ncm.util.NCMServerUtil.getResourceModelDetails(resourceId);
			String series = (String) seriesModelDO.getFirstValue("NCMResource", "SERIES");
			String model =  (String)seriesModelDO.getFirstValue("NCMResource","MODEL");
			String personalityName_DisplayType = com.adventnet.ncm.util.NCMServerUtil.getPersonality(resourceId);
			String deviceName = com.adventnet.ncm.client.util.NCMClientUtil.getInstance().getResourceName(resourceId);
			logger.finest("The series and model is ----" + series + "--" + model);
			logger.finest("The name and  personalityName_DisplayType is ----" + deviceName +"--"+ personalityName_DisplayType);
			boolean eolMatched = false;
			Persistence persistence = com.adventnet.ncm.util.NCMLookupUtil.getInstance().getPersistence();
			// With no cached array, the loop is skipped and the resource falls through to the
			// not-EOL branch.
			if(creatorJsonArray != null){
				logger.finest("The json creator is not null");
				int length = creatorJsonArray.length();
				for(int i =0;i<length;i++){
					String templatevalue = creatorJsonArray.getJSONObject(i).getString("Device_Template_Name");
					String seriesValue = creatorJsonArray.getJSONObject(i).getString("Device_Series");
					String modelValue = creatorJsonArray.getJSONObject(i).getString("Device_Model");
					// Series, model and template are compared case-insensitively against each
					// entry, and break stops at the first match.
					if(seriesValue.equalsIgnoreCase(series) && modelValue.equalsIgnoreCase(model) && 
							personalityName_DisplayType.equalsIgnoreCase(templatevalue)){
						String saledatevalue = creatorJsonArray.getJSONObject(i).getString("End_Of_Sale_Date");
						String enggvalue = creatorJsonArray.getJSONObject(i).getString("End_Of_Engg_Date");
						String contactvalue = creatorJsonArray.getJSONObject(i).getString("End_Of_Contact_Renewal_Date");
						String supportvalue = creatorJsonArray.getJSONObject(i).getString("End_Of_Support_Date");
						eolMatched = true;

						DateFormat formatter ; 
						Date saleDate;
						Date supportDate;
						formatter = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
						saleDate = formatter.parse(saledatevalue);
						supportDate = formatter.parse(supportvalue);
						long sale_date_mili = saleDate.getTime();
						long support_date_mili = supportDate.getTime();
						long current_mili_sec = System.currentTimeMillis();
						// The new row goes into a fresh DataObject passed to persistence.update,
						// so the single-resource path does not load any existing NCMDeviceEOL data
						// first.
						DataObject eolAddDobj = new WritableDataObject();
						Row eolRowAdd = new Row("NCMDeviceEOL");
						eolRowAdd.set("RESOURCEID", resourceId);
						eolRowAdd.set("RESOURCENAME", deviceName);
						eolRowAdd.set("PERSONALITYNAME", templatevalue);
						eolRowAdd.set("SERIES", seriesValue);
						eolRowAdd.set("MODEL", modelValue);
						eolRowAdd.set("ENDOFSALEDATE", saledatevalue);
						eolRowAdd.set("ENDOFENGINEERINGDATE", enggvalue);
						eolRowAdd.set("ENDOFCONTACTRENEWALDATE", contactvalue);
						eolRowAdd.set("ENDOFSUPPORTDATE",  supportvalue);

						// Uses the same FUTURE_EOL rule as the bulk rebuild: true only when both
						// the sale and support dates are still in the future.
						if((sale_date_mili > current_mili_sec) && ( support_date_mili > current_mili_sec)){
							eolRowAdd.set("FUTURE_EOL", true);
						}// end of inside if 
						else{
							eolRowAdd.set("FUTURE_EOL", false);
						}// end of else

						eolAddDobj.addRow(eolRowAdd);
						persistence.update(eolAddDobj);
						break;
					}
				}
			}
			// Reached when the data is absent or no entry matched; the resource is recorded as not
			// EOL with the status "DATANOTSENT".
			if(!eolMatched){
				DataObject tempDobj = new WritableDataObject();
				Row ncmDeviceNotEol = new Row("NCMDeviceNotEOL");
				ncmDeviceNotEol.set("RESOURCEID", resourceId);
				ncmDeviceNotEol.set("EOLOPERATIONSTATUS", "DATANOTSENT");
				tempDobj.addRow(ncmDeviceNotEol);
				persistence.update(tempDobj);
			}
			
		}catch(Exception ee){
			// Failures are only printed; if one happens before the update call, no row is written
			// for the resource.
			ee.printStackTrace();
		}
	}
}
