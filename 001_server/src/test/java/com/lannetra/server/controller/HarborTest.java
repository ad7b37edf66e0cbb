/*
 * Creates image projects directly in Harbor through harbor(), then records each one as a
 * HarborProject row tied to a department's user. It then drives HarborController through version
 * status, remarks, version and project deletion, and making a project public and shared. Many
 * checks read back from the Harbor API as well as from the controller, which shows the change
 * reached Harbor and not only the database. repos() and delete() build the repository listing and
 * the deletion request used by both tests.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetra.server.dao.HarborProjectRepository;
import com.lannetra.server.entity.HarborProject;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.harbor.ApiException;
import com.lannetra.server.harbor.model.DetailedTag;
import com.lannetra.server.harbor.model.ProjectMetadata;
import com.lannetra.server.harbor.model.ProjectReq;
import com.lannetra.server.model.request.HarborRepoDeleteRequest;
import com.lannetra.server.model.request.HarborRepoPublicRequest;
import com.lannetra.server.model.request.HarborRepoRemarkRequest;
import com.lannetra.server.model.request.HarborRepoTagStatusRequest;
import com.lannetra.server.model.request.ShareHarborRequest;
import com.lannetra.server.model.response.ListHarborFrameResponse;
import com.lannetra.server.model.response.ListHarborRepoResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.model.response.ResultResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.BeanPropertyBindingResult;

/**
 * Users' image projects in the Harbor stand-in (made there and stored as the portal does) as the administrator
 * lists, enables, describes, shares and deletes them.
 */
class HarborTest extends PortalFixture {

    @Autowired
    private HarborController harborController;
    @Autowired
    private HarborProjectRepository harborProjectRepository;

    @Test
    void enablesDescribesAndDeletesImagesOfAProject() throws Exception {
        activeLabel();
        HarborProject project = newProject(newDepartment());
        String repo = project.getProjectName() + "/app";
        // Two tags of one repository, so the project should report one repository holding two
        // versions.
        push(repo + ":v1");
        push(repo + ":v2");

        // The project-name filter narrows the listing to this one project, giving a total of 1. A
        // project made with _public "false" is reported as Private.
        ResultListResponse<ListHarborFrameResponse> list = harborController.listProjects(project.getProjectName(), null, 0, null,
                null, 1, 10, request);
        assertEquals(0, list.getCode(), list.getMessage());
        assertEquals(1L, list.getTotal());
        assertEquals(1, list.getList().get(0).getRepoCount());
        assertEquals("Private", list.getList().get(0).getFlagValue());

        // The listing's repoId identifies the repository in the status, remark and delete requests
        // that follow.
        ListHarborRepoResponse found = repos(project).get(0);
        assertEquals(repo, found.getName());
        assertEquals(2, found.getVersionCount());
        Long repoId = found.getRepoId();

        HarborRepoTagStatusRequest status = new HarborRepoTagStatusRequest();
        status.setProjectId(project.getProjectId());
        status.setRepoId(repoId);
        status.setRepoTag("v1");
        // true turns v1 on. The effect is checked twice: as a label named active on the tag in
        // Harbor, and as the status flag in the portal's repository listing.
        status.setStatus(true);
        assertEquals(0, harborController.modTagStatus(status, request).getCode());
        assertTrue(harbor().repositoriesRepoNameTagsTagLabelsGet(repo, "v1").stream().anyMatch(l -> "active".equals(l.getName())));
        assertTrue(repos(project).get(0).getRepotags().stream().anyMatch(t -> "v1".equals(t.getName()) && t.getStatus()));

        HarborRepoRemarkRequest remark = new HarborRepoRemarkRequest();
        remark.setProjectId(project.getProjectId());
        remark.setRepoId(repoId);
        remark.setRemark("t2 app image");
        assertEquals(0, harborController.modRepoRemark(remark, request).getCode());
        assertEquals("t2 app image", repos(project).get(0).getRemark());

        // Deleting v2 must leave exactly v1 in Harbor's own tag list, not only in the portal's
        // listing.
        assertEquals(0, harborController.delHarborversion(delete(project, repoId, "v2"), request).getCode());
        assertEquals(Collections.singletonList("v1"),
                harbor().repositoriesRepoNameTagsGet(repo, null).stream().map(DetailedTag::getName).collect(Collectors.toList()));

        // Project deletion is expected to mark the stored row deleted (1) and to remove the
        // project from Harbor, which then answers 404.
        assertEquals(0, harborController.delHaroborproject(project.getProjectId(), request).getCode());
        clear();
        assertEquals(1, harborProjectRepository.findOne(project.getId()).getDeleted());
        assertEquals(404, assertThrows(ApiException.class, () -> harbor().projectsProjectIdGet(project.getProjectId())).getCode());
    }

