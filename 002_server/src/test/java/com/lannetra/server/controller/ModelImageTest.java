package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetra.server.PortalTestBase;
import com.lannetra.server.dao.HarborProjectRepository;
import com.lannetra.server.dao.PermissionRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.entity.HarborProject;
import com.lannetra.server.entity.Permission;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.model.request.IdsRequest;
import com.lannetra.server.model.request.ImageAllSearchRequest;
import com.lannetra.server.model.request.ImageRepoNamesRequest;
import com.lannetra.server.model.request.ImageSelectRequest;
import com.lannetra.server.model.request.ImageSelectsRequest;
import com.lannetra.server.model.request.NewRepoRequest;
import com.lannetra.server.model.request.RepoDepSelectRequest;
import com.lannetra.server.model.request.UpdateImageRequest;
import com.lannetra.server.model.response.DepSelectModel;
import com.lannetra.server.model.response.ImageModel;
import com.lannetra.server.model.response.ImageTagInfoModel;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.service.CommonService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.shiro.web.servlet.ShiroHttpServletRequest;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** The user's image repositories in the registry stand-in: listed with their tags, switched, described, shared and deleted. */
class ModelImageTest extends PortalTestBase {

    @Autowired
    private ModelImageController controller;
    @Autowired
    private AccountImageController accountImageController;
    @Autowired
    private HarborProjectRepository harborProjectRepository;
    @Autowired
    private PermissionRepository permissionRepository;
    @Autowired
    private ResourceRepository resourceRepository;
    @Autowired
    private CommonService commonService;

