package mellevex.wormhole.export;

import mellevex.util.Helper;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;
import java.util.Scanner;

class ExportInfo {
    private Properties  info;
    private String      sessionId;
    private File        file;
    private Boolean     running;
    
    ExportInfo(String sessionId, File file) {
        this.sessionId = sessionId;
        this.file      = file;
        info           = new Properties();
        running        = null;
    }
    
    void save() throws IOException {
        File tmp = new File(file.toString() + ".tmp");
        FileWriter fw = new FileWriter(tmp);
        
        try {
            info.store(fw, " Helper file used for migration\n# Do not edit\n");
        } finally {
            fw.close();
        }

        if (! tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Renaming temporary file to " + file.toString() + " failed");
        }
    }
    
    void load() throws IOException {
        info.clear();
        FileReader fr = new FileReader(file);
        
        try {
            info.load(fr);
        } finally {
            fr.close();
        }
    }
    
    void delete() {
        file.delete();
    }
    
    String getSessionId() {
        return sessionId;
    }
    
    void set(InfoField field, String value) {
        info.setProperty(field.name(), value);
    }
    
    String get(InfoField field) {
        return info.getProperty(field.name());
    }
    
    String get(InfoField field, String def) {
        return info.getProperty(field.name(), def);
    }

    private void printField(PrintStream ps, String margin, InfoField field) {
        String s = get(field);
        if (s != null)
            ps.println(String.format("%s%-25s:\t%s", margin, field.getLabel(), s));
    }
    
    void print(PrintStream ps, String margin) {
        printField(ps, margin, InfoField.REPLICA);
        printField(ps, margin, InfoField.STARTED);
        printField(ps, margin, InfoField.LAST_RESUMED);
        printField(ps, margin, InfoField.PID);
        ps.println();            
        printField(ps, margin, InfoField.BATCH_SIZE);
        printField(ps, margin, InfoField.WAIT_TIME);
        printField(ps, margin, InfoField.PROVIDER);
            
        String prov = get(InfoField.PROVIDER);
        if ("Database".equals(prov)) {
            printField(ps, margin, InfoField.DB_APPLY_DEFAULT);
            printField(ps, margin, InfoField.DB_QUERY_PART);
            ps.println();
            
            printField(ps, margin, InfoField.DB_DATE);
            printField(ps, margin, InfoField.DB_TIME);
            printField(ps, margin, InfoField.UID);
        } else
        if ("File".equals(prov)) {
            printField(ps, margin, InfoField.FILE_NAME);
            ps.println();
            
            printField(ps, margin, InfoField.FILE_OFFSET);
            printField(ps, margin, InfoField.FILE_LINE);
            printField(ps, margin, InfoField.UID);
        }
    }
    
    ListProvider<?> toListProvider() throws Exception {
        String provName = get(InfoField.PROVIDER);
        if (provName == null)
            throw new Exception("Invalid export info file, missing Provider attribute");
        
        ListProvider lp = null;
        if ("Database".equals(provName))
            lp = new DBProvider();
        else if ("File".equals(provName))
            lp = new FileProvider();
        
        if (! lp.fromInfo(this))
            throw new IOException("Insufficient content: info file may be corrupt");
        
        return lp;
    }
 
    Boolean isRunning() {
        if (running != null)
            return running;
        String pid = get(InfoField.PID);
        if (pid == null)
            return null;
        
        String arr[] = { "ps", "-p", pid, "-o", "pid,command", "h" };
        String psResult = Helper.runCommand(arr, null);
        if (psResult == null)
            return null;
        
        Scanner s = null;
        try {
            s = new Scanner(psResult);
         
            String token = s.next();
            if (token == null || ! pid.equals(token))
                return running = Boolean.FALSE;
            
            token = s.next();
            if (token == null || ! token.endsWith("/java"))
                return running = Boolean.FALSE;
            
            String canon = ExportStudies.class.getCanonicalName();
            while (s.hasNext())
                if (canon.equals(s.next()))
                    return running = Boolean.TRUE;

            return running = Boolean.FALSE;
        } catch(Throwable e) {
            return running = Boolean.FALSE;
        } finally {
            if (s != null)
                s.close(); 
        }
    }
}
