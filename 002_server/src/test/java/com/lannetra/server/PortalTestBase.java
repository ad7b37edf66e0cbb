package com.lannetra.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.config.shiro.TokenAuthenticationToken;
import com.lannetra.server.controller.DepartmentController;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.DomainConfigKeyRepository;
import com.lannetra.server.dao.DomainConfigValueRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.PricePackageRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.DomainConfigKey;
import com.lannetra.server.entity.DomainConfigValue;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.User;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.model.request.CreateDepRequest;
import com.lannetra.server.service.AccountService;
import com.lannetra.server.service.UserService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManagerFactory;

import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.apache.shiro.web.servlet.ShiroHttpServletRequest;
import org.apache.shiro.web.subject.WebSubject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.orm.jpa.EntityManagerHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Shared context of the portal tests. Seeds (once, idempotently) a domain from 001's domain.json, and a test user made
 * the way the portal's CAS sign-in makes new users (UserService.createUser: organization, "Default" department, level 1
 * in it). Before each test the user is signed in through the portal realm with its API token (as TokenAuthFilter does),
 * and domain and department are put in the user context (as UserStateInterceptor does). Monitor's upkeep passes run
 * as the server starts and then, with a delay of a day, not again while the tests change what they look at.
 */
@SpringBootTest(classes = PortalServerApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "scheduler.fixed.delay=86400000")
public abstract class PortalTestBase {

    protected static final String USERNAME = "portal-test-user";
    /** The password the test user signs in with; the user table keeps only its hash. */
    private static final String PASSWORD = "portal-test-password";

    @Autowired protected SecurityManager securityManager;
    @Autowired protected UserRepository userRepository;
    @Autowired protected DomainRepository domainRepository;
    @Autowired protected DepUsersRepository depUsersRepository;
    @Autowired private DomainConfigKeyRepository domainConfigKeyRepository;
    @Autowired private DomainConfigValueRepository domainConfigValueRepository;
    @Autowired private FactoryCollection factoryCollection;
    @Autowired private UserService userService;
    @Autowired private AccountService accountService;
    @Autowired private DepartmentController departmentController;
    @Autowired private EntityManagerFactory emf;
    @Autowired private PricePackageRepository pricePackageRepository;
    @LocalServerPort private int port;
    /**
     * Static because JUnit makes a new test object for each test. The login sync therefore runs
     * once for every test in the JVM that shares this class.
     */
    private static boolean synced;

    protected MockHttpServletRequest request;
    protected MockHttpServletResponse response;
    protected Subject subject;
    protected User user;
    protected Domain domain;
    protected OrgConfigDepartment department;

