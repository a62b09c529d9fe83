/*
 * Forwards an HTTP POST to a named microservice entry through Context and answers asynchronously
 * with a DeferredResult. Before forwarding, checkAcl validates the caller's token and matches
 * service and entry against the rule list returned for the token's roles and domain. These lists
 * are cached per role-and-domain key in a static map, refreshed after Token.timeout minutes, and
 * swept by a background thread at most once every ten timeouts. Request headers set the call's
 * timeout, minimum version, extra service headers and data owner, and the JSON body travels as a
 * header.
 */
package pridalia.rest.ubsi.script;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.async.DeferredResult;

import pridalia.ubsi.common.JsonCodec;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.consumer.Context;

@RestController
@Api(tags = "服务请求转发接口")
@CrossOrigin
public class RequestApi {
    @Autowired
    HttpServletRequest httpRequest;

    /**
     * Success body only. Failures go through DeferredResult.setErrorResult, so their JSON comes
     * from the controller advice's Result rather than from this class.
     */
    @ApiModel("服务接口的返回结果")
    static public class Result{
        @ApiModelProperty(value = "结果代码，0表示成功")
        public int code = 0;
        @ApiModelProperty(value = "结果数据，失败时返回错误消息")
        public Object data = null;
        @ApiModelProperty(value = "结果的附加数据")
        public Map tailer = null;
    }

    /**
     * Bridges the service callback to the waiting HTTP request. It keeps the Context so the
     * reply's tailer can be read once the result arrives.
     */
    static class AsyncCall implements Context.ResultNotify {
        DeferredResult<Result> deferredResult;
        Context ubsiContext;

        AsyncCall(DeferredResult<Result> deferred, Context request){
            deferredResult = deferred;
            ubsiContext = request;
        }

        @Override
        public void callback(int code, Object result) {
            // A non-zero code becomes a Context.ResultException carrying the service's code and
            // message. Spring MVC hands an exception set as the error result to the exception
            // handler, which answers 500 with that code.
            if(code != 0)
                deferredResult.setErrorResult(new Context.ResultException(code, (String)result));
            else{
                Result res = new Result();
                res.data = result;
                res.tailer = ubsiContext.getTailer();
                deferredResult.setResult(res);
            }
        }
    }

    @ApiOperation(value = "服务请求转发, header支持的属性：timeout-超时时间(秒), version-最小版本, header-微服务请求头；注：目标容器的版本必须是2.3.2+", response = Result.class)
    @PostMapping(value = "/request/{service}/{entry}", produces = "application/json;charset=utf-8")
    public DeferredResult<Result> request(@ApiParam(value = "微服务名字", required = true) @PathVariable String service,
                                          @ApiParam(value = "微服务接口", required = true) @PathVariable String entry,
                                          @ApiParam(value = "接口参数, 格式：{ \"参数名\": ${参数值}, ... }, 特定类型的数据可以使用{\"$t\",\"$v\"}表达方式", required = false) @RequestBody(required = false) String params) throws Exception {
        // Authorization comes first, so an invalid token or a denied call throws before any
        // request is built.
        Token token = checkAcl(httpRequest.getHeader("token"), service, entry);
        Context context = Context.request(service, entry);
        boolean nowait = false;

        // The timeout header is in seconds. A value of 0 or more is passed to the context, a
        // negative value such as -1 switches to fire-and-forget, and a non-numeric value makes
        // parseInt throw.
        String timeout = Util.checkEmpty(httpRequest.getHeader("timeout"));
        if(timeout != null) {
            int to = Integer.parseInt(timeout);
            if(to >= 0)
                context.setTimeout(to);
            else
                nowait = true;
        }

        String version = Util.checkEmpty(httpRequest.getHeader("version"));
        if(version != null)
            context.setVersion(Util.getVersion(version), 0);

        // The header header must hold a JSON object of service headers. It is applied before the
        // owner check, so a data owner supplied by the client is kept and the token's domain only
        // fills it in when absent.
        String header = Util.checkEmpty(httpRequest.getHeader("header"));
        if(header != null)
            context.setHeader((Map)JsonCodec.fromJson(header));
        if(token.domain != null && context.getHeader(Token.DATA_OWNER) == null)
            context.setHeader(Token.DATA_OWNER, token.domain);

        // The body must be a JSON object. A non-empty one is forwarded under the _ubsi_req_params_
        // header rather than as call arguments, while "{}" or a blank body sends nothing.
        String body = Util.checkEmpty(params);
        if(body != null){
            Map args = (Map)JsonCodec.fromJson(body);
            if(!args.isEmpty())
                context.setHeader("_ubsi_req_params_", args);
        }

        DeferredResult<Result> res = new DeferredResult<>();
        // When not waiting, no notifier is registered and an empty Result with code 0 is returned
        // at once, so the client never sees the service's outcome.
        if(nowait == true){  //异步调用, 不接受任何异步处理结果
            context.callAsync(null, false);
            res.setResult(new Result());
        }
        else
            context.callAsync(new AsyncCall(res, context), false);
        return res;
    }

