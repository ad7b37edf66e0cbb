/*
 * Connects to a Harbor registry and aligns it with per-domain records. harborApi creates two
 * public projects, copies shared template labels, frame repositories and registries into the
 * domain's tables where missing, then pushes each non-deleted item to Harbor, logging and skipping
 * most remote failures so the sync continues. Template rows are those with a null domain id and
 * deleted set to 0. checkHarborApi only builds a client, while delHarborUser removes a user's
 * tags, then projects, then the account itself.
 */
package com.lannetra.server.factory;

import com.lannetra.server.dao.HarborFrameRepoRepository;
import com.lannetra.server.dao.HarborLabelRepository;
import com.lannetra.server.dao.HarborRegistryRepository;
import com.lannetra.server.entity.HarborFrameRepo;
import com.lannetra.server.entity.HarborLabel;
import com.lannetra.server.entity.HarborRegistry;
import com.lannetra.server.harbor.ApiClient;
import com.lannetra.server.harbor.ApiException;
import com.lannetra.server.harbor.api.ProductsApi;
import com.lannetra.server.harbor.model.DetailedTag;
import com.lannetra.server.harbor.model.Label;
import com.lannetra.server.harbor.model.Project;
import com.lannetra.server.harbor.model.ProjectMetadata;
import com.lannetra.server.harbor.model.ProjectReq;
import com.lannetra.server.harbor.model.Registry;
import com.lannetra.server.harbor.model.RegistryCredential;
import com.lannetra.server.harbor.model.Repository;
import com.lannetra.server.harbor.model.User;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class HarborFactory {

    @Autowired
    private HarborFrameRepoRepository harborFrameRepoRepository;

    @Autowired
    private HarborLabelRepository harborLabelRepository;

    @Autowired
    private HarborRegistryRepository harborRegistryRepository;

    private static final Logger logger = LoggerFactory.getLogger(HarborFactory.class);

    /**
     * Builds a Harbor client for the domain and syncs the default projects, labels,
     * frame repository labels and registries into it.
     */
    @Transactional
    public ProductsApi harborApi(String url, String user, String password, Long domainId) throws ApiException {
        ApiClient client = new ApiClient();
        // SSL certificates are verified, and the given credentials are attached to requests made
        // through this client.
        client.setBasePath(url)
                .setVerifyingSsl(true)
                .setUsername(user)
                .setPassword(password);
        ProductsApi api = new ProductsApi(client);
        // Creating a project that already exists raises an ApiException; catching and logging it
        // per project keeps the method repeatable and still lets the second project be attempted.
        try {
            api.projectsPost(new ProjectReq().projectName("frame_system").metadata(new ProjectMetadata()._public("true")));
        } catch (ApiException e) {
            logger.warn("[harborApi-1]:{}", e.getResponseBody());
        }
        try {
            api.projectsPost(new ProjectReq().projectName("ai").metadata(new ProjectMetadata()._public("true")));
        } catch (ApiException e) {
            logger.warn("[harborApi-2]:{}", e.getResponseBody());
        }

        // Templates match the domain's labels by name only. Each missing one is copied with its id
        // cleared, so save inserts a new row, and it is appended to labels so the loop below
        // pushes it too; this needs the list from findByDomainId to be modifiable.
        List<HarborLabel> originLabels = harborLabelRepository.findByDeletedAndDomainIdNull(0);
        List<HarborLabel> labels  = harborLabelRepository.findByDomainId(domainId);
        originLabels.stream().filter(o -> labels.stream().noneMatch(l -> l.getName().equals(o.getName()))).forEach(o -> {
            HarborLabel label2 = new HarborLabel();
            BeanUtils.copyProperties(o, label2);
            label2.setId(null);
            label2.setDomainId(domainId);
            harborLabelRepository.save(label2);
            labels.add(label2);
        });
        Label harborLabel = null;
        for (HarborLabel label : labels) {
            if (label.getDeleted() == 1) {
                continue;
            }
            try {
                harborLabel = new Label().name(label.getName());
                // Source 0 gives a global label (scope g, project 0); any other source gives a
                // project-scoped label using the Harbor project id of the label's project.
                if (label.getSource() == 0) {
                    harborLabel.scope("g").projectId(0);
                } else {
                    harborLabel.scope("p").projectId(label.getProject().getProjectId().intValue());
                }
                api.labelsPost(harborLabel);
            } catch (ApiException e) {
                logger.warn("[harborApi-3]:{}", e.getResponseBody());
            }
            // The lookup runs even when labelsPost failed, because harborLabel was set before the
            // post, so a label that already exists in Harbor still yields its id. Only the first
            // match is used, and only the harborId field changes; no save call follows here.
            try {
                List<Label> found = api.labelsGet(harborLabel.getScope(), harborLabel.getName(), harborLabel.getProjectId().longValue(), null, null);
                if (found == null || found.isEmpty()) {
                    logger.warn("[harborApi-4]:label {} not found", harborLabel.getName());
                    continue;
                }
                harborLabel = found.get(0);
                if (!harborLabel.getId().equals(label.getHarborId())) {
                    label.setHarborId(harborLabel.getId());
                }
            } catch (ApiException e) {
                logger.warn("[harborApi-4]:{}", e.getResponseBody());
            }
        }

        // Templates match on repository plus tag. Copies take their labels by name from the
        // current domain, so they point at the domain copies made above; a template label name
        // absent from the domain is simply not matched.
        List<HarborFrameRepo> frameRepos = harborFrameRepoRepository.findByDomainId(domainId);
        List<HarborFrameRepo> originRepos = harborFrameRepoRepository.findByDeletedAndDomainIdNull(0);
        originRepos.stream().filter(o -> frameRepos.stream().noneMatch(r -> r.getRepository().equals(o.getRepository()) && r.getTag().equals(o.getTag()))).forEach(o -> {
            HarborFrameRepo repo1 = new HarborFrameRepo();
            repo1.setRepository(o.getRepository());
            repo1.setTag(o.getTag());
            repo1.setDeleted(o.getDeleted());
            repo1.setDomainId(domainId);
            List<String> labelList = o.getLabels().stream().map(HarborLabel::getName).collect(Collectors.toList());
            repo1.setLabels(harborLabelRepository.findByDomainIdAndNameIn(domainId, labelList));
            harborFrameRepoRepository.save(repo1);
            frameRepos.add(repo1);
        });
        for (HarborFrameRepo repo : frameRepos) {
            if (repo.getDeleted() == 1) {
                continue;
            }
            for (HarborLabel label : repo.getLabels()) {
                // A label with no Harbor id cannot be fetched from Harbor, so it is skipped.
                if (label.getHarborId() == null) {
                    logger.warn("[harborApi-5]:label {} has no Harbor id", label.getName());
                    continue;
                }
                // Unlike the other remote calls, this one is outside a try block, so an
                // ApiException here leaves the method and stops the rest of the sync.
                harborLabel = api.labelsIdGet(label.getHarborId().longValue());
                try {
                    api.repositoriesRepoNameTagsTagLabelsPost(repo.getRepository(), repo.getTag(), harborLabel);
                } catch (ApiException e) {
                    logger.warn("[harborApi-5]:{}", e.getResponseBody());
                }
            }
        }

        // Registries follow the label pattern: templates matched by name, copied with a cleared id
        // and the domain id, then appended so they are pushed too.
        List<HarborRegistry> registries = harborRegistryRepository.findByDomainId(domainId);
        List<HarborRegistry> originRegistries = harborRegistryRepository.findByDeletedAndDomainIdNull(0);
        originRegistries.stream().filter(o -> registries.stream().noneMatch(r -> r.getName().equals(o.getName()))).forEach(o -> {
            HarborRegistry registry1 = new HarborRegistry();
            BeanUtils.copyProperties(o, registry1);
            registry1.setId(null);
            registry1.setDomainId(domainId);
            harborRegistryRepository.save(registry1);
            registries.add(registry1);
        });
        for (HarborRegistry registry : registries) {
            if (registry.getDeleted() == 1) {
                continue;
            }
            Registry reg = new Registry();
            // copyProperties fills same-named properties. Insecure is stored as a number, so 0
            // becomes false and any other value true (2 gives true), and the credential is built
            // separately from the access key, secret and type.
            BeanUtils.copyProperties(registry, reg);
            reg.setInsecure(registry.getInsecure() != 0);
            reg.setCredential(new RegistryCredential().accessKey(registry.getAccessKey()).accessSecret(registry.getAccessSecret()).type(registry.getType()));
            try {
                api.registriesPost(reg);
            } catch (ApiException e) {
                logger.warn("[harborApi-6]:{}", e.getResponseBody());
            }
        }
        // The returned client keeps the credentials set above for the caller's later calls.
        return api;
    }

    /**
     * Builds the same client as harborApi but makes no remote call, so nothing about the URL or
     * credentials is checked here.
     */
    public ProductsApi checkHarborApi(String url, String user, String password) throws ApiException {
        ApiClient client = new ApiClient();
        client.setBasePath(url)
                .setVerifyingSsl(true)
                .setUsername(user)
                .setPassword(password);
        return new ProductsApi(client);
    }

    /**
     * Deletes the Harbor user together with the projects it owns and their repository tags.
     */
    public void delHarborUser(final String email, final String username, final ProductsApi harborApi) throws ApiException {
        List<User> harborUsers;
        // Nothing is caught in this method, so the first failed call stops the remaining
        // deletions.
        harborUsers = harborApi.usersGet(username, null, null, null);
        for (User harborUser : harborUsers) {
            List<Project> harborProjects;
            // Projects are listed with the username passed as a filter, and any project whose
            // owner id differs from this user's id is skipped.
            harborProjects = harborApi.projectsGet(null, null, username, null, null);
            if (harborProjects != null) {
                for (Project harborProject : harborProjects) {
                    if (!harborProject.getOwnerId().equals(harborUser.getUserId())) {
                        continue;
                    }

                    List<Repository> harborRepos;
                    harborRepos = harborApi.repositoriesGet(harborProject.getProjectId(), null, null, null, null, null);
                    if (harborRepos != null) {
                        for (Repository harborRepo : harborRepos) {
                            List<DetailedTag> harborTags;
                            harborTags = harborApi.repositoriesRepoNameTagsGet(harborRepo.getName(), null);
                            // Every tag of every repository is deleted before its project, and all
                            // owned projects before the user, so each delete targets an emptied
                            // container.
                            for (DetailedTag harborTag : harborTags) {
                                harborApi.repositoriesRepoNameTagsTagDelete(harborRepo.getName(), harborTag.getName());
                            }
                        }
                    }
                    harborApi.projectsProjectIdDelete(harborProject.getProjectId().longValue());
                }
            }
            harborApi.usersUserIdDelete(harborUser.getUserId());
        }
    }
}
