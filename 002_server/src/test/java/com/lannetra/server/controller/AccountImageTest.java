package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetra.server.PortalTestBase;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.dao.HarborProjectRepository;
import com.lannetra.server.entity.HarborProject;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.harbor.api.ProductsApi;
import com.lannetra.server.harbor.model.Label;
import com.lannetra.server.harbor.model.Registry;
import com.lannetra.server.harbor.model.RegistryCredential;
import com.lannetra.server.model.request.ImagePullHistorySortPageRequest;
import com.lannetra.server.model.request.ImageSelectRequest;
import com.lannetra.server.model.request.ImageTagsRequest;
import com.lannetra.server.model.request.NewRepoRequest;
import com.lannetra.server.model.request.RepoCapacityRequest;
import com.lannetra.server.model.request.RepositorysRequest;
import com.lannetra.server.model.response.ImagePullHistoryModel;
import com.lannetra.server.model.response.ImagePullRequest;
import com.lannetra.server.model.response.ImageTagModel;
import com.lannetra.server.model.response.RepositoryProjectModel;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.client.RestTemplate;

/** Image projects live in the Harbor stand-in (127.0.0.1:8083). */
class AccountImageTest extends PortalTestBase {

    @Autowired private AccountImageController imageController;
    @Autowired private HarborProjectRepository harborProjectRepository;
    @Autowired private MessageUtil messageUtil;

    @Test
    void createsAProjectAndActivatesAnImageOfIt() throws Exception {
        OrgConfigDepartment team = newTeam("img-" + UUID.randomUUID());
        // The new project is credited to the team put into the user context here, which the
        // department check below relies on.
        ShiroUtils.updateUserContext(team.getId(), null);
        // "img" plus 12 hex characters gives a 15-character lowercase name, which passes the name
        // rules that "Bad_Name" and "a" fail below.
        String name = "img" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        assertEquals(1, (int) imageController.newRepo(repo(name), request).getCode());

        ProductsApi harbor = FactoryCollection.harborApi(domain.getId());
        // Harbor is asked for the project id by name, and the local row is then found by that id
        // together with the domain.
        long projectId = harbor.projectsGet(name, null, null, null, null).get(0).getProjectId();
        HarborProject saved = harborProjectRepository.findByProjectIdAndDomainId(projectId, domain.getId());
        assertEquals(team.getId(), saved.getDepartment().getId());
        RepositoryProjectModel listed = imageController.getRepositories(new RepositorysRequest(), request).getList().iterator().next();
        assertEquals(name, listed.getName());

        // an image pushed to the project (the stand-in's push), then switched active
        new RestTemplate().postForObject("http://127.0.0.1:8083/admin/push?image=" + name + "/app:v1", null, String.class);
        if (harbor.labelsGet("g", "active", 0L, null, null).isEmpty()) { // the global label the platform admin sets up
            harbor.labelsPost(new Label().name("active").scope("g"));
        }
        ImageSelectRequest image = new ImageSelectRequest();
        image.setRepoName(name + "/app");
        image.setTag("v1");
        // The state goes 0, 1, 0, and each value comes from a fresh tag listing.
        assertEquals(0, (int) tag(projectId, image).getState());
        imageController.activeImage(image, request);
        assertEquals(1, (int) tag(projectId, image).getState());
        imageController.inactiveImage(image, request);
        assertEquals(0, (int) tag(projectId, image).getState());
    }

