// Stand-in for the platform's script service "pridalia.ubsi.script": it answers the four entries the gateway
// calls from one JSON data file (stubs/ubsi-script.json under the work folder, or the system property
// ubsi.script.data), and runs scripts as Spring expressions (SpEL).
package pridalia.ubsi.script;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

import pridalia.ubsi.common.JsonCodec;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.consumer.Config;
import pridalia.ubsi.consumer.Context;

public class ScriptService implements Context.Service {

    static final String NAME = "pridalia.ubsi.script";
    static final String VERSION = "1.0.0";
    static final String PARAMS = "_ubsi_req_params_";
    static final int REFUSED = 403;

    final Map<String, Map<String, Object>> dirs;
    final Map<String, Map<String, Object>> tokens;
    final List<Map<String, Object>> requests;
    final Map<String, Map<String, Object>> scripts;
    final SpelExpressionParser parser = new SpelExpressionParser();

    @SuppressWarnings("unchecked")
    ScriptService(Map<String, Object> data) {
        dirs = (Map<String, Map<String, Object>>) data.getOrDefault("dirs", Map.of());
        tokens = (Map<String, Map<String, Object>>) data.getOrDefault("tokens", Map.of());
        requests = (List<Map<String, Object>>) data.getOrDefault("requests", List.of());
        scripts = (Map<String, Map<String, Object>>) data.getOrDefault("scripts", Map.of());
    }

    @SuppressWarnings("unchecked")
    public static void register() throws Exception {
        String file = Config.repaireDir(System.getProperty("ubsi.script.data", "stubs/ubsi-script.json"));
        Map<String, Object> data = (Map<String, Object>) JsonCodec.fromJson(Files.readString(new File(file).toPath()));
        Context.register(NAME, Util.getVersion(VERSION), new ScriptService(data));
    }

    @Override
    public Object serve(String entry, Object[] args, Map<String, Object> header, Map<String, Object> tailer) throws Exception {
        switch (entry) {
            case "getDir":
                return dirs.get(arg(args, header, 0, "name"));
            case "checkToken":
                Map<String, Object> token = tokens.get(arg(args, header, 0, "token"));
                if (token == null)
                    return null;
                Map<String, Object> res = new HashMap<>(token);
                res.put("roles", new ArrayList<>((Collection<?>) token.getOrDefault("roles", List.of())));
                return res;
            case "listReq":  // filter and page are not used: every rule that the roles meet is listed
                List<Map<String, Object>> rules = new ArrayList<>();
                Collection<?> roles = (Collection<?>) arg(args, header, 1, "roles");
                for (Map<String, Object> rule : requests) {
                    if (meets(roles, rule.get("roles")))
                        rules.add(Map.of("service", rule.get("service"), "entry", rule.get("entry")));
                }
                return new Object[]{rules.size(), rules};
            case "runScript":
                return runScript((String) arg(args, header, 0, "name"), arg(args, header, 1, "params"),
                        (Collection<?>) arg(args, header, 2, "roles"), header, tailer);
            default:
                throw new Context.ResultException(Context.NOT_FOUND, "entry [" + entry + "] not found");
        }
    }

    /** the positional argument, or without any, the named one from the header _ubsi_req_params_ */
    static Object arg(Object[] args, Map<String, Object> header, int index, String name) {
        if (args.length > 0)
            return index < args.length ? args[index] : null;
        Object params = header.get(PARAMS);
        return params instanceof Map ? ((Map<?, ?>) params).get(name) : null;
    }

    /** no roles on the rule or script: everyone; else one of the caller's roles, or of their parents */
    static boolean meets(Collection<?> roles, Object enable) {
        if (enable == null || ((Collection<?>) enable).isEmpty())
            return true;
        if (roles == null)
            return false;
        Set<String> rs = Util.tracePath(Util.toSet(roles.toArray()), true, false);
        rs.retainAll((Collection<?>) enable);
        return !rs.isEmpty();
    }

    Object runScript(String name, Object params, Collection<?> roles, Map<String, Object> header, Map<String, Object> tailer) throws Exception {
        Map<String, Object> script = name == null ? null : scripts.get(name);
        if (script == null)
            throw new Context.ResultException(Context.NOT_FOUND, "script [" + name + "] not found");
        if (!meets(roles, script.get("roles")))
            throw new Context.ResultException(REFUSED, "script [" + name + "] refused");
        if (params instanceof String)
            params = Util.checkEmpty((String) params) == null ? null : JsonCodec.fromJson((String) params);
        StandardEvaluationContext context = new StandardEvaluationContext();
        context.setVariable("params", params);
        context.setVariable("roles", roles);
        context.setVariable("header", header);
        context.setVariable("tailer", tailer);
        return parser.parseExpression((String) script.get("script")).getValue(context);
    }
}
