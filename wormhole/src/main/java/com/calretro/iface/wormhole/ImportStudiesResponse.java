package com.calretro.iface.wormhole;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Answer to an import: the Replica's load status and one result per study.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ImportStudiesResponse", propOrder = {
    "loadStatus",
    "importResult"
})
public class ImportStudiesResponse extends ResponseBase {

    // Left null when unset, so JAXB omits the element.
    @XmlElement(name = "LoadStatus")
    protected String loadStatus;
    @XmlElement(name = "ImportResult")
    protected List<ImportStudiesResponse.ImportResult> importResult;

    public String getLoadStatus() {
        return loadStatus;
    }

    public void setLoadStatus(String value) {
        this.loadStatus = value;
    }

    /**
     * The live list, created on first use; add to it to set the results.
     */
    public List<ImportStudiesResponse.ImportResult> getImportResult() {
        if (importResult == null) {
            importResult = new ArrayList<ImportStudiesResponse.ImportResult>();
        }
        return this.importResult;
    }

    /**
     * Whether one study was imported.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "ImportResult", propOrder = {
        "uid",
        "importStatus"
    })
    public static class ImportResult {

        @XmlElement(name = "Uid", required = true)
        protected String uid;
        @XmlElement(name = "ImportStatus")
        protected boolean importStatus;

        public String getUid() {
            return uid;
        }

        public void setUid(String value) {
            this.uid = value;
        }

        public boolean isImportStatus() {
            return importStatus;
        }

        public void setImportStatus(boolean value) {
            this.importStatus = value;
        }
    }
}
