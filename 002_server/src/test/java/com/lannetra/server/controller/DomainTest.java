package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lannetra.server.PortalTestBase;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.OrganizationQuotasRepository;
import com.lannetra.server.dao.ReferDurationRepository;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.OrganizationQuotas;
import com.lannetra.server.entity.ReferDuration;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.model.request.ReferDurationRequest;
import com.lannetra.server.model.response.DomainModel;
import com.lannetra.server.model.response.ListResultResponse;
import com.lannetra.server.model.response.ReferDurationModel;

import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class DomainTest extends PortalTestBase {

    @Autowired private DomainController domainController;
    @Autowired private ReferDurationRepository referDurationRepository;
    @Autowired private OrgConfigDepartmentRepository departmentRepository;
    @Autowired private OrganizationQuotasRepository organizationQuotasRepository;

    @Test
    void listsTheOrganisationsDomainWithItsServiceAddress() {
        ListResultResponse<DomainModel> res = domainController.list();
        DomainModel model = res.getList().stream().filter(d -> d.getId().equals(domain.getId())).findFirst().get();
        assertEquals(domain.getName(), model.getName());
        // The address shown is the one the factory holds for the domain.
        assertEquals(FactoryCollection.serviceAddr(domain.getId()), model.getServiceAddr());
    }

    @Test
    void listsADomainThatHasNoServiceAddress() throws Exception {
        Domain bare = new Domain();
        bare.setName("bare-" + UUID.randomUUID().toString().substring(0, 8));
        bare.setGuid(UUID.randomUUID().toString().replace("-", ""));
        bare.setType(0);
        bare.setStatus(1);
        bare.setDeleted(0);
        bare = domainRepository.save(bare);
        OrganizationQuotas quota = new OrganizationQuotas();
        // The quota row ties the domain to the user's organisation so that the list includes it.
        quota.setOrganization(request(() -> departmentRepository.findOne(department.getId()).getOrgConfig().getOrganization()));
        quota.setDomain(bare);
        quota.setStatus(1);
        quota.setDeleted(0);
        quota = organizationQuotasRepository.save(quota);
        try {
            Long bareId = bare.getId();
            DomainModel model = domainController.list().getList().stream().filter(d -> d.getId().equals(bareId)).findFirst().get();
            assertNull(model.getServiceAddr());
        } finally {
            organizationQuotasRepository.delete(quota);
            domainRepository.delete(bare);
        }
    }

    @Test
    void sumsTheUsageTimeOfTheTeamMembers() {
        OrgConfigDepartment team = newTeam("dom-" + UUID.randomUUID());
        // Times are in seconds.
        long now = System.currentTimeMillis() / 1000;
        // 3600 s of type 1 and 600 s of type 4, both inside the three-hour window below.
        refer(team, 1, now - 7200, now - 3600);
        refer(team, 4, now - 600, now);

        ReferDurationRequest dto = new ReferDurationRequest();
        dto.setDepId(team.getId());
        dto.setDomain(domain.getId());
        dto.setBegin(now - 10800);
        dto.setEnd(now);
        dto.setSort(0);
        dto.setType(1);
        ReferDurationModel row = first(domainController.referDuration(dto));
        assertEquals(USERNAME, row.getUsername());
        // Only the type 1 record counts: 7200 - 3600 = 3600 s.
        assertEquals(3600L, row.getTotalSeconds());
        dto.setType(3); // type 3 counts refer types 3 and 4
        assertEquals(600L, first(domainController.referDuration(dto)).getTotalSeconds());
        dto.setType(2);
        // With no matching records the user is still listed, with 0 seconds.
        assertEquals(0L, first(domainController.referDuration(dto)).getTotalSeconds());
        dto.setDepId(null); // no department: empty answer
        assertNull(((ListResultResponse<?>) domainController.referDuration(dto)).getList());
    }

    private void refer(OrgConfigDepartment team, int type, long start, long end) {
        ReferDuration d = new ReferDuration();
        d.setReferType(type);
        d.setUser(user);
        d.setDepartment(team);
        d.setDomain(domain);
        d.setStart(new Date(start * 1000));
        // Date takes milliseconds.
        d.setEnd(new Date(end * 1000));
        referDurationRepository.save(d);
    }

    @SuppressWarnings("unchecked")
    private ReferDurationModel first(Object res) {
        return ((ListResultResponse<ReferDurationModel>) res).getList().iterator().next();
    }
}
