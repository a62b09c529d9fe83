// Stand-in for the platform's client library (pridalia.ubsi.rest.Starter): instead of joining the platform,
// it sets the work folder and registers the script service stand-in in this JVM.
package pridalia.ubsi.rest;

import pridalia.ubsi.consumer.Config;
import pridalia.ubsi.script.ScriptService;

public class Starter {

    /**
     * @param flag the gateway always passes false; this stand-in does not use it
     * @return the URL the gateway listens on
     */
    public static String startup(String workDir, boolean flag, int port, String contextPath) throws Exception {
        Config.workDir = workDir;
        ScriptService.register();
        return "http://localhost:" + port + contextPath;
    }
}
