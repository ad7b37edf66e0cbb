package com.lannetra.server.controller;

import com.lannetra.server.ManagementTestBase;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.PricePackageRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.User;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.harbor.ApiException;
import com.lannetra.server.harbor.api.ProductsApi;
import com.lannetra.server.harbor.model.Label;
import com.lannetra.server.service.AccountService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.jpa.EntityManagerFactoryUtils;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * What the management routes of tester t2 work on and the portal makes: a portal user with his organisation and
 * first department (made as the portal's first sign-in makes them, through AccountService) and a CPU-only price
 * package of the default domain.
 */
abstract class PortalFixture extends ManagementTestBase {

    @Autowired
    private AccountService accountService;
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private OrgConfigDepartmentRepository orgConfigDepartmentRepository;
    @Autowired
    protected PricePackageRepository pricePackageRepository;
    @Autowired
    @Qualifier("transactionManager")
    private PlatformTransactionManager transactionManager;
    @Autowired
    private WebApplicationContext webApplicationContext;

    /** The routes that read messages through a RequestContext find the context where the DispatcherServlet puts it. */
    @BeforeEach
    void exposeContext() {
        request.setAttribute(DispatcherServlet.WEB_APPLICATION_CONTEXT_ATTRIBUTE, webApplicationContext);
    }

    protected static String uid() {
        // Gives 32 hex characters with the dashes removed, so the 10- and 8-character prefixes
        // taken below are still random.
        return UUID.randomUUID().toString().replace("-", "");
    }

    protected <T> T inTransaction(Supplier<T> work) {
        // Commits when the work returns and rolls back if it throws a runtime exception; the
        // work's result is handed back.
        return new TransactionTemplate(transactionManager).execute(status -> work.get());
    }

    /** Forgets the entities loaded so far, so what follows reads the rows as they are in the database. */
    protected void clear() {
        // Detaches every managed entity, and changes not yet flushed are dropped, so flush first
        // if they must stay.
        EntityManagerFactoryUtils.getTransactionalEntityManager(entityManagerFactory).clear();
    }

    /** A new portal user's first department (its organisation, quotas and the user come with it). */
    protected OrgConfigDepartment newDepartment() {
        // Only the id leaves the transaction, so the department is read again after the commit.
        Long id = inTransaction(() -> {
            User user = new User();
            user.setUsername("t2-" + uid().substring(0, 10));
            user.setName(user.getUsername());
            user.setGuid(uid());
            user.setStatus(1);
            user.setDeleted(0);
            user = userRepository.save(user);
            return accountService.createDep(user, accountService.createOrg(user)).getId();
        });
        // Without this, findOne could hand back the cached instance instead of reading the
        // committed rows and its users.
        clear();
        return orgConfigDepartmentRepository.findOne(id);
    }

    protected static User userOf(OrgConfigDepartment department) {
        // Throws if the department has no users.
        return department.getUsers().get(0);
    }

    protected Domain domain() {
        return domainRepository.findOne(domainId());
    }

    protected K8sFactory k8s() throws Exception {
        return FactoryCollection.k8sFactory(domainId());
    }

    /** A package of 1 CPU and 1 GB memory that costs the given amount an hour. */
    protected PricePackage newPack(double cost) {
        PricePackage pack = new PricePackage();
        pack.setName("t2-pack-" + uid().substring(0, 8));
        pack.setGuid(uid());
        pack.setCpuNum(1);
        pack.setMemoryNum(1);
        pack.setGpuNum(0);
        pack.setSlice(1);
        pack.setCost(cost);
        pack.setType(1);
        pack.setStatus(1);
        pack.setDeleted(0);
        pack.setDomain(domain());
        return pricePackageRepository.save(pack);
    }

    protected ProductsApi harbor() throws Exception {
        return FactoryCollection.harborApi(domainId());
    }

    /** Puts project/repository:tag into the Harbor stand-in, as a docker push does. */
    protected void push(String image) throws Exception {
        // The push route sits at the server root, not under the API path, so "/api/v2.0" is cut
        // from the base.
        String base = harbor().getApiClient().getBasePath().replace("/api/v2.0", "");
        // The image goes into the query unencoded; the "/" and ":" of project/repository:tag are
        // legal there.
        HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/admin/push?image=" + image))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        if (answer.statusCode() != 200) {
            // Any status but 200 fails the test, with the response body as the message.
            throw new IllegalStateException(answer.body());
        }
    }

    /** The global label "active" that marks an image version as enabled. */
    protected Label activeLabel() throws Exception {
        try {
            // Every ApiException is taken to mean the label is already there; if it is not, the
            // lookup below finds nothing.
            harbor().labelsPost(new Label().name("active").scope("g").projectId(0));
        } catch (ApiException exists) {
            // made by an earlier run
        }
        // Scope "g" with project 0 is the global label; get(0) throws when the lookup returns
        // nothing.
        return harbor().labelsGet("g", "active", 0L, null, null).get(0);
    }
}
