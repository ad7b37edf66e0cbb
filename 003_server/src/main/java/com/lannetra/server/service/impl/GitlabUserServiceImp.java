/*
 * Links the signed-in Shiro user to a GitLab account and its access token, stored in
 * GitlabUserEntity rows scoped by domain and by NORMAL delete flag. getCurrentUser resolves the
 * stored row, asks GitlabApiService for the GitLab user and creates one from the Shiro profile
 * when none is returned. It then creates or repairs the row and its token before returning it.
 * getByGitlabUserId is a plain lookup in the current domain.
 */
package com.lannetra.server.service.impl;

import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.dao.GitlabUserRepository;
import com.lannetra.server.entity.GitlabUserEntity;
import com.lannetra.server.enums.CommonEnum;
import com.lannetra.server.exception.BusinessException;
import com.lannetra.server.service.GitlabApiService;
import com.lannetra.server.service.GitlabUserService;

import javax.annotation.Resource;

import org.gitlab4j.api.GitLabApiException;
import org.gitlab4j.api.models.User;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GitlabUserServiceImp implements GitlabUserService {

    private static final Logger log = LoggerFactory.getLogger(GitlabUserServiceImp.class);

    @Resource
    private GitlabUserRepository gitlabUserRepository;

    @Resource
    private GitlabApiService gitlabApiService;

    @Override
    public GitlabUserEntity getByGitlabUserId(Long userId) {

        // Rows from other domains or marked deleted are never returned.
        return gitlabUserRepository.findByGitlabUserIdAndDomainIdAndDelFlag(userId, ShiroUtils.getDomain(), CommonEnum.NORMAL.getCode());
    }


    /**
     * Transactional, so saving a new row and saving a refreshed token on an existing row happen
     * inside one transaction.
     */
    @Override
    @Transactional
    public GitlabUserEntity getCurrentUser() {

        try {
            Long userId = ShiroUtils.getUserId();
            GitlabUserEntity entity = gitlabUserRepository.findByUserIdAndDomainIdAndDelFlag(userId, ShiroUtils.getDomain(), CommonEnum.NORMAL.getCode());
            // When no row exists, a null id is passed to ensureGitlabUserExists.
            User gitlabUser = ensureGitlabUserExists(entity != null ? entity.getGitlabUserId() : null);

            if (entity == null) {
                // The new entity stores the GitLab user that was just resolved. An existing entity
                // is moved to the resolved GitLab user with that user's token when the ids differ,
                // and otherwise only gets a token added when its token is missing.
                entity = createGitlabUserEntity(gitlabUser, userId);
            } else if (!gitlabUser.getId().equals(entity.getGitlabUserId())) {
                entity.setGitlabUserId(gitlabUser.getId());
                entity.setUsername(gitlabUser.getUsername());
                updateGitlabUserToken(entity, gitlabUser.getId());
            } else if (entity.getGitlabToken() == null) {
                // 如果token不存在，则创建并更新token
                updateGitlabUserToken(entity, gitlabUser.getId());
            }

            return entity;
        } catch (GitLabApiException e) {
            log.warn("getCurrentUser err {}", e.getReason(), e);
            throw new BusinessException(e.getReason());
        }
    }

    // 确保gitlab用户存在，不存在则创建
    private User ensureGitlabUserExists(Long userId) throws GitLabApiException {
        // Only a null result triggers creation, using the Shiro username, email and display name.
        User user = gitlabApiService.getUser(userId);
        if (user == null) {
            user = gitlabApiService.createUser(ShiroUtils.getUsername(), ShiroUtils.getEmail(), ShiroUtils.getName());
        }
        return user;
    }

    // 创建GitlabUser实体
    private GitlabUserEntity createGitlabUserEntity(User gitlabUser, Long systemUserId) throws GitLabApiException {
        // The token is resolved before the row is built, so a failed token call leaves no new row
        // saved.
        String token = getOrCreateUserToken(gitlabUser.getId());

        GitlabUserEntity entity = GitlabUserEntity.builder()
                .userId(systemUserId)
                .username(gitlabUser.getUsername())
                .gitlabToken(token)
                .gitlabUserId(gitlabUser.getId())
                .domainId(ShiroUtils.getDomain())
                .build();

        // Returns the instance from save, which is what getCurrentUser hands back to callers.
        return gitlabUserRepository.save(entity);
    }

    // 更新Gitlab用户的token
    private void updateGitlabUserToken(GitlabUserEntity entity, Long gitlabUserId) throws GitLabApiException {
        String token = getOrCreateUserToken(gitlabUserId);
        entity.setGitlabToken(token);
        gitlabUserRepository.save(entity);
    }

    // 获取或创建用户token
    private String getOrCreateUserToken(Long gitlabUserId) throws GitLabApiException {
        // An existing token is reused. A new one is created only when GitlabApiService returns
        // null.
        String token = gitlabApiService.getUserToken(gitlabUserId);
        if (token == null) {
            token = gitlabApiService.createUserToken(gitlabUserId);
        }
        return token;
    }
}
