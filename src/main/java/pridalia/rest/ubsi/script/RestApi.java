/*
 * Forwards GET and POST requests to any URL named in the url query parameter and returns the
 * remote body as a string. Each forward first resolves the caller's token through Token.check. It
 * then has checkAcl compare the token's roles with the read or write role list stored for ACL_PATH
 * on the pridalia.ubsi.script service. Those lists and their fetch time are static state shared by
 * all requests, and the incoming headers go out unchanged.
 */
package pridalia.rest.ubsi.script;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

import pridalia.ubsi.consumer.Context;

@RestController
@Api(tags = "RestApi请求转发")
@CrossOrigin
public class RestApi {

    @Autowired
    private RestTemplate restTemplate;

    /**
     * These pass straight through to the injected RestTemplate, with positional or named URI
     * variables; they have no mapping annotation, so Spring exposes neither as an endpoint, and
     * neither checks a token or the ACL.
     */
    public <T> ResponseEntity<T> exchange(String url, HttpMethod method, HttpEntity<?> requestEntity, Class<T> responseType, Object... uriVariables) {
        return restTemplate.exchange(url, method, requestEntity, responseType, uriVariables);
    }

    public <T> ResponseEntity<T> exchange(String url, HttpMethod method, HttpEntity<?> requestEntity, Class<T> responseType, Map<String, ?> uriVariables) {
        return restTemplate.exchange(url, method, requestEntity, responseType, uriVariables);
    }

    static final String ACL_PATH = "pridalia.rest.forward";
    static List<String> readRoles = null;
    static List<String> writeRoles = null;
    /**
     * Zero makes the first checkAcl call fetch the lists; after that it holds the time of the last
     * fetch attempt, whether it succeeded or not.
     */
    static long aclTimestamp = 0;

    static synchronized void checkAcl(List<String> roles, boolean read) throws Exception {
        // With Token.timeout at 10 the lists are reused for 600000 ms, ten minutes; because the
        // method is synchronized, one thread refetches while the others wait.
        if (System.currentTimeMillis() - aclTimestamp > 60000L * Token.timeout) {
            try {
                Context context = Context.request("pridalia.ubsi.script", new Object[]{"getDir", ACL_PATH});
                Map dir = (Map) context.call();
                if (dir != null) {
                    readRoles = (List<String>) dir.get("read");
                    writeRoles = (List<String>) dir.get("write");
                } else {
                    readRoles = null;
                    writeRoles = null;
                }
            } catch (Exception e) {
                // A failed fetch is logged and the previous lists stay in place; since the
                // timestamp below is still updated, no retry happens until the period passes
                // again.
                Context.getLogger("rest-api", "pridalia.rest.ubsi.script").error("forward-url-acl", e.toString());
            }
            aclTimestamp = System.currentTimeMillis();
        }
        if (!FileApi.checkPathAcl(roles, read ? readRoles : writeRoles)) {
            throw new Exception("no permission");
        }
    }

    @ApiOperation("转发GET方式的RestApi请求（需要路径\"" + RestApi.ACL_PATH + "\"的read权限）")
    @GetMapping("/forward")
    public ResponseEntity<String> getUrl(@RequestHeader HttpHeaders headers, @ApiParam(value = "url", required = true) @RequestParam String url) throws Exception {
        Token token = Token.check(headers.getFirst("token"));
        checkAcl(token.roles, true);
        HttpEntity<?> requestEntity = new HttpEntity<Object>(headers);
        // URI.create throws IllegalArgumentException on a malformed url before any request is
        // sent.
        return restTemplate.exchange(URI.create(url), HttpMethod.GET, requestEntity, String.class);
    }

    @ApiOperation("转发POST方式的RestApi请求（需要路径\"" + RestApi.ACL_PATH + "\"的write权限）")
    @PostMapping("/forward")
    public ResponseEntity<String> postUrl(@RequestHeader HttpHeaders headers, @ApiParam(value = "url", required = true) @RequestParam String url, @ApiParam("请求数据") @RequestBody(required = false) String body) throws Exception {
        Token token = Token.check(headers.getFirst("token"));
        checkAcl(token.roles, false);
        HttpEntity<?> requestEntity = new HttpEntity<Object>(body, headers);
        return restTemplate.exchange(URI.create(url), HttpMethod.POST, requestEntity, String.class);
    }

}
