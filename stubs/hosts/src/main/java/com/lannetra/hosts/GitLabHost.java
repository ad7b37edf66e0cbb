// GitLab stand-in (REST v4 as gitlab4j-api calls it, in memory) on 127.0.0.1:8084.
package com.lannetra.hosts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * GitLab stand-in for the REST v4 calls the platform makes through gitlab4j-api 5.8 (under /api/v4):
 * users and their access tokens, groups, projects (members, hooks, remote mirrors, push rule, protected
 * branches and tags, labels, statistics, archive), a repository per project (commits with
 * create/update/delete/move actions, branches, files, raw files, tree, commit diffs and refs, compare),
 * merge requests (commits, diffs, notes, award emoji, merge) and events. All in memory; the repository is a
 * set of commits each holding a snapshot of the files. The project statistics answer no fetches: GitLab counts
 * only git clones and pulls over HTTP, which are not served here. A remote mirror's update asks its URL for
 * git's receive-pack refs (127.0.0.1 only; other hosts are not reached) and takes its status from the answer.
 * The user root (admin) exists from the start and answers to the token given as second argument (default
 * stand-in-root-token); a token is sent as PRIVATE-TOKEN or Authorization: Bearer. There is no git protocol
 * and no LFS: content goes in through the commits API only. Usage: GitLabHost [port, default 8084] [root token].
 */
public final class GitLabHost {
    private static final String P = "/api/v4";
    private static String base;
    private static long seq;
    private static final Map<Long, ObjectNode> USERS = new LinkedHashMap<>();
    private static final Map<String, Long> TOKENS = new HashMap<>();
    private static final Map<Long, Long> USER_NAMESPACE = new HashMap<>();
    private static final Map<Long, List<ObjectNode>> USER_TOKENS = new HashMap<>();
    private static final Map<Long, ObjectNode> NAMESPACES = new LinkedHashMap<>();
    private static final Map<Long, Map<Long, Integer>> GROUP_MEMBERS = new HashMap<>();
    private static final Map<Long, Repo> PROJECTS = new LinkedHashMap<>();
    private static final List<ObjectNode> EVENTS = new ArrayList<>();

    /** A project with its repository and everything hanging off it. */
    private static final class Repo {
        ObjectNode json;
        final Map<Long, Integer> members = new LinkedHashMap<>();
        final Map<Long, String> expires = new HashMap<>();
        final Map<Long, ObjectNode> labels = new LinkedHashMap<>();
        final Map<String, Commit> commits = new HashMap<>();
        final Map<String, String> branches = new TreeMap<>();
        final Map<String, ObjectNode> tags = new TreeMap<>();
        final Map<Long, ObjectNode> mrs = new LinkedHashMap<>();
        final Map<Long, List<ObjectNode>> notes = new HashMap<>();
        final Map<Long, List<ObjectNode>> awards = new HashMap<>();
        final Map<Long, ObjectNode> hooks = new LinkedHashMap<>();
        final Map<Long, ObjectNode> mirrors = new LinkedHashMap<>();
        final Map<String, ObjectNode> protectedBranches = new TreeMap<>();
        final Map<String, ObjectNode> protectedTags = new TreeMap<>();
        ObjectNode pushRule;
        long mrSeq;
    }

    private static final class Commit {
        ObjectNode json;
        List<String> parents;
        Map<String, byte[]> files;
    }

