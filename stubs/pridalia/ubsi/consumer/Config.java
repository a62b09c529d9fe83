// Stand-in for the platform's client library (pridalia.ubsi.consumer.Config): only the members the gateway calls.
package pridalia.ubsi.consumer;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Config {

    /** the work folder, set by Starter.startup */
    public static String workDir = ".";

    /** a relative folder resolved against the work folder */
    public static String repaireDir(String dir) {
        File file = new File(dir);
        return file.isAbsolute() ? file.getPath() : new File(workDir, dir).getPath();
    }

    /** the folder's entries, by name: {"name", "dir", "size", "time"} */
    public static Object[] getFileList(File dir) throws FileNotFoundException {
        File[] files = dir.listFiles();
        if (files == null)
            throw new FileNotFoundException("not a folder: " + dir.getName());
        Arrays.sort(files, Comparator.comparing(File::getName));
        Object[] res = new Object[files.length];
        for (int i = 0; i < files.length; i++) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", files[i].getName());
            entry.put("dir", files[i].isDirectory());
            entry.put("size", files[i].length());
            entry.put("time", files[i].lastModified());
            res[i] = entry;
        }
        return res;
    }
}
