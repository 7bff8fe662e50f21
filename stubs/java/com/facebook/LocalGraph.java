// Part of the Facebook SDK 3 stand-in: answers the Graph API paths the app sends ("me" and "fql"
// with a query or a JSON object of named queries) by evaluating them over the users-and-friends
// file facebook-users.json in the directory named by the system property stubs.dir (default
// "stubs", relative to the working directory). Its tables: user (uid, name, is_app_user) and
// friend (uid1, uid2: one row per entry of a user's friend list).
package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class LocalGraph {
    private static final Pattern TOKEN = Pattern.compile("\\s*(!=|[(),=]|'[^']*'|\\w+)");

    private static class Condition {
        String column;
        Set<String> values = new HashSet<String>();
        boolean negated;
    }

    private final JSONArray users;
    private final String me;
    private final List<String> tokens = new ArrayList<String>();
    private int pos;

    private LocalGraph(JSONObject data, String me) throws JSONException {
        this.users = data.getJSONArray("users");
        this.me = me;
    }

    private static JSONObject load() throws IOException, JSONException {
        File file = new File(System.getProperty("stubs.dir", "stubs"), "facebook-users.json");
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    static String me() throws IOException, JSONException {
        return load().getString("me");
    }

    static Response answer(Session session, String graphPath, Bundle parameters) {
        try {
            if (session == null || !session.isOpened()) {
                throw new IllegalStateException("Session is not open");
            }
            LocalGraph graph = new LocalGraph(load(), session.userId);
            String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
            // The real /me also returns other default user fields. This stub answers with only id
            // and name.
            if (path.equals("me")) {
                JSONArray rows = graph.query("SELECT uid, name FROM user WHERE uid = me()");
                if (rows.length() == 0) {
                    throw new IllegalStateException("No user " + session.userId);
                }
                JSONObject user = rows.getJSONObject(0);
                return new Response(new JSONObject().put("id", user.get("uid")).put("name", user.get("name")), null);
            }
            if (!path.equals("fql")) {
                throw new IllegalArgumentException("Unknown path " + graphPath);
            }
            String q = parameters.getString("q").trim();
            if (!q.startsWith("{")) {
                return new Response(new JSONObject().put("data", graph.query(q)), null);
            }
            JSONObject queries = new JSONObject(q);
            JSONArray results = new JSONArray();
            for (Iterator<String> i = queries.keys(); i.hasNext(); ) {
                String name = i.next();
                results.put(new JSONObject().put("name", name).put("fql_result_set", graph.query(queries.getString(name))));
            }
            return new Response(new JSONObject().put("data", results), null);
        } catch (Exception e) {
            return new Response(null, new FacebookRequestError(e));
        }
    }

    /**
     * Real FQL accepts much more, such as OR, ORDER BY, LIMIT and other tables and functions. This
     * parser knows only the grammar of select() and the user and friend tables, and rejects
     * anything else with IllegalArgumentException, which answer() returns as a Response error.
     */
    private JSONArray query(String fql) throws JSONException {
        tokens.clear();
        pos = 0;
        Matcher m = TOKEN.matcher(fql);
        int end = 0;
        while (m.lookingAt()) {
            tokens.add(m.group(1));
            end = m.end();
            m.region(end, fql.length());
        }
        if (fql.substring(end).trim().length() > 0) {
            throw new IllegalArgumentException("FQL syntax at: " + fql.substring(end));
        }
        JSONArray rows = select(new ArrayList<String>());
        if (pos < tokens.size()) {
            throw new IllegalArgumentException("FQL syntax at: " + tokens.get(pos));
        }
        return rows;
    }

    /** SELECT col, ... FROM table [WHERE cond AND ...]; cond: col = v, col != v or col IN (SELECT ...). */
    private JSONArray select(List<String> columns) throws JSONException {
        expect("SELECT");
        do {
            columns.add(next());
        } while (accept(","));
        expect("FROM");
        JSONArray table = table(next());
        List<Condition> conditions = new ArrayList<Condition>();
        if (accept("WHERE")) {
            do {
                Condition c = new Condition();
                c.column = next();
                if (accept("IN")) {
                    expect("(");
                    List<String> subColumns = new ArrayList<String>();
                    JSONArray sub = select(subColumns);
                    expect(")");
                    for (int i = 0; i < sub.length(); i++) {
                        c.values.add(String.valueOf(sub.getJSONObject(i).get(subColumns.get(0))));
                    }
                } else {
                    c.negated = accept("!=");
                    if (!c.negated) {
                        expect("=");
                    }
                    c.values.add(value());
                }
                conditions.add(c);
            } while (accept("AND"));
        }
        JSONArray result = new JSONArray();
        rows:
        for (int i = 0; i < table.length(); i++) {
            JSONObject row = table.getJSONObject(i);
            for (Condition c : conditions) {
                if (c.values.contains(String.valueOf(row.opt(c.column))) == c.negated) {
                    continue rows;
                }
            }
            JSONObject out = new JSONObject();
            for (String column : columns) {
                out.put(column, row.get(column));
            }
            result.put(out);
        }
        return result;
    }

    private JSONArray table(String name) throws JSONException {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            String uid = user.getString("id");
            if (name.equals("user")) {
                // Only these three columns exist here, while the real user table has many more.
                rows.put(new JSONObject().put("uid", uid).put("name", user.getString("name"))
                    .put("is_app_user", user.getBoolean("is_app_user") ? 1 : 0));
            } else if (name.equals("friend")) {
                JSONArray friends = user.getJSONArray("friends");
                for (int f = 0; f < friends.length(); f++) {
                    rows.put(new JSONObject().put("uid1", uid).put("uid2", friends.getString(f)));
                }
            } else {
                throw new IllegalArgumentException("Unknown FQL table " + name);
            }
        }
        return rows;
    }

    /** A number, a 'string' or me(). */
    private String value() {
        String v = next();
        if (v.equals("me")) {
            expect("(");
            expect(")");
            return me;
        }
        return v.startsWith("'") ? v.substring(1, v.length() - 1) : v;
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("FQL ends too early");
        }
        return tokens.get(pos++);
    }

    private boolean accept(String token) {
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(token)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw new IllegalArgumentException("FQL expects " + token + (pos < tokens.size() ? " at " + tokens.get(pos) : ""));
        }
    }
}
