/*
 * Exposes file operations over named virtual directories. Every route except open reads the token
 * from the "token" header and passes the rest of the request URL, shaped as
 * "dirname/relative/path", to resolvePath. resolvePath asks the pridalia.ubsi.script service for
 * that directory's real path and its read and write role lists, checks the caller's roles through
 * checkPathAcl, and maps the URL onto disk only if the result stays under the directory's base.
 * The handlers then upload, list, stream, read, write, delete or create directories at the
 * resolved path, returning ScriptApi.Result or writing the file straight into the response.
 */
package pridalia.rest.ubsi.script;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.util.encoders.Hex;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.UriUtils;

import pridalia.ubsi.common.Codec;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.consumer.Config;
import pridalia.ubsi.consumer.Context;

@RestController
@Api(tags = "文件服务接口")
@CrossOrigin
public class FileApi {
    /**
     * Spring injects a proxy that refers to the request currently being handled, so this single
     * controller instance can read per-request headers and URLs.
     */
    @Autowired
    HttpServletRequest httpRequest;

    /**
     * Route prefixes. resolvePath also searches the full request URL for each one and treats
     * everything after it as the virtual path, so they must match the mappings exactly.
     */
    static final String UPLOAD = "/file/upload/";
    static final String LIST = "/file/list/";
    static final String DOWNLOAD = "/file/download/";
    static final String BROWSER = "/file/browser/";
    static final String READ = "/file/read/";
    static final String SAVE = "/file/save/";
    static final String DELETE = "/file/delete/";
    static final String MKDIR = "/file/mkdir/";

    /**
     * Request-scoped like httpRequest; transfer writes headers and file bytes into it directly.
     */
    @Autowired
    HttpServletResponse httpResponse;

    @ApiOperation(value = "返回上传文件内容（不需要token）", response = ScriptApi.Result.class)
    @PostMapping("/file/open")
    public ScriptApi.Result open(@ApiParam(value = "文件", required = true) @RequestPart MultipartFile file,
                       @ApiParam(value = "文本编码，\"bin\"表示返回16进制字符串，默认\"utf-8\"", required = false) @RequestParam(required = false, defaultValue = "utf-8") String encode) throws Exception {
        // Needs no token and touches no disk. The uploaded bytes come back in the response, either
        // decoded as text or as lowercase hex.
        ScriptApi.Result res = new ScriptApi.Result();
        if(file == null || file.isEmpty())
            res.data = "";
        else {
            byte[] bytes = file.getBytes();
            // A blank encode falls back to utf-8, and "bin" in any letter case gives hex, so bytes
            // 0x41 0x42 return "4142" with bin and "AB" with utf-8. An unknown charset name makes
            // new String throw, and the controller advice turns that into a 500.
            encode = Util.checkEmpty(encode) == null ? "utf-8" : encode.trim();
            res.data = "bin".equalsIgnoreCase(encode) ? Hex.toHexString(bytes) : new String(bytes, encode);
        }
        return res;
    }

    /**
     * Decides whether a caller's roles satisfy one directory ACL list. A null list admits
     * everyone, and an empty list admits only callers with no roles. Otherwise the role set built
     * by Util.tracePath must share at least one entry with the list; for example, enable ["dev"]
     * and a traced set {"dev","user"} intersect to {"dev"}, so access is granted.
     */
    static boolean checkPathAcl(List<String> roles, List<String> enable){
        if(enable == null)
            return true;
        if(enable.isEmpty()){
            if(roles.isEmpty())
                return true;
            else
                return false;
        }
        Set<String> rs = Util.tracePath(Util.toSet(roles.toArray()), true, false);
        rs.retainAll(enable);
        return !rs.isEmpty();
    }

