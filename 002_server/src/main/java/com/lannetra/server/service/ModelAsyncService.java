/*
 * Handles model version files asynchronously. An import copies them from a storage into the
 * version's OBS path with FactoryCollection.minioCP and records the result as status 1 or -1. A
 * removal ends any running copy for the same version and deletes its objects from the "ai-model"
 * bucket. Both methods build the same process key, so a removal can stop an import still in
 * progress.
 */
package com.lannetra.server.service;

import com.lannetra.server.dao.ModelVersionRepository;
import com.lannetra.server.entity.ModelVersion;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.factory.FactoryCollection;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component
@AllArgsConstructor
public class ModelAsyncService {
    final ModelVersionRepository modelVersionRepository;

    private static final Logger LOGGER = LoggerFactory.getLogger(ModelAsyncService.class);

    @Async
    @Transactional
    public void modelImport(Long versionId, Storage store, String source, Long domain_id) {

        ModelVersion modelVersion = modelVersionRepository.findOne(versionId);

        // The search starts at index 4, so idx is either -1 or at least 4; e.g. "abc/bkt/m/x"
        // finds the slash at 7 and gives key "m/x", while a source with no later slash copies "*".
        int idx = source.indexOf("/", 4);
        String key = idx > 0 ? source.substring(idx + 1) : "*";
        // 拉取模型文件

        String processKey = "model" + modelVersion.getId() + modelVersion.getVersion();
        try {
            Integer status = FactoryCollection.minioCP(domain_id,
                    store.getGuid(),
                    store.getName(),
                    key,
                    modelVersion.getObsPath(),
                    processKey);

            // A null status would throw on unboxing, and the catch would then set status -1.
            if (status == 0) {
                modelVersion.setStatus(1);
            } else {
                modelVersion.setStatus(-1);
            }
        } catch (Exception e) {
            LOGGER.error("import model [{}-{}] failed", modelVersion.getName(), modelVersion.getVersion(), e);
            modelVersion.setStatus(-1);
            modelVersion.setErrorMessage(e.toString());
        } finally {
            // This cleanup runs on both success and failure.
            if (FactoryCollection.PROCESS_MAP.containsKey(processKey)) {
                FactoryCollection.PROCESS_MAP.get(processKey).destroy();
            }
        }
    }


    @Async
    public void modelRemove(ModelVersion modelVersion, Long domain_id) {
        // Not transactional: the passed entity is only read, and nothing is written back.
        try {
            String processKey = "model" + modelVersion.getId() + modelVersion.getVersion();
            if (FactoryCollection.PROCESS_MAP.containsKey(processKey)) {
                FactoryCollection.PROCESS_MAP.get(processKey).destroy();
            }
            // 删除obs下存储文件
            if (!StringUtils.isEmpty(modelVersion.getObsPath())) {
                // Only the second and third path segments form the prefix, e.g.
                // "ai-model/abc/v1/f" gives "abc/v1"; a path with fewer segments throws and is
                // only logged.
                String[] split = modelVersion.getObsPath().split("/");
                FactoryCollection.minioRemoveObjects(domain_id, "ai-model", split[1] + "/" + split[2]);
            }

        } catch (Exception e) {
            LOGGER.error("delete model [{}-{}] failed, reason : {}", modelVersion.getName(), modelVersion.getVersion(), e.getMessage());
            LOGGER.error(e.getMessage(), e);
        }

    }
}