    public static void main(String[] args) throws Exception {
        int port = Http.port(args, 8084);
        base = "http://127.0.0.1:" + port;
        ObjectNode root = createUser("root", "Administrator", "admin@example.com", true);
        TOKENS.put(args.length > 1 ? args[1] : "stand-in-root-token", root.get("id").asLong());
        Http.Router r = new Http.Router()
                .on("GET", P + "/version", q -> as(q, u -> Http.obj().put("version", "15.11.0-stand-in").put("revision", "stand-in")))
                .on("GET", P + "/user", q -> as(q, u -> u))
                .on("GET", P + "/users", q -> as(q, u -> page(q, list(USERS.values(), x -> matchUser(q, x)))))
                .on("POST", P + "/users", q -> as(q, u -> created(newUser(u, q))))
                .on("GET", P + "/users/{}", q -> as(q, u -> user(q.id(0))))
                .on("GET", P + "/users/{}/events", q -> as(q, u -> page(q, events(q, e -> e.get("author_id").asLong() == q.id(0)))))
                .on("POST", P + "/users/{}/personal_access_tokens", q -> as(q, u -> created(token(u, user(q.id(0)), q, false))))
                .on("POST", P + "/users/{}/impersonation_tokens", q -> as(q, u -> created(token(u, user(q.id(0)), q, true))))
                .on("GET", P + "/users/{}/impersonation_tokens", q -> as(q, u -> page(q, list(USER_TOKENS.get(user(q.id(0)).get("id").asLong()),
                        t -> t.path("impersonation").asBoolean() && ("all".equals(q.param("state", "all")) || t.path("active").asBoolean() == "active".equals(q.param("state")))))))
                .on("GET", P + "/groups", q -> as(q, u -> page(q, list(groups(), g -> (admin(u) || groupLevel(g.get("id").asLong(), u) > 0
                        || "public".equals(g.path("visibility").asText())) && contains(g.get("name"), q.param("search"))))))
                .on("POST", P + "/groups", q -> as(q, u -> created(newGroup(u, q))))
                .on("DELETE", P + "/groups/{}/members/{}", q -> as(q, u -> removeGroupMember(u, q.id(0), q.id(1))))
                .on("GET", P + "/projects", q -> as(q, u -> page(q, list(projectJsons(u, q), x -> true))))
                .on("POST", P + "/projects", q -> as(q, u -> created(newProject(u, q))))
                .on("GET", P + "/projects/{}", q -> as(q, u -> projectJson(repo(q, u, 0), u, "true".equals(q.param("statistics")))))
                .on("PUT", P + "/projects/{}", q -> as(q, u -> updateProject(repo(q, u, 40), u, q)))
                .on("DELETE", P + "/projects/{}", q -> as(q, u -> deleteProject(repo(q, u, 50))))
                .on("POST", P + "/projects/{}/archive", q -> as(q, u -> projectJson(archive(repo(q, u, 50), true), u, false)))
                .on("POST", P + "/projects/{}/unarchive", q -> as(q, u -> projectJson(archive(repo(q, u, 50), false), u, false)))
                .on("GET", P + "/projects/{}/statistics", q -> as(q, u -> statistics(repo(q, u, 20))))
                .on("GET", P + "/projects/{}/members/all", q -> as(q, u -> page(q, members(repo(q, u, 0), true))))
                .on("GET", P + "/projects/{}/members", q -> as(q, u -> page(q, members(repo(q, u, 0), false))))
                .on("GET", P + "/projects/{}/members/all/{}", q -> as(q, u -> member(repo(q, u, 0), q.id(1), true)))
                .on("GET", P + "/projects/{}/members/{}", q -> as(q, u -> member(repo(q, u, 0), q.id(1), false)))
                .on("POST", P + "/projects/{}/members", q -> as(q, u -> created(setMember(repo(q, u, 40), Long.parseLong(q.param("user_id")), q, true))))
                .on("PUT", P + "/projects/{}/members/{}", q -> as(q, u -> setMember(repo(q, u, 40), q.id(1), q, false)))
                .on("DELETE", P + "/projects/{}/members/{}", q -> as(q, u -> removeMember(repo(q, u, 40), q.id(1))))
                .on("GET", P + "/projects/{}/labels", q -> as(q, u -> page(q, list(repo(q, u, 0).labels.values(), x -> true))))
                .on("GET", P + "/projects/{}/events", q -> as(q, u -> page(q, events(q, e -> e.path("project_id").asLong() == repo(q, u, 0).json.get("id").asLong()))))
                .on("GET", P + "/projects/{}/hooks", q -> as(q, u -> page(q, list(repo(q, u, 40).hooks.values(), x -> true))))
                .on("GET", P + "/projects/{}/hooks/{}", q -> as(q, u -> get(repo(q, u, 40).hooks, q.id(1), "Hook")))
                .on("POST", P + "/projects/{}/hooks", q -> as(q, u -> created(hook(repo(q, u, 40), null, q))))
                .on("PUT", P + "/projects/{}/hooks/{}", q -> as(q, u -> hook(repo(q, u, 40), get(repo(q, u, 40).hooks, q.id(1), "Hook"), q)))
                .on("DELETE", P + "/projects/{}/hooks/{}", q -> as(q, u -> remove(repo(q, u, 40).hooks, q.id(1), "Hook")))
                .on("GET", P + "/projects/{}/remote_mirrors", q -> as(q, u -> page(q, list(repo(q, u, 40).mirrors.values(), x -> true))))
                .on("GET", P + "/projects/{}/remote_mirrors/{}", q -> as(q, u -> get(repo(q, u, 40).mirrors, q.id(1), "Remote mirror")))
                .on("POST", P + "/projects/{}/remote_mirrors", q -> as(q, u -> created(mirror(repo(q, u, 40), null, q))))
                .on("PUT", P + "/projects/{}/remote_mirrors/{}", q -> as(q, u -> mirror(repo(q, u, 40), get(repo(q, u, 40).mirrors, q.id(1), "Remote mirror"), q)))
                .on("DELETE", P + "/projects/{}/remote_mirrors/{}", q -> as(q, u -> remove(repo(q, u, 40).mirrors, q.id(1), "Remote mirror")))
                .on("POST", P + "/projects/{}/remote_mirrors/{}/sync", q -> as(q, u -> update(get(repo(q, u, 40).mirrors, q.id(1), "Remote mirror"))))
                .on("GET", P + "/projects/{}/push_rule", q -> as(q, u -> repo(q, u, 40).pushRule))
                .on("POST", P + "/projects/{}/push_rule", q -> as(q, u -> created(pushRule(repo(q, u, 40), q))))
                .on("PUT", P + "/projects/{}/push_rule", q -> as(q, u -> pushRule(repo(q, u, 40), q)))
                .on("GET", P + "/projects/{}/protected_branches", q -> as(q, u -> page(q, list(repo(q, u, 0).protectedBranches.values(), x -> true))))
                .on("GET", P + "/projects/{}/protected_branches/{}", q -> as(q, u -> get(repo(q, u, 0).protectedBranches, q.p(1), "Protected branch")))
                .on("POST", P + "/projects/{}/protected_branches", q -> as(q, u -> created(protectBranch(repo(q, u, 40), q))))
                .on("DELETE", P + "/projects/{}/protected_branches/{}", q -> as(q, u -> remove(repo(q, u, 40).protectedBranches, q.p(1), "Protected branch")))
                .on("GET", P + "/projects/{}/protected_tags", q -> as(q, u -> page(q, list(repo(q, u, 0).protectedTags.values(), x -> true))))
                .on("GET", P + "/projects/{}/protected_tags/{}", q -> as(q, u -> get(repo(q, u, 0).protectedTags, q.p(1), "Protected tag")))
                .on("POST", P + "/projects/{}/protected_tags", q -> as(q, u -> created(protectTag(repo(q, u, 40), q))))
                .on("DELETE", P + "/projects/{}/protected_tags/{}", q -> as(q, u -> remove(repo(q, u, 40).protectedTags, q.p(1), "Protected tag")))
                .on("POST", P + "/projects/{}/repository/commits", q -> as(q, u -> created(commit(repo(q, u, 30), u, q.json()))))
                .on("GET", P + "/projects/{}/repository/commits", q -> as(q, u -> page(q, history(repo(q, u, 0), q.param("ref_name"), q.param("path")))))
                .on("GET", P + "/projects/{}/repository/commits/{}", q -> as(q, u -> resolve(repo(q, u, 0), q.p(1)).json))
                .on("GET", P + "/projects/{}/repository/commits/{}/diff", q -> as(q, u -> page(q, commitDiff(repo(q, u, 0), q.p(1)))))
                .on("GET", P + "/projects/{}/repository/commits/{}/refs", q -> as(q, u -> page(q, refs(repo(q, u, 0), q.p(1), q.param("type", "all")))))
                .on("GET", P + "/projects/{}/repository/compare", q -> as(q, u -> compare(repo(q, u, 0), q.param("from"), q.param("to"), "true".equals(q.param("straight")))))
                .on("GET", P + "/projects/{}/repository/branches", q -> as(q, u -> page(q, branches(repo(q, u, 0), q.param("search")))))
                .on("GET", P + "/projects/{}/repository/branches/{}", q -> as(q, u -> branch(repo(q, u, 0), q.p(1))))
                .on("POST", P + "/projects/{}/repository/branches", q -> as(q, u -> created(createBranch(repo(q, u, 30), u, q.param("branch"), q.param("ref")))))
                .on("GET", P + "/projects/{}/repository/tags", q -> as(q, u -> page(q, list(repo(q, u, 0).tags.values(), x -> true))))
                .on("GET", P + "/projects/{}/repository/tree", q -> as(q, u -> page(q, tree(repo(q, u, 0), q.param("ref"), q.param("path", ""), "true".equals(q.param("recursive"))))))
                .on("GET", P + "/projects/{}/repository/files/{}/raw", q -> as(q, u -> raw(repo(q, u, 0), q.p(1), q.param("ref"))))
                .on("GET", P + "/projects/{}/repository/files/{}", q -> as(q, u -> file(repo(q, u, 0), q.p(1), q.param("ref"))))
                .on("GET", P + "/projects/{}/merge_requests", q -> as(q, u -> page(q, list(repo(q, u, 0).mrs.values(), m -> matchMr(q, m)))))
                .on("POST", P + "/projects/{}/merge_requests", q -> as(q, u -> created(newMr(repo(q, u, 30), u, q))))
                .on("GET", P + "/projects/{}/merge_requests/{}", q -> as(q, u -> mr(repo(q, u, 0), q.id(1))))
                .on("PUT", P + "/projects/{}/merge_requests/{}", q -> as(q, u -> updateMr(repo(q, u, 30), u, q.id(1), q)))
                .on("DELETE", P + "/projects/{}/merge_requests/{}", q -> as(q, u -> deleteMr(repo(q, u, 50), q.id(1))))
                .on("PUT", P + "/projects/{}/merge_requests/{}/merge", q -> as(q, u -> merge(repo(q, u, 30), u, q.id(1), q)))
                .on("GET", P + "/projects/{}/merge_requests/{}/commits", q -> as(q, u -> page(q, mrCommits(repo(q, u, 0), mr(repo(q, u, 0), q.id(1))))))
                .on("GET", P + "/projects/{}/merge_requests/{}/diffs", q -> as(q, u -> page(q, mrDiffs(repo(q, u, 0), mr(repo(q, u, 0), q.id(1))))))
                .on("GET", P + "/projects/{}/merge_requests/{}/pipelines", q -> as(q, u -> page(q, mr(repo(q, u, 0), q.id(1)) == null ? null : Http.arr())))
                .on("GET", P + "/projects/{}/merge_requests/{}/notes", q -> as(q, u -> page(q, list(notes(repo(q, u, 0), q.id(1)), x -> true))))
                .on("POST", P + "/projects/{}/merge_requests/{}/notes", q -> as(q, u -> created(newNote(repo(q, u, 10), u, q.id(1), q.param("body")))))
                .on("PUT", P + "/projects/{}/merge_requests/{}/notes/{}", q -> as(q, u -> editNote(repo(q, u, 10), u, q.id(1), q.id(2), q.param("body"))))
                .on("DELETE", P + "/projects/{}/merge_requests/{}/notes/{}", q -> as(q, u -> deleteNote(repo(q, u, 10), u, q.id(1), q.id(2))))
                .on("GET", P + "/projects/{}/merge_requests/{}/award_emoji", q -> as(q, u -> page(q, list(awards(repo(q, u, 0), q.id(1), 0), x -> true))))
                .on("POST", P + "/projects/{}/merge_requests/{}/award_emoji", q -> as(q, u -> created(award(repo(q, u, 0), u, q.id(1), 0, q.param("name")))))
                .on("DELETE", P + "/projects/{}/merge_requests/{}/award_emoji/{}", q -> as(q, u -> unaward(repo(q, u, 0), u, q.id(1), 0, q.id(2))))
                .on("GET", P + "/projects/{}/merge_requests/{}/notes/{}/award_emoji", q -> as(q, u -> page(q, list(awards(repo(q, u, 0), q.id(1), q.id(2)), x -> true))))
                .on("POST", P + "/projects/{}/merge_requests/{}/notes/{}/award_emoji", q -> as(q, u -> created(award(repo(q, u, 0), u, q.id(1), q.id(2), q.param("name")))))
                .on("DELETE", P + "/projects/{}/merge_requests/{}/notes/{}/award_emoji/{}", q -> as(q, u -> unaward(repo(q, u, 0), u, q.id(1), q.id(2), q.id(3))));
        Http.serve(port, r);
    }

    interface Call {
        Object apply(ObjectNode user) throws Exception;
    }

    /** Runs the call as the token's user (401 without a known token). */
    private static synchronized Object as(Http.Req q, Call c) throws Exception {
        String token = q.header("PRIVATE-TOKEN");
        String auth = q.header("Authorization");
        if (token == null && auth != null && auth.startsWith("Bearer ")) {
            token = auth.substring(7);
        }
        // A token that is known is accepted whatever its expires_at, active flag or scopes say,
        // unlike GitLab, which refuses an expired token and limits each token to its scopes (a
        // read_api token cannot write, for one).
        Long id = token == null ? null : TOKENS.get(token);
        if (id == null || !USERS.containsKey(id)) {
            throw new Http.Fail(401, "401 Unauthorized");
        }
        return c.apply(USERS.get(id));
    }

    private static long next() {
        return ++seq;
    }

    private static Http.Res created(Object o) throws Exception {
        return Http.Res.json(201, o);
    }

    private static Http.Fail notFound(String what) {
        return new Http.Fail(404, "404 " + what + " Not Found");
    }

    private static boolean admin(JsonNode u) {
        return u.path("is_admin").asBoolean();
    }

    private static boolean contains(JsonNode v, String part) {
        return part == null || v != null && v.asText().toLowerCase().contains(part.toLowerCase());
    }

    private static <T extends JsonNode> ArrayNode list(Iterable<T> all, Predicate<T> p) {
        ArrayNode out = Http.arr();
        all.forEach(o -> {
            if (p.test(o)) {
                out.add(o);
            }
        });
        return out;
    }

