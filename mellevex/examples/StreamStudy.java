// Library example: streams a study's thumbnails and processed files with Herpa, then sends one
// StoreDicomObject request for one of its objects to a Replica device. See README.md:
//   java -cp "mellevex/target/classes:mellevex/target/lib/*" mellevex/examples/StreamStudy.java <study> <object> <replica>
import com.calretro.iface.wormhole.StoreDicomObjectResponse;

import mellevex.dcprocessing.Herpa;
import mellevex.dcprocessing.TagType;
import mellevex.dcprocessing.ThumbnailMode;
import mellevex.wormhole.client.StoreDicomObjectClient;
import mellevex.wormhole.replica.ReplicaDevice;
import mellevex.wormhole.replica.ReplicaDeviceList;

import java.io.ByteArrayOutputStream;

public class StreamStudy {
    public static void main(String[] args) throws Exception {
        ByteArrayOutputStream herpa = new ByteArrayOutputStream();
        new Herpa(args[0], ThumbnailMode.CW1).writeTo(herpa, false, TagType.NONE);
        System.out.println("HERPA stream of " + args[0] + ": " + herpa.size() + " bytes");

        for (ReplicaDevice rd : ReplicaDeviceList.get().getReplicaDevices()) {
            if (rd.getId().equals(args[2])) {
                StoreDicomObjectResponse r = new StoreDicomObjectClient(null, rd, args[0], args[1]).call();
                System.out.println("StoreDicomObject at " + rd.getId() + ": "
                        + (r == null ? "the study is not in the repository" : r.getResult() + " " + r.getErrorMessage()));
            }
        }
        System.exit(0);
    }
}
