/*
 * Runs the gateway on a random port and sends real HTTP requests through TestRestTemplate,
 * checking the JSON envelope that each route returns for scripts, service requests, files,
 * forwarding and the API docs. The call helper builds each request, and expect compares the status
 * and the whole body. Tokens such as t-dev and t-admin travel in the token header and decide what
 * the gateway lets through. The timeout, version and header headers adjust the backend call.
 */
package pridalia.rest.ubsi.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class GatewayTest {

    @Autowired
    TestRestTemplate rest;
    @Autowired
    AppRunner runner;
    @LocalServerPort
    int port;

    /** headers as "name: value" */
    ResponseEntity<String> call(HttpMethod method, String path, Object body, String... headers) {
        // Only a String body gets the JSON content type; a null body sends none, and a multipart
        // map is left to the converter, which sends it as form data.
        HttpHeaders http = new HttpHeaders();
        if (body instanceof String)
            http.setContentType(MediaType.APPLICATION_JSON);
        // Each header is split on ": " and only the first two pieces are used, so a value must not
        // contain ": " itself; header: {"x":1} gives the name header and the value {"x":1}.
        for (String header : headers)
            http.add(header.split(": ")[0], header.split(": ")[1]);
        // Relative paths resolve against the random port and the servlet context path, which is
        // why error bodies report paths under /rus.
        return rest.exchange(path, method, new HttpEntity<>(body, http), String.class);
    }

    /**
     * The body is compared as one string, so a change in key order, spacing or an extra field
     * fails the test.
     */
    void expect(int status, String body, ResponseEntity<String> res) {
        assertEquals(status, res.getStatusCodeValue());
        assertEquals(body, res.getBody());
    }

    /**
     * Every file goes under the same part name; the varargs alternate file name and text, so an
     * odd count ends in ArrayIndexOutOfBoundsException.
     */
    static LinkedMultiValueMap<String, Object> files(String part, String... nameThenText) {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        for (int i = 0; i < nameThenText.length; i += 2) {
            String name = nameThenText[i];
            // A plain ByteArrayResource has no filename, and a part without one is not received as
            // an uploaded file.
            form.add(part, new ByteArrayResource(nameThenText[i + 1].getBytes()) {
                @Override
                public String getFilename() {
                    return name;
                }
            });
        }
        return form;
    }

    @Test
    void startClampsTokenTimeout() throws Exception {
        try {
            // Timeouts of 0 and 61 come back as 1 and 60, so the runner keeps Token.timeout within
            // 1..60.
            runner.timeout = 0;
            runner.run(null);
            assertEquals(1, Token.timeout);
            runner.timeout = 61;
            runner.run(null);
            assertEquals(60, Token.timeout);
        } finally {
            // Token.timeout is static and shared by every test in the JVM, so it is set back to 10
            // even when an assertion fails.
            Token.timeout = 10;
        }
    }

    @Test
    void script() {
        expect(200, "{\"code\":0,\"data\":3}", call(HttpMethod.POST, "/script/sum", "{\"a\":1,\"b\":2}", "token: t-dev"));
        expect(200, "{\"code\":0,\"data\":{\"owner\":\"d1\",\"roles\":[\"admin\",\"dept\"],\"x\":null}}",
                call(HttpMethod.POST, "/script/who", null, "token: t-admin"));
        // A timeout of -1 lets the slow script run to its end and return null; in scriptErrors a
        // timeout of 1 ends it with code 408.
        expect(200, "{\"code\":0,\"data\":null}", call(HttpMethod.POST, "/script/slow", null, "timeout: -1"));
    }

    @Test
    void scriptErrors() {
        // Script failures come back with HTTP status 500 and carry the backend's code in the body:
        // here 403, because the who script is refused without a token.
        expect(500, "{\"code\":403,\"data\":\"script [who] refused\",\"path\":\"/rus/script/who\"}",
                call(HttpMethod.POST, "/script/who", null));
        assertTrue(call(HttpMethod.POST, "/script/slow", null, "timeout: 1").getBody().startsWith("{\"code\":408,"));
        // The script's own exception reaches the caller as its toString text under code 500.
        assertTrue(call(HttpMethod.POST, "/script/bad", null).getBody().startsWith("{\"code\":500,\"data\":\"java.lang.ArithmeticException: / by zero\""));
        assertTrue(call(HttpMethod.POST, "/script/none", null).getBody().startsWith("{\"code\":404,"));
    }

    @Test
    void request() {
        // getDir needs no token; the open dir lets everyone read (read is null) and lets only the
        // dept role write.
        expect(200, "{\"code\":0,\"data\":{\"path\":\"target/test-files/open\",\"read\":null,\"write\":[\"dept\"]},\"tailer\":null}",
                call(HttpMethod.POST, "/request/pridalia.ubsi.script/getDir", "{\"name\":\"open\"}"));
        expect(200, "{\"code\":0,\"data\":\"t1\",\"tailer\":{\"tag\":\"t1\"}}", call(HttpMethod.POST,
                "/request/pridalia.ubsi.script/runScript", "{\"name\":\"tag\",\"params\":{\"tag\":\"t1\"}}", "token: t-admin"));
        // Compare with the who call in script: the roles in the body narrow t-admin's admin and
        // dept down to dept, and the JSON in the header header reaches the script, so x is 1
        // instead of null.
        expect(200, "{\"code\":0,\"data\":{\"owner\":\"d1\",\"roles\":[\"dept\"],\"x\":1},\"tailer\":null}", call(HttpMethod.POST,
                "/request/pridalia.ubsi.script/runScript", "{\"name\":\"who\",\"roles\":[\"dept\"]}", "token: t-admin", "header: {\"x\":1}"));
    }

    @Test
    void requestErrors() {
        String runScript = "/request/pridalia.ubsi.script/runScript";
        // t-dev may run sum through the script route but not through runScript, which answers with
        // code 100 and access denied.
        expect(500, "{\"code\":100,\"data\":\"java.lang.Exception: access denied\",\"path\":\"/rus" + runScript + "\"}",
                call(HttpMethod.POST, runScript, "{\"name\":\"sum\"}", "token: t-dev"));
        // roles "Aa" and "BB" have the same String hash: each keeps its own cached ACL
        String sum = "{\"name\":\"sum\",\"params\":{\"a\":1,\"b\":2}}";
        // Order matters: t-aa runs first and caches the ACL for Aa, so the t-bb check on the next
        // line shows that BB does not reuse it.
        expect(200, "{\"code\":0,\"data\":3,\"tailer\":null}", call(HttpMethod.POST, runScript, sum, "token: t-aa"));
        assertTrue(call(HttpMethod.POST, runScript, sum, "token: t-bb").getBody().contains("access denied"));
        assertTrue(call(HttpMethod.POST, runScript, "{\"name\":\"slow\"}", "token: t-admin", "timeout: 1").getBody().startsWith("{\"code\":408,"));
        // The registered script service is 1.0.0, so a version header of 9.0.0 matches no service
        // and gives code 404.
        assertTrue(call(HttpMethod.POST, "/request/pridalia.ubsi.script/getDir", "{\"name\":\"open\"}", "version: 9.0.0")
                .getBody().startsWith("{\"code\":404,"));
    }

    @Test
    void fileOpen() {
        expect(200, "{\"code\":0,\"data\":\"héllo\"}", call(HttpMethod.POST, "/file/open", files("file", "a.txt", "héllo")));
        // With encode=bin the content comes back as hex: "hi" is the bytes 0x68 0x69, giving
        // "6869".
        expect(200, "{\"code\":0,\"data\":\"6869\"}", call(HttpMethod.POST, "/file/open?encode=bin", files("file", "a.bin", "hi")));
        expect(200, "{\"code\":0,\"data\":\"\"}", call(HttpMethod.POST, "/file/open", files("file", "e.txt", "")));
    }

    @Test
    void files() {
        String dev = "token: t-dev";
        // Writes to open send a token; without one, mkdir is refused in fileAclAndPaths.
        expect(200, "{\"code\":0,\"data\":null}", call(HttpMethod.POST, "/file/upload/open/up", files("files", "a.txt", "A", "b.html", "<b>"), dev));
        // The pattern relies on the entries being listed by name, with a.txt before b.html, and on
        // a.txt being 1 byte long.
        assertTrue(call(HttpMethod.GET, "/file/list/open/up", null).getBody().matches(
                "\\{\"code\":0,\"data\":\\[\\{\"name\":\"a.txt\",\"dir\":false,\"size\":1,.*\\{\"name\":\"b.html\",.*"));
        ResponseEntity<String> res = call(HttpMethod.GET, "/file/download/open/up/b.html", null);
        assertEquals("<b>", res.getBody());
        assertEquals("attachment; filename=b.html", res.getHeaders().getFirst("Content-Disposition"));
        res = call(HttpMethod.GET, "/file/browser/open/up/b.html", null);
        assertEquals("inline; filename=b.html", res.getHeaders().getFirst("Content-Disposition"));
        assertEquals("text/html;charset=utf-8", res.getHeaders().getFirst("Content-Type"));
        expect(200, "{\"code\":0,\"data\":\"A\"}", call(HttpMethod.GET, "/file/read/open/up/a.txt", null));

        expect(200, "{\"code\":0,\"data\":null}", call(HttpMethod.POST, "/file/save/open/new/c.txt", "text", dev));
        expect(200, "{\"code\":0,\"data\":\"text\"}", call(HttpMethod.GET, "/file/read/open/new/c.txt", null));
        // Deleting the folder new also removes c.txt inside it, so the listing at the end must not
        // show new.
        expect(200, "{\"code\":0,\"data\":null}", call(HttpMethod.GET, "/file/delete/open/new", null, dev));
        expect(200, "{\"code\":0,\"data\":null}", call(HttpMethod.GET, "/file/mkdir/open/made", null, dev));
        assertTrue(call(HttpMethod.GET, "/file/list/open", null).getBody().matches(".*\"made\".*\"up\".*"));
        assertTrue(!call(HttpMethod.GET, "/file/list/open", null).getBody().contains("\"new\""));
    }

    @Test
    void fileAclAndPaths() {
        assertTrue(call(HttpMethod.GET, "/file/mkdir/open/x", null).getBody().contains("no WRITE permission for resolve-path [open]"));
        expect(200, "{\"code\":0,\"data\":null}", call(HttpMethod.GET, "/file/mkdir/noroles/x", null, "token: t-admin"));
        // The same listing succeeds without a token but is refused for t-dev.
        assertTrue(call(HttpMethod.GET, "/file/list/noroles", null).getBody().startsWith("{\"code\":0,\"data\":[{\"name\":\"x\","));
        assertTrue(call(HttpMethod.GET, "/file/list/noroles", null, "token: t-dev").getBody().contains("no READ permission"));
        // A path whose .. climbs out of its resolve-path is rejected as invalid.
        assertTrue(call(HttpMethod.GET, "/file/read/open/a/../../noroles/x", null).getBody().contains("invalid path"));
        assertTrue(call(HttpMethod.GET, "/file/list/nowhere", null).getBody().contains("resolve-path [nowhere] not found"));
    }

    @Test
    void forward() {
        String url = "/forward?url=http://localhost:" + port + "/rus/script/sum";
        expect(200, "{\"code\":0,\"data\":3}", call(HttpMethod.POST, url, "{\"a\":1,\"b\":2}", "token: t-admin"));
        // t-dev is refused by the forward route itself: the reply says no permission, not the
        // script's refused message.
        assertTrue(call(HttpMethod.POST, url, "{}", "token: t-dev").getBody().contains("no permission"));
        // The folder name has a space, and the forwarded URL carries it as %20; the listing must
        // come back with the sub folder.
        call(HttpMethod.GET, "/file/mkdir/open/f w/sub", null, "token: t-dev");
        assertTrue(call(HttpMethod.GET, "/forward?url=http://localhost:" + port + "/rus/file/list/open/f%20w", null, "token: t-dev")
                .getBody().startsWith("{\"code\":0,\"data\":[{\"name\":\"sub\",\"dir\":true,"));
        // The forward is refused without a token, although a direct listing of open answers
        // without one.
        assertTrue(call(HttpMethod.GET, "/forward?url=http://localhost:" + port + "/rus/file/list/open", null).getBody().contains("no permission"));
    }

    @Test
    void swaggerListsTheFourGroups() {
        String docs = call(HttpMethod.GET, "/v2/api-docs", null).getBody();
        for (String tag : new String[]{"脚本服务接口", "服务请求转发接口", "文件服务接口", "RestApi请求转发"})
            assertTrue(docs.contains("\"name\":\"" + tag + "\""), tag);
        assertEquals(200, call(HttpMethod.GET, "/swagger-ui/index.html", null).getStatusCodeValue());
    }
}
