/*
 * Tests the market of GitLab projects against the domain's GitLab instance. publish creates a
 * project with a README and a commit through gitlab4j, and listed calls the controller's
 * name-filtered listing, which syncs local GitlabProject rows with GitLab. File reads and tree
 * listings then go through the stored row id. Further tests check that a listing drops stale rows
 * of its own domain, refreshes descriptions, leaves other domains' rows alone and stores its own
 * row even when another domain holds the same project id. A last test checks that the model
 * library list removes other users' private projects before it cuts a page. Each name gets a
 * random 8-character suffix, so the name filter isolates each test's projects on the shared
 * GitLab.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lannetra.server.PortalTestBase;
import com.lannetra.server.dao.GitlabProjectEntityRepository;
import com.lannetra.server.dao.GitlabProjectRepository;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.GitlabProject;
import com.lannetra.server.entity.GitlabProjectEntity;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.model.request.GitlanProjectFileListRequest;
import com.lannetra.server.model.request.GitlanProjectPageRequest;
import com.lannetra.server.model.response.GitlabProjectFileListResponse;
import com.lannetra.server.model.response.GitlabProjectGetResponse;
import com.lannetra.server.model.response.GitlabProjectResponse;
import com.lannetra.server.request.ModelLibraryListRequest;
import com.lannetra.server.service.GitlabProjectService;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.gitlab4j.api.GitLabApi;
import org.gitlab4j.api.models.CommitAction;
import org.gitlab4j.api.models.Project;
import org.gitlab4j.api.models.TreeItem;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/** The AI market: GitLab projects of the domain, copied to local rows on each listing and read file by file. */
class GitlabTest extends PortalTestBase {

    @Autowired
    private GitlabController controller;
    @Autowired
    private GitlabProjectRepository gitlabProjectRepository;
    @Autowired
    private GitlabProjectService projectService;
    @Autowired
    private GitlabProjectEntityRepository libraryRows;
    @Autowired
    private ApplicationContext context;

    /** A project made on GitLab the way a publisher makes one: README plus further files pushed in a commit. */
    private Project publish(String name, String description) throws Exception {
        // The client for the test domain; the sync test uses the same factory call to update the
        // project later.
        GitLabApi gitlab = FactoryCollection.gitlabApi(domain.getId());
        // GitLab writes README.md itself, and the read test expects its content to be "# " plus
        // the name and a newline.
        Project project = gitlab.getProjectApi().createProject(new Project().withName(name).withDescription(description)
                .withInitializeWithReadme(true));
        // A text file under docs/ gives the tree a directory; the four-byte file is sent
        // BASE64-encoded so that reading it back yields the same Base64 text and a picture flag.
        List<CommitAction> files = List.of(
                new CommitAction().withAction(CommitAction.Action.CREATE).withFilePath("docs/guide.md").withContent("guide"),
                new CommitAction().withAction(CommitAction.Action.CREATE).withFilePath("logo.png")
                        .withEncoding(org.gitlab4j.api.Constants.Encoding.BASE64)
                        .withContent(Base64.getEncoder().encodeToString(new byte[]{(byte) 0x89, 'P', 'N', 'G'})));
        // The commit goes to branch "main"; the three null arguments are left unset.
        gitlab.getCommitsApi().createCommit(project.getId(), "main", "add files", null, null, null, files);
        return project;
    }

    private List<GitlabProjectResponse> listed(String name) throws Exception {
        GitlanProjectPageRequest req = new GitlanProjectPageRequest();
        req.setName(name);
        // Copied into a new ArrayList so the tests can index and size it.
        return new ArrayList<>(controller.getGitlabProjectList(req, request).getList());
    }

    /** A stored row of the project id in a second domain, made for the test and removed with its domain after. */
    private GitlabProject storedInOtherDomain(String name, Long projectId) {
        // A separate domain is saved first so the row can reference it; its guid is a UUID without
        // dashes.
        Domain other = new Domain();
        other.setName("other-" + UUID.randomUUID().toString().substring(0, 8));
        other.setGuid(UUID.randomUUID().toString().replace("-", ""));
        other.setType(0);
        other.setStatus(1);
        other.setDeleted(0);
        GitlabProject row = new GitlabProject();
        row.setProjectId(projectId);
        row.setName(name);
        // Labels are set to an empty string, not null.
        row.setProjectLabels("");
        row.setDomain(domainRepository.save(other));
        return gitlabProjectRepository.save(row);
    }