    /**
     * One cached rule list with the time it was fetched; a null acls list matches nothing, so
     * every call is denied.
     */
    static class Acl{
        List<Map> acls;
        long timestamp;
    }

    /**
     * Shared by all requests and keyed by aclKey; timestampClear is read and updated only while
     * holding the cache lock.
     */
    static ConcurrentMap<String, Acl> cache = new ConcurrentHashMap<>();
    static long timestampClear = System.currentTimeMillis();

    static Token checkAcl(String stk, String service, String entry) throws Exception {
        stk = Util.checkEmpty(stk);
        Token token = Token.check(stk);
        String key = aclKey(token);
        Acl acl = cache.get(key);

        // Two threads missing the same key may both query, and the later put simply replaces the
        // earlier entry.
        if(acl == null)  //cache为空, 发出查询请求和缓存结果
            acl = query(key, token);
        else {
            long t = System.currentTimeMillis();
            // Token.timeout counts minutes, so a timeout of 5 expires entries after 300000 ms.
            if (t - acl.timestamp > 60000L * Token.timeout) {  //缓存过期
                // Locking the stale entry serializes refreshes for the same key. A thread that
                // waited finds a newer timestamp in the map and reuses that entry instead of
                // querying again.
                synchronized (acl) {
                    Acl next = cache.get(key);
                    if (next != null && next.timestamp > acl.timestamp)  //已经在另一线程中先执行了操作
                        acl = next;
                    else
                        acl = query(key, token);  //发出查询请求和刷新缓存
                }

                synchronized (cache) {
                    // The sweep runs at most once per ten timeouts across all keys, e.g. every 50
                    // minutes with a timeout of 5. It runs on its own thread so the request does
                    // not wait for it, and it only starts from a request that found an expired
                    // entry.
                    if (t - timestampClear > 60000L * Token.timeout * 10L) {  //清除大于10次超时的cache
                        timestampClear = t;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                clear();  //清除过期缓存
                            }
                        }).start();
                    }
                }
            }
        }

        // The first rule whose service and entry patterns both match through Util.matchString
        // grants access. An empty rule list or no match ends in access denied.
        if(acl.acls != null){
            for(Map map : acl.acls){
                String srv = (String)map.get("service");
                String ent = (String)map.get("entry");
                if(Util.matchString(service, srv) && Util.matchString(entry, ent))
                    return token;
            }
        }
        throw new Exception("access denied");
    }

    /**
     * Joins the roles with ';' in token order, then adds '@' and the domain. Roles [admin, dev]
     * with domain d1 give "admin;dev@d1", and with no domain give "admin;dev@". The same roles in
     * another order make a separate entry.
     */
    static String aclKey(Token token){
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for(String role : token.roles){
            if(!first)
                sb.append(";");
            else
                first = false;
            sb.append(role);
        }
        sb.append("@");
        if(token.domain != null)
            sb.append(token.domain);
        return sb.toString();
    }

    static Acl query(String key, Token token) throws Exception {
        // Asks the listReq entry of the pridalia.ubsi.script service for the rules of these roles,
        // passing the domain as data owner. The reply is an array whose second element is the rule
        // list.
        Context context = Context.request("pridalia.ubsi.script", "listReq", null, token.roles, 0);
        if(token.domain != null)
            context.setHeader(Token.DATA_OWNER, token.domain);
        List<Map> acls = (List)((Object[])context.call())[1];
        Acl acl = new Acl();
        acl.acls = acls;
        // The timestamp is taken after the call returns, so the expiry window starts when the
        // rules arrive.
        acl.timestamp = System.currentTimeMillis();
        cache.put(key, acl);
        return acl;
    }

    /**
     * Removes every entry older than one timeout. Keys are collected first and removed afterwards,
     * so an entry refreshed between the two steps may also go, which only costs a fresh query on
     * its next use.
     */
    static void clear(){
        Set<String> timeouts = new HashSet<>();
        long t = System.currentTimeMillis();
        for(Map.Entry<String, Acl> entry : cache.entrySet()){
            if(t - entry.getValue().timestamp > 60000L * Token.timeout)
                timeouts.add(entry.getKey());
        }
        for(String key : timeouts)
            cache.remove(key);
    }
}
