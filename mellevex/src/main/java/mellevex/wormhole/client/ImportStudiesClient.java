package mellevex.wormhole.client;

import com.calretro.iface.wormhole.Field;
import com.calretro.iface.wormhole.ImportStudiesRequest;
import com.calretro.iface.wormhole.ImportStudiesResponse;
import com.calretro.iface.wormhole.Record;
import com.calretro.iface.wormhole.WormholePortType;

import mellevex.imsession.IMEnvBase;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.repohandler.ResourceLocationResult;
import mellevex.repohandler.ResourceStatus;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.wormhole.replica.ReplicaDevice;
import mellevex.wormhole.replica.WormholeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The wormhole importStudies client - handles the import mechanism from the local
 * system (exported meta data on a set of studies) to a Replica service of the backend
 */
public class ImportStudiesClient extends WormholeClient<ImportStudiesRequest, ImportStudiesResponse>{
    List<String> studies;
    /**
     * Filled by createRequest and never cleared, so calling createRequest again adds the same
     * failures again.
     */
    List<String> skippedLocalStudies;
    
    /** Constructor */
    public ImportStudiesClient(String sessionId, ReplicaDevice replicaDevice, List<String> studies){
        super(sessionId, replicaDevice);
        this.studies = studies;
        this.skippedLocalStudies = new ArrayList<String>();
    }
    
    /** List of studies that were not exported because preparing them failed */
    public List<String> getSkippedStudies(){
        return this.skippedLocalStudies;
    }

    /**
     * Create a ImportStudiesRequest.
     * @return The new request, or <CODE>null</CODE> if no study could be prepared.
     */
    @Override
    ImportStudiesRequest createRequest() {
        ImportStudiesRequest request = new ImportStudiesRequest();
        request.setVersion("7");
        List<ImportStudiesRequest.Study> studiesList = request.getStudy();
        
        for(String s : studies){
            // The study is added only after exportStudy returns, so a failure never leaves a
            // partial entry. Catching Throwable keeps one bad study from stopping the rest of the
            // batch.
            ImportStudiesRequest.Study studyExport = null;
            try {
                studyExport = exportStudy(s);
                studiesList.add(studyExport);
            } catch(Throwable e){
                // Be fault tolerant
                Helper.ERRORLOG("ExportStudies", "Preparing study "+s+" for exporting to Replica failed: " + Helper.throwable2String(e));
                this.skippedLocalStudies.add(s);
            }
        }
        
        // An empty input list, or one where every study failed, gives null instead of an empty
        // request.
        if(studiesList.isEmpty())
            return null;
        else
            return request;
    }

    /**
     * Send the given ImportStudiesRequest over the given port.
     *
     * @param port The port.
     * @param request The request to send.
     * @return The ImportStudiesResponse received over the given port.
     */
    ImportStudiesResponse send(WormholePortType port, ImportStudiesRequest request) {
        return port.importStudies(request);
    }
    
    /**
     * Builds the export entry for one study: repository mount, dirty flag, and the study record
     * with its object and report records. The study is dirty when the DIRTY bit is set in the
     * status, whatever other bits are set.
     */
    ImportStudiesRequest.Study exportStudy(String studyUid) throws Exception {
        ImportStudiesRequest.Study studyExport = new ImportStudiesRequest.Study();
        
        // Study UID
        studyExport.setUid(studyUid);
        
        // Get Repository location - mountpoint and status
        RepositoryHandler rh = new RepositoryHandler(IMEnvBase.getEnv("REPOSITORY_DICOM_DATA"));
        ResourceLocationResult res = rh.getLocationWithStat(studyUid);
        
        // A null result and a null location are separate errors; only the second can report the
        // resource status.
        if (null == res)
            throw new WormholeException("The repository location could not be detected for study " + studyUid);
        
        // Repository location (mountpoint)
        if (null == res.m_location)
            throw new WormholeException("The repository location could not be detected for study " + studyUid + "; resource status: " + res.m_status);
        else{
            studyExport.setRepoMount(rh.getMountFromPath(res.m_location));
        }
        
        // Repository status - is the study dirty
        studyExport.setRepoDirty((res.m_status & ResourceStatus.DIRTY.getValue()) == ResourceStatus.DIRTY.getValue());

        // Load db structure for given study
        DBLDSEntry entry = DBLDSEntry.createEntryFromDB("pacsStudyExport", Arrays.asList(studyUid));
        // The pacsStudyExport layout has the study as its root record, with object and report
        // records as children.
        DBLDSRecord studyRec = entry.getRootRecord();
        
        // Study record
        studyExport.setStudyRecord(dbToXml(studyRec));

        // Objects
        List<DBLDSRecord> objects = studyRec.getChildList(DBLayoutFactory.objectTable);
        
        // A missing child list means the study has no records of that kind, and the object list
        // stays empty.
        if (objects != null) {
            for (DBLDSRecord objRec : objects)
                studyExport.getObjectRecord().add(dbToXml(objRec));
        }

        // Reports
        List<DBLDSRecord> reports = studyRec.getChildList(DBLayoutFactory.reportTable);
        
        if (reports != null) {
            for (DBLDSRecord reportRec : reports)
                studyExport.getReportRecord().add(dbToXml(reportRec));
        }

        return studyExport;
    }
    
    /**
     * Converts a record to one Field per column, in the order getColidSet returns them.
     */
    Record dbToXml(DBLDSRecord dbRec) {
        Record xmlRec = new Record();

        for (String colid : dbRec.getColidSet()) {
            String value = dbRec.getCurrentValue(colid, null);
            Field field = new Field();
            
            field.setColid(colid);
            // A column without a value still gets a Field with its colid, so the receiver sees
            // every column.
            if (value != null)
                field.setValue(value);

            xmlRec.getField().add(field);
        }

        return xmlRec;
    }
}