    /** One page (page, per_page) with GitLab's pagination headers. */
    private static Http.Res page(Http.Req q, ArrayNode all) throws Exception {
        if (all == null) {
            throw notFound("Merge Request");
        }
        int page = Math.max(1, Integer.parseInt(q.param("page", "1")));
        int per = Math.max(1, Math.min(100, Integer.parseInt(q.param("per_page", "20"))));
        int pages = Math.max(1, (all.size() + per - 1) / per);
        ArrayNode out = Http.arr();
        for (int i = (page - 1) * per; i < Math.min(all.size(), page * per); i++) {
            out.add(all.get(i));
        }
        return Http.Res.json(200, out).header("X-Page", String.valueOf(page)).header("X-Per-Page", String.valueOf(per))
                .header("X-Total", String.valueOf(all.size())).header("X-Total-Pages", String.valueOf(pages))
                .header("X-Next-Page", page < pages ? String.valueOf(page + 1) : "").header("X-Prev-Page", page > 1 ? String.valueOf(page - 1) : "");
    }

    private static <K> ObjectNode get(Map<K, ObjectNode> m, K key, String what) {
        ObjectNode o = m.get(key);
        if (o == null) {
            throw notFound(what);
        }
        return o;
    }

    private static <K> Object remove(Map<K, ObjectNode> m, K key, String what) {
        get(m, key, what);
        m.remove(key);
        return null;
    }

    // ---- users, tokens, groups

    private static ObjectNode createUser(String username, String name, String email, boolean isAdmin) {
        long id = next();
        ObjectNode u = Http.obj().put("id", id).put("username", username).put("name", name).put("state", "active")
                .put("avatar_url", (String) null).put("web_url", base + "/" + username).put("created_at", Http.now()).put("email", email)
                .put("is_admin", isAdmin).put("can_create_group", true).put("can_create_project", true);
        USERS.put(id, u);
        long ns = next();
        USER_NAMESPACE.put(id, ns);
        USER_TOKENS.put(id, new ArrayList<>());
        NAMESPACES.put(ns, Http.obj().put("id", ns).put("name", username).put("path", username).put("kind", "user")
                .put("full_path", username).put("_owner", id));
        return u;
    }

    /** What other objects embed of a user (author, owner, ...). */
    private static ObjectNode brief(JsonNode u) {
        return Http.obj().put("id", u.get("id").asLong()).put("username", u.get("username").asText()).put("name", u.get("name").asText())
                .put("state", "active").put("avatar_url", (String) null).put("web_url", u.get("web_url").asText());
    }

    private static ObjectNode user(long id) {
        ObjectNode u = USERS.get(id);
        if (u == null) {
            throw notFound("User");
        }
        return u;
    }

    private static boolean matchUser(Http.Req q, ObjectNode u) {
        String s = q.param("search");
        return (q.param("username") == null || q.param("username").equalsIgnoreCase(u.get("username").asText()))
                && (s == null || contains(u.get("username"), s) || contains(u.get("name"), s) || s.equalsIgnoreCase(u.get("email").asText()));
    }

    private static ObjectNode newUser(ObjectNode caller, Http.Req q) {
        if (!admin(caller)) {
            throw new Http.Fail(403, "403 Forbidden");
        }
        String username = q.param("username");
        String email = q.param("email");
        for (ObjectNode u : USERS.values()) {
            if (u.get("username").asText().equalsIgnoreCase(username) || u.get("email").asText().equalsIgnoreCase(email)) {
                throw new Http.Fail(409, u.get("username").asText().equalsIgnoreCase(username) ? "Username has already been taken" : "Email has already been taken");
            }
        }
        return createUser(username, q.param("name", username), email, "true".equals(q.param("admin")));
    }

    private static ObjectNode token(ObjectNode caller, ObjectNode user, Http.Req q, boolean impersonation) {
        if (!admin(caller)) {
            throw new Http.Fail(403, "403 Forbidden");
        }
        String value = "glpat-" + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        ObjectNode t = Http.obj().put("id", next()).put("name", q.param("name")).put("revoked", false).put("created_at", Http.now())
                .put("user_id", user.get("id").asLong()).put("active", true).put("expires_at", q.param("expires_at")).put("impersonation", impersonation);
        ArrayNode scopes = t.putArray("scopes");
        Arrays.stream(q.param("scopes[]", q.param("scopes", "api")).split(",")).forEach(scopes::add);
        USER_TOKENS.get(user.get("id").asLong()).add(t);
        TOKENS.put(value, user.get("id").asLong());
        return t.deepCopy().put("token", value);
    }

    private static List<ObjectNode> groups() {
        List<ObjectNode> l = new ArrayList<>();
        NAMESPACES.values().stream().filter(n -> "group".equals(n.get("kind").asText())).forEach(l::add);
        return l;
    }

    private static int groupLevel(long group, JsonNode u) {
        return GROUP_MEMBERS.getOrDefault(group, Map.of()).getOrDefault(u.get("id").asLong(), 0);
    }

    private static ObjectNode newGroup(ObjectNode u, Http.Req q) {
        String path = q.param("path", q.param("name"));
        if (NAMESPACES.values().stream().anyMatch(n -> n.get("full_path").asText().equalsIgnoreCase(path))) {
            throw new Http.Fail(400, Map.of("message", Map.of("path", List.of("has already been taken"))));
        }
        long id = next();
        ObjectNode g = Http.obj().put("id", id).put("name", q.param("name")).put("path", path).put("kind", "group").put("full_path", path)
                .put("full_name", q.param("name")).put("description", q.param("description", "")).put("visibility", q.param("visibility", "private"))
                .put("lfs_enabled", !"false".equals(q.param("lfs_enabled"))).put("web_url", base + "/groups/" + path)
                .put("parent_id", (String) null).put("created_at", Http.now());
        NAMESPACES.put(id, g);
        GROUP_MEMBERS.computeIfAbsent(id, k -> new LinkedHashMap<>()).put(u.get("id").asLong(), 50);
        return g;
    }

    private static Object removeGroupMember(ObjectNode u, long group, long user) {
        ObjectNode g = NAMESPACES.get(group);
        if (g == null || !"group".equals(g.get("kind").asText())) {
            throw notFound("Group");
        }
        if (!admin(u) && groupLevel(group, u) < 40) {
            throw new Http.Fail(403, "403 Forbidden");
        }
        if (GROUP_MEMBERS.getOrDefault(group, new HashMap<>()).remove(user) == null) {
            throw notFound("Member");
        }
        return null;
    }

    // ---- projects

    /** Direct or inherited (group) access level of the user in the project. */
    private static int level(Repo p, JsonNode u) {
        int direct = p.members.getOrDefault(u.get("id").asLong(), 0);
        return Math.max(direct, groupLevel(p.json.get("namespace").get("id").asLong(), u));
    }

    /** The project of path parameter 0 (id or URL-encoded full path) if the user may see it and has the level. */
    private static Repo repo(Http.Req q, ObjectNode u, int need) {
        String key = q.p(0);
        Repo p = PROJECTS.values().stream().filter(x -> key.equals(x.json.get("id").asText()) || key.equalsIgnoreCase(x.json.get("path_with_namespace").asText()))
                .findFirst().orElseThrow(() -> notFound("Project"));
        int level = admin(u) ? 60 : level(p, u);
        if (level == 0 && "private".equals(p.json.get("visibility").asText())) {
            throw notFound("Project");
        }
        if (level < need) {
            throw new Http.Fail(403, "403 Forbidden");
        }
        return p;
    }

    private static ObjectNode projectJson(Repo p, JsonNode u, boolean stats) {
        ObjectNode j = p.json.deepCopy();
        j.put("empty_repo", p.commits.isEmpty());
        ObjectNode perms = j.putObject("permissions");
        int direct = p.members.getOrDefault(u.get("id").asLong(), 0);
        int group = groupLevel(p.json.get("namespace").get("id").asLong(), u);
        perms.set("project_access", direct == 0 ? null : Http.obj().put("access_level", direct).put("notification_level", 3));
        perms.set("group_access", group == 0 ? null : Http.obj().put("access_level", group).put("notification_level", 3));
        if (stats) {
            long size = 0;
            for (String sha : p.branches.values()) {
                // The sizes reported here are the byte total of the largest branch head's files,
                // counted as plain content, unlike GitLab, which reports the size the repository
                // takes in storage. Commit_count here counts every commit the project holds,
                // reachable or not.
                size = Math.max(size, p.commits.get(sha).files.values().stream().mapToLong(b -> b.length).sum());
            }
            j.putObject("statistics").put("commit_count", p.commits.size()).put("storage_size", size).put("repository_size", size)
                    .put("lfs_objects_size", 0).put("job_artifacts_size", 0);
        }
        return j;
    }

    private static ArrayNode projectJsons(ObjectNode u, Http.Req q) {
        ArrayNode out = Http.arr();
        for (Repo p : PROJECTS.values()) {
            JsonNode j = p.json;
            int level = level(p, u);
            boolean visible = admin(u) || level > 0 || !"private".equals(j.get("visibility").asText());
            boolean owned = j.path("owner").path("id").asLong() == u.get("id").asLong();
            if (visible && (q.param("visibility") == null || q.param("visibility").equals(j.get("visibility").asText()))
                    && (!"true".equals(q.param("owned")) || owned) && (!"true".equals(q.param("membership")) || level > 0)
                    && (q.param("archived") == null || q.param("archived").equals(j.get("archived").asText()))
                    && (q.param("min_access_level") == null || level >= Integer.parseInt(q.param("min_access_level")))
                    && (contains(j.get("name"), q.param("search")) || contains(j.get("path_with_namespace"), q.param("search")))) {
                out.add(projectJson(p, u, "true".equals(q.param("statistics"))));
            }
        }
        return out;
    }

