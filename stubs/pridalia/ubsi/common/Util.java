// Stand-in for the platform's client library (pridalia.ubsi.common.Util): only the members the gateway calls.
package pridalia.ubsi.common;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.util.FileSystemUtils;

public class Util {

    /** the trimmed string, or null when it is null or blank */
    public static String checkEmpty(String str) {
        if (str == null || str.trim().isEmpty())
            return null;
        return str.trim();
    }

    public static Set<String> toSet(Object[] items) {
        Set<String> res = new HashSet<>();
        for (Object item : items)
            res.add((String) item);
        return res;
    }

    /**
     * '/'-separated paths with their parents: "a/b/c" gives "a/b" and "a"
     * @param self keep the paths themselves
     * @param root also give the root "" of a path that starts with '/'
     */
    public static Set<String> tracePath(Set<String> paths, boolean self, boolean root) {
        Set<String> res = new HashSet<>();
        for (String path : paths) {
            if (self)
                res.add(path);
            for (int index = path.lastIndexOf('/'); index >= 0; index = path.lastIndexOf('/', index - 1)) {
                if (index > 0 || root)
                    res.add(path.substring(0, index));
            }
        }
        return res;
    }

    /** pattern with '*' wildcards; a null pattern or "*" matches everything */
    public static boolean matchString(String value, String pattern) {
        if (pattern == null || "*".equals(pattern))
            return true;
        if (value == null)
            return false;
        String[] parts = pattern.split("\\*", -1);
        for (int i = 0; i < parts.length; i++)
            parts[i] = Pattern.quote(parts[i]);
        return value.matches(String.join(".*", parts));
    }

    /** "a.b.c" to a * 1000000 + b * 1000 + c, each part 0..999, so that the ints order as the versions */
    public static int getVersion(String version) {
        String[] parts = version.trim().split("\\.");
        if (parts.length != 3)
            throw new IllegalArgumentException("invalid version: " + version);
        int res = 0;
        for (String part : parts) {
            int n = Integer.parseInt(part);
            if (n < 0 || n > 999)
                throw new IllegalArgumentException("invalid version: " + version);
            res = res * 1000 + n;
        }
        return res;
    }

    /** makes the missing parent folders of the file */
    public static void checkFilePath(File file) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("can not make folder: " + dir);
    }

    /** deletes the file, or the folder with all it holds */
    public static void rmdir(File file) {
        FileSystemUtils.deleteRecursively(file);
    }
}