    /**
     * 将访问URL中的虚拟目录转换成实际目录
     * @param token
     * @param point 分析URL开始点
     * @param action 访问动作权限: null表示不检查权限, "r"表示检查读权限, "w"表示检查写权限
     * @return
     * @throws Exception
     */
    String resolvePath(Token token, String point, String action) throws Exception {
        // The full URL is searched. For .../file/list/docs/a%20b.txt with point "/file/list/", the
        // remainder is "docs/a%20b.txt", which decodes to "docs/a b.txt".
        String url = httpRequest.getRequestURL().toString();
        int index = url.indexOf(point);
        if(index < 0)
            throw new Exception("invalid path");
        String path = url.substring(index + point.length());
        path = UriUtils.decode(path, "utf-8");
        path = Util.checkEmpty(path);
        if(path == null)
            throw new Exception("invalid path");

        // The first segment names the virtual directory and the rest, with its leading slash, is
        // the path inside it. "docs/a b.txt" gives pname "docs" and path "/a b.txt", while plain
        // "docs" gives path "" and so the directory itself.
        index = path.indexOf("/");
        String pname = index < 0 ? path : path.substring(0, index);
        path = index < 0 ? "" : path.substring(index);
        // The directory record comes from the getDir entry of the pridalia.ubsi.script service.
        // Its "path", "read" and "write" keys drive the rest of this method, and a null result
        // means the name is unknown.
        Context context = Context.request("pridalia.ubsi.script", "getDir", pname);
        Map dir = (Map) context.call();  //目录属性
        if(dir == null)
            throw new Exception("resolve-path [" + pname +"] not found");

        // Each action letter is checked on its own, so "rw" requires both lists to admit the
        // caller's token roles.
        if(action != null){
            action = action.toLowerCase();
            if(action.indexOf('r') >= 0){
                if(!checkPathAcl(token.roles, (List) dir.get("read")))
                    throw new Exception("no READ permission for resolve-path [" + pname +"]");
            }
            if(action.indexOf('w') >= 0){
                if(!checkPathAcl(token.roles, (List) dir.get("write")))
                    throw new Exception("no WRITE permission for resolve-path [" + pname +"]");
            }
        }

        String re_path = Util.checkEmpty((String) dir.get("path"));
        if(re_path == null)
            throw new Exception("resolve-path [" + pname +"] is empty");
        // Both base and target are made absolute and normalized before comparing, so a path such
        // as "/../other" that climbs out of the base fails startsWith and is rejected.
        // Path.startsWith compares whole name elements, so "/data2" does not count as lying under
        // "/data".
        Path base = new File(Config.repaireDir(re_path)).toPath().toAbsolutePath().normalize();
        File file = new File(Config.repaireDir(re_path + path));
        if(!file.toPath().toAbsolutePath().normalize().startsWith(base))
            throw new Exception("invalid path");
        return file.getAbsolutePath();
    }

    @ApiOperation(value = "多文件上传（注：无法使用Swagger测试），需要指定路径的write权限", response = ScriptApi.Result.class)
    @PostMapping(UPLOAD + "**")
    public ScriptApi.Result upload(@ApiParam(value = "文件", required = true) @RequestPart MultipartFile[] files) throws Exception {
        ScriptApi.Result res = new ScriptApi.Result();
        Token token = Token.check(httpRequest.getHeader("token"));
        String path = resolvePath(token, UPLOAD, "w");

        // A dummy child name is passed so that the resolved directory itself is the parent being
        // checked; uploads always land in that directory.
        Util.checkFilePath(new File(path + File.separator + "chkdir"));  //验证目录是否存在
        // Only the last name segment of each client-supplied file name is kept, so "a/b/c.txt" is
        // stored as c.txt. A null name becomes the literal "null" through String.valueOf.
        for(MultipartFile file : files)  //只保留文件名, 去掉其中的路径部分
            file.transferTo(new File(path + File.separator + new File(String.valueOf(file.getOriginalFilename())).getName()));
        return res;
    }

    @ApiOperation(value = "目录列表，需要指定路径的read权限", response = ScriptApi.Result.class)
    @GetMapping(value = LIST + "**", produces = "application/json;charset=utf-8")
    public ScriptApi.Result list() throws Exception {
        ScriptApi.Result res = new ScriptApi.Result();
        Token token = Token.check(httpRequest.getHeader("token"));
        String path = resolvePath(token, LIST, "r");

        res.data = Codec.toObject(Config.getFileList(new File(path)));
        return res;
    }