    private static Object newProject(ObjectNode u, Http.Req q) {
        String name = q.param("name", q.param("path"));
        String path = q.param("path", name == null ? null : name.toLowerCase().replaceAll("[^a-z0-9_.-]+", "-"));
        ObjectNode ns = NAMESPACES.get(q.param("namespace_id") == null ? USER_NAMESPACE.get(u.get("id").asLong()) : Long.parseLong(q.param("namespace_id")));
        if (ns == null || name == null) {
            throw new Http.Fail(400, ns == null ? "404 Namespace Not Found" : "name is missing");
        }
        boolean own = "user".equals(ns.get("kind").asText()) && ns.get("_owner").asLong() == u.get("id").asLong();
        if (!own && !admin(u) && ("user".equals(ns.get("kind").asText()) || groupLevel(ns.get("id").asLong(), u) < 30)) {
            throw new Http.Fail(403, "403 Forbidden");
        }
        String full = ns.get("full_path").asText() + "/" + path;
        if (PROJECTS.values().stream().anyMatch(x -> x.json.get("path_with_namespace").asText().equalsIgnoreCase(full))) {
            throw new Http.Fail(400, Map.of("message", Map.of("name", List.of("has already been taken"), "path", List.of("has already been taken"))));
        }
        long id = next();
        Repo p = new Repo();
        ObjectNode j = Http.obj().put("id", id).put("name", name).put("path", path).put("description", q.param("description", ""))
                .put("name_with_namespace", ns.get("name").asText() + " / " + name).put("path_with_namespace", full)
                .put("created_at", Http.now()).put("last_activity_at", Http.now()).put("default_branch", q.param("default_branch", "main"))
                .put("visibility", q.param("visibility", "private")).put("ssh_url_to_repo", "ssh://127.0.0.1/" + full + ".git")
                .put("http_url_to_repo", base + "/" + full + ".git").put("web_url", base + "/" + full).put("archived", false)
                .put("lfs_enabled", !"false".equals(q.param("lfs_enabled"))).put("creator_id", u.get("id").asLong())
                .put("star_count", 0).put("forks_count", 0).put("open_issues_count", 0).put("merge_method", last(q.param("merge_method", "merge")))
                .put("only_allow_merge_if_pipeline_succeeds", "true".equals(q.param("only_allow_merge_if_pipeline_succeeds")));
        j.set("namespace", Http.obj().put("id", ns.get("id").asLong()).put("name", ns.get("name").asText()).put("path", ns.get("path").asText())
                .put("kind", ns.get("kind").asText()).put("full_path", ns.get("full_path").asText()));
        if (own) {
            j.set("owner", brief(u));
            p.members.put(u.get("id").asLong(), 50);
        } else if ("user".equals(ns.get("kind").asText())) {
            j.set("owner", brief(user(ns.get("_owner").asLong())));
            p.members.put(ns.get("_owner").asLong(), 50);
        }
        p.json = j;
        PROJECTS.put(id, p);
        event(u, p, "created", null, null);
        if ("true".equals(q.param("initialize_with_readme"))) {
            ObjectNode payload = Http.obj().put("branch", j.get("default_branch").asText()).put("commit_message", "Initial commit");
            payload.putArray("actions").add(Http.obj().put("action", "create").put("file_path", "README.md").put("content", "# " + name + "\n"));
            commit(p, u, payload);
        }
        return projectJson(p, u, false);
    }

    private static final Set<String> EDITABLE = Set.of("name", "path", "description", "default_branch", "visibility", "lfs_enabled", "merge_method",
            "only_allow_merge_if_pipeline_succeeds");

    private static Object updateProject(Repo p, ObjectNode u, Http.Req q) {
        for (String k : EDITABLE) {
            String v = q.param(k);
            if (v != null) {
                if ("lfs_enabled".equals(k) || "only_allow_merge_if_pipeline_succeeds".equals(k)) {
                    p.json.put(k, Boolean.parseBoolean(v));
                } else {
                    p.json.put(k, "merge_method".equals(k) ? last(v) : v);
                }
            }
        }
        String ns = p.json.get("namespace").get("full_path").asText();
        p.json.put("path_with_namespace", ns + "/" + p.json.get("path").asText()).put("web_url", base + "/" + ns + "/" + p.json.get("path").asText())
                .put("http_url_to_repo", base + "/" + ns + "/" + p.json.get("path").asText() + ".git")
                .put("name_with_namespace", p.json.get("namespace").get("name").asText() + " / " + p.json.get("name").asText());
        return projectJson(p, u, false);
    }

    /** The last of a repeated parameter (Http joins them with commas), as GitLab takes it: gitlab4j sends merge_method twice. */
    private static String last(String v) {
        return v.substring(v.lastIndexOf(',') + 1);
    }

    private static Object deleteProject(Repo p) throws Exception {
        PROJECTS.remove(p.json.get("id").asLong());
        return Http.Res.json(202, Map.of("message", "202 Accepted"));
    }

    private static Repo archive(Repo p, boolean archived) {
        p.json.put("archived", archived);
        return p;
    }

    /** The project's fetches: GitLab counts git clones and pulls over HTTP, which are not served here, so none. */
    private static ObjectNode statistics(Repo p) {
        ObjectNode fetches = Http.obj().put("total", 0);
        fetches.putArray("days");
        return Http.obj().set("fetches", fetches);
    }

    private static ObjectNode memberJson(long userId, int level, String expires) {
        return brief(user(userId)).put("access_level", level).put("expires_at", expires).put("created_at", Http.now());
    }

    private static ArrayNode members(Repo p, boolean all) {
        Map<Long, Integer> levels = new LinkedHashMap<>();
        if (all) {
            GROUP_MEMBERS.getOrDefault(p.json.get("namespace").get("id").asLong(), Map.of()).forEach(levels::put);
        }
        p.members.forEach((k, v) -> levels.merge(k, v, Math::max));
        ArrayNode out = Http.arr();
        levels.forEach((id, level) -> out.add(memberJson(id, level, p.expires.get(id))));
        return out;
    }

    private static ObjectNode member(Repo p, long userId, boolean all) {
        for (JsonNode m : members(p, all)) {
            if (m.get("id").asLong() == userId) {
                return (ObjectNode) m;
            }
        }
        throw notFound("Member");
    }

    private static ObjectNode setMember(Repo p, long userId, Http.Req q, boolean add) {
        user(userId);
        if (add == p.members.containsKey(userId)) {
            throw add ? new Http.Fail(409, "Member already exists") : notFound("Member");
        }
        p.members.put(userId, Integer.parseInt(q.param("access_level")));
        if (add || q.param("expires_at") != null) { // a date; a time sent with it is dropped, as GitLab does
            p.expires.put(userId, q.param("expires_at") == null ? null : q.param("expires_at").replaceFirst("T.*", ""));
        }
        return memberJson(userId, p.members.get(userId), p.expires.get(userId));
    }

    private static Object removeMember(Repo p, long userId) {
        p.expires.remove(userId);
        if (p.members.remove(userId) == null) {
            throw notFound("Member");
        }
        return null;
    }

    private static final String[] HOOK_FLAGS = {"push_events", "issues_events", "confidential_issues_events", "merge_requests_events",
        "tag_push_events", "note_events", "confidential_note_events", "job_events", "pipeline_events", "wiki_page_events",
        "deployment_events", "releases_events", "repository_update_events", "enable_ssl_verification"};

    private static ObjectNode hook(Repo p, ObjectNode h, Http.Req q) {
        if (h == null) {
            long id = next();
            h = Http.obj().put("id", id).put("project_id", p.json.get("id").asLong()).put("created_at", Http.now());
            for (String f : HOOK_FLAGS) {
                h.put(f, "push_events".equals(f));
            }
            p.hooks.put(id, h);
        }
        for (String f : HOOK_FLAGS) {
            if (q.param(f) != null) {
                h.put(f, Boolean.parseBoolean(q.param(f)));
            }
        }
        for (String f : new String[]{"url", "push_events_branch_filter", "description"}) {
            if (q.param(f) != null) {
                h.put(f, q.param(f));
            }
        }
        return h;
    }

    private static ObjectNode mirror(Repo p, ObjectNode m, Http.Req q) {
        if (m == null) {
            long id = next();
            m = Http.obj().put("id", id).put("url", q.param("url")).put("enabled", false).put("only_protected_branches", false)
                    .put("keep_divergent_refs", false).put("update_status", "none").put("last_error", (String) null);
            p.mirrors.put(id, m);
        }
        for (String f : new String[]{"enabled", "only_protected_branches", "keep_divergent_refs"}) {
            if (q.param(f) != null) {
                m.put(f, Boolean.parseBoolean(q.param(f)));
            }
        }
        return m.get("enabled").asBoolean() ? update(m) : m; // GitLab updates an enabled mirror at once
    }

