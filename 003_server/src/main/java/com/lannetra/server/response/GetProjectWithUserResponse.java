/*
 * Holds a GitLab project entity and a user entity together in one Lombok data object.
 */
package com.lannetra.server.response;

import com.lannetra.server.entity.GitlabProjectEntity;
import com.lannetra.server.entity.GitlabUserEntity;

import lombok.Data;

@Data
public class GetProjectWithUserResponse {
	
	private GitlabProjectEntity project;
	private GitlabUserEntity gitlabUser;
}