    @BeforeEach
    void signIn() throws Exception {
        // Order matters here. The request attributes, the security manager and the subject are
        // bound before any service runs. The login comes last, once the user has a saved token.
        request = new MockHttpServletRequest();
        response = new MockHttpServletResponse();
        // as behind the Shiro filter: the bound request's HttpSession is the Shiro session (LogOperation reads it)
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(
                new ShiroHttpServletRequest(request, request.getServletContext(), false), response));
        ThreadContext.bind(securityManager);
        subject = new WebSubject.Builder(securityManager, request, response).buildWebSubject();
        ThreadContext.bind(subject);
        domain = seedDomain();
        // The user stays in the database between tests and between runs, so it is made only when
        // missing.
        user = userRepository.findByUsername(USERNAME);
        if (user == null) {
            userService.createUser(USERNAME, USERNAME, PASSWORD, 0);
            user = userRepository.findByUsername(USERNAME); // re-read: saving the returned user would drop its department links
        }
        if (user.getApiToken() == null) {
            // 32 hex characters, which is a UUID with its four dashes removed.
            user.setApiToken(UUID.randomUUID().toString().replace("-", ""));
            user = userRepository.save(user);
        }
        if (!synced) { // the login sync of the shared layer: (re)creates the user's Harbor account if the stand-in lost it
            accountService.doLogin(user.getOrganization(), user, PASSWORD);
            synced = true;
        }
        // Takes the first state-1 link. After newTeam the user has several, and which one comes
        // first depends on the repository's order. With no link at all, get(0) throws.
        department = depUsersRepository.findByUserAndState(user, 1).get(0).getDepartment();
        subject.login(new TokenAuthenticationToken(user.getApiToken()));
        ShiroUtils.updateUserContext(department.getId(), domain.getId());
    }

    @AfterEach
    void signOut() {
        // Unbinds what signIn bound without logging out. The next signIn builds a fresh subject
        // anyway.
        ThreadContext.unbindSubject();
        ThreadContext.unbindSecurityManager();
        RequestContextHolder.resetRequestAttributes();
    }

    /** Runs a call with an open entity manager, as the server's open-in-view does for a request. */
    protected <T> T request(Callable<T> call) throws Exception {
        // Bound under the factory as its key, so repositories called inside the call use this
        // entity manager and lazy links can load. A second bind while one is already bound throws,
        // so these calls must not nest.
        EntityManagerHolder holder = new EntityManagerHolder(emf.createEntityManager());
        TransactionSynchronizationManager.bindResource(emf, holder);
        try {
            return call.call();
        } finally {
            // Unbinding before closing, inside finally, means a failing call cannot leave a closed
            // manager bound to the thread.
            TransactionSynchronizationManager.unbindResource(emf);
            holder.getEntityManager().close();
        }
    }

    /**
     * The text messages a WebSocket route of the started server sends to the signed-in user (its API token), after
     * the given message if any: until the server closes, the first answer to a message, or 10 s.
     */
    protected List<String> webSocket(String path, String send) throws Exception {
        // Written by the client's threads and read by the test thread.
        List<String> got = new CopyOnWriteArrayList<>();
        CompletableFuture<Void> closed = new CompletableFuture<>();
        // The connect waits up to 10 s, and a timeout throws.
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder().header("Authorization", "Bearer " + user.getApiToken())
                .buildAsync(URI.create("ws://127.0.0.1:" + port + path), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket ws, CharSequence text, boolean last) {
                        // Each fragment is stored as its own entry; the last flag is not used to
                        // join fragments.
                        got.add(text.toString());
                        // Asks for the next message. The default onOpen requests only the first,
                        // so without this call at most one message arrives.
                        ws.request(1);
                        return null;
                    }

                    @Override
                    public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
                        return CompletableFuture.runAsync(() -> closed.complete(null));
                    }
                }).get(10, TimeUnit.SECONDS);
        if (send != null) {
            socket.sendText(send, true);
        }
        // At most 100 waits of 100 ms, which is 10 s. When a message was sent, the first answer
        // ends the wait; otherwise only a close or the time limit does.
        for (int i = 0; i < 100 && !closed.isDone() && (send == null || got.isEmpty()); i++) {
            Thread.sleep(100);
        }
        // Drops the connection without a close handshake, whatever state it is in.
        socket.abort();
        return got;
    }

    /** A copy of the package asking more than the cluster holds (256 CPUs, 1024 GB), for the capacity checks' refusals. */
    protected Long beyondCluster(Long packId) {
        PricePackage p = new PricePackage();
        // Every property except id is copied, so save inserts a new row. A package id that is not
        // found makes the copy throw.
        BeanUtils.copyProperties(pricePackageRepository.findOne(packId), p, "id");
        // A fresh guid keeps the copy from sharing the original's. Each call adds another row.
        p.setGuid(UUID.randomUUID().toString().replace("-", ""));
        p.setName(p.getName() + "-256c");
        p.setCpuNum(256);
        p.setMemoryNum(1024);
        return pricePackageRepository.save(p).getId();
    }

    /** A free 1-CPU/2-GB package of the given type in the test domain, made once and found by its name after. */
    protected PricePackage freePackage(String name, int type) {
        // Found by name alone, so an existing package with that name is returned whatever its
        // type.
        return pricePackageRepository.findByName(name).stream().findFirst().orElseGet(() -> {
            PricePackage p = new PricePackage();
            p.setGuid(UUID.randomUUID().toString().replace("-", ""));
            p.setName(name);
            p.setType(type);
            p.setStatus(1);
            p.setDeleted(0);
            p.setCpuNum(1);
            p.setMemoryNum(2);
            p.setGpuNum(0);
            p.setSlice(0);
            p.setCost(0.0);
            p.setAutoCheck(1);
            p.setDomain(domain);
            return pricePackageRepository.save(p);
        });
    }

    /** A second user of the portal, made once. */
    protected User otherUser() {
        if (userRepository.findByUsername("portal-other-user") == null) {
            // A random password, so nobody can sign in as this user with a known one.
            userService.createUser("portal-other-user", "portal-other-user", UUID.randomUUID().toString(), 0);
        }
        return userRepository.findByUsername("portal-other-user");
    }

    /** A new team of the test user (level 1 in it), made through the portal route /api/dep/create. */
    protected OrgConfigDepartment newTeam(String name) {
        CreateDepRequest dto = new CreateDepRequest();
        dto.setName(name);
        departmentController.createGroup(dto);
        // If no team has the name, get() throws; if several do, the first one is taken.
        return depUsersRepository.findByUserAndState(user, 1).stream().map(d -> d.getDepartment())
                .filter(d -> name.equals(d.getName())).findFirst().get();
    }

    private synchronized Domain seedDomain() throws Exception {
        // Any active domain (deleted 0, status 1) is used as it stands, and its factories are not
        // set up again here.
        List<Domain> domains = domainRepository.findByDeletedAndStatus(0, 1);
        if (!domains.isEmpty()) {
            return domains.get(0);
        }
        // The path is relative to the working directory, so the tests must run from 002_server.
        String json = new String(Files.readAllBytes(Paths.get("../001_server/src/main/resources/domain.json")),
                StandardCharsets.UTF_8);
        // Only the first entry of the array is seeded, and an empty array throws.
        JSONObject first = JSONArray.parseArray(json).getJSONObject(0);
        Domain d = new Domain();
        d.setType(0);
        d.setGuid(UUID.randomUUID().toString().replaceAll("-", ""));
        d.setDeleted(0);
        d.setStatus(1);
        d.setName(first.getString("name"));
        d.setUpdatedAt(new Date());
        d.setCreatedAt(new Date());
        // Flushed at once so the domain has its id before the values link to it.
        domainRepository.saveAndFlush(d);
        JSONObject message = first.getJSONObject("message");
        // Each key of "message" becomes a config key named and described by itself, and its value
        // is stored for this domain.
        for (String key : message.keySet()) {
            DomainConfigKey configKey = new DomainConfigKey();
            configKey.setName(key);
            configKey.setDescription(key);
            configKey.setDeleted(0);
            configKey.setCreatedAt(new Date());
            configKey.setUpdatedAt(new Date());
            configKey.setCreator("system");
            configKey.setUpdater("system");
            configKey = domainConfigKeyRepository.saveAndFlush(configKey);
            DomainConfigValue value = new DomainConfigValue();
            value.setKey(configKey);
            value.setValue(message.getString(key));
            value.setCreatedAt(new Date());
            value.setDeleted(0);
            value.setDomain(d);
            value.setUpdatedAt(new Date());
            domainConfigValueRepository.saveAndFlush(value);
        }
        // Runs after every value has been flushed, so all of them are in the database by then.
        factoryCollection.initDomainFactory(d.getId());
        factoryCollection.initPriceSystemconfig(d);
        return d;
    }
}
