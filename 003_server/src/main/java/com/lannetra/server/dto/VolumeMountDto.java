/*
 * Carries a factory reference, storage and namespace identifiers, organization id, and the mount
 * path, sub-path, volume name and read-only settings for one volume mount.
 */
package com.lannetra.server.dto;

import com.lannetra.server.factory.K8sFactory;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
public class VolumeMountDto {
    private K8sFactory k8sFactory;
    private String storageGuid;
    private String namespace;
    private Boolean readOnly;
    private String mountPath;
    private String subPath;
    private String volumeName;
    private String storage;
    private Long orgId;
}
