/*
 * Fetches and pushes device configuration through the work engine's ConfigurationExecution
 * workflow instances. Both paths query the device's personality name and Resources data by
 * resource id. They then load each workflow message with that data object, the personality and the
 * operation name, and execute it. A fetch returns the FileContents bytes from the first run that
 * produces them, while a push stores the bytes (or rollback content) and runs every instance. When
 * NCMServerUtil.IS_DEMO is set, neither path uses the work engine: stored file contents are read,
 * and an upload is merged, stripped of lines starting with "no " and checked in through
 * VersionUtils.
 */
package com.adventnet.ncm.devicemgmt.executor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.devicemgmt.utils.RollbackUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMWorkFlowUtil;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.workengine.WorkEngine;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.message.WorkFlowMessage;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * <p>This class is used to execute the Configuration Management operations(Upload and Download).
 *
 */
public class NCMConfigurationExecutor {
    private static Logger logger = Logger.getLogger(NCMConfigurationExecutor.class.getName());

    /**
     * Both are set by init: persistence runs the lookup queries, and workEngineUtil supplies the
     * engine and the workflow instances.
     */
    private Persistence persistence = null;
    private NCMWorkFlowUtil workEngineUtil = null;

    /**
     * Lazily created single instance, assigned only after init succeeds, so a failed init leaves
     * it null and the next getInstance call tries again.
     */
    private static NCMConfigurationExecutor configurationExecutor = null;

    private NCMConfigurationExecutor() {

    }

    /**
     * Synchronized so that concurrent first calls build and initialise only one instance.
     */
    public static synchronized NCMConfigurationExecutor getInstance() throws NCMException {
        if (configurationExecutor != null) {
            return configurationExecutor;
        }
        NCMConfigurationExecutor executor = new NCMConfigurationExecutor();
        executor.init();
        configurationExecutor = executor;
        return configurationExecutor;
    }

    private void init() throws NCMException {
        this.persistence = NCMLookupUtil.getInstance().getPersistence();
        this.workEngineUtil = NCMWorkFlowUtil.getInstance();
    }