    @BeforeEach
    void shiroRequest() {
        // as the Shiro filter hands it on: the request's session is the signed-in subject's (read by the log aspect)
        ShiroHttpServletRequest wrapped = new ShiroHttpServletRequest(request, request.getServletContext(), false);
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(wrapped, response));
    }

    /** An image group of the user, made through the image group route. */
    private HarborProject group() throws Exception {
        // The random ten-character suffix keeps group names unique across tests and runs, so the
        // lookup by domain and name below finds only this group.
        String name = "tfive" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        NewRepoRequest req = new NewRepoRequest();
        req.setName(name);
        req.setPublicType(0);
        // Code 1 means success throughout these controllers. The lookup reads the live row the
        // route wrote; deleted 0 is live, and deleteRepos sets it to 1.
        assertEquals(1, accountImageController.newRepo(req, request).getCode());
        return harborProjectRepository.findTopByDomainAndProjectNameAndDeleted(domain, name, 0);
    }

    /** The registry stand-in's docker push. */
    private static void push(String image) throws Exception {
        // The image reference goes into the query string as is. URI.create throws on characters a
        // URI does not allow, and the names built here use none.
        HttpResponse<String> pushed = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:8083/admin/push?image=" + image)).POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString());
        // The response body is the failure message, so a refused push shows the server's reason.
        assertEquals(200, pushed.statusCode(), pushed.body());
    }

    private ImageModel listed(String group) throws Exception {
        // This is an unfiltered search narrowed in memory to one group, so other groups of the
        // same user do not interfere. It returns null when the group lists no image.
        List<ImageModel> images = controller.getAllImageList(new ImageAllSearchRequest(), request).getList();
        return images.stream().filter(i -> group.equals(i.getProjectName())).findFirst().orElse(null);
    }

    private static Map<String, Integer> states(ImageModel image) {
        // Collectors.toMap throws on a repeated tag, so a duplicated tag in the listing fails the
        // test instead of being merged.
        return image.getTagList().stream().collect(Collectors.toMap(ImageTagInfoModel::getTag, ImageTagInfoModel::getState));
    }

    private ImageSelectRequest tag(String repo, String tag) {
        ImageSelectRequest req = new ImageSelectRequest();
        req.setRepoName(repo);
        req.setTag(tag);
        return req;
    }

    /** Switching images on and off is a department permission; a level-1 member holds every permission there is. */
    private void statusPermission() {
        // The row is inserted only when missing, so repeated calls within and across tests share
        // one permission. It must exist before activeImage is called.
        if (permissionRepository.findByPermissionLike("image:status").isEmpty()) {
            Permission p = new Permission();
            p.setName("image status");
            p.setPermission("image:status");
            p.setState(1);
            p.setType(0);
            permissionRepository.save(p);
        }
    }

    @Test
    void listsSwitchesDescribesSharesAndDeletesTheImagesOfAGroup() throws Exception {
        HarborProject group = group();
        String repo = group.getProjectName() + "/mnist";
        // v2 is pushed second. The listed address asserted below ends in v2.
        push(repo + ":v1");
        push(repo + ":v2");

        ImageModel image = listed(group.getProjectName());
        assertEquals("mnist", image.getName());
        // Fresh tags list with state 0. Activation turns a tag to 1 and deactivation back to 0.
        assertEquals(Map.of("v1", 0, "v2", 0), states(image));
        assertEquals(1, image.getPermission());
        assertEquals(USERNAME, image.getUserName());
        // The listing gives the external registry host. The environment in the last test uses
        // harborDomain instead.
        assertEquals(FactoryCollection.harborDomainExternal(domain.getId()) + "/" + repo + ":v2", image.getAddress());

        statusPermission();
        assertEquals(1, controller.activeImage(tag(repo, "v1"), request).getCode());
        // Activation is checked in the registry itself, as an "active" label on the tag, and not
        // only in the portal's listing.
        assertTrue(commonService.getHarborImage(domain.getId(), repo, "v1").getLabels().stream().anyMatch(l -> "active".equals(l.getName())));
        assertEquals(Map.of("v1", 1, "v2", 0), states(listed(group.getProjectName())));
        assertEquals(1, controller.inactiveImage(tag(repo, "v1"), request).getCode());
        assertEquals(Map.of("v1", 0, "v2", 0), states(listed(group.getProjectName())));

        UpdateImageRequest update = new UpdateImageRequest();
        update.setRepoName(repo);
        update.setDescription("handwritten digits");
        assertEquals(1, controller.updateImage(update, request).getCode());
        assertEquals("handwritten digits", listed(group.getProjectName()).getDescription());

        ImageSelectsRequest oneTag = new ImageSelectsRequest();
        oneTag.setRepoName(repo);
        oneTag.setTags(List.of("v1"));
        // Deleting one tag keeps the repository, with v2 left in it.
        assertEquals(1, controller.deleteImage(oneTag, request).getCode());
        assertEquals(Map.of("v2", 0), states(listed(group.getProjectName())));

        Long projectId = group.getProjectId();
        // The group was made with publicType 0, so one call to changePublic leaves isPublic at 1.
        assertEquals(1, controller.changePublic(projectId, request).getCode());
        assertEquals(1, harborProjectRepository.findByProjectIdAndDomain(projectId, domain).getIsPublic());
        // get() throws if the user's department is missing from the list. It starts unshared
        // (status 0) and reads 1 after repoShare.
        DepSelectModel dep = controller.RepoShareDeps(projectId, request).getList().stream()
                .filter(d -> d.getId().equals(department.getId())).findFirst().get();
        assertEquals(0, dep.getStatus());
        RepoDepSelectRequest share = new RepoDepSelectRequest();
        share.setProjectId(projectId);
        share.setGroupSelects(List.of(department.getId()));
        assertEquals(1, controller.repoShare(share, request).getCode());
        assertEquals(1, controller.RepoShareDeps(projectId, request).getList().stream()
                .filter(d -> d.getId().equals(department.getId())).findFirst().get().getStatus());

        // a group that still holds images stays
        IdsRequest groups = new IdsRequest();
        groups.setIds(List.of(projectId));
        // Refused with code 0 because mnist still holds v2.
        ResultResponse refused = controller.deleteRepos(groups, request);
        assertEquals(0, refused.getCode());
        assertEquals("Failed to delete the image.", refused.getMessage());
        ImageRepoNamesRequest repos = new ImageRepoNamesRequest();
        repos.setRepoNames(List.of(repo));
        // The batch removes the whole repository, after which the group can go.
        assertEquals(1, controller.deleteImagesBatch(repos, request).getCode());
        assertEquals(1, controller.deleteRepos(groups, request).getCode());
        // The row is kept and marked deleted, while the registry project is gone, so fetching it
        // throws ApiException.
        assertEquals(1, harborProjectRepository.findByProjectIdAndDomain(projectId, domain).getDeleted());
        assertThrows(com.lannetra.server.harbor.ApiException.class, () -> FactoryCollection.harborApi(domain.getId()).projectsProjectIdGet(projectId));
    }

    @Test
    void aRepositoryHoldingOnlyOriginTagsIsListedWithTheOtherImagesOfItsGroup() throws Exception {
        HarborProject group = group();
        push(group.getProjectName() + "/base:v1-origin");
        push(group.getProjectName() + "/mnist:v1");
        Map<String, ImageModel> images = controller.getAllImageList(new ImageAllSearchRequest(), request).getList().stream()
                .filter(i -> group.getProjectName().equals(i.getProjectName())).collect(Collectors.toMap(ImageModel::getName, i -> i));
        // The -origin tag is not listed as a tag, but its repository still appears, with an empty
        // tag list.
        assertEquals(Map.of("v1", 0), states(images.get("mnist")));
        assertTrue(images.get("base").getTagList().isEmpty());
    }

    @Test
    void keepsImagesAnEnvironmentUsesAndAnswersMissingGroupsAndRepositories() throws Exception {
        HarborProject group = group();
        String repo = group.getProjectName() + "/serve";
        push(repo + ":v1");
        push(repo + ":v2");
        Resource env = new Resource();
        env.setName("env-" + group.getProjectName());
        // The environment refers to v1 through harborDomain. The in-use checks below recognise
        // this form.
        env.setImage(FactoryCollection.harborDomain(domain.getId()) + "/" + repo + ":v1");
        env.setDomain(domain);
        env.setDeleted(0);
        Long envId = resourceRepository.save(env).getId();
        // The finally block removes the environment even when an assertion fails, so it cannot
        // block deletions elsewhere.
        try {
            ImageSelectsRequest oneTag = new ImageSelectsRequest();
            oneTag.setRepoName(repo);
            oneTag.setTags(List.of("v1"));
            ResultResponse res = controller.deleteImage(oneTag, request);
            assertEquals(0, res.getCode());
            assertEquals("The image tag is in use and cannot be deleted.", res.getMessage());
            // Null tags ask for the whole repository, which changes the refusal message from tag
            // to image.
            oneTag.setTags(null);
            assertEquals("The image is in use and cannot be deleted.", controller.deleteImage(oneTag, request).getMessage());
            ImageRepoNamesRequest repos = new ImageRepoNamesRequest();
            repos.setRepoNames(List.of(repo));
            // The batch route throws instead of returning a code. The refused repository names are
            // carried as message arguments.
            MessageCodeException batch = assertThrows(MessageCodeException.class, () -> controller.deleteImagesBatch(repos, request));
            assertEquals("msg.image.can.not.delete.batch", batch.getCode());
            assertArrayEquals(new String[]{repo}, batch.getArgs());
            // None of the refused attempts removed anything.
            assertEquals(Map.of("v1", 0, "v2", 0), states(listed(group.getProjectName())));
        } finally {
            resourceRepository.deleteById(envId);
        }

        IdsRequest none = new IdsRequest();
        // -1 matches no project.
        none.setIds(List.of(-1L));
        assertEquals("The image repository does not exist.", controller.deleteRepos(none, request).getMessage());
        statusPermission();
        // Nothing was ever pushed to "none", so activation is answered with code 0 and a message,
        // not an exception.
        ResultResponse missing = controller.activeImage(tag(group.getProjectName() + "/none", "v1"), request);
        assertEquals(0, missing.getCode());
        assertEquals("The image repository does not exist.", missing.getMessage());
        // True only when the user has a non-empty email.
        assertEquals(user.getEmail() != null && !user.getEmail().isEmpty(), controller.isBindingEmail().isaBoolean());
    }
}
