// Harbor registry stand-in (REST under /api/v2.0, in memory) on 127.0.0.1:8083.
package com.lannetra.hosts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

/**
 * Harbor registry stand-in for the calls of harbor.api.ProductsApi (Harbor REST with basic authentication)
 * under /api/v2.0: users, projects (with members, summary and quota), global and project labels,
 * repositories and tags (with labels, retag), quotas, registries, replication policies and executions,
 * systeminfo. Everything is kept in memory; the user admin (password from the second argument, default
 * Harbor12345) exists from the start. An image push is POST /admin/push?image=project/repo:tag (the
 * stand-in has no registry protocol). A replication execution runs at once, as one task: it copies the tag that the
 * policy's name and tag filters pick from its source registry into dest_namespace where that registry is this
 * stand-in (readable: a public project or the registry's credential), and fails with the reason otherwise.
 * Usage: HarborHost [port, default 8083] [admin password].
 */
public final class HarborHost {
    private static final String P = "/api/v2.0";
    private static final Map<Integer, ObjectNode> USERS = new LinkedHashMap<>();
    private static final Map<Integer, String> PASSWORDS = new LinkedHashMap<>();
    private static final Map<Integer, ObjectNode> PROJECTS = new LinkedHashMap<>();
    private static final Map<Integer, ArrayNode> MEMBERS = new LinkedHashMap<>();
    private static final Map<Integer, ObjectNode> LABELS = new LinkedHashMap<>();
    private static final Map<String, ObjectNode> REPOS = new LinkedHashMap<>();
    private static final Map<String, Map<String, ObjectNode>> TAGS = new LinkedHashMap<>();
    private static final Map<Integer, ObjectNode> QUOTAS = new LinkedHashMap<>();
    private static final Map<Integer, ObjectNode> REGISTRIES = new LinkedHashMap<>();
    private static final Map<Integer, ObjectNode> POLICIES = new LinkedHashMap<>();
    private static final Map<Integer, ObjectNode> EXECUTIONS = new LinkedHashMap<>();
    private static final Map<Integer, ArrayNode> TASKS = new LinkedHashMap<>();
    private static final Map<Integer, String> TASK_LOGS = new LinkedHashMap<>();
    private static final AtomicInteger IDS = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        ObjectNode admin = Http.obj().put("user_id", IDS.incrementAndGet()).put("username", "admin").put("email", "admin@example.com")
                .put("realname", "system admin").put("sysadmin_flag", true).put("creation_time", Http.now());
        USERS.put(admin.get("user_id").asInt(), admin);
        PASSWORDS.put(admin.get("user_id").asInt(), args.length > 1 ? args[1] : "Harbor12345");
        Http.Router r = new Http.Router()
                .on("GET", P + "/systeminfo", q -> auth(q, x -> Http.obj().put("harbor_version", "stand-in").put("with_notary", false)
                        .put("registry_url", "127.0.0.1:" + q.x.getLocalAddress().getPort()).put("auth_mode", "db_auth")))
                .on("GET", P + "/systeminfo/volumes", q -> auth(q, x -> {
                    File root = new File("/");
                    return Http.obj().set("storage", Http.obj().put("total", root.getTotalSpace()).put("free", root.getUsableSpace()));
                }))
                .on("GET", P + "/users/current", q -> auth(q, x -> USERS.get(x)))
                .on("GET", P + "/users", q -> auth(q, x -> page(q, filter(USERS.values(), u -> eq(q, "username", u) && eq(q, "email", u)))))
                .on("POST", P + "/users", q -> admin(q, x -> createUser(q.json())))
                .on("DELETE", P + "/users/{}", q -> admin(q, x -> remove(USERS, (int) q.id(0), "user")))
                .on("PUT", P + "/users/{}/password", q -> auth(q, x -> password(x, (int) q.id(0), q.json())))
                .on("GET", P + "/projects", q -> auth(q, x -> page(q, filter(PROJECTS.values(), p -> eq(q, "name", p)
                        && (q.param("public") == null || p.path("metadata").path("public").asText().equals(q.param("public")))
                        && (q.param("owner") == null || q.param("owner").equals(p.path("owner_name").asText()))))))
                .on("POST", P + "/projects", q -> auth(q, x -> createProject(x, q.json())))
                .on("GET", P + "/projects/{}", q -> auth(q, x -> get(PROJECTS, (int) q.id(0), "project")))
                .on("DELETE", P + "/projects/{}", q -> auth(q, x -> deleteProject((int) q.id(0))))
                .on("GET", P + "/projects/{}/summary", q -> auth(q, x -> summary((int) q.id(0))))
                .on("GET", P + "/projects/{}/members", q -> auth(q, x -> filter(members((int) q.id(0)), m -> q.param("entityname") == null
                        || m.path("entity_name").asText().contains(q.param("entityname")))))
                .on("POST", P + "/projects/{}/members", q -> auth(q, x -> addMember((int) q.id(0), q.json())))
                .on("GET", P + "/labels", q -> auth(q, x -> page(q, filter(LABELS.values(), l -> eq(q, "scope", l) && eq(q, "name", l)
                        && ("g".equals(l.path("scope").asText()) || q.param("project_id") == null || eq(q, "project_id", l))))))
                .on("GET", P + "/labels/{}", q -> auth(q, x -> get(LABELS, (int) q.id(0), "label")))
                .on("POST", P + "/labels", q -> auth(q, x -> createLabel(q.json())))
                .on("GET", P + "/repositories", q -> auth(q, x -> page(q, filter(REPOS.values(), rp -> eq(q, "project_id", rp)
                        && (q.param("q") == null || rp.path("name").asText().contains(q.param("q")))
                        && (q.param("label_id") == null || hasLabel(rp, q.param("label_id")))))))
                .on("GET", P + "/repositories/{*}/tags/{}/labels", q -> auth(q, x -> tag(q.p(0), q.p(1)).get("labels")))
                .on("POST", P + "/repositories/{*}/tags/{}/labels", q -> auth(q, x -> addLabel(tag(q.p(0), q.p(1)), q.json())))
                .on("DELETE", P + "/repositories/{*}/tags/{}/labels/{}", q -> auth(q, x -> removeLabel(tag(q.p(0), q.p(1)), q.p(2))))
                .on("GET", P + "/repositories/{*}/tags/{}", q -> auth(q, x -> tag(q.p(0), q.p(1))))
                .on("DELETE", P + "/repositories/{*}/tags/{}", q -> auth(q, x -> deleteTag(q.p(0), q.p(1))))
                .on("GET", P + "/repositories/{*}/tags", q -> auth(q, x -> filter(tags(q.p(0)).values(),
                        t -> q.param("label_id") == null || hasLabel(t, q.param("label_id")))))
                .on("POST", P + "/repositories/{*}/tags", q -> auth(q, x -> retag(q.p(0), q.json())))
                .on("POST", P + "/repositories/{*}/labels", q -> auth(q, x -> addLabel(repo(q.p(0)), q.json())))
                .on("DELETE", P + "/repositories/{*}/labels/{}", q -> auth(q, x -> removeLabel(repo(q.p(0)), q.p(1))))
                .on("PUT", P + "/repositories/{*}", q -> auth(q, x -> repo(q.p(0)).put("description", q.json().path("description").asText())))
                .on("DELETE", P + "/repositories/{*}", q -> auth(q, x -> deleteRepo(q.p(0))))
                .on("GET", P + "/quotas", q -> auth(q, x -> page(q, filter(QUOTAS.values(), qt -> q.param("reference_id") == null
                        || qt.path("ref").path("id").asText().equals(q.param("reference_id"))))))
                .on("PUT", P + "/quotas/{}", q -> admin(q, x -> get(QUOTAS, (int) id(q), "quota").set("hard", q.json().path("hard"))))
                .on("GET", P + "/registries", q -> auth(q, x -> filter(REGISTRIES.values(), g -> eq(q, "name", g))))
                .on("GET", P + "/registries/{}", q -> auth(q, x -> get(REGISTRIES, (int) q.id(0), "registry")))
                .on("POST", P + "/registries", q -> admin(q, x -> create(REGISTRIES, q.json(), "registry")))
                .on("GET", P + "/replication/policies", q -> auth(q, x -> page(q, filter(POLICIES.values(), p -> eq(q, "name", p)))))
                .on("GET", P + "/replication/policies/{}", q -> auth(q, x -> get(POLICIES, (int) q.id(0), "policy")))
                .on("POST", P + "/replication/policies", q -> admin(q, x -> create(POLICIES, q.json(), "policy")))
                .on("DELETE", P + "/replication/policies/{}", q -> admin(q, x -> remove(POLICIES, (int) q.id(0), "policy")))
                .on("GET", P + "/replication/executions", q -> auth(q, x -> page(q, filter(EXECUTIONS.values(), e -> eq(q, "policy_id", e)
                        && eq(q, "status", e) && eq(q, "trigger", e)))))
                .on("POST", P + "/replication/executions", q -> admin(q, x -> execute(q.x.getLocalAddress().getPort(), q.json())))
                .on("GET", P + "/replication/executions/{}", q -> auth(q, x -> get(EXECUTIONS, (int) q.id(0), "execution")))
                .on("GET", P + "/replication/executions/{}/tasks", q -> auth(q, x -> get(TASKS, (int) q.id(0), "execution")))
                .on("GET", P + "/replication/executions/{}/tasks/{}/log", q -> auth(q, x ->
                        Http.Res.text(200, "text/plain", get(TASK_LOGS, (int) q.id(1), "task"))))
                .on("POST", "/admin/push", q -> push(q.param("image", "")));
        Http.serve(Http.port(args, 8083), r);
    }

    interface Call {
        Object apply(int userId) throws Exception;
    }

    /** Runs the call as the user of the basic credentials, else answers 401. */
    private static synchronized Object auth(Http.Req q, Call c) throws Exception {
        // Unlike Harbor, which lets anonymous callers browse public projects, this stub answers
        // 401 to every request without valid basic credentials, public projects included.
        String h = q.header("Authorization");
        if (h != null && h.startsWith("Basic ")) {
            String[] up = new String(Base64.getDecoder().decode(h.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            for (ObjectNode u : USERS.values()) {
                int id = u.get("user_id").asInt();
                if (u.get("username").asText().equals(up[0]) && up.length == 2 && up[1].equals(PASSWORDS.get(id))) {
                    return c.apply(id);
                }
            }
        }
        throw new Http.Fail(401, errors(401, "UNAUTHORIZED", "unauthorized"));
    }

    private static Object admin(Http.Req q, Call c) throws Exception {
        return auth(q, x -> {
            if (!USERS.get(x).path("sysadmin_flag").asBoolean()) {
                throw new Http.Fail(403, errors(403, "FORBIDDEN", "forbidden"));
            }
            return c.apply(x);
        });
    }

    /** The id in the path, or Harbor's answer to one that is no number. */
    private static long id(Http.Req q) {
        try {
            return q.id(0);
        } catch (NumberFormatException e) {
            throw new Http.Fail(422, errors(422, "UNPROCESSABLE_ENTITY", "id in path must be of type int64: \"" + q.p(0) + "\""));
        }
    }

    private static ObjectNode errors(int code, String c, String message) {
        ObjectNode o = Http.obj();
        o.putArray("errors").add(Http.obj().put("code", c).put("message", message));
        return o;
    }

    private static Http.Res created(String what, int id) throws Exception {
        return Http.Res.text(201, null, "").header("Location", P + "/" + what + "/" + id);
    }

    private static boolean eq(Http.Req q, String param, JsonNode o) {
        return q.param(param) == null || q.param(param).equals(o.path(param).asText());
    }

    private static ArrayNode filter(Iterable<? extends JsonNode> all, Predicate<JsonNode> p) {
        ArrayNode out = Http.arr();
        all.forEach(o -> {
            if (p.test(o)) {
                out.add(o);
            }
        });
        return out;
    }

    private static Http.Res page(Http.Req q, ArrayNode all) throws Exception {
        int page = Integer.parseInt(q.param("page", "1"));
        int size = Integer.parseInt(q.param("page_size", "10"));
        ArrayNode out = Http.arr();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
            out.add(all.get(i));
        }
        return Http.Res.json(200, out).header("X-Total-Count", String.valueOf(all.size()));
    }

    private static <K, V> V get(Map<K, V> m, K id, String what) {
        V o = m.get(id);
        if (o == null) {
            throw new Http.Fail(404, errors(404, "NOT_FOUND", what + " " + id + " not found"));
        }
        return o;
    }

    private static <K> Object remove(Map<K, ObjectNode> m, K id, String what) {
        get(m, id, what);
        m.remove(id);
        return Http.Res.text(200, null, "");
    }

    private static Object create(Map<Integer, ObjectNode> m, JsonNode body, String what) throws Exception {
        ObjectNode o = (ObjectNode) body;
        if (o.has("name") && m.values().stream().anyMatch(x -> x.path("name").asText().equals(o.get("name").asText()))) {
            throw new Http.Fail(409, errors(409, "CONFLICT", what + " " + o.get("name").asText() + " already exists"));
        }
        int id = IDS.incrementAndGet();
        m.put(id, o.put("id", id).put("creation_time", Http.now()).put("update_time", Http.now()));
        return created(what.equals("registry") ? "registries" : "replication/policies", id);
    }

    private static Object createUser(JsonNode b) throws Exception {
        String name = b.path("username").asText();
        if (USERS.values().stream().anyMatch(u -> u.get("username").asText().equals(name))) {
            throw new Http.Fail(409, errors(409, "CONFLICT", "username " + name + " is already used"));
        }
        int id = IDS.incrementAndGet();
        USERS.put(id, Http.obj().put("user_id", id).put("username", name).put("email", b.path("email").asText())
                .put("realname", b.path("realname").asText()).put("sysadmin_flag", false).put("creation_time", Http.now()));
        PASSWORDS.put(id, b.path("password").asText());
        return created("users", id);
    }

    private static Object password(int caller, int id, JsonNode b) {
        get(USERS, id, "user");
        boolean isAdmin = USERS.get(caller).path("sysadmin_flag").asBoolean();
        if (caller != id && !isAdmin || caller == id && !b.path("old_password").asText().equals(PASSWORDS.get(id))) {
            throw new Http.Fail(caller == id ? 400 : 403, errors(caller == id ? 400 : 403, "BAD_REQUEST", "old password is wrong"));
        }
        PASSWORDS.put(id, b.path("new_password").asText());
        return Http.Res.text(200, null, "");
    }

    private static Object createProject(int owner, JsonNode b) throws Exception {
        String name = b.path("project_name").asText();
        if (PROJECTS.values().stream().anyMatch(p -> p.get("name").asText().equals(name))) {
            throw new Http.Fail(409, errors(409, "CONFLICT", "The project named " + name + " already exists"));
        }
        int id = IDS.incrementAndGet();
        ObjectNode p = Http.obj().put("project_id", id).put("owner_id", owner).put("owner_name", USERS.get(owner).get("username").asText())
                .put("name", name).put("creation_time", Http.now()).put("update_time", Http.now()).put("deleted", false).put("repo_count", 0);
        p.putObject("metadata").put("public", b.path("metadata").path("public").asText("false"));
        PROJECTS.put(id, p);
        MEMBERS.put(id, Http.arr());
        addMember(id, Http.obj().put("role_id", 1).set("member_user", Http.obj().put("user_id", owner)));
        int quota = IDS.incrementAndGet();
        ObjectNode qt = Http.obj().put("id", quota).put("creation_time", Http.now());
        qt.putObject("ref").put("id", id).put("name", name).put("owner_name", p.get("owner_name").asText());
        qt.putObject("hard").put("storage", b.path("storage_limit").asLong(-1));
        // Used storage is set to zero here and no push or retag ever raises it, whereas Harbor
        // counts the storage that a project's artifacts take.
        qt.putObject("used").put("storage", 0);
        QUOTAS.put(quota, qt);
        return created("projects", id);
    }

    private static Object deleteProject(int id) {
        ObjectNode p = get(PROJECTS, id, "project");
        if (REPOS.values().stream().anyMatch(rp -> rp.get("project_id").asInt() == id)) {
            throw new Http.Fail(412, errors(412, "PRECONDITION", "the project contains repositories, can not be deleted"));
        }
        PROJECTS.remove(id);
        MEMBERS.remove(id);
        QUOTAS.values().removeIf(qt -> qt.path("ref").path("id").asInt() == id);
        return Http.Res.text(200, null, p.toString());
    }

    private static ObjectNode summary(int id) {
        get(PROJECTS, id, "project");
        ObjectNode s = Http.obj().put("repo_count", REPOS.values().stream().filter(rp -> rp.get("project_id").asInt() == id).count());
        QUOTAS.values().stream().filter(qt -> qt.path("ref").path("id").asInt() == id).findFirst()
                .ifPresent(qt -> s.putObject("quota").setAll(Map.of("hard", qt.get("hard"), "used", qt.get("used"))));
        return s;
    }

    private static ArrayNode members(int project) {
        get(PROJECTS, project, "project");
        return MEMBERS.get(project);
    }

    private static Object addMember(int project, JsonNode b) throws Exception {
        JsonNode mu = b.path("member_user");
        ObjectNode user = USERS.values().stream().filter(u -> u.get("user_id").asInt() == mu.path("user_id").asInt()
                || u.get("username").asText().equals(mu.path("username").asText())).findFirst()
                .orElseThrow(() -> new Http.Fail(404, errors(404, "NOT_FOUND", "user not found")));
        for (JsonNode m : members(project)) {
            if (m.get("entity_id").asInt() == user.get("user_id").asInt()) {
                throw new Http.Fail(409, errors(409, "CONFLICT", "the user is already a member"));
            }
        }
        int role = b.path("role_id").asInt(1);
        int id = IDS.incrementAndGet();
        MEMBERS.get(project).add(Http.obj().put("id", id).put("project_id", project).put("entity_name", user.get("username").asText())
                .put("entity_id", user.get("user_id").asInt()).put("entity_type", "u").put("role_id", role)
                .put("role_name", new String[]{"", "projectAdmin", "developer", "guest", "maintainer"}[Math.min(role, 4)]));
        return created("projects/" + project + "/members", id);
    }

    private static Object createLabel(JsonNode b) throws Exception {
        ObjectNode l = (ObjectNode) b;
        String scope = l.path("scope").asText("g");
        int project = "g".equals(scope) ? 0 : l.path("project_id").asInt();
        if (LABELS.values().stream().anyMatch(x -> x.get("name").asText().equals(l.path("name").asText())
                && x.get("scope").asText().equals(scope) && x.get("project_id").asInt() == project)) {
            throw new Http.Fail(409, errors(409, "CONFLICT", "label " + l.path("name").asText() + " already exists"));
        }
        int id = IDS.incrementAndGet();
        LABELS.put(id, l.put("id", id).put("scope", scope).put("project_id", project).put("deleted", false)
                .put("creation_time", Http.now()).put("update_time", Http.now()));
        return created("labels", id);
    }

    private static boolean hasLabel(JsonNode o, String labelId) {
        for (JsonNode l : o.path("labels")) {
            if (l.path("id").asText().equals(labelId)) {
                return true;
            }
        }
        return false;
    }

    private static Object addLabel(ObjectNode target, JsonNode b) {
        ObjectNode label = get(LABELS, b.path("id").asInt(), "label");
        if (hasLabel(target, label.get("id").asText())) {
            throw new Http.Fail(409, errors(409, "CONFLICT", "label already added"));
        }
        target.withArray("labels").add(label);
        return Http.Res.text(200, null, "");
    }

    private static Object removeLabel(ObjectNode target, String labelId) {
        ArrayNode labels = target.withArray("labels");
        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i).path("id").asText().equals(labelId)) {
                labels.remove(i);
                return Http.Res.text(200, null, "");
            }
        }
        throw new Http.Fail(404, errors(404, "NOT_FOUND", "label " + labelId + " not on the resource"));
    }

    private static ObjectNode repo(String name) {
        return get(REPOS, name, "repository");
    }

    private static Map<String, ObjectNode> tags(String repo) {
        repo(repo);
        return TAGS.get(repo);
    }

    private static ObjectNode tag(String repo, String tag) {
        return get(tags(repo), tag, "tag");
    }

    /** Creates the repository (in an existing project) and its tag, as a push does. */
    private static ObjectNode put(String repo, String tag, String digest) {
        int slash = repo.indexOf('/');
        ObjectNode project = PROJECTS.values().stream().filter(p -> slash > 0 && p.get("name").asText().equals(repo.substring(0, slash)))
                .findFirst().orElseThrow(() -> new Http.Fail(404, errors(404, "NOT_FOUND", "project of " + repo + " not found")));
        ObjectNode rp = REPOS.computeIfAbsent(repo, k -> {
            project.put("repo_count", project.get("repo_count").asInt() + 1);
            TAGS.put(k, new LinkedHashMap<>());
            return Http.obj().put("id", IDS.incrementAndGet()).put("name", k).put("project_id", project.get("project_id").asInt())
                    .put("description", "").put("pull_count", 0).put("creation_time", Http.now()).set("labels", Http.arr());
        });
        // The size is always 0, and the architecture and os are fixed values here, whereas Harbor
        // reports them from the pushed image.
        ObjectNode t = Http.obj().put("digest", digest).put("name", tag).put("size", 0).put("architecture", "amd64").put("os", "linux")
                .put("created", Http.now()).put("push_time", Http.now());
        t.putArray("labels");
        TAGS.get(repo).put(tag, t);
        rp.put("tags_count", TAGS.get(repo).size()).put("update_time", Http.now());
        return t;
    }

    private static Object push(String image) throws Exception {
        int colon = image.lastIndexOf(':');
        if (colon < 0 || image.indexOf('/') < 0) {
            throw new Http.Fail(400, "image=project/repository:tag is required");
        }
        // The digest hashes the image reference plus the current nano time, not any image content,
        // so pushing the same reference twice gives two different digests; in a registry the
        // digest comes from the manifest content, so identical content keeps its digest.
        byte[] d = MessageDigest.getInstance("SHA-256").digest((image + System.nanoTime()).getBytes(StandardCharsets.UTF_8));
        return put(image.substring(0, colon), image.substring(colon + 1), "sha256:" + HexFormat.of().formatHex(d));
    }

    private static Object retag(String repo, JsonNode b) throws Exception {
        String src = b.path("src_image").asText();
        int colon = src.indexOf(':');
        if (colon < 0) {
            throw new Http.Fail(400, errors(400, "BAD_REQUEST", "src_image must be repository:tag or repository:digest"));
        }
        String ref = src.substring(colon + 1);
        ObjectNode from = tags(src.substring(0, colon)).values().stream().filter(t -> t.get("digest").asText().equals(ref))
                .findFirst().orElseGet(() -> tag(src.substring(0, colon), ref));
        if (REPOS.containsKey(repo) && TAGS.get(repo).containsKey(b.path("tag").asText()) && !b.path("override").asBoolean()) {
            throw new Http.Fail(409, errors(409, "CONFLICT", "tag already exists"));
        }
        put(repo, b.path("tag").asText(), from.get("digest").asText());
        return Http.Res.text(200, null, "");
    }

    private static Object deleteTag(String repo, String tag) {
        tag(repo, tag);
        TAGS.get(repo).remove(tag);
        repo(repo).put("tags_count", TAGS.get(repo).size());
        if (TAGS.get(repo).isEmpty()) {
            deleteRepo(repo);
        }
        return Http.Res.text(200, null, "");
    }

    private static Object deleteRepo(String repo) {
        ObjectNode rp = repo(repo);
        REPOS.remove(repo);
        TAGS.remove(repo);
        ObjectNode p = PROJECTS.get(rp.get("project_id").asInt());
        if (p != null) {
            p.put("repo_count", p.get("repo_count").asInt() - 1);
        }
        return Http.Res.text(200, null, "");
    }

    private static Object execute(int port, JsonNode b) throws Exception {
        ObjectNode policy = get(POLICIES, b.path("policy_id").asInt(), "policy");
        int id = IDS.incrementAndGet();
        String start = Http.now();
        Map<String, String> filters = new LinkedHashMap<>();
        policy.path("filters").forEach(f -> filters.put(f.path("type").asText(), f.path("value").asText()));
        String name = filters.getOrDefault("name", ""), tag = filters.getOrDefault("tag", "");
        String ns = policy.path("dest_namespace").asText("");
        String dest = ns.isEmpty() ? name : ns + "/" + name.substring(name.lastIndexOf('/') + 1);
        String failure = unreadable(port, REGISTRIES.getOrDefault(policy.path("src_registry").path("id").asInt(), Http.obj()), name);
        // The name and tag filters are used here as exact keys, so an execution copies at most one
        // tag; Harbor treats these filter values as patterns that can select many repositories and
        // tags.
        ObjectNode from = failure == null && TAGS.containsKey(name) ? TAGS.get(name).get(tag) : null;
        ArrayNode tasks = Http.arr();
        if (failure == null && from != null) {
            try {
                put(dest, tag, from.get("digest").asText());
            } catch (Http.Fail f) {
                failure = ((JsonNode) f.body).path("errors").path(0).path("message").asText();
            }
        }
        if (failure != null || from != null) {
            int task = IDS.incrementAndGet();
            tasks.add(Http.obj().put("id", task).put("execution_id", id).put("resource_type", "image").put("operation", "copy")
                    .put("src_resource", name + ":[" + tag + "]").put("dst_resource", dest + ":[" + tag + "]")
                    .put("status", failure == null ? "Succeed" : "Failed").put("start_time", start).put("end_time", Http.now()));
            TASK_LOGS.put(task, start + " copy " + name + ":" + tag + " to " + dest + ":" + tag + ": "
                    + (failure == null ? "done, digest " + from.get("digest").asText() : "failed: " + failure) + "\n");
        }
        TASKS.put(id, tasks);
        EXECUTIONS.put(id, Http.obj().put("id", id).put("policy_id", policy.get("id").asInt()).put("status", failure == null ? "Succeed" : "Failed")
                .put("status_text", failure != null ? failure : from == null ? "no resources need to be replicated" : "")
                .put("trigger", "manual").put("total", tasks.size()).put("failed", failure == null ? 0 : 1)
                .put("succeed", failure == null ? tasks.size() : 0).put("in_progress", 0).put("stopped", 0)
                .put("start_time", start).put("end_time", Http.now()));
        return created("replication/executions", id);
    }

    /** Why the repository cannot be read from the registry, or null: only this stand-in's own repositories can be. */
    private static String unreadable(int port, JsonNode registry, String repo) {
        URI url = URI.create(registry.path("url").asText());
        if (!List.of("127.0.0.1", "localhost").contains(String.valueOf(url.getHost())) || url.getPort() != port) {
            return "the stand-in reads no registry but itself (127.0.0.1:" + port + "), not " + registry.path("url").asText();
        }
        JsonNode cred = registry.path("credential");
        boolean signedIn = USERS.entrySet().stream().anyMatch(u -> u.getValue().get("username").asText().equals(cred.path("access_key").asText())
                && PASSWORDS.get(u.getKey()).equals(cred.path("access_secret").asText()));
        int slash = repo.indexOf('/');
        boolean open = PROJECTS.values().stream().anyMatch(p -> slash > 0 && p.get("name").asText().equals(repo.substring(0, slash))
                && p.path("metadata").path("public").asText().equals("true"));
        return signedIn || open ? null : "unauthorized to read " + repo + " from " + registry.path("url").asText();
    }
}