    /**
     * Shared by download and browser: both need read permission and differ only in content type
     * and disposition.
     */
    void transfer(boolean isDownload) throws Exception {
        Token token = Token.check(httpRequest.getHeader("token"));
        String path = resolvePath(token, isDownload ? DOWNLOAD : BROWSER, "r");

        File file = new File(path);
        Optional<MediaType> mime = MediaTypeFactory.getMediaType(file.getName());
        // Downloads are always octet-stream. Browsing uses the MIME type guessed from the file
        // extension with ";charset=utf-8" appended, e.g. a.html gives "text/html;charset=utf-8",
        // and falls back to octet-stream for an unknown extension.
        if(isDownload || !mime.isPresent()){
            httpResponse.setContentType("application/octet-stream");
        }
        else{
            httpResponse.setContentType(mime.get().toString() + ";charset=utf-8");
        }
        // The file name is URL-encoded so non-ASCII names survive in the header; URLEncoder turns
        // spaces into '+'.
        httpResponse.setHeader("Content-Disposition", (isDownload ? "attachment" : "inline") + "; filename=" + URLEncoder.encode(file.getName(), "utf-8"));

        // Headers are set before the first write to the output stream. The file is copied in 1 KB
        // chunks, and only the input stream is closed here; the servlet stream is left to the
        // container.
        try(InputStream inputStream = new FileInputStream(file)){
            ServletOutputStream outputStream = httpResponse.getOutputStream();

            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) > 0)
                outputStream.write(buffer, 0, len);
        }
    }

    @ApiOperation("下载文件，需要指定路径的read权限")
    @GetMapping(DOWNLOAD + "**")
    public void download() throws Exception {
        transfer(true);
    }

    @ApiOperation("浏览文件，需要指定路径的read权限")
    @GetMapping(BROWSER + "**")
    public void browser() throws Exception {
        transfer(false);
    }

    @ApiOperation(value = "读取文本文件内容（utf-8编码），需要指定路径的read权限", response = ScriptApi.Result.class)
    @GetMapping(value = READ + "**", produces = "application/json;charset=utf-8")
    public ScriptApi.Result read() throws Exception {
        ScriptApi.Result res = new ScriptApi.Result();
        Token token = Token.check(httpRequest.getHeader("token"));
        String path = resolvePath(token, READ, "r");

        try(FileInputStream fis = new FileInputStream(path)) {
            byte[] buf = new byte[fis.available()];
            fis.read(buf);
            res.data = new String(buf, "utf-8");
        }
        return res;
    }

    @ApiOperation(value = "保存文本文件内容（utf-8编码），需要指定路径的write权限", response = ScriptApi.Result.class)
    @PostMapping(value = SAVE + "**", produces = "application/json;charset=utf-8")
    public ScriptApi.Result save(@ApiParam(value = "文件内容", required = false) @RequestBody(required = false) String content) throws Exception {
        ScriptApi.Result res = new ScriptApi.Result();
        Token token = Token.check(httpRequest.getHeader("token"));
        String path = resolvePath(token, SAVE, "w");

        // A missing body writes nothing and still returns success. Otherwise the file is created
        // or truncated and replaced with the utf-8 bytes of the body.
        if(content != null) {
            File file = new File(path);
            // Checked on the file itself, so the directory verified is its parent.
            Util.checkFilePath(file);  //验证目录是否存在
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(content.getBytes("utf-8"));
            }
        }
        return res;
    }

    @ApiOperation(value = "删除文件或目录，需要指定路径的write权限", response = ScriptApi.Result.class)
    @GetMapping(value = DELETE + "**", produces = "application/json;charset=utf-8")
    public ScriptApi.Result delete() throws Exception {
        ScriptApi.Result res = new ScriptApi.Result();
        Token token = Token.check(httpRequest.getHeader("token"));
        String path = resolvePath(token, DELETE, "w");

        Util.rmdir(new File(path));
        return res;
    }

    @ApiOperation(value = "创建目录，需要指定路径的write权限", response = ScriptApi.Result.class)
    @GetMapping(value = MKDIR + "**", produces = "application/json;charset=utf-8")
    public ScriptApi.Result mkdir() throws Exception {
        ScriptApi.Result res = new ScriptApi.Result();
        Token token = Token.check(httpRequest.getHeader("token"));
        String path = resolvePath(token, MKDIR, "w");

        // As in upload, a dummy child name makes the requested directory the parent being checked;
        // no file called mkdir is written here.
        Util.checkFilePath(new File(path + File.separator + "mkdir"));  //验证目录是否存在
        return res;
    }
}
