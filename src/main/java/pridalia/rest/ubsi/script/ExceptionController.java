/*
 * Turns any exception thrown from a controller into an HTTP 500 response. Its JSON body carries a
 * numeric code, the error text and the request URI, and the full request URL and stack trace are
 * logged first.
 */
package pridalia.rest.ubsi.script;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

import pridalia.ubsi.consumer.Context;

@ControllerAdvice
public class ExceptionController {
    /**
     * Shape of the 500 response body; path holds the request URI, which has no scheme, host or
     * query string.
     */
    @ApiModel("500异常时的返回结果")
    static public class Result{
        @ApiModelProperty(value = "结果代码，非0表示失败")
        public int code = 0;
        @ApiModelProperty(value = "错误消息")
        public String data = null;
        @ApiModelProperty(value = "请求的URL路径")
        public String path = null;
    }

    static Logger logger = LoggerFactory.getLogger(ExceptionController.class);

    @ExceptionHandler(Exception.class)
    @ResponseBody
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public Result errorHandler(HttpServletRequest request, Exception e){
        logger.error("exception -> " + request.getRequestURL(), e);
        Result res = new Result();
        // A Context.ResultException keeps its own code and message, so a failed service call
        // surfaces the service's code. Any other exception gets code 100 and its toString, e.g. a
        // bare NullPointerException yields data "java.lang.NullPointerException".
        if(e instanceof Context.ResultException == false) {
            res.code = 100;
            res.data = e.toString();
        }
        else {
            res.code = ((Context.ResultException) e).getCode();
            res.data = e.getMessage();
        }
        res.path = request.getRequestURI();
        return res;
    }
}
