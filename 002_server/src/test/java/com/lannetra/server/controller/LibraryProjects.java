package com.lannetra.server.controller;

import com.lannetra.server.dao.GitlabProjectEntityRepository;
import com.lannetra.server.dao.GitlabUserRepository;
import com.lannetra.server.dao.LabelEntityRepository;
import com.lannetra.server.entity.GitlabProjectEntity;
import com.lannetra.server.entity.GitlabUserEntity;
import com.lannetra.server.entity.LabelEntity;
import com.lannetra.server.entity.User;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.service.GitlabProjectService;

import java.util.UUID;

import org.gitlab4j.api.GitLabApi;
import org.gitlab4j.api.GitLabApiException;
import org.gitlab4j.api.models.Group;
import org.springframework.context.ApplicationContext;

/**
 * Model library and dataset projects of the signed-in test user, made by the project service the way the portal
 * makes them. The GitLab stand-in keeps its users only while it runs and the database keeps its rows between runs,
 * so first the user's GitLab row is matched to the stand-in: a row the stand-in no longer knows is dropped, and for a
 * GitLab user the stand-in already has, a row without token is kept, for which the user service makes a token.
 */
final class LibraryProjects {

    private final GitlabProjectService projectService;
    private final GitlabProjectEntityRepository projects;
    private final GitlabUserRepository gitlabUsers;
    private final LabelEntityRepository labels;

    LibraryProjects(ApplicationContext context, User user, Long domainId) throws GitLabApiException {
        projectService = context.getBean(GitlabProjectService.class);
        projects = context.getBean(GitlabProjectEntityRepository.class);
        gitlabUsers = context.getBean(GitlabUserRepository.class);
        labels = context.getBean(LabelEntityRepository.class);
        GitLabApi root = FactoryCollection.gitlabApi(domainId);
        org.gitlab4j.api.models.User known = root.getUserApi().getUser(user.getUsername());
        GitlabUserEntity row = gitlabUsers.findByUserIdAndDomainIdAndDelFlag(user.getId(), domainId, 1);
        if (row != null && (known == null || !known.getId().equals(row.getGitlabUserId()) || !answers(domainId, row.getGitlabToken()))) {
            gitlabUsers.delete(row);
            row = null;
        }
        if (row == null && known != null) {
            String group = user.getUsername() + "-dataset";
            gitlabUsers.save(GitlabUserEntity.builder().userId(user.getId()).username(known.getUsername()).gitlabUserId(known.getId())
                    .domainId(domainId).gitlabDatasetGroupId(root.getGroupApi().getGroups(group).stream()
                            .filter(g -> group.equals(g.getPath())).map(Group::getId).findFirst().orElse(null)).build());
        }
    }

    private static boolean answers(Long domainId, String token) {
        try {
            return token == null || new GitLabApi(FactoryCollection.gitlabApiUrl(domainId), token).getUserApi().getCurrentUser() != null;
        } catch (GitLabApiException e) {
            return false;
        }
    }

    /** A new project of the type (1 model library, 2 dataset) with the README commit on the default branch. */
    GitlabProjectEntity create(int type) throws GitLabApiException {
        LabelEntity licence = new LabelEntity();
        licence.setLabelName("MIT");
        licence.setLabelCode("mit");
        licence.setLabelLevel(2);
        licence.setStatus(1);
        licence = labels.save(licence);
        String name = "lib-" + UUID.randomUUID().toString().substring(0, 8);
        projectService.createProject(name, null, licence.getId(), 0, type);
        return projects.findAll().stream().filter(p -> name.equals(p.getModelName())).findFirst().get();
    }
}
