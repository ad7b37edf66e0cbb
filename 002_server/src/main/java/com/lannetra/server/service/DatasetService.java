/*
 * Copies a dataset version's files from a storage into the "ai-dataset" bucket under the version's
 * OBS path, off the request thread. The copy runs through FactoryCollection.minioCP under a
 * process key, and its exit status decides the version's status. No save call is made, so the
 * status change depends on the surrounding transaction.
 */
package com.lannetra.server.service;

import com.lannetra.server.dao.DatasetVersionRepository;
import com.lannetra.server.entity.DatasetVersion;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.factory.FactoryCollection;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor
public class DatasetService {

    final DatasetVersionRepository datasetVersionRepository;
    private static final Logger LOGGER = LoggerFactory.getLogger(DatasetService.class);


    @Async
    @Transactional
    public void importData(Long versionId, Storage storage, String sourcePath, Long domain_id) {
        DatasetVersion version = datasetVersionRepository.findOne(versionId);
        // 拉取数据集文件
        String processKey = "dataset" + versionId + version.getVersion();
        try {
            // A null status would throw on unboxing and fall into the catch, setting status -1.
            Integer status = FactoryCollection.minioCP(domain_id,
                    storage.getGuid(),
                    storage.getName(),
                    sourcePath,
                    "ai-dataset" + "/" + version.getObsPath(),
                    processKey);
            // 更新数据集版本状态
            if (status == 0) {
                version.setStatus(1);
            } else {
                version.setStatus(-1);
            }
        } catch (Exception e) {
            LOGGER.error("import dataset [{}-{}] failed", version.getDataset().getName(), version.getVersion(), e);
            version.setStatus(-1);
            version.setErrorMessage(e.toString());
        } finally {
            // Runs on success and failure alike, ending any process still registered under this
            // key.
            if (FactoryCollection.PROCESS_MAP.containsKey(processKey)) {
                FactoryCollection.PROCESS_MAP.get(processKey).destroy();
            }
        }
    }
}