    private void remove(GitlabProject row) {
        // Guarded because a listing may already have deleted the row; only an existing id is
        // deleted.
        if (gitlabProjectRepository.existsById(row.getId())) {
            gitlabProjectRepository.deleteById(row.getId());
        }
        // The domain is deleted after its row, since the row refers to it.
        domainRepository.delete(row.getDomain());
    }

    /**
     * A null path means the project root: the README for a read and the top level for a tree
     * listing.
     */
    private GitlanProjectFileListRequest file(Long id, String path) {
        GitlanProjectFileListRequest req = new GitlanProjectFileListRequest();
        req.setId(id);
        req.setFilePath(path);
        return req;
    }

    @Test
    void listsAProjectPublishedOnGitlabAndReadsItsFiles() throws Exception {
        String name = "market-" + UUID.randomUUID().toString().substring(0, 8);
        Project project = publish(name, "a model for tests");

        List<GitlabProjectResponse> list = listed(name);
        // The random name matches only the project just published, so exactly one row comes back.
        assertEquals(1, list.size());
        GitlabProjectResponse row = list.get(0);
        assertEquals(project.getId(), row.getProjectId());
        assertEquals("a model for tests", row.getDescribe());
        assertEquals(project.getHttpUrlToRepo(), row.getHttpRepo());
        // A project that is only listed has no type set.
        assertNull(row.getType());

        GitlabProjectGetResponse readme = controller.getGitlabProject(file(row.getId(), null), request);
        assertEquals("# " + name + "\n", readme.getContent());
        // Text content comes back plain with the picture flag false, while logo.png comes back as
        // Base64 with the flag true.
        assertEquals(false, readme.getIsPic());
        GitlabProjectGetResponse logo = controller.getGitlabProject(file(row.getId(), "logo.png"), request);
        assertEquals(true, logo.getIsPic());
        assertEquals(Base64.getEncoder().encodeToString(new byte[]{(byte) 0x89, 'P', 'N', 'G'}), logo.getContent());

        // Entries are keyed by path, and toMap would throw IllegalStateException on a duplicate
        // path; the root listing holds only top-level entries.
        Map<String, GitlabProjectFileListResponse> tree = controller.getGitlabProjectFileList(file(row.getId(), null), request)
                .getList().stream().collect(Collectors.toMap(GitlabProjectFileListResponse::getPath, Function.identity()));
        // Copying the keys through a TreeSet sorts them, so the check does not depend on the order
        // the API returns.
        assertEquals(List.of("README.md", "docs", "logo.png"), new ArrayList<>(new java.util.TreeSet<>(tree.keySet())));
        assertEquals(TreeItem.Type.TREE, tree.get("docs").getType());
        // Size is the README's length as a string; for a name like "market-" plus 8 characters
        // (15), "# " + name + "\n" is 18 characters, so "18".
        assertEquals(String.valueOf(("# " + name + "\n").length()), tree.get("README.md").getSize());
        assertNotNull(tree.get("README.md").getCommittedDate());
        // Listing the "docs" directory returns its file with the full path.
        assertEquals("docs/guide.md", controller.getGitlabProjectFileList(file(row.getId(), "docs"), request)
                .getList().iterator().next().getPath());
    }

