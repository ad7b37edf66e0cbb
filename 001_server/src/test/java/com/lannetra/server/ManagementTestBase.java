package com.lannetra.server;

import com.lannetra.server.common.Md5;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.MgrMenuRepository;
import com.lannetra.server.dao.MgrRoleRepository;
import com.lannetra.server.dao.MgrUserRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.MgrMenu;
import com.lannetra.server.entity.MgrRole;
import com.lannetra.server.entity.MgrUser;
import com.lannetra.server.entity.User;
import com.lannetra.server.service.AccountService;

import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import javax.persistence.EntityManagerFactory;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.apache.shiro.web.subject.WebSubject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.orm.jpa.EntityManagerFactoryUtils;
import org.springframework.orm.jpa.EntityManagerHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Shared context of the management server tests. Each test runs as one request would: a mock request bound to the
 * thread, an entity manager held open over it (the server runs with open-in-view), a Shiro subject signed in through
 * ShiroRealm as a test admin whose role grants "*", and the "default" domain's id where the interceptor puts it.
 */
@SpringBootTest(classes = ManagementServerApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ManagementTestBase {

    protected static final String ADMIN = "test-admin";
    protected static final String ADMIN_PASSWORD = "Test-admin-1";

    @Autowired
    protected SecurityManager securityManager;
    @Autowired
    protected EntityManagerFactory entityManagerFactory;
    @Autowired
    protected MgrUserRepository mgrUserRepository;
    @Autowired
    protected MgrRoleRepository mgrRoleRepository;
    @Autowired
    protected MgrMenuRepository mgrMenuRepository;
    @Autowired
    protected DomainRepository domainRepository;
    @Autowired
    protected MessageUtil messageUtil;
    @Autowired
    protected UserRepository userRepository;
    @Autowired
    protected AccountService accountService;

    protected MockHttpServletRequest request;
    protected MockHttpServletResponse response;
    protected Subject subject;

    @BeforeEach
    void bindRequestAndSignIn() {
        // The request is bound first, so code that reads the current request through
        // RequestContextHolder finds this mock.
        request = new MockHttpServletRequest();
        response = new MockHttpServletResponse();
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, response));
        // One entity manager is held over the whole test, as with open-in-view. Lazy associations
        // stay loadable, and the same id gives the same object until nextRequest clears it.
        TransactionSynchronizationManager.bindResource(entityManagerFactory,
                new EntityManagerHolder(entityManagerFactory.createEntityManager()));
        // Shiro finds the current subject through ThreadContext, so the subject must be bound
        // before login.
        subject = new WebSubject.Builder(securityManager, request, response).buildWebSubject();
        ThreadContext.bind(subject);
        // ensureAdmin runs before login, because it resets the stored password hash that the login
        // is checked against.
        MgrUser admin = ensureAdmin();
        request.addHeader("token", admin.getToken());
        // The password is sent as Md5.MD5 of the plain text, the same value ensureAdmin stores
        // with setPwd.
        subject.login(new UsernamePasswordToken(ADMIN, Md5.MD5(ADMIN_PASSWORD)));
        // The domain id goes into a header and a request attribute as a String, and into the
        // session as a Long.
        Long domain = domainId();
        request.addHeader("domain", String.valueOf(domain));
        request.setAttribute("domain", String.valueOf(domain));
        request.setAttribute("username", ADMIN);
        request.getSession().setAttribute("domain", domain);
    }

    @AfterEach
    void unbind() {
        // Unbinds in the reverse order of binding. The entity manager must be unbound, or the next
        // test's bindResource throws because a resource is already bound to the factory.
        ThreadContext.unbindSubject();
        ThreadContext.unbindSecurityManager();
        EntityManagerHolder holder = (EntityManagerHolder) TransactionSynchronizationManager.unbindResource(entityManagerFactory);
        EntityManagerFactoryUtils.closeEntityManager(holder.getEntityManager());
        RequestContextHolder.resetRequestAttributes();
    }

    /**
     * Empties the persistence context held over the test, so that what follows reads the rows afresh, as the next
     * request of the running server would (entities created in this test are otherwise the same objects).
     */
    protected void nextRequest() {
        ((EntityManagerHolder) TransactionSynchronizationManager.getResource(entityManagerFactory)).getEntityManager().clear();
    }

    /** The text of a message key as the controllers answer it. */
    protected String msg(String key) {
        return messageUtil.getMessage(key);
    }

    /** A new portal user (unique name, enabled, level 1) with its own organisation, made as the portal makes it. */
    protected User newPortalUser() {
        User user = new User();
        // "u" plus the first 12 hex characters of a random UUID gives 13 characters, so names do
        // not collide across tests.
        user.setUsername("u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12));
        user.setName(user.getUsername());
        user.setGuid(UUID.randomUUID().toString().replace("-", ""));
        user.setDeleted(0);
        user.setCreatedAt(new Date());
        // The user is saved before createOrg so it has an id, and saved again so that changes
        // createOrg made to it are stored.
        userRepository.save(user);
        accountService.createOrg(user);
        return userRepository.save(user);
    }

    /** Id of the domain "default" that the server seeds at start. */
    protected Long domainId() {
        // Throws IllegalStateException when no undeleted domain is named "default".
        return domainRepository.findByDeleted(0).stream().filter(d -> "default".equals(d.getName()))
                .findFirst().orElseThrow(IllegalStateException::new).getId();
    }

    /**
     * The admin, its role of level 1 and its menu "*" are created only on first use; later tests
     * reuse them.
     */
    private MgrUser ensureAdmin() {
        MgrUser admin = mgrUserRepository.findByName(ADMIN);
        if (admin == null) {
            MgrMenu all = new MgrMenu();
            all.setName(ADMIN + "-all");
            all.setDescription("*");
            all.setCreatedAt(new Date());
            MgrRole role = new MgrRole();
            role.setName(ADMIN + "-role");
            role.setLevel(1);
            role.setCreatedAt(new Date());
            // The menu and the role are saved before being linked, so the admin refers to stored
            // rows.
            role.setMgrMenu(Collections.singletonList(mgrMenuRepository.save(all)));
            admin = new MgrUser();
            admin.setName(ADMIN);
            // A token of 32 hex characters, which is sent as the "token" header.
            admin.setToken(UUID.randomUUID().toString().replaceAll("-", ""));
            admin.setRoles(Collections.singletonList(mgrRoleRepository.save(role)));
        }
        // Reset on every call, so that a changed password, deactivation or counted failed logins
        // from an earlier test cannot block this sign-in.
        admin.setPwd(Md5.MD5(ADMIN_PASSWORD));
        admin.setActive(1);
        admin.setErrorLoginTime(0);
        return mgrUserRepository.save(admin);
    }
}