    /** A mirror update as far as the stand-in goes: git's first push request (receive-pack refs) to the URL. */
    private static ObjectNode update(ObjectNode m) {
        String error;
        try {
            URI url = URI.create(m.get("url").asText());
            if (!List.of("127.0.0.1", "localhost").contains(String.valueOf(url.getHost()))) {
                error = "the stand-in reaches 127.0.0.1 only, not " + url.getHost();
            } else {
                HttpURLConnection c = (HttpURLConnection) new URI(url.getScheme(), null, url.getHost(), url.getPort(),
                        url.getPath() + "/info/refs", "service=git-receive-pack", null).toURL().openConnection();
                c.setConnectTimeout(2000);
                c.setReadTimeout(2000);
                if (url.getRawUserInfo() != null) {
                    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                            url.getUserInfo().getBytes(StandardCharsets.UTF_8)));
                }
                int status = c.getResponseCode();
                error = status == 200 ? null : "HTTP " + status + " " + c.getResponseMessage() + " from " + url.getHost();
            }
        } catch (Exception e) {
            error = e.toString();
        }
        m.put("update_status", error == null ? "finished" : "failed").put("last_error", error).put("last_update_started_at", Http.now())
                .put("last_update_at", Http.now());
        return error == null ? m.put("last_successful_update_at", Http.now()) : m;
    }

    private static ObjectNode pushRule(Repo p, Http.Req q) {
        if (p.pushRule == null) {
            p.pushRule = Http.obj().put("id", next()).put("project_id", p.json.get("id").asLong()).put("created_at", Http.now());
        }
        for (String f : new String[]{"deny_delete_tag", "member_check", "prevent_secrets", "commit_committer_check", "commit_committer_name_check",
            "reject_unsigned_commits"}) {
            if (q.param(f) != null) {
                p.pushRule.put(f, Boolean.parseBoolean(q.param(f)));
            }
        }
        for (String f : new String[]{"commit_message_regex", "commit_message_negative_regex", "branch_name_regex", "author_email_regex", "file_name_regex"}) {
            if (q.param(f) != null) {
                p.pushRule.put(f, q.param(f));
            }
        }
        if (q.param("max_file_size") != null) {
            p.pushRule.put("max_file_size", Integer.parseInt(q.param("max_file_size")));
        }
        return p.pushRule;
    }

    private static ArrayNode accessLevels(int level) {
        String[] names = {"No one", "", "", "Developers + Maintainers", "Maintainers", "Owner", "Admin"};
        return Http.arr().add(Http.obj().put("id", next()).put("access_level", level).put("access_level_description", names[Math.min(level / 10, 6)]));
    }

    private static ObjectNode protectBranch(Repo p, Http.Req q) {
        String name = q.param("name");
        if (p.protectedBranches.containsKey(name)) {
            throw new Http.Fail(409, "Protected branch '" + name + "' already exists");
        }
        ObjectNode b = Http.obj().put("id", next()).put("name", name).put("allow_force_push", "true".equals(q.param("allow_force_push")))
                .put("code_owner_approval_required", "true".equals(q.param("code_owner_approval_required")));
        b.set("push_access_levels", accessLevels(Integer.parseInt(q.param("push_access_level", "40"))));
        b.set("merge_access_levels", accessLevels(Integer.parseInt(q.param("merge_access_level", "40"))));
        b.set("unprotect_access_levels", accessLevels(Integer.parseInt(q.param("unprotect_access_level", "40"))));
        p.protectedBranches.put(name, b);
        return b;
    }

    private static ObjectNode protectTag(Repo p, Http.Req q) {
        String name = q.param("name");
        if (p.protectedTags.containsKey(name)) {
            throw new Http.Fail(409, "Protected tag '" + name + "' already exists");
        }
        ObjectNode t = Http.obj().put("name", name);
        t.set("create_access_levels", accessLevels(Integer.parseInt(q.param("create_access_level", "40"))));
        p.protectedTags.put(name, t);
        return t;
    }

    // ---- repository

    private static String sha1(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String blobId(byte[] content) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-1");
            d.update(("blob " + content.length + "\0").getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(d.digest(content));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A commit by sha (or unique prefix), branch or tag name; null ref means the default branch. */
    private static Commit resolve(Repo p, String ref) {
        String r = ref == null || ref.isEmpty() ? p.json.get("default_branch").asText() : ref;
        String sha = p.branches.containsKey(r) ? p.branches.get(r) : p.tags.containsKey(r) ? p.tags.get(r).get("target").asText() : r;
        Commit c = p.commits.get(sha);
        if (c == null && sha.length() >= 7) {
            c = p.commits.entrySet().stream().filter(e -> e.getKey().startsWith(sha)).map(Map.Entry::getValue).findFirst().orElse(null);
        }
        if (c == null) {
            throw notFound("Commit");
        }
        return c;
    }

    private static Object commit(Repo p, ObjectNode u, JsonNode b) {
        String branch = b.path("branch").asText();
        String start = b.path("start_branch").asText(null);
        Commit parent = null;
        if (p.branches.containsKey(branch)) {
            parent = p.commits.get(p.branches.get(branch));
        } else if (start != null) {
            parent = resolve(p, start);
        } else if (!p.commits.isEmpty()) {
            throw new Http.Fail(400, "You can only create or edit files when you are on a branch");
        }
        ObjectNode pb = p.protectedBranches.get(branch);
        if (pb != null && level(p, u) < pb.path("push_access_levels").path(0).path("access_level").asInt() && !admin(u)) {
            throw new Http.Fail(403, "You are not allowed to push into this branch");
        }
        Map<String, byte[]> files = new TreeMap<>(parent == null ? Map.of() : parent.files);
        int additions = 0;
        int deletions = 0;
        for (JsonNode a : b.path("actions")) {
            String action = a.path("action").asText();
            String path = a.path("file_path").asText();
            String content = a.path("content").asText("");
            byte[] bytes = "base64".equals(a.path("encoding").asText()) ? Base64.getDecoder().decode(content) : content.getBytes(StandardCharsets.UTF_8);
            boolean exists = files.containsKey(path);
            switch (action) {
                case "create":
                    if (exists) {
                        throw new Http.Fail(400, "A file with this name already exists");
                    }
                    additions += lines(bytes);
                    files.put(path, bytes);
                    break;
                case "update":
                    if (!exists) {
                        throw new Http.Fail(400, "A file with this name doesn't exist");
                    }
                    deletions += lines(files.get(path));
                    additions += lines(bytes);
                    files.put(path, bytes);
                    break;
                case "delete":
                    if (!exists) {
                        throw new Http.Fail(400, "A file with this name doesn't exist");
                    }
                    deletions += lines(files.remove(path));
                    break;
                case "move":
                    String prev = a.path("previous_path").asText();
                    if (!files.containsKey(prev) || exists) {
                        throw new Http.Fail(400, exists ? "A file with this name already exists" : "A file with this name doesn't exist");
                    }
                    byte[] old = files.remove(prev);
                    files.put(path, a.hasNonNull("content") ? bytes : old);
                    break;
                default:
                    throw new Http.Fail(400, "action does not have a valid value");
            }
        }
        String name = b.path("author_name").asText(u.get("name").asText());
        String email = b.path("author_email").asText(u.get("email").asText());
        Commit c = store(p, parent == null ? List.of() : List.of(parent.json.get("id").asText()), files, b.path("commit_message").asText(), name, email);
        c.json.putObject("stats").put("additions", additions).put("deletions", deletions).put("total", additions + deletions);
        boolean isNew = !p.branches.containsKey(branch);
        p.branches.put(branch, c.json.get("id").asText());
        pushEvent(u, p, branch, parent, c, isNew);
        return c.json;
    }

    private static int lines(byte[] b) {
        return b.length == 0 ? 0 : new String(b, StandardCharsets.UTF_8).split("\n", -1).length - (b[b.length - 1] == '\n' ? 1 : 0);
    }

    private static Commit store(Repo p, List<String> parents, Map<String, byte[]> files, String message, String name, String email) {
        String now = Http.now();
        // Commit ids here are SHA-1 values over the project id, parents, message, time and a
        // random UUID, unlike GitLab, where a commit id is the git object hash of the commit. So
        // two commits with the same tree, parents and metadata never get the same id, and an id
        // cannot be recomputed from the content.
        String sha = sha1(p.json.get("id").asText() + parents + message + now + UUID.randomUUID());
        Commit c = new Commit();
        c.parents = parents;
        c.files = files;
        c.json = Http.obj().put("id", sha).put("short_id", sha.substring(0, 8)).put("title", message.split("\n", 2)[0]).put("message", message)
                .put("author_name", name).put("author_email", email).put("authored_date", now).put("committer_name", name)
                .put("committer_email", email).put("committed_date", now).put("created_at", now)
                .put("web_url", p.json.get("web_url").asText() + "/-/commit/" + sha);
        ArrayNode ps = c.json.putArray("parent_ids");
        parents.forEach(ps::add);
        p.commits.put(sha, c);
        p.json.put("last_activity_at", now);
        return c;
    }

    /** Commits reachable from the head, newest first. */
    private static List<Commit> ancestors(Repo p, Commit head) {
        List<Commit> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        Deque<Commit> todo = new ArrayDeque<>(List.of(head));
        while (!todo.isEmpty()) {
            Commit c = todo.poll();
            if (seen.add(c.json.get("id").asText())) {
                out.add(c);
                c.parents.forEach(s -> todo.add(p.commits.get(s)));
            }
        }
        out.sort((a, b) -> b.json.get("created_at").asText().compareTo(a.json.get("created_at").asText()));
        return out;
    }

    private static boolean changed(Repo p, Commit c, String path) {
        Map<String, byte[]> before = c.parents.isEmpty() ? Map.of() : p.commits.get(c.parents.get(0)).files;
        Set<String> keys = new TreeSet<>(before.keySet());
        keys.addAll(c.files.keySet());
        for (String k : keys) {
            if ((path == null || k.equals(path) || k.startsWith(path.endsWith("/") ? path : path + "/"))
                    && !Arrays.equals(before.get(k), c.files.get(k))) {
                return true;
            }
        }
        return false;
    }

    private static ArrayNode history(Repo p, String ref, String path) {
        ArrayNode out = Http.arr();
        if (p.commits.isEmpty()) {
            return out;
        }
        for (Commit c : ancestors(p, resolve(p, ref))) {
            if (path == null || changed(p, c, path)) {
                out.add(c.json);
            }
        }
        return out;
    }

    private static ArrayNode diffs(Map<String, byte[]> before, Map<String, byte[]> after) {
        ArrayNode out = Http.arr();
        Set<String> keys = new TreeSet<>(before.keySet());
        keys.addAll(after.keySet());
        for (String k : keys) {
            byte[] a = before.get(k);
            byte[] b = after.get(k);
            if (Arrays.equals(a, b)) {
                continue;
            }
            // Splitting on newlines drops the trailing one, so a file with a final newline and the
            // same file without one give the same diff text. GitLab's git diffs mark that case
            // with a "No newline at end of file" line.
            String[] al = a == null || a.length == 0 ? new String[0] : new String(a, StandardCharsets.UTF_8).split("\n");
            String[] bl = b == null || b.length == 0 ? new String[0] : new String(b, StandardCharsets.UTF_8).split("\n");
            // Each changed file gets a single hunk that removes every old line and adds every new
            // one, unlike GitLab, which gives git's minimal hunks with context lines. For example,
            // changing one line of a 10-line file gives "@@ -1,10 +1,10 @@" with all 20 lines
            // here, where git shows only the changed line and a few around it.
            StringBuilder d = new StringBuilder("@@ -" + (al.length == 0 ? 0 : 1) + "," + al.length + " +" + (bl.length == 0 ? 0 : 1) + "," + bl.length + " @@\n");
            for (String l : al) {
                d.append('-').append(l).append('\n');
            }
            for (String l : bl) {
                d.append('+').append(l).append('\n');
            }
            // Renamed_file is never true and old_path always equals new_path, so a move action
            // shows as one deleted and one new file. GitLab detects renames and reports such a
            // file once, with renamed_file true and the two paths.
            out.add(Http.obj().put("old_path", k).put("new_path", k).put("a_mode", a == null ? "0" : "100644").put("b_mode", b == null ? "0" : "100644")
                    .put("new_file", a == null).put("renamed_file", false).put("deleted_file", b == null).put("diff", d.toString()));
        }
        return out;
    }

    private static ArrayNode commitDiff(Repo p, String sha) {
        Commit c = resolve(p, sha);
        return diffs(c.parents.isEmpty() ? Map.of() : p.commits.get(c.parents.get(0)).files, c.files);
    }

    private static ArrayNode refs(Repo p, String sha, String type) {
        String id = resolve(p, sha).json.get("id").asText();
        ArrayNode out = Http.arr();
        if (!"tag".equals(type)) {
            p.branches.forEach((name, head) -> {
                if (ancestors(p, p.commits.get(head)).stream().anyMatch(c -> c.json.get("id").asText().equals(id))) {
                    out.add(Http.obj().put("type", "branch").put("name", name));
                }
            });
        }
        if (!"branch".equals(type)) {
            p.tags.forEach((name, t) -> {
                if (ancestors(p, p.commits.get(t.get("target").asText())).stream().anyMatch(c -> c.json.get("id").asText().equals(id))) {
                    out.add(Http.obj().put("type", "tag").put("name", name));
                }
            });
        }
        return out;
    }

    private static Commit mergeBase(Repo p, Commit a, Commit b) {
        Set<String> seen = new LinkedHashSet<>();
        ancestors(p, a).forEach(c -> seen.add(c.json.get("id").asText()));
        return ancestors(p, b).stream().filter(c -> seen.contains(c.json.get("id").asText())).findFirst().orElse(null);
    }

    private static ObjectNode compare(Repo p, String from, String to, boolean straight) {
        Commit f = resolve(p, from);
        Commit t = resolve(p, to);
        Commit since = straight ? f : mergeBase(p, f, t);
        Set<String> old = new LinkedHashSet<>();
        if (since != null) {
            ancestors(p, since).forEach(c -> old.add(c.json.get("id").asText()));
        }
        ArrayNode commits = Http.arr();
        List<Commit> newer = ancestors(p, t);
        for (int i = newer.size() - 1; i >= 0; i--) {
            if (!old.contains(newer.get(i).json.get("id").asText())) {
                commits.add(newer.get(i).json);
            }
        }
        ObjectNode o = Http.obj();
        o.set("commit", commits.isEmpty() ? null : t.json);
        o.set("commits", commits);
        o.set("diffs", diffs(since == null ? Map.of() : since.files, t.files));
        return o.put("compare_timeout", false).put("compare_same_ref", Objects.equals(from, to))
                .put("web_url", p.json.get("web_url").asText() + "/-/compare/" + from + "..." + to);
    }

    private static ObjectNode branch(Repo p, String name) {
        String head = p.branches.get(name);
        if (head == null) {
            throw notFound("Branch");
        }
        // Merged, developers_can_push and developers_can_merge are always false and can_push
        // always true, unlike GitLab, which sets merged by whether the branch is merged into the
        // default branch and can_push by the caller's rights under any protection.
        ObjectNode b = Http.obj().put("name", name).put("merged", false).put("protected", p.protectedBranches.containsKey(name))
                .put("default", name.equals(p.json.get("default_branch").asText())).put("developers_can_push", false)
                .put("developers_can_merge", false).put("can_push", true).put("web_url", p.json.get("web_url").asText() + "/-/tree/" + name);
        b.set("commit", p.commits.get(head).json);
        return b;
    }

    private static ArrayNode branches(Repo p, String search) {
        ArrayNode out = Http.arr();
        p.branches.keySet().stream().filter(n -> search == null || n.contains(search)).forEach(n -> out.add(branch(p, n)));
        return out;
    }

    private static ObjectNode createBranch(Repo p, ObjectNode u, String name, String ref) {
        if (p.branches.containsKey(name)) {
            throw new Http.Fail(400, "Branch already exists");
        }
        Commit c = resolve(p, ref);
        p.branches.put(name, c.json.get("id").asText());
        pushEvent(u, p, name, null, c, true);
        return branch(p, name);
    }

    private static ArrayNode tree(Repo p, String ref, String path, boolean recursive) {
        ArrayNode out = Http.arr();
        if (p.commits.isEmpty()) {
            return out;
        }
        String prefix = path.isEmpty() || path.endsWith("/") ? path : path + "/";
        Map<String, String> entries = new TreeMap<>();
        for (Map.Entry<String, byte[]> f : resolve(p, ref).files.entrySet()) {
            if (!f.getKey().startsWith(prefix)) {
                continue;
            }
            String[] parts = f.getKey().substring(prefix.length()).split("/");
            for (int i = 0; i < parts.length; i++) {
                String sub = prefix + String.join("/", Arrays.copyOfRange(parts, 0, i + 1));
                entries.put(sub, i == parts.length - 1 ? blobId(f.getValue()) : "tree");
                if (!recursive) {
                    break;
                }
            }
        }
        // Only blob ids are git hashes ("blob <length>\0" plus content, as git computes them).
        // Tree ids are the SHA-1 of "tree " plus the path, unlike git and GitLab, where a tree id
        // hashes the tree's entries. So here a folder keeps its id when its content changes and
        // has a different id under another path.
        entries.forEach((sub, id) -> out.add(Http.obj().put("id", "tree".equals(id) ? sha1("tree " + sub) : id)
                .put("name", sub.substring(sub.lastIndexOf('/') + 1)).put("type", "tree".equals(id) ? "tree" : "blob")
                .put("path", sub).put("mode", "tree".equals(id) ? "040000" : "100644")));
        return out;
    }

    private static String lastCommit(Repo p, Commit head, String path) {
        for (Commit c : ancestors(p, head)) {
            if (changed(p, c, path)) {
                return c.json.get("id").asText();
            }
        }
        return head.json.get("id").asText();
    }

    private static Object file(Repo p, String path, String ref) throws Exception {
        if (ref == null) {
            throw new Http.Fail(400, "ref is missing");
        }
        Commit c = p.commits.isEmpty() ? null : resolve(p, ref);
        byte[] content = c == null ? null : c.files.get(path);
        if (content == null) {
            throw notFound("File");
        }
        ObjectNode f = Http.obj().put("file_name", path.substring(path.lastIndexOf('/') + 1)).put("file_path", path).put("size", content.length)
                .put("encoding", "base64").put("content_sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content)))
                .put("ref", ref).put("blob_id", blobId(content)).put("commit_id", c.json.get("id").asText())
                .put("last_commit_id", lastCommit(p, c, path)).put("content", Base64.getEncoder().encodeToString(content));
        Http.Res res = Http.Res.json(200, f);
        f.fields().forEachRemaining(e -> {
            if (!"content".equals(e.getKey())) {
                String h = "X-Gitlab-" + Arrays.stream(e.getKey().split("_")).map(s -> Character.toUpperCase(s.charAt(0)) + s.substring(1))
                        .reduce((a, b) -> a + "-" + b).get();
                res.header(h, e.getValue().asText());
            }
        });
        return res;
    }

    private static Object raw(Repo p, String path, String ref) {
        Commit c = p.commits.isEmpty() ? null : resolve(p, ref);
        byte[] content = c == null ? null : c.files.get(path);
        if (content == null) {
            throw notFound("File");
        }
        return new Http.Res(200, "text/plain; charset=utf-8", content);
    }

    // ---- merge requests

    private static ObjectNode mr(Repo p, long iid) {
        return get(p.mrs, iid, "Merge Request");
    }

    private static boolean matchMr(Http.Req q, ObjectNode m) {
        String state = q.param("state", "all");
        return ("all".equals(state) || state.equals(m.get("state").asText()))
                && (q.param("source_branch") == null || q.param("source_branch").equals(m.get("source_branch").asText()))
                && (q.param("target_branch") == null || q.param("target_branch").equals(m.get("target_branch").asText()))
                && (q.param("author_id") == null || q.param("author_id").equals(m.get("author").get("id").asText()))
                && (q.param("iids[]") == null || Arrays.asList(q.param("iids[]").split(",")).contains(m.get("iid").asText()))
                && (contains(m.get("title"), q.param("search")) || contains(m.get("description"), q.param("search")));
    }

    /** Sets merge_status / has_conflicts / sha of an open merge request from the branches as they are now. */
    private static ObjectNode refresh(Repo p, ObjectNode m) {
        if ("opened".equals(m.get("state").asText())) {
            String s = p.branches.get(m.get("source_branch").asText());
            String t = p.branches.get(m.get("target_branch").asText());
            // Merge status is worked out at once on every read, so it never shows GitLab's
            // unchecked or checking states, which GitLab may report while it checks mergeability
            // in the background. A missing source or target branch counts as a conflict.
            boolean conflicts = s == null || t == null || conflicts(p, p.commits.get(s), p.commits.get(t));
            m.put("sha", s).put("has_conflicts", conflicts).put("merge_status", conflicts ? "cannot_be_merged" : "can_be_merged")
                    .put("detailed_merge_status", conflicts ? "broken_status" : "mergeable");
        }
        List<ObjectNode> awards = p.awards.getOrDefault(m.get("id").asLong(), List.of());
        m.put("upvotes", awards.stream().filter(a -> "thumbsup".equals(a.get("name").asText())).count())
                .put("downvotes", awards.stream().filter(a -> "thumbsdown".equals(a.get("name").asText())).count())
                .put("user_notes_count", notes(p, m.get("iid").asLong()).size());
        return m;
    }

    /**
     * Conflicts are decided per whole file: a file that both sides changed from the merge base, to
     * different content, is a conflict. This differs from GitLab, which merges line by line, so
     * edits to different lines of one file merge there but conflict here. With no common base,
     * every path that differs between the two heads counts.
     */
    private static boolean conflicts(Repo p, Commit source, Commit target) {
        Commit b = mergeBase(p, source, target);
        Map<String, byte[]> base = b == null ? Map.of() : b.files;
        Set<String> keys = new TreeSet<>(source.files.keySet());
        keys.addAll(base.keySet());
        for (String k : keys) {
            byte[] s = source.files.get(k);
            byte[] t = target.files.get(k);
            if (!Arrays.equals(s, base.get(k)) && !Arrays.equals(t, base.get(k)) && !Arrays.equals(s, t)) {
                return true;
            }
        }
        return false;
    }

    private static ObjectNode newMr(Repo p, ObjectNode u, Http.Req q) {
        String source = q.param("source_branch");
        String target = q.param("target_branch");
        if (!p.branches.containsKey(source) || !p.branches.containsKey(target) || source.equals(target)) {
            throw new Http.Fail(source != null && source.equals(target) ? 400 : 404, source != null && source.equals(target)
                    ? "You can't use same project/branch for source and target" : "404 Branch Not Found");
        }
        for (ObjectNode m : p.mrs.values()) {
            if ("opened".equals(m.get("state").asText()) && source.equals(m.get("source_branch").asText()) && target.equals(m.get("target_branch").asText())) {
                throw new Http.Fail(409, Map.of("message", List.of("Another open merge request already exists for this source branch: !" + m.get("iid").asLong())));
            }
        }
        long iid = ++p.mrSeq;
        long projectId = p.json.get("id").asLong();
        ObjectNode m = Http.obj().put("id", next()).put("iid", iid).put("project_id", projectId).put("title", q.param("title"))
                .put("description", q.param("description", "")).put("state", "opened").put("created_at", Http.now()).put("updated_at", Http.now())
                .put("target_branch", target).put("source_branch", source).put("source_project_id", projectId).put("target_project_id", projectId)
                .put("work_in_progress", false).put("draft", false).put("squash", "true".equals(q.param("squash")))
                .put("should_remove_source_branch", "true".equals(q.param("remove_source_branch")))
                .put("force_remove_source_branch", "true".equals(q.param("remove_source_branch")))
                .put("web_url", p.json.get("web_url").asText() + "/-/merge_requests/" + iid).put("merge_commit_sha", (String) null);
        m.set("author", brief(u));
        m.set("assignee", q.param("assignee_id") == null ? null : brief(user(Long.parseLong(q.param("assignee_id")))));
        ArrayNode labels = m.putArray("labels");
        if (q.param("labels") != null && !q.param("labels").isEmpty()) {
            Arrays.stream(q.param("labels").split(",")).forEach(labels::add);
        }
        p.mrs.put(iid, m);
        event(u, p, "opened", "MergeRequest", m);
        return refresh(p, m);
    }

    private static ObjectNode updateMr(Repo p, ObjectNode u, long iid, Http.Req q) {
        ObjectNode m = mr(p, iid);
        for (String f : new String[]{"title", "description", "target_branch"}) {
            if (q.param(f) != null) {
                m.put(f, q.param(f));
            }
        }
        if (q.param("assignee_id") != null) {
            m.set("assignee", "0".equals(q.param("assignee_id")) ? null : brief(user(Long.parseLong(q.param("assignee_id")))));
        }
        if (q.param("labels") != null) {
            ArrayNode labels = m.putArray("labels");
            Arrays.stream(q.param("labels").split(",")).filter(s -> !s.isEmpty()).forEach(labels::add);
        }
        String ev = q.param("state_event");
        if ("close".equals(ev) && "opened".equals(m.get("state").asText())) {
            m.put("state", "closed").put("closed_at", Http.now()).set("closed_by", brief(u));
            event(u, p, "closed", "MergeRequest", m);
        } else if ("reopen".equals(ev) && "closed".equals(m.get("state").asText())) {
            m.put("state", "opened").putNull("closed_at").putNull("closed_by");
            event(u, p, "reopened", "MergeRequest", m);
        }
        m.put("updated_at", Http.now());
        return refresh(p, m);
    }

    private static Object deleteMr(Repo p, long iid) {
        mr(p, iid);
        p.mrs.remove(iid);
        return null;
    }

    private static ObjectNode merge(Repo p, ObjectNode u, long iid, Http.Req q) {
        ObjectNode m = refresh(p, mr(p, iid));
        if (!"opened".equals(m.get("state").asText())) {
            throw new Http.Fail(405, "405 Method Not Allowed");
        }
        if (m.get("has_conflicts").asBoolean()) {
            throw new Http.Fail(406, "Branch cannot be merged");
        }
        if (q.param("sha") != null && !q.param("sha").equals(m.get("sha").asText())) {
            throw new Http.Fail(409, "SHA does not match HEAD of source branch: " + m.get("sha").asText());
        }
        String targetName = m.get("target_branch").asText();
        ObjectNode pb = p.protectedBranches.get(targetName);
        if (pb != null && level(p, u) < pb.path("merge_access_levels").path(0).path("access_level").asInt() && !admin(u)) {
            throw new Http.Fail(403, "403 Forbidden");
        }
        Commit source = p.commits.get(p.branches.get(m.get("source_branch").asText()));
        Commit target = p.commits.get(p.branches.get(targetName));
        Commit base = mergeBase(p, source, target);
        // The merged snapshot takes the target's files, then for each path the source changed from
        // the base, the source's version (or its deletion). Changes on the target side survive
        // only where the source left a file as in the base, which is why conflicts() must refuse
        // the merge first.
        Map<String, byte[]> files = new TreeMap<>(target.files);
        Map<String, byte[]> baseFiles = base == null ? Map.of() : base.files;
        Set<String> keys = new TreeSet<>(source.files.keySet());
        keys.addAll(baseFiles.keySet());
        for (String k : keys) {
            if (!Arrays.equals(source.files.get(k), baseFiles.get(k))) {
                if (source.files.containsKey(k)) {
                    files.put(k, source.files.get(k));
                } else {
                    files.remove(k);
                }
            }
        }
        String message = q.param("merge_commit_message", "Merge branch '" + m.get("source_branch").asText() + "' into '" + targetName + "'\n\n"
                + m.get("title").asText() + "\n\nSee merge request " + p.json.get("path_with_namespace").asText() + "!" + iid);
        // A two-parent merge commit is always made, whatever the project's merge_method and the
        // request's squash flag, unlike GitLab, which fast-forwards the target under the
        // fast-forward method and squashes the source commits into one when squash is set.
        Commit c = store(p, List.of(target.json.get("id").asText(), source.json.get("id").asText()), files, message, u.get("name").asText(), u.get("email").asText());
        p.branches.put(targetName, c.json.get("id").asText());
        if ("true".equals(q.param("should_remove_source_branch")) || m.get("force_remove_source_branch").asBoolean()) {
            p.branches.remove(m.get("source_branch").asText());
        }
        // No system note is written here, unlike GitLab, which also lists merges and close or
        // reopen changes among a merge request's notes, with system true.
        m.put("state", "merged").put("merged_at", Http.now()).put("updated_at", Http.now()).put("merge_commit_sha", c.json.get("id").asText())
                .put("merge_status", "can_be_merged").set("merged_by", brief(u));
        m.set("merge_user", brief(u));
        pushEvent(u, p, targetName, target, c, false);
        event(u, p, "accepted", "MergeRequest", m);
        return refresh(p, m);
    }

    private static ArrayNode mrCommits(Repo p, ObjectNode m) {
        String s = "merged".equals(m.get("state").asText()) ? m.path("merge_commit_sha").asText() : p.branches.get(m.get("source_branch").asText());
        if (s == null || !p.commits.containsKey(s)) {
            return Http.arr();
        }
        Commit head = p.commits.get(s);
        if ("merged".equals(m.get("state").asText())) {
            head = p.commits.get(head.parents.get(1));
            ArrayNode out = Http.arr();
            Commit base = mergeBase(p, head, p.commits.get(p.commits.get(s).parents.get(0)));
            Set<String> old = new LinkedHashSet<>();
            if (base != null) {
                ancestors(p, base).forEach(c -> old.add(c.json.get("id").asText()));
            }
            ancestors(p, head).stream().filter(c -> !old.contains(c.json.get("id").asText())).forEach(c -> out.add(c.json));
            return out;
        }
        String t = p.branches.get(m.get("target_branch").asText());
        ArrayNode all = compare(p, t == null ? s : t, s, false).withArray("commits");
        ArrayNode out = Http.arr();
        for (int i = all.size() - 1; i >= 0; i--) {
            out.add(all.get(i));
        }
        return out;
    }

    private static ArrayNode mrDiffs(Repo p, ObjectNode m) {
        String s = p.branches.get(m.get("source_branch").asText());
        String t = p.branches.get(m.get("target_branch").asText());
        if ("merged".equals(m.get("state").asText())) {
            Commit mc = p.commits.get(m.get("merge_commit_sha").asText());
            return diffs(p.commits.get(mc.parents.get(0)).files, mc.files);
        }
        if (s == null || t == null) {
            return Http.arr();
        }
        return compare(p, t, s, false).withArray("diffs");
    }

    private static List<ObjectNode> notes(Repo p, long iid) {
        return p.notes.computeIfAbsent(mr(p, iid).get("id").asLong(), k -> new ArrayList<>());
    }

    private static ObjectNode note(Repo p, long iid, long noteId) {
        return notes(p, iid).stream().filter(n -> n.get("id").asLong() == noteId).findFirst().orElseThrow(() -> notFound("Note"));
    }

    private static ObjectNode newNote(Repo p, ObjectNode u, long iid, String body) {
        ObjectNode m = mr(p, iid);
        if (body == null || body.isEmpty()) {
            throw new Http.Fail(400, "400 Bad request - body is missing");
        }
        ObjectNode n = Http.obj().put("id", next()).put("type", (String) null).put("body", body).put("attachment", (String) null)
                .put("created_at", Http.now()).put("updated_at", Http.now()).put("system", false).put("noteable_id", m.get("id").asLong())
                .put("noteable_type", "MergeRequest").put("noteable_iid", iid).put("resolvable", false).put("confidential", false).put("internal", false);
        n.set("author", brief(u));
        notes(p, iid).add(n);
        ObjectNode e = event(u, p, "commented on", "Note", n);
        e.put("target_title", m.get("title").asText());
        e.set("note", n);
        return n;
    }

    private static ObjectNode editNote(Repo p, ObjectNode u, long iid, long noteId, String body) {
        ObjectNode n = note(p, iid, noteId);
        if (n.get("author").get("id").asLong() != u.get("id").asLong() && !admin(u)) {
            throw new Http.Fail(403, "403 Forbidden");
        }
        return n.put("body", body).put("updated_at", Http.now());
    }

    private static Object deleteNote(Repo p, ObjectNode u, long iid, long noteId) {
        ObjectNode n = note(p, iid, noteId);
        if (n.get("author").get("id").asLong() != u.get("id").asLong() && !admin(u) && level(p, u) < 40) {
            throw new Http.Fail(403, "403 Forbidden");
        }
        notes(p, iid).remove(n);
        return null;
    }

    /** Award emoji of a merge request (noteId 0) or of one of its notes. */
    private static List<ObjectNode> awards(Repo p, long iid, long noteId) {
        long target = noteId == 0 ? mr(p, iid).get("id").asLong() : note(p, iid, noteId).get("id").asLong();
        return p.awards.computeIfAbsent(target, k -> new ArrayList<>());
    }

    private static ObjectNode award(Repo p, ObjectNode u, long iid, long noteId, String name) {
        List<ObjectNode> list = awards(p, iid, noteId);
        if (list.stream().anyMatch(a -> a.get("name").asText().equals(name) && a.get("user").get("id").asLong() == u.get("id").asLong())) {
            throw new Http.Fail(404, "404 Award Emoji Name has already been taken");
        }
        ObjectNode a = Http.obj().put("id", next()).put("name", name).put("created_at", Http.now()).put("updated_at", Http.now())
                .put("awardable_id", noteId == 0 ? mr(p, iid).get("id").asLong() : noteId).put("awardable_type", noteId == 0 ? "MergeRequest" : "Note");
        a.set("user", brief(u));
        list.add(a);
        return a;
    }

    private static Object unaward(Repo p, ObjectNode u, long iid, long noteId, long awardId) {
        List<ObjectNode> list = awards(p, iid, noteId);
        ObjectNode a = list.stream().filter(x -> x.get("id").asLong() == awardId).findFirst().orElseThrow(() -> notFound("Award Emoji"));
        if (a.get("user").get("id").asLong() != u.get("id").asLong() && !admin(u)) {
            throw new Http.Fail(403, "403 Forbidden");
        }
        list.remove(a);
        return null;
    }

    // ---- events

    private static ObjectNode event(ObjectNode u, Repo p, String action, String targetType, ObjectNode target) {
        ObjectNode e = Http.obj().put("id", next()).put("project_id", p.json.get("id").asLong()).put("action_name", action)
                .put("target_type", targetType).put("author_id", u.get("id").asLong()).put("author_username", u.get("username").asText())
                .put("created_at", Http.now());
        if (target != null) {
            e.put("target_id", target.get("id").asLong()).put("target_iid", target.path("iid").asLong(target.path("noteable_iid").asLong()))
                    .put("target_title", target.path("title").asText(null));
        }
        e.set("author", brief(u));
        EVENTS.add(e);
        return e;
    }

    private static void pushEvent(ObjectNode u, Repo p, String branch, Commit from, Commit to, boolean isNew) {
        ObjectNode e = event(u, p, isNew ? "pushed new" : "pushed to", null, null);
        e.set("push_data", Http.obj().put("commit_count", isNew ? 0 : 1).put("action", isNew ? "created" : "pushed").put("ref_type", "branch")
                .put("commit_from", from == null ? null : from.json.get("id").asText()).put("commit_to", to.json.get("id").asText())
                .put("ref", branch).put("commit_title", to.json.get("title").asText()));
    }

    private static final Map<String, String> ACTIONS = Map.of("pushed to", "pushed", "pushed new", "pushed", "created", "created",
            "opened", "created", "accepted", "merged", "closed", "closed", "reopened", "reopened", "commented on", "commented");

    private static ArrayNode events(Http.Req q, Predicate<ObjectNode> p) {
        List<ObjectNode> l = new ArrayList<>();
        for (ObjectNode e : EVENTS) {
            String day = e.get("created_at").asText().substring(0, 10);
            String type = e.path("target_type").asText("").replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase();
            if (p.test(e) && (q.param("action") == null || q.param("action").equals(ACTIONS.get(e.get("action_name").asText())))
                    && (q.param("target_type") == null || q.param("target_type").equalsIgnoreCase(type))
                    && (q.param("before") == null || day.compareTo(q.param("before")) < 0)
                    && (q.param("after") == null || day.compareTo(q.param("after")) > 0)) {
                l.add(e);
            }
        }
        if (!"asc".equals(q.param("sort"))) {
            java.util.Collections.reverse(l);
        }
        return list(l, x -> true);
    }
}