    @Test
    void syncDropsRowsGitlabNoLongerHasAndRefreshesDescriptions() throws Exception {
        String name = "market-" + UUID.randomUUID().toString().substring(0, 8);
        Project project = publish(name, "first words");
        GitlabProject stale = new GitlabProject();
        // A negative id built from the clock matches no GitLab project, and the name ends in
        // "-gone" so the name filter would match it.
        stale.setProjectId(-System.currentTimeMillis());
        stale.setName(name + "-gone");
        stale.setProjectLabels("");
        stale.setDomain(domain);
        stale = gitlabProjectRepository.save(stale);
        // the listing filtered by name would show the stale row as well
        assertEquals(1, listed(name).size());
        // The stale row is deleted from the table, not only hidden.
        assertNull(gitlabProjectRepository.findOne(stale.getId()));

        // The description changes on GitLab only; the next listing must copy it into the local
        // row.
        FactoryCollection.gitlabApi(domain.getId()).getProjectApi().updateProject(project.withDescription("second words"));
        assertEquals("second words", listed(name).get(0).getDescribe());

        // The id of the deleted stale row; both read endpoints must throw MessageCodeException
        // with code msg.project.not.exist.
        Long missing = stale.getId();
        MessageCodeException refused = assertThrows(MessageCodeException.class,
                () -> controller.getGitlabProject(file(missing, null), request));
        assertEquals("msg.project.not.exist", refused.getCode());
        refused = assertThrows(MessageCodeException.class, () -> controller.getGitlabProjectFileList(file(missing, null), request));
        assertEquals("msg.project.not.exist", refused.getCode());
    }

    @Test
    void listingKeepsTheStoredProjectsOfOtherDomains() throws Exception {
        String name = "market-" + UUID.randomUUID().toString().substring(0, 8);
        publish(name, "ours");
        // This row also matches the name filter and has a negative project id unknown to GitLab,
        // yet it belongs to another domain.
        GitlabProject theirs = storedInOtherDomain(name + "-theirs", -System.currentTimeMillis());
        try {
            // The listing shows only this domain's project and must not delete the other domain's
            // row either.
            assertEquals(1, listed(name).size());
            assertNotNull(gitlabProjectRepository.findOne(theirs.getId()));
        } finally {
            // Removes the extra row and domain even when an assertion fails.
            remove(theirs);
        }
    }

    @Test
    void listingStoresItsOwnRowForAProjectIdAnotherDomainAlsoHas() throws Exception {
        String name = "market-" + UUID.randomUUID().toString().substring(0, 8);
        Project project = publish(name, "ours");
        // The other domain's row carries the same GitLab project id as the one just published.
        GitlabProject theirs = storedInOtherDomain(name, project.getId());
        try {
            List<GitlabProjectResponse> list = listed(name);
            assertEquals(1, list.size());
            // The listed row belongs to this domain, so the listing stored a new row instead of
            // reusing the other domain's row.
            assertEquals(domain.getId(), gitlabProjectRepository.findOne(list.get(0).getId()).getDomain().getId());
            // The other domain's row is untouched: its description, never set, stays null.
            assertNull(gitlabProjectRepository.findOne(theirs.getId()).getDescribe());
        } finally {
            remove(theirs);
        }
    }

    /** An enabled model library row of another user, public (1) or private (0), with no project behind it on GitLab. */
    private GitlabProjectEntity othersLibrary(String owner, int publicFlag) {
        // The rows belong to user -1 and a negative project id from nanoTime; the name, owner and
        // path all equal owner, so a search for owner matches both rows.
        return libraryRows.save(GitlabProjectEntity.builder().userId(-1L).gitlabProjectId(-System.nanoTime()).modelName(owner)
                .publicFlag(publicFlag).projectOwner(owner).projectPath(owner).status(1).projectType(1).domainId(domain.getId()).build());
    }

    @Test
    void modelLibraryListLeavesOutOthersPrivateProjectsBeforePaging() throws Exception {
        new LibraryProjects(context, user, domain.getId());
        String owner = "owner-" + UUID.randomUUID().toString().substring(0, 8);
        GitlabProjectEntity open = othersLibrary(owner, 1);
        // The public row is dated a minute earlier, so the two rows differ in creation time.
        open.setCreateTime(new Date(System.currentTimeMillis() - 60000));
        open = libraryRows.save(open);
        GitlabProjectEntity hidden = othersLibrary(owner, 0);
        try {
            ModelLibraryListRequest req = new ModelLibraryListRequest();
            req.setSearch(owner);
            req.setPageSize(1);
            // With a page size of one, filtering after paging could leave a page holding only the
            // private row; both total and page must count the public row alone.
            Map<String, Object> page = projectService.getModelLibraryListV3ForUser(req, 1);
            assertEquals(1L, page.get("total"));
            assertEquals(1, ((List<?>) page.get("list")).size());
        } finally {
            // Deletes both rows whatever the assertions did.
            libraryRows.delete(List.of(open, hidden));
        }
    }
}
