package com.calretro.iface.wormhole;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Exports the meta data of a batch of studies to a Replica.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ImportStudiesRequest", propOrder = {
    "version",
    "study"
})
public class ImportStudiesRequest extends RequestBase {

    @XmlElement(name = "Version", required = true)
    protected String version;
    @XmlElement(name = "Study")
    protected List<ImportStudiesRequest.Study> study;

    public void setVersion(String value) {
        this.version = value;
    }

    /**
     * The live list, created on first use; add to it to set the studies.
     */
    public List<ImportStudiesRequest.Study> getStudy() {
        if (study == null) {
            study = new ArrayList<ImportStudiesRequest.Study>();
        }
        return this.study;
    }

    /**
     * One study: its repository mount and dirty flag, the study record and its object and report
     * records.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "Study", propOrder = {
        "uid",
        "repoMount",
        "repoDirty",
        "studyRecord",
        "objectRecord",
        "reportRecord"
    })
    public static class Study {

        @XmlElement(name = "Uid", required = true)
        protected String uid;
        @XmlElement(name = "RepoMount", required = true)
        protected String repoMount;
        @XmlElement(name = "RepoDirty")
        protected boolean repoDirty;
        @XmlElement(name = "StudyRecord", required = true)
        protected Record studyRecord;
        @XmlElement(name = "ObjectRecord")
        protected List<Record> objectRecord;
        @XmlElement(name = "ReportRecord")
        protected List<Record> reportRecord;

        public String getUid() {
            return uid;
        }

        public void setUid(String value) {
            this.uid = value;
        }

        public String getRepoMount() {
            return repoMount;
        }

        public void setRepoMount(String value) {
            this.repoMount = value;
        }

        public boolean isRepoDirty() {
            return repoDirty;
        }

        public void setRepoDirty(boolean value) {
            this.repoDirty = value;
        }

        public Record getStudyRecord() {
            return studyRecord;
        }

        public void setStudyRecord(Record value) {
            this.studyRecord = value;
        }

        /**
         * The live list, created on first use; add to it to set the object records.
         */
        public List<Record> getObjectRecord() {
            if (objectRecord == null) {
                objectRecord = new ArrayList<Record>();
            }
            return this.objectRecord;
        }

        /**
         * The live list, created on first use; add to it to set the report records.
         */
        public List<Record> getReportRecord() {
            if (reportRecord == null) {
                reportRecord = new ArrayList<Record>();
            }
            return this.reportRecord;
        }
    }
}
