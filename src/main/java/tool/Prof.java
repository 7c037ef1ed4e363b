/*
 * Holds the upgrade tool's settings as a process-wide Properties singleton. init reads
 * res/Upgradetool.properties into the shared instance and copies four keys into public fields.
 * save writes those fields back under the same keys and rewrites the file. Callers edit the fields
 * rather than the properties, so a change only persists after save is called.
 */
package tool;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import util.EUtil;

public class Prof extends Properties{
    private static final long serialVersionUID = 1L;
    
    private static Prof instance = new Prof();
    
    public static Prof sharedInstance() {
        return instance;
    }
    
    public String Version = "";
    public String FileName = "";
    public String AppID = "";
    public int upgradeFrameSize = 128;

    public void init() {
        // Clearing first drops keys left from an earlier load. If the file is missing, the
        // exception is printed and the fields keep their earlier values.
        instance.clear();
        try {
            FileInputStream fis = new FileInputStream("res/Upgradetool.properties");
            instance.load(fis);
            fis.close();
            // A key that is absent from the file leaves the matching field null.
            Version = instance.getProperty("Version");
            FileName = instance.getProperty("FileName");
            AppID = instance.getProperty("AppID");
            upgradeFrameSize = EUtil.strToInt(instance.getProperty("UpgradeFrameSize"));
            // only 128 and 1024 byte frames are accepted
            if( upgradeFrameSize!= 128 && upgradeFrameSize != 1024) {
                upgradeFrameSize = 128;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public void save() {
        try {
            setProperty("Version", Version);
            setProperty("FileName", FileName);
            setProperty("AppID", AppID);
            setProperty("UpgradeFrameSize", upgradeFrameSize+"");
            FileOutputStream fos = new FileOutputStream("res/Upgradetool.properties");
            store(fos, "");
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