    @Test
    void versionsToDeleteMustBeNamedAndExistAndAProjectIsMadePublicAndShared() throws Exception {
        OrgConfigDepartment department = newDepartment();
        HarborProject project = newProject(department);
        push(project.getProjectName() + "/app:v1");
        Long repoId = repos(project).get(0).getRepoId();

        // delete() with no tags sends an empty list, which is refused with code 3 before anything
        // is touched.
        ResultResponse res = harborController.delHarborversion(delete(project, repoId), request);
        assertEquals(3, res.getCode());
        assertEquals("Failed to get the image versions.", res.getMessage());
        // A tag the repository lacks is reported with code 1 and its name in the message. The
        // version count of 1 afterwards shows v1 was left in place.
        res = harborController.delHarborversion(delete(project, repoId, "v9"), request);
        assertEquals(1, res.getCode());
        assertEquals("[v9] could not be deleted.", res.getMessage());
        assertEquals(1, repos(project).get(0).getVersionCount());

        HarborRepoPublicRequest open = new HarborRepoPublicRequest();
        // -1 matches no project, so the lookup fails and nothing is changed.
        open.setId(-1L);
        open.setFlag(true);
        assertEquals("Failed to get the image project.", harborController.modRepoPublice(open, request).getMessage());
        open.setId(project.getProjectId());
        assertEquals(0, harborController.modRepoPublice(open, request).getCode());

        ShareHarborRequest share = new ShareHarborRequest();
        // The share request names the stored row's id (getId), not the Harbor project id, together
        // with the department ids to share with.
        share.setId(project.getId());
        share.setIds(Collections.singletonList(department.getId()));
        assertEquals(0, harborController.share(share, new BeanPropertyBindingResult(share, "req"), request).getCode());
        clear();
        // Making the project public is expected to set isPublic to 1 on the row and to show Public
        // in the listing. The share JSON's first entry must carry share 1.
        assertEquals(1, harborProjectRepository.findOne(project.getId()).getIsPublic());
        ListHarborFrameResponse listed = harborController.listProjects(project.getProjectName(), 1, 0, null, null, 1, 10, request)
                .getList().get(0);
        assertEquals("Public", listed.getFlagValue());
        assertEquals(1, listed.getShare().getJSONObject(0).getInt("share"));
    }

    private List<ListHarborRepoResponse> repos(HarborProject project) {
        // Asserts a zero code before returning, with the server's message as the failure text, so
        // callers can index the list directly.
        ResultListResponse<ListHarborRepoResponse> repos = harborController.listRepos(null, null, project.getProjectId().intValue(), request);
        assertEquals(0, repos.getCode(), repos.getMessage());
        return repos.getList();
    }

    /**
     * Called with no tags, the varargs array is empty, which gives the empty-list request the
     * second test relies on. Copying into an ArrayList makes the list resizable, unlike the
     * fixed-size view from Arrays.asList.
     */
    private static HarborRepoDeleteRequest delete(HarborProject project, Long repoId, String... tags) {
        HarborRepoDeleteRequest dto = new HarborRepoDeleteRequest();
        dto.setProjectId(project.getProjectId());
        dto.setRepoId(repoId);
        dto.setTags(new ArrayList<>(Arrays.asList(tags)));
        return dto;
    }

    /** A private image project of the department's user, made in Harbor and stored as the portal does. */
    private HarborProject newProject(OrgConfigDepartment department) throws Exception {
        // The name is the prefix plus the first ten characters of uid(), so uid() must return at
        // least ten characters.
        String name = "t2p" + uid().substring(0, 10);
        harbor().projectsPost(new ProjectReq().projectName(name).metadata(new ProjectMetadata()._public("false")));
        HarborProject project = new HarborProject();
        // The project id is read back by a name search, and get(0) assumes this project is the
        // first match.
        project.setProjectId(harbor().projectsGet(name, null, null, null, null).get(0).getProjectId().longValue());
        project.setProjectName(name);
        project.setOwner(userOf(department));
        project.setOrganization(department.getOrgConfig().getOrganization());
        project.setDepartment(department);
        project.setDomain(domain());
        project.setType(0);
        // isPublic 0 matches the private metadata sent to Harbor above, and deleted 0 is the
        // starting value the deletion check compares against.
        project.setIsPublic(0);
        project.setHarborStorage(-1);
        project.setDeleted(0);
        return harborProjectRepository.save(project);
    }
}
