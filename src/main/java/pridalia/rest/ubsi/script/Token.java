/*
 * Turns a client token string into its user, sorted roles and domain by asking the
 * pridalia.ubsi.script service. Answers are cached in a static map keyed by the string's hashCode
 * and reused for timeout minutes. An expired entry is re-resolved under a lock on that entry, and
 * that path also sometimes starts a background purge.
 */
package pridalia.rest.ubsi.script;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import pridalia.ubsi.common.Util;
import pridalia.ubsi.consumer.Context;

class Token {

    static final String DATA_OWNER = "data_owner";

    /**
     * Returned for a missing or blank token: no user, no domain and an empty role list.
     */
    static final Token EMPTY = new Token();

    static int timeout = 10;
    static ConcurrentMap<Integer, Token> buffer = new ConcurrentHashMap<>();
    static long timestampClear = System.currentTimeMillis();

    String key;
    String user;
    List<String> roles = new ArrayList<>();
    String domain;
    long timestamp;

    static Token check(String token) throws Exception {
        token = Util.checkEmpty(token);
        if (token == null) {
            return EMPTY;
        }
        int hash = token.hashCode();
        Token buf = buffer.get(hash);
        // Different tokens can share a hashCode, so the stored key is compared; on a mismatch the
        // token is parsed again and overwrites the other token's slot.
        if (buf == null || !token.equals(buf.key)) {
            return parse(hash, token);
        }
        long t = System.currentTimeMillis();
        if (t - buf.timestamp <= 60000L * timeout) {
            return buf;
        }
        synchronized (buf) {
            Token next = buffer.get(hash);
            // A waiting thread finds a newer entry for the same token once the thread before it
            // has parsed, and reuses it instead of calling the service again.
            if (next != null && next.timestamp > buf.timestamp && token.equals(next.key)) {
                //另外的线程已解析
                buf = next;
            } else {
                buf = parse(hash, token);
            }
        }
        synchronized (buffer) {
            // With timeout 10 the purge starts at most once per 6000000 ms, or 100 minutes, and
            // only when a request hits an expired entry.
            if (t - timestampClear > 60000L * timeout * 10L) {
                timestampClear = t;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        clear();
                    }
                }).start();
            }
        }
        return buf;
    }

    static Token parse(int hash, String token) throws Exception {
        Token res = new Token();
        res.key = token;
        Context context = Context.request("pridalia.ubsi.script", new Object[]{
                "checkToken", token
        });
        Map map = (Map) context.call();
        // A null answer still caches a Token with empty roles; an exception from call propagates
        // and caches nothing.
        if (map != null) {
            res.user = Util.checkEmpty((String) (map.get("user")));
            List roles = ((List) map.get("roles"));
            if (roles != null) {
                res.roles = roles;
                res.roles.sort(Comparator.naturalOrder());
            }
            res.domain = Util.checkEmpty((String)map.get("domain"));
        }
        res.timestamp = System.currentTimeMillis();
        buffer.put(hash, res);
        return res;
    }

    static void clear() {
        Set<Integer> timeouts = new HashSet<>();
        long t = System.currentTimeMillis();
        for (Map.Entry<Integer, Token> entry : buffer.entrySet()) {
            if (t - entry.getValue().timestamp > 60000L * timeout) {
                timeouts.add(entry.getKey());
            }
        }
        for (Integer hash : timeouts) {
            buffer.remove(hash);
        }
    }

}