    @Test
    void importsAnImageFromAReachableRegistry() throws Exception {
        ShiroUtils.updateUserContext(newTeam("pull-" + UUID.randomUUID()).getId(), null);
        String source = "img" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        String target = "img" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        imageController.newRepo(repo(source), request);
        imageController.newRepo(repo(target), request);
        new RestTemplate().postForObject("http://127.0.0.1:8083/admin/push?image=" + source + "/app:v1", null, String.class);
        ProductsApi harbor = FactoryCollection.harborApi(domain.getId());
        Registry self = new Registry(); // this Harbor, as a source registry with the admin's credential
        self.setName(source);
        self.setUrl("http://127.0.0.1:8083");
        self.setType("harbor");
        self.setCredential(new RegistryCredential().type("basic").accessKey("admin").accessSecret("Harbor12345"));
        harbor.registriesPost(self);
        ImagePullRequest pull = new ImagePullRequest();
        // The registry is read back by the name just given, to get the id Harbor assigned.
        pull.setId(harbor.registriesGet(source).get(0).getId());
        pull.setImage(source + "/app:v1");
        pull.setProject(target);
        imageController.imageImport(pull);

        // The first history entry is taken as the record of this import.
        ImagePullHistoryModel history = imageController.imagePullHistories(new ImagePullHistorySortPageRequest()).getList().iterator().next();
        assertEquals("Succeed", history.getStatus());
        // Equal digests show the same image content now sits under the target project.
        assertEquals(harbor.repositoriesRepoNameTagsTagGet(source + "/app", "v1").getDigest(),
                harbor.repositoriesRepoNameTagsTagGet(target + "/app", "v1").getDigest());
    }

    @Test
    void expandsAProjectsQuotaOnHarborBeyondItsFirstPageOfQuotas() throws Exception {
        ShiroUtils.updateUserContext(newTeam("grow-" + UUID.randomUUID()).getId(), null);
        ProductsApi harbor = FactoryCollection.harborApi(domain.getId());
        while (harbor.quotasGet(null, null, null, 1, 100).size() < 10) { // Harbor answers 10 quotas a page by default
            imageController.newRepo(repo("img" + UUID.randomUUID().toString().replace("-", "").substring(0, 12)), request);
        }
        // The loop above ensures at least 10 quotas exist, so this project's quota falls beyond
        // the first default page, and expansion still has to find it.
        String name = "img" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        NewRepoRequest dto = repo(name);
        dto.setHarborStorage(5);
        assertEquals(1, (int) imageController.newRepo(dto, request).getCode());
        long projectId = harbor.projectsGet(name, null, null, null, null).get(0).getProjectId();
        RepoCapacityRequest expansion = new RepoCapacityRequest();
        expansion.setProjectId(projectId);
        expansion.setCapacity(3);
        assertEquals(1, (int) imageController.expansion(expansion, request).getCode());
        // 5 given at creation plus 3 added makes 8. The shift gives 8 × 2^30 = 8,589,934,592
        // bytes.
        assertEquals(8L << 30, harbor.quotasGet("project", String.valueOf(projectId), null, null, null).get(0).getHard().get("storage"));
    }

    @Test
    void refusesBadOrTakenProjectNames() throws Exception {
        String name = "img" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        assertEquals(1, (int) imageController.newRepo(repo(name), request).getCode());
        assertEquals(messageUtil.getMessage("msg.repo.project.exist"), imageController.newRepo(repo(name), request).getMessage());
        assertEquals(messageUtil.getMessage("msg.repo.project.name.error"), imageController.newRepo(repo("Bad_Name"), request).getMessage());
        assertEquals(messageUtil.getMessage("msg.repo.project.name.length.error"), imageController.newRepo(repo("a"), request).getMessage());
        // A rejected name never reaches Harbor.
        assertTrue(FactoryCollection.harborApi(domain.getId()).projectsGet("Bad_Name", null, null, null, null).isEmpty());
    }

    private NewRepoRequest repo(String name) {
        NewRepoRequest dto = new NewRepoRequest();
        dto.setName(name);
        dto.setPublicType(0);
        return dto;
    }

    private ImageTagModel tag(long projectId, ImageSelectRequest image) throws Exception {
        ImageTagsRequest dto = new ImageTagsRequest();
        dto.setProjectId(projectId);
        dto.setRepoName(image.getRepoName());
        // get() throws NoSuchElementException when the tag is not listed.
        return imageController.imageTag(dto, request).getList().stream().filter(t -> t.getTag().equals(image.getTag())).findFirst().get();
    }
}
