/*
 * Handles POST /script/{name} by running the named script on the pridalia.ubsi.script service,
 * passing the raw body as its parameters and the caller's roles from Token.check. The call is
 * asynchronous, and AsyncCall completes the returned DeferredResult when the service answers. A
 * negative timeout header skips waiting altogether.
 */
package pridalia.rest.ubsi.script;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.async.DeferredResult;

import pridalia.ubsi.common.Util;
import pridalia.ubsi.consumer.Context;

@RestController
@Api(tags = "脚本服务接口")
@CrossOrigin
public class ScriptApi {

    @ApiModel("服务接口的返回结果")
    public static class Result {
        @ApiModelProperty("结果代码，0表示成功")
        public int code = 0;
        @ApiModelProperty("结果数据，失败时返回错误消息")
        public Object data = null;
    }

    /**
     * Bridges the service callback to the pending response: a nonzero code becomes an error result
     * carrying that code and the result cast to a String message, while code 0 puts the result in
     * Result.data.
     */
    static class AsyncCall implements Context.ResultNotify {

        DeferredResult<Result> deferredResult;

        AsyncCall(DeferredResult<Result> deferred) {
            deferredResult = deferred;
        }

        @Override
        public void callback(int code, Object result) {
            if (code != 0) {
                deferredResult.setErrorResult(new Context.ResultException(code, (String) result));
            } else {
                Result res = new Result();
                res.data = result;
                deferredResult.setResult(res);
            }
        }
    }

    @Autowired
    HttpServletRequest httpRequest;

    @ApiOperation(value = "请求脚本服务, header支持的属性：timeout-超时时间(秒)", response = Result.class)
    @PostMapping(value = "/script/{name}", produces = "application/json;charset=utf-8")
    public DeferredResult<Result> script(
            @ApiParam(value = "脚本名字", required = true) @PathVariable String name,
            @ApiParam(value = "脚本参数", required = false) @RequestBody(required = false) String params) throws Exception {
        Token token = Token.check(httpRequest.getHeader("token"));
        Context context = Context.request("pridalia.ubsi.script", new Object[]{"runScript", name, params, token.roles});
        // The token's domain travels to the service under the data_owner header.
        if (token.domain != null){
            context.setHeader(Token.DATA_OWNER, token.domain);
        }
        // A missing or blank header keeps the context's default; a non-numeric value makes
        // parseInt throw. For example, "30" sets a timeout of 30, and "-1" turns on nowait.
        String timeout = Util.checkEmpty(httpRequest.getHeader("timeout"));
        boolean nowait = false;
        if (timeout != null) {
            int to = Integer.parseInt(timeout);
            if (to >= 0) {
                context.setTimeout(to);
            } else {
                nowait = true;
            }
        }
        DeferredResult<Result> res = new DeferredResult<>();
        if (nowait) {
            // No callback is registered here, so the client at once gets a Result with code 0 and
            // null data, whatever the script does later.
            context.callAsync(null, false);
            res.setResult(new Result());
        } else {
            context.callAsync(new AsyncCall(res), false);
        }
        return res;
    }

}