    /**
     * Finds the file type for an operation by joining NCMOperationToFileMap to NCMOperation on
     * OPERATIONID and filtering by name; if several rows match, only the first value is returned.
     */
    private String getFileTypeForOperationName(String operationName) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("NCMOperationToFileMap"));
        sq.addSelectColumn(new Column("NCMOperationToFileMap", "*"));
        Join join1 = new Join("NCMOperationToFileMap", "NCMOperation", new String[]{"OPERATIONID"}, new String[]{"OPERATIONID"}, Join.INNER_JOIN);
        sq.addJoin(join1);
        Criteria cri = new Criteria(new Column("NCMOperation", "OPERATIONNAME"), operationName, QueryConstants.EQUAL);
        sq.setCriteria(cri);

        DataObject dataObject = persistence.get(sq);
        return (String) dataObject.getFirstValue("NCMOperationToFileMap", "FILETYPE");
    }

    /**
     * Returns the device's configuration bytes for operationName, or null when no workflow
     * instance puts FileContents in its store. Runtime and NCM exceptions pass through unchanged,
     * and any other exception is wrapped in an NCMException.
     */
    public byte[] pullConfig(Long resourceId, String operationName) throws NCMException {

        try {

            //NCMPersonality columns needed for workflow variable

            SelectQuery sq = new SelectQueryImpl(new Table("NCMPersonality"));
            sq.addSelectColumn(new Column("NCMPersonality", "*"));

            //Resource Columns

            sq.addSelectColumn(new Column("Resources", "*"));

            //Joins

            sq.addJoin(new Join("NCMPersonality", "NCMDevicePersonality", new String[]{"PERSONALITYID"}, new String[]{"PERSONALITYID"}, Join.INNER_JOIN));
            // The join chain runs personality, device personality, resource info (by device
            // template), Resources, so the RESOURCEID criteria selects the personality of that
            // device's template.
            sq.addJoin(new Join("NCMDevicePersonality", "NCMResourcesInfo", new String[]{"DEVICETEMPLATEID"}, new String[]{"DEVICETEMPLATEID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("NCMResourcesInfo", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
            Criteria cri = new Criteria(new Column("NCMResourcesInfo", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
            sq.setCriteria(cri);

            DataObject resourcesDO = persistence.get(sq);

            String persName = (String) resourcesDO.getFirstValue("NCMPersonality", "PERSONALITYNAME");

            WorkEngine workEngine = workEngineUtil.getWorkEngine();
            List wfInstance = workEngineUtil.getWorkFlowInstances("ConfigurationExecution");
            WorkFlowMessage wfMessage = null;
            byte[] deviceData = null;
            // Demo path: after a fixed 3-second pause, the stored contents VersionUtils holds for
            // this resource and the operation's file type are returned instead of running a
            // workflow.
            if (NCMServerUtil.IS_DEMO) {
                Thread.sleep(3000);
                String fileType = getFileTypeForOperationName(operationName);
                deviceData = VersionUtils.getInstance().getFileContents(resourceId, fileType);
                return deviceData;
            }
            // Instances are tried in list order, and once one yields FileContents the rest are not
            // executed.
            for (int i = 0; i < wfInstance.size(); i++) {

                wfMessage = (WorkFlowMessage) wfInstance.get(i);
                // Each message is cleared before it is loaded with this call's Resources data and
                // template variables.
                wfMessage.clear();
                ObjectStore store = wfMessage.getObjectStore();
                store.addObject("Resources", resourcesDO);
                wfMessage.setWorkFlowTemplateVariable("Personality", persName);
                wfMessage.setWorkFlowTemplateVariable("OperationName", operationName);
                // Results are read from the message that executeWorkFlow returns, so the store is
                // fetched again from it.
                wfMessage = workEngine.executeWorkFlow(wfMessage);
                store = wfMessage.getObjectStore();
                deviceData = (byte[]) store.getObject("FileContents");
                if (deviceData != null) {
                    return deviceData;
                }
            }
            // Reached with null when the instance list is empty or no run produced FileContents.
            return deviceData;

        } catch (RuntimeException rune) {
            throw rune;
        } catch (NCMException ncme) {
            throw ncme;
        } catch (Exception e) {
            throw new NCMException("Exception in retrieving configuration", e);
        }
    }

    /**
     * Plain upload: delegates with isRollback false, so the given bytes are pushed as they are.
     */
    public void uploadConfig(Long resourceId, String operationName, byte[] fileContents) throws NCMException {
        uploadConfig(resourceId,operationName,fileContents,false);
    }
    /**
     * Pushes configuration through every ConfigurationExecution instance; exceptions are passed
     * through or wrapped as in pullConfig.
     */
    public void uploadConfig(Long resourceId, String operationName, byte[] fileContents,boolean isRollback) throws NCMException {

        try {

            // Demo path: nothing is sent to a device; the upload is reconciled with the stored
            // file and checked in under the demo user and message.
            if (NCMServerUtil.IS_DEMO) {
                Thread.sleep(3000);
                String fileType = getFileTypeForOperationName(operationName);
                byte[] deviceData = VersionUtils.getInstance().getFileContents(resourceId, fileType);
                // Merges only when the stored file is more than 100 bytes longer than the upload;
                // for example, 2,000 stored bytes against an 80-byte upload gives 1,920 > 100, so
                // mergeData runs with stored as first and upload as second.
                if(deviceData.length-fileContents.length > 100){
                    fileContents=mergeData(deviceData,fileContents);
                }
                // Runs whether or not a merge happened; mergeData already drops such lines itself,
                // so this matters mainly for an unmerged upload.
                fileContents = removeAllNoStatements(fileContents);

                VersionUtils.getInstance().checkInNewVersionIfFileDiffers(resourceId, fileType, "Text", "DemoUser", "DemoUser", "Configuration uploaded by Demo User", fileContents);
                return;
            }
            //NCMPersonality columns needed for workflow variable

            SelectQuery sq = new SelectQueryImpl(new Table("NCMPersonality"));
            sq.addSelectColumn(new Column("NCMPersonality", "*"));

            //Resource Columns

            sq.addSelectColumn(new Column("Resources", "*"));

            //Joins

            sq.addJoin(new Join("NCMPersonality", "NCMDevicePersonality", new String[]{"PERSONALITYID"}, new String[]{"PERSONALITYID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("NCMDevicePersonality", "NCMResourcesInfo", new String[]{"DEVICETEMPLATEID"}, new String[]{"DEVICETEMPLATEID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("NCMResourcesInfo", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
            Criteria cri = new Criteria(new Column("NCMResourcesInfo", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
            sq.setCriteria(cri);

            DataObject resourcesDO = persistence.get(sq);

            String personalityName = (String) resourcesDO.getFirstValue("NCMPersonality", "PERSONALITYNAME");

            WorkEngine workEngine = workEngineUtil.getWorkEngine();
            List wfInstance = workEngineUtil.getWorkFlowInstances("ConfigurationExecution");
            WorkFlowMessage wfMessage = null;

            byte[] pushFileContents = fileContents;
            // With rollback, the bytes actually pushed come from RollbackUtil, built from the
            // caller's contents, the personality, the operation and its file type.
            if (isRollback) {
                String fileType = getFileTypeForOperationName(operationName);
                pushFileContents = RollbackUtil.getInstance().getRollbackContent(resourceId, personalityName, operationName,fileType, fileContents);
            }
            // Unlike pullConfig, every instance is executed and nothing is read back from the
            // returned message, so failure surfaces only as an exception.
            for (int i = 0; i < wfInstance.size(); i++) {

                wfMessage = (WorkFlowMessage) wfInstance.get(i);
                wfMessage.clear();
                ObjectStore store = wfMessage.getObjectStore();
                store.addObject("Resources", resourcesDO);
                store.addObject("FileContents", pushFileContents);
                wfMessage.setWorkFlowTemplateVariable("Personality", personalityName);
                wfMessage.setWorkFlowTemplateVariable("OperationName", operationName);
                wfMessage = workEngine.executeWorkFlow(wfMessage);
            }
        } catch (RuntimeException rune) {
            throw rune;
        } catch (NCMException ncme) {
            throw ncme;
        } catch (Exception e) {
            throw new NCMException("Exception in Downloading configuration", e);
        }
    }

    /**
     * Merges an upload (second) into the stored file (first) using VersionUtils.getDiff, which
     * supplies both files as line vectors (firstFile, secondFile) and per-line codes (firstDiff,
     * secondDiff). The method edits firstFile in place and then serialises it.
     */
    private byte[] mergeData(byte[] first ,byte[] second) throws Exception{

        HashMap diff=VersionUtils.getDiff(first,second);
        Vector firstDiff= (Vector)diff.get("firstDiff");
        Vector secondDiff=(Vector)diff.get("secondDiff");
        Vector firstFile= (Vector)diff.get("firstFile");
        Vector secondFile=(Vector)diff.get("secondFile");

        // Uploads under 100 bytes are treated as fragments whose new lines are spliced into the
        // stored file; larger uploads are reconciled line by line using the diff codes.
        boolean isSecondFileShorter=(second.length < 100);
        if(isSecondFileShorter){
          /*
          Look for the first word of the second file's first command in the first file. If it is found,
          the non-empty lines of the second file that the first file lacks are inserted at that position.
           */
            //secondFileLine1 will be the first non-empty line in the second File.
            String secondFileLine1=null;
            // Stops at the first non-empty line; if every line is empty, the loop ends on an empty
            // line, and an empty vector leaves null, both of which the check below catches.
            for(int i=0;i<secondFile.size();i++){
                secondFileLine1=(String)secondFile.get(i);
                if( secondFileLine1!=null && secondFileLine1.length() >0 ){
                    break;
                }
            }

            // A fragment with no usable line returns the stored bytes untouched, without the "no "
            // filtering applied at the end.
            if(secondFileLine1==null || secondFileLine1.length() ==0){
                return first;
            }

            // The anchor is the text before the first space, so "interface Gi0/1" gives
            // "interface"; a line with no space is used whole.
            int spaceIndex=secondFileLine1.indexOf(" ");
            String wordToSearch=spaceIndex>=0 ? secondFileLine1.substring(0,spaceIndex) : secondFileLine1;
            int indexOfWord=-1;
            // This is a substring match, not a whole-word match: the first stored line containing
            // the anchor anywhere wins, so "interface" also matches "no interface Gi0/2".
            for(int i=0;i<firstFile.size();i++){
                String str=(String)firstFile.get(i);
                if(str.indexOf(wordToSearch) >=0){  //remember the index where the missing lines will be inserted
                    indexOfWord=i;
                    break;
                }
            }
            // Missing fragment lines are inserted in order at the anchor's index, which pushes the
            // anchor line down. Lines already present anywhere in the stored file are skipped, and
            // with no anchor the fragment is discarded.
            if(indexOfWord>=0){
                int j=indexOfWord;
                for(int i=0;i<secondFile.size() ;i++){
                    String str=(String)secondFile.get(i);
                    if( str !=null && str.length()>0 && !firstFile.contains(str)){
                        firstFile.add(j++,str);
                    }
                }
            }
        }else{
            // firstFile and secondFile are indexed by the same position as the diff codes, so
            // getDiff must return line vectors at least as long as firstDiff.
            for(int i=0;i<firstDiff.size();i++){
                String firstFileLine=(String)firstFile.get(i);
                String secondFileLine=(String)secondFile.get(i);
                int firstDiffCode=Integer.parseInt((String)firstDiff.get(i));
                int secondDiffCode=Integer.parseInt((String)secondDiff.get(i));
                // Code pair 2/5 blanks the stored line, which the output step then drops. Pair 3/3
                // replaces it with the upload's line unless that line is empty.
                if(firstDiffCode==2 && secondDiffCode==5){
                    firstFile.set(i,"");
                }else if(firstDiffCode==3 && secondDiffCode==3 ){
                    if(secondFileLine.length()>0){
                        if(!isSecondFileShorter){
                            firstFile.set(i,secondFileLine);
                        }
                    }
                }
            }
        }
        // Rebuilds the text from firstFile, dropping null, empty and "no " lines and ending each
        // kept line with the platform line separator; getBytes uses the platform default charset.
        StringBuffer resultFile = new StringBuffer(1000);
        for(int i=0;i<firstFile.size();i++){
            String str=(String)firstFile.get(i);
            if(str != null && str.length() > 0 && !str.startsWith("no ")){   //removing empty line and no statements
                resultFile.append(str).append(System.getProperty("line.separator"));
            }
        }
        return resultFile.toString().getBytes();
    }

    /**
     * Drops lines that start exactly with "no ", so a line with leading spaces is kept. Because
     * readLine strips terminators, each kept line is re-ended with the platform separator, which
     * also normalises CRLF input; empty input gives empty output.
     */
    private byte[] removeAllNoStatements(byte[] data) throws Exception{

        String str = new String(data);

        BufferedReader bufr = new BufferedReader(new StringReader(str));
        StringBuffer result = new StringBuffer(1000);
        String readLine=null;
        while( (readLine = bufr.readLine()) != null){
            if(!readLine.startsWith("no ")){
                result.append(readLine).append(System.getProperty("line.separator"));
            }
        }
        return result.toString().getBytes();
    }
}
