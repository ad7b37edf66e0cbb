/*
 * Drives DomainController directly with the base class's request, both against the default domain
 * and against throwaway Domain rows saved through the repository. defaultConfigs() reads the
 * default domain's configuration list on each call. The tests reuse that list as the payload for
 * test, add and edit requests, so every request carries settings the server already holds. The
 * checks cover listing, the connection test, refusal of a new domain and of a taken name,
 * disabling and soft deletion, the expiry reminder written by OrgService, and disabling an
 * organisation inside the domain.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetra.server.ManagementTestBase;
import com.lannetra.server.dao.AccountNoticePushRepository;
import com.lannetra.server.dao.OrganizationRepository;
import com.lannetra.server.entity.AccountNoticePush;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.User;
import com.lannetra.server.model.request.AddDomainRequest;
import com.lannetra.server.model.request.EditDomainOrgStatusRequest;
import com.lannetra.server.model.request.EditDomainRequest;
import com.lannetra.server.model.response.BaseDomainResponse;
import com.lannetra.server.model.response.ListDomainOrgResponse;
import com.lannetra.server.model.response.ListDomainResponse;
import com.lannetra.server.model.response.OperationResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.service.OrgService;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.BeanPropertyBindingResult;

class DomainTest extends ManagementTestBase {

    @Autowired
    private DomainController domainController;
    @Autowired
    private OrganizationRepository organizationRepository;
    @Autowired
    private AccountNoticePushRepository accountNoticePushRepository;
    @Autowired
    private OrgService orgService;

    /**
     * Takes the configs of the first entry that getDomain returns for the default domain id, so it
     * throws IndexOutOfBoundsException if that list comes back empty.
     */
    private List<BaseDomainResponse> defaultConfigs() {
        return domainController.getDomain(domainId(), request).getList().get(0).getConfigs();
    }

    /**
     * findFirst().get() throws NoSuchElementException when no config has the key, which fails the
     * calling test. Writing key.equals(...) rather than the reverse means a config with a null key
     * is skipped instead of throwing.
     */
    private static String value(List<BaseDomainResponse> configs, String key) {
        return configs.stream().filter(c -> key.equals(c.getKey())).findFirst().get().getValue();
    }

    @Test
    void listsAndChecksTheDefaultDomain() throws Exception {
        // The stream below searches only this one returned page, so the default domain must appear
        // within it.
        ResultListResponse<ListDomainResponse> list = domainController.listDomain(null, 1, 1, 100, request);
        assertEquals(0, list.getCode());
        ListDomainResponse dflt = list.getList().stream().filter(d -> d.getId().equals(domainId())).findFirst().get();
        assertEquals("default", dflt.getName());
        // The platform IP shown for a domain is expected to be the value of its ai.service.address
        // config.
        assertEquals(value(dflt.getConfigs(), "ai.service.address"), dflt.getPlatformIp());

        List<BaseDomainResponse> configs = defaultConfigs();
        assertEquals("https://127.0.0.1:6443", value(configs, "k8s.server.url"));
        AddDomainRequest test = new AddDomainRequest();
        test.setName("check");
        // The default domain's own settings are sent back unchanged, so a zero code means the
        // server accepts the settings it already holds.
        test.setConfigs(configs);
        // The controller is called directly, so an empty BeanPropertyBindingResult is passed where
        // MVC binding would supply one; it carries no errors.
        OperationResponse res = domainController.testDomain(test, new BeanPropertyBindingResult(test, "req"), request);
        assertEquals(0, res.getCode(), res.getMessage());
    }

    @Test
    void refusesANewDomainAndATakenNameAndDisablesAndDeletesADomain() throws Exception {
        AddDomainRequest add = new AddDomainRequest();
        add.setName("d-" + UUID.randomUUID());
        add.setType(0);
        add.setConfigs(defaultConfigs());
        OperationResponse res = domainController.addDomain(add, new BeanPropertyBindingResult(add, "req"), request);
        // Code 3 with the licence message means a second domain cannot be added this way, which is
        // why the next step saves one straight through the repository.
        assertEquals(3, res.getCode());
        assertEquals(msg("msg.domain.license.notallow"), res.getMessage());

        // Saved by hand with status 1 and deleted 0 so the edit, status and delete calls have a
        // domain other than the default one; the later assertions compare against these starting
        // values.
        Domain other = new Domain();
        other.setName("d-" + UUID.randomUUID());
        // A random UUID with its dashes removed gives a 32-character guid.
        other.setGuid(UUID.randomUUID().toString().replace("-", ""));
        other.setType(0);
        other.setStatus(1);
        other.setDeleted(0);
        other.setCreatedAt(new Date());
        domainRepository.save(other);
        nextRequest();
        EditDomainRequest edit = new EditDomainRequest();
        edit.setId(other.getId());
        edit.setType(0);
        // "default" is the default domain's name, as asserted in the first test, so this rename
        // must be refused with code 3 and the name-exists message.
        edit.setName("default");
        edit.setConfigs(defaultConfigs());
        res = domainController.editDomain(edit, new BeanPropertyBindingResult(edit, "req"), request);
        assertEquals(3, res.getCode());
        assertEquals(msg("msg.domain.name.exist"), res.getMessage());

        // statusDomain takes no target status and is expected to turn status 1 into 0. delDomain
        // is expected to mark the row deleted rather than remove it, since findOne below still
        // returns it.
        assertEquals(0, domainController.statusDomain(other.getId(), request).getCode());
        assertEquals(0, domainController.delDomain(other.getId(), request).getCode());
        nextRequest();
        Domain back = domainRepository.findOne(other.getId());
        assertEquals(0, back.getStatus());
        assertEquals(1, back.getDeleted());
        // Long.MAX_VALUE is used as an id no saved domain has, so the lookup yields the not-exist
        // message.
        assertEquals(msg("msg.domain.exist.error"), domainController.getDomain(Long.MAX_VALUE, request).getMessage());
    }

    @Test
    void remindsTheOrganisationOfItsExpiryWithoutAnSmsTemplate() throws Exception {
        User user = newPortalUser();
        Organization org = organizationRepository.findOne(user.getOrganization().getId());
        org.setStatus(1);
        // 72 * 3600 * 1000L is 259,200,000 ms, which puts the end date 72 hours ahead, the same
        // figure passed as "72" below.
        org.setExpEnd(new Date(System.currentTimeMillis() + 72 * 3600 * 1000L));
        organizationRepository.save(org);
        nextRequest();

        // Called directly on the service. The #org# and #time# placeholders of the template are
        // expected to be filled in a single push for the organisation's user.
        orgService.quartz_Recovery(org.getId(), "Lannetra", "", "", "expiry", "#org# expires in #time#", "72", "");
        // The specification matches on the joined user's id, so pushes left for other users by
        // earlier tests are not counted.
        List<AccountNoticePush> pushes = accountNoticePushRepository.findAll(
                (root, query, cb) -> cb.equal(root.get("user").get("id"), user.getId()));
        assertEquals(1, pushes.size());
        // The "72" passed above is expected to appear in the content as 3, followed by the unit
        // suffix the service appends.
        assertEquals(org.getName() + " expires in 3天", pushes.get(0).getContent());
    }

    @Test
    void disablesAnOrganisationInTheDomain() throws Exception {
        User user = newPortalUser();
        nextRequest();
        // Filtering by the new user's username narrows the list to that user's organisation, so
        // get(0) is that organisation; a newly made organisation is listed with status 1.
        ListDomainOrgResponse org = domainController.listDomainOrg(user.getUsername(), domainId(), null, 1, 10, request).getList().get(0);
        assertEquals(user.getOrganization().getId(), org.getId());
        assertEquals(1, org.getStatus());

        EditDomainOrgStatusRequest req = new EditDomainOrgStatusRequest();
        req.setDomain(domainId());
        req.setIds(Collections.singletonList(org.getId()));
        // Status 0 is applied to every id in the list, which here holds only the one organisation.
        req.setStatus(0);
        assertEquals(0, domainController.editDomainOrgStatus(req, new BeanPropertyBindingResult(req, "req"), request).getCode());
        nextRequest();
        // Filtering by status 0 now returns the organisation with the disabled label, and
        // filtering by status 1 returns nothing.
        List<ListDomainOrgResponse> disabled = domainController.listDomainOrg(user.getUsername(), domainId(), 0, 1, 10, request).getList();
        assertEquals(1, disabled.size());
        assertEquals(msg("msg.domain.disabled"), disabled.get(0).getStatusZh_cn());
        assertTrue(domainController.listDomainOrg(user.getUsername(), domainId(), 1, 1, 10, request).getList().isEmpty());
    }
}
