// Stand-in for the platform's client library (pridalia.ubsi.common.JsonCodec): JSON parsing through Jackson.
package pridalia.ubsi.common;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonCodec {

    static final ObjectMapper mapper = new ObjectMapper();

    /** JSON text to Map, List, String, Number, Boolean or null */
    public static Object fromJson(String json) throws Exception {
        return mapper.readValue(json, Object.class);
    }
}
