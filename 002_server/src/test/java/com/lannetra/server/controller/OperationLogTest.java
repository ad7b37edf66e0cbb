/*
 * Verifies the security audit: a route with the logging annotation writes a log row even when it
 * fails, the department's log list is filtered by name, user and the caller's role, and pod events
 * are listed per namespace. The first test makes stopJob fail and reads the matching log back; the
 * second writes a log row and two events straight into their repositories and queries them. As in
 * ModelTest, the @BeforeEach binds a Shiro-wrapped request to the thread so code reading the
 * current request finds one.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetra.server.PortalTestBase;
import com.lannetra.server.dao.K8sEventRepository;
import com.lannetra.server.dao.OperationLogRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.K8sEvent;
import com.lannetra.server.entity.OperationLog;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.model.request.OLPodSortPageRequest;
import com.lannetra.server.model.request.OLSortPageRequest;
import com.lannetra.server.model.response.OperationLogModel;
import com.lannetra.server.model.response.OperationPodModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.shiro.web.servlet.ShiroHttpServletRequest;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** Security audit: the log the LogAnnotation aspect writes for a route, listed per department; pod events per namespace. */
class OperationLogTest extends PortalTestBase {

    @Autowired
    private OperationLogController controller;
    @Autowired
    private JobController jobController;
    @Autowired
    private OperationLogRepository operationLogRepository;
    @Autowired
    private K8sEventRepository k8sEventRepository;
    @Autowired
    private OrgConfigDepartmentRepository departmentRepository;
    @Autowired
    private PlatformTransactionManager transactionManager;

    @BeforeEach
    void shiroRequest() {
        // as the Shiro filter hands it on: the request's session is the signed-in subject's
        ShiroHttpServletRequest wrapped = new ShiroHttpServletRequest(request, request.getServletContext(), false);
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(wrapped, response));
    }

    /**
     * Up to 100 rows whose name matches the search, copied so callers can index into them.
     */
    private List<OperationLogModel> listed(String search) {
        OLSortPageRequest req = new OLSortPageRequest();
        req.setName(search);
        req.setSize(100);
        return new ArrayList<>(controller.listOperation(req, request).getList());
    }

    @Test
    void listsTheLogTheAspectWroteForAFailedRoute() {
        // A negative id from the current time matches no job, so the stop fails.
        long missing = -System.currentTimeMillis();
        MessageCodeException refused = assertThrows(MessageCodeException.class, () -> jobController.stopJob(missing));
        assertEquals("msg.job.not.exist", refused.getCode());

        OLSortPageRequest req = new OLSortPageRequest();
        req.setName("Stop training job");
        req.setUserId(user.getId());
        // The filter by route name and user, with a page of one, leaves a single row to read.
        req.setSize(1);
        OperationLogModel log = controller.listOperation(req, request).getList().iterator().next();
        assertEquals("Stop training job", log.getContent());
        assertEquals("The training job does not exist.", log.getErrorMessage());
        // -1 records that the route failed, with the exception's message kept as the error
        // message.
        assertEquals(-1, log.getRes());
        assertEquals(1, log.getResourceType());
        assertEquals(USERNAME, log.getUsername());
        // Created within the last minute, so this is the row this run wrote.
        assertTrue(System.currentTimeMillis() - log.getCreatedAt().getTime() < 60000);
    }

    @Test
    void aMemberSeesOnlyItsOwnLogsAndPodEventsAreListedPerNamespace() {
        String marker = "preempted-" + UUID.randomUUID();
        // Inside one transaction, so the department found here can be followed to its org config
        // and organization before the save.
        new TransactionTemplate(transactionManager).executeWithoutResult(s -> {
            OperationLog log = new OperationLog();
            log.setUsername("system");
            log.setName("system");
            log.setResourceName(marker);
            log.setResourceType(0);
            log.setRes(1);
            // The content holds one text per language; the listing picks the one for the request's
            // language.
            log.setContent("{\"zh\":\"回收\",\"en\":\"reclaimed\"}");
            log.setCreatedAt(new Date());
            log.setDuration(0L);
            log.setDomain(domain);
            log.setDepartment(departmentRepository.findOne(department.getId()));
            log.setOrganization(log.getDepartment().getOrgConfig().getOrganization());
            operationLogRepository.save(log);
        });
        // With English asked for, the listed content is the en text.
        request.addHeader("Accept-Language", "en-US");
        assertEquals("reclaimed", listed(marker).get(0).getContent());
        DepUsers membership = depUsersRepository.findByUserAndDepartment(user, department);
        membership.setType(3);
        depUsersRepository.save(membership);
        try {
            // A plain member, type 3, sees only their own logs, and this row belongs to the system
            // user.
            assertTrue(listed(marker).isEmpty());
        } finally {
            membership.setType(1);
            depUsersRepository.save(membership);
        }

        String namespace = UUID.randomUUID().toString().replace("-", "");
        // One Pod and one Node event in the same namespace; only the Pod event is listed.
        for (String kind : new String[]{"Pod", "Node"}) {
            K8sEvent event = new K8sEvent();
            event.setName(kind.toLowerCase() + "-1");
            event.setNamespace(namespace);
            event.setEventId(UUID.randomUUID().toString());
            event.setType("Warning");
            event.setReason("BackOff");
            event.setMessage("Back-off restarting failed container");
            event.setKind(kind);
            event.setFirstOccurrenceTime("2024-05-06 10:00:00 +0800 CST");
            event.setLastOccurrenceTime("2024-05-06 10:05:00 +0800 CST");
            k8sEventRepository.save(event);
        }
        OLPodSortPageRequest req = new OLPodSortPageRequest();
        req.setNamespace(namespace);
        List<OperationPodModel> events = new ArrayList<>(controller.listPodOperation(req).getList());
        assertEquals(1, events.size());
        assertEquals("pod-1", events.get(0).getName());
        assertEquals("Back-off restarting failed container", events.get(0).getMessage());
        // The listed time keeps the first 20 characters of the stored text, date, time and a
        // trailing space, and drops the offset and zone name.
        assertEquals("2024-05-06 10:05:00 ", events.get(0).getLastOccurrenceTime());
        // filtered to that day, compared with the stored text
        req.setStartTime(java.sql.Date.valueOf("2024-05-06"));
        // Start and end on the same day still match the event, so the end of the range includes
        // that whole day.
        req.setEndTime(req.getStartTime());
        assertEquals(1, controller.listPodOperation(req).getList().size());
    }
}
